// Stand-in for the Facebook Android SDK's Facebook: signs in with a made-up token, no network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(Error e);
	}

	private static final long LIFETIME = 60L * 24 * 3600 * 1000;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
		Log.i("Facebook", "created for app " + appId);
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/**
	 * Unlike the SDK, which opens a login flow for the user, this signs in at once with a random
	 * token valid for 60 days, and the permissions are only logged.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		Log.i("Facebook", "authorize app " + appId + " for " + Arrays.toString(permissions));
		if (appId == null || appId.length() == 0) {
			main.post(() -> listener.onFacebookError(new FacebookError("no app id")));
			return;
		}
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + LIFETIME;
		final Bundle b = new Bundle();
		b.putString("access_token", accessToken);
		b.putString("expires_in", String.valueOf(LIFETIME / 1000));
		Log.i("Facebook", "signed in, token " + accessToken + " expires " + accessExpires);
		main.post(() -> listener.onComplete(b));
	}

	/**
	 * Unlike the SDK, no dialog is shown: the listener gets a copy of params as its result.
	 */
	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		final Bundle b = new Bundle(params);
		Log.i("Facebook", "dialog " + action + " " + b);
		main.post(() -> listener.onComplete(b));
	}

	public void setAccessToken(String token) {
		accessToken = token;
		Log.i("Facebook", "access token " + token);
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
		Log.i("Facebook", "access expires " + time);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		Log.i("Facebook", "extend access token if needed");
		return true;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.i("Facebook", "authorize callback " + requestCode + " " + resultCode);
	}
}
