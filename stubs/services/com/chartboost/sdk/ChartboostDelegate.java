// Stand-in for the Chartboost SDK's ChartboostDelegate: the callbacks a Chartboost session makes.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {
	boolean shouldRequestInterstitial(String location);
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldDisplayInterstitial(String location);
	void didCacheInterstitial(String location);
	void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);
	void didShowInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	boolean shouldRequestMoreApps();
	boolean shouldDisplayMoreApps();
	boolean shouldDisplayLoadingViewForMoreApps();
	void didCacheMoreApps();
	void didFailToLoadMoreApps(CBError.CBImpressionError error);
	void didShowMoreApps();
	void didDismissMoreApps();
	void didCloseMoreApps();
	void didClickMoreApps();
	void didFailToRecordClick(String location, CBError.CBClickError error);
	boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation callback);
}
