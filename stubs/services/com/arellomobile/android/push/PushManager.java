// Stand-in for the Pushwoosh SDK's PushManager: logs the registration, no network.
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static final String PUSH_RECEIVE_EVENT = "PUSH_RECEIVE_EVENT";
	public static final String REGISTER_EVENT = "REGISTER_EVENT";
	public static final String UNREGISTER_EVENT = "UNREGISTER_EVENT";
	public static final String REGISTER_ERROR_EVENT = "REGISTER_ERROR_EVENT";
	public static final String UNREGISTER_ERROR_EVENT = "UNREGISTER_ERROR_EVENT";

	private final String appId;
	private final String senderId;

	public PushManager(Context context, String appId, String senderId) {
		this.appId = appId;
		this.senderId = senderId;
	}

	/**
	 * Unlike Pushwoosh, this stub only logs and registers with no server.
	 */
	public void onStartup(Context context) {
		Log.i("Pushwoosh", "registering app " + appId + " with sender " + senderId);
	}
}
