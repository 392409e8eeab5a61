// Stand-in for Google Mobile Ads' AdListener: the ad load callbacks, empty by default.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener
{
	public void onAdLoaded() {}

	public void onAdFailedToLoad(int errorCode) {}

	// Posts the outcome of a load to listener on the main looper; errorCode < 0 means loaded.
	static void report(AdListener listener, int errorCode) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(() -> {
				if (errorCode < 0) listener.onAdLoaded(); else listener.onAdFailedToLoad(errorCode);
			});
	}
}
