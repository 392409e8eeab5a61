// Stand-in for Google Mobile Ads' AdView: a plain placeholder banner, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private AdSize size = AdSize.BANNER;
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the SDK, which fetches an ad over the network, this shows a dark gray placeholder
	 * sized to the AdSize and reports success at once.
	 */
	public void loadAd(AdRequest request) {
		removeAllViews();
		if (adUnitId == null || adUnitId.isEmpty()) {
			Log.w("AdMob", "banner not loaded: no ad unit id");
			AdListener.report(listener, 1); // invalid request
			return;
		}
		float dp = getResources().getDisplayMetrics().density;
		View placeholder = new View(getContext());
		placeholder.setBackgroundColor(Color.DKGRAY);
		addView(placeholder, new LayoutParams(size.width < 0 ? LayoutParams.MATCH_PARENT : Math.round(size.width * dp), Math.round(size.height * dp)));
		Log.i("AdMob", "banner " + adUnitId + " loaded, " + size.width + "x" + size.height + "dp, gender " + request.gender + ", birthday " + request.birthday);
		AdListener.report(listener, -1);
	}

	public void pause() {
		Log.i("AdMob", "banner " + adUnitId + " paused");
	}

	public void resume() {
		Log.i("AdMob", "banner " + adUnitId + " resumed");
	}

	public void destroy() {
		Log.i("AdMob", "banner " + adUnitId + " destroyed");
	}
}
