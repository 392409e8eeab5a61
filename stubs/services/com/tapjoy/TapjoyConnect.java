// Stand-in for the Tapjoy SDK's TapjoyConnect: logs each call, no network.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
		Log.i("Tapjoy", "connect app " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String id) {
		Log.i("Tapjoy", "user id " + id);
	}

	public void actionComplete(String actionId) {
		Log.i("Tapjoy", "action complete " + actionId);
	}

	/**
	 * This only logs, whereas the SDK opens an offer wall.
	 */
	public void showOffers() {
		Log.i("Tapjoy", "show offers");
	}
}
