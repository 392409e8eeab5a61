// Stand-in for Google Mobile Ads' InterstitialAd: loads when it has an ad unit id and is shown once, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = adUnitId != null && !adUnitId.isEmpty();
		Log.i("AdMob", "interstitial " + adUnitId + (loaded ? " loaded" : " not loaded: no ad unit id") + ", gender " + request.gender + ", birthday " + request.birthday);
		AdListener.report(listener, loaded ? -1 : 1); // 1: invalid request
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			Log.w("AdMob", "interstitial " + adUnitId + " not shown: not loaded");
			return;
		}
		loaded = false;
		// Only logs; the SDK shows a full-screen ad here.
		Log.i("AdMob", "interstitial " + adUnitId + " shown over " + context.getClass().getSimpleName());
	}
}
