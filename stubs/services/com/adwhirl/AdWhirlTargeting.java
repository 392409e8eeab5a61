// Stand-in for the AdWhirl SDK's AdWhirlTargeting: logs the targeting it is given.
package com.adwhirl;

import android.util.Log;

public class AdWhirlTargeting {
	public static void setKeywords(String keywords) {
		Log.i("AdWhirl", "keywords " + keywords);
	}

	public static void setTestMode(boolean test) {
		Log.i("AdWhirl", "test mode " + test);
	}
}
