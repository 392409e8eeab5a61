// Stand-in for the PlayHaven SDK's PHPublisherIAPTrackingRequest: logs the purchase it would report, no network.
package com.playhaven.src.publishersdk.purchases;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.publishersdk.content.PHPurchase;

public class PHPublisherIAPTrackingRequest {
	private final PHPurchase purchase;

	public PHPublisherIAPTrackingRequest(Activity activity, PHPurchase purchase) {
		this.purchase = purchase;
	}

	public void send() {
		Log.i("PlayHaven", "IAP tracking request for " + purchase.product);
	}
}
