// Stand-in for the Flurry SDK's FlurryAgent: logs each session and event, no network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each method here only logs, whereas the Flurry SDK records and sends the data.
 */
public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "session started with key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "session ended");
	}

	public static void logEvent(String event) {
		Log.i("Flurry", "event " + event);
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.i("Flurry", "event " + event + " " + params);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		Log.i("Flurry", (timed ? "timed event " : "event ") + event + " " + params);
	}

	public static void endTimedEvent(String event) {
		Log.i("Flurry", "timed event ended " + event);
	}
}
