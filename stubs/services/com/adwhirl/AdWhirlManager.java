// Stand-in for the AdWhirl SDK's AdWhirlManager: logs the config timeout it is given.
package com.adwhirl;

import android.util.Log;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long ms) {
		Log.i("AdWhirl", "config expire timeout " + ms + " ms");
	}
}
