// Stand-in for the Chartboost SDK's Chartboost: caches and shows ads through its delegate, no network.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Chartboost {
	public interface CBAgeGateConfirmation {
	}

	private static Chartboost shared;
	private final Handler main = new Handler(Looper.getMainLooper());
	private ChartboostDelegate delegate;
	private String open; // location of the ad on screen, null if none
	private boolean moreOpen;

	public static synchronized Chartboost sharedChartboost() {
		if (shared == null)
			shared = new Chartboost();
		return shared;
	}

	public void onCreate(Activity activity, String id, String key, ChartboostDelegate delegate) {
		this.delegate = delegate;
		Log.i("Chartboost", "session created for app " + id);
	}

	public void onStart(Activity activity) {
		Log.i("Chartboost", "start");
	}

	public void onStop(Activity activity) {
		Log.i("Chartboost", "stop");
	}

	public void onDestroy(Activity activity) {
		Log.i("Chartboost", "destroy");
		delegate = null;
		open = null;
		moreOpen = false;
	}

	public boolean onBackPressed() {
		final ChartboostDelegate d = delegate;
		final String loc = open;
		final boolean more = moreOpen;
		open = null;
		moreOpen = false;
		if (d == null || (loc == null && !more))
			return false;
		Log.i("Chartboost", "closing " + (more ? "more apps" : "interstitial " + loc));
		main.post(() -> {
			if (more) {
				d.didDismissMoreApps();
				d.didCloseMoreApps();
			} else {
				d.didDismissInterstitial(loc);
				d.didCloseInterstitial(loc);
			}
		});
		return true;
	}

	public void cacheInterstitial(final String location) {
		Log.i("Chartboost", "cache interstitial " + location);
		// Unlike Chartboost, this stub loads nothing over the network: it reports the ad cached as
		// soon as the delegate agrees.
		main.post(() -> {
			if (delegate != null && delegate.shouldRequestInterstitial(location)) {
				Log.i("Chartboost", "cached interstitial " + location);
				delegate.didCacheInterstitial(location);
			}
		});
	}

	public void cacheMoreApps() {
		Log.i("Chartboost", "cache more apps");
		main.post(() -> {
			if (delegate != null && delegate.shouldRequestMoreApps()) {
				Log.i("Chartboost", "cached more apps");
				delegate.didCacheMoreApps();
			}
		});
	}

	public void showInterstitial(final String location) {
		Log.i("Chartboost", "show interstitial " + location);
		// No ad is drawn here; showing only records the open location so that onBackPressed can
		// report it closed.
		main.post(() -> {
			if (delegate != null && delegate.shouldDisplayInterstitial(location)) {
				open = location;
				moreOpen = false;
				Log.i("Chartboost", "showing interstitial " + location);
				delegate.didShowInterstitial(location);
			}
		});
	}

	public void showMoreApps() {
		Log.i("Chartboost", "show more apps");
		main.post(() -> {
			if (delegate != null && delegate.shouldDisplayMoreApps()) {
				open = null;
				moreOpen = true;
				Log.i("Chartboost", "showing more apps");
				delegate.didShowMoreApps();
			}
		});
	}
}
