// Stand-in for the PlayHaven SDK's PHPublisherContentRequest: logs the content requests it would send, no network.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherContentRequest {
	public interface PurchaseDelegate {
		void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
	}

	private final String placement;

	public PHPublisherContentRequest(Activity activity, String placement) {
		this.placement = placement;
	}

	public void setDelegates(Object delegates) {
		Log.i("PlayHaven", "delegates for " + placement + ": " + (delegates == null ? null : delegates.getClass().getName()));
	}

	public void preload() {
		Log.i("PlayHaven", "preload content " + placement + ", token " + PHConfig.token);
	}

	/**
	 * This only logs: no content is fetched or shown, and no delegate is ever called.
	 */
	public void send() {
		Log.i("PlayHaven", "content request " + placement + ", token " + PHConfig.token);
	}
}
