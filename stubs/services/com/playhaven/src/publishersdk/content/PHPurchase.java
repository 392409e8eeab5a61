// Stand-in for the PlayHaven SDK's PHPurchase: a purchase offered by content, with its resolution logged.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

public class PHPurchase {
	public enum Resolution { Buy, Cancel, Error }

	public String product;

	public void reportResolution(Resolution resolution, Activity activity) {
		Log.i("PlayHaven", "purchase of " + product + " resolved " + resolution);
	}
}
