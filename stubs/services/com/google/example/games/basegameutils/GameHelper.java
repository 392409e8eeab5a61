// Stand-in for Google's BaseGameUtils GameHelper: signs in a local player and reports it, no network.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper
{
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private Activity activity;
	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;

	public GameHelper(Activity activity, int clients) {
		this.activity = activity;
		Log.i("GameHelper", "created for clients " + clients);
	}

	public void enableDebugLog(boolean enabled) {
		Log.i("GameHelper", "debug log " + (enabled ? "on" : "off"));
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		Log.i("GameHelper", "set up");
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client.connected;
	}

	public void beginUserInitiatedSignIn() {
		signIn("user sign-in");
	}

	public void onStart(Activity activity) {
		this.activity = activity;
		signIn("start");
	}

	/**
	 * Unlike the library, which connects to Play services and may fail, every sign-in here
	 * succeeds at once, so onSignInFailed is never called.
	 */
	private void signIn(String reason) {
		client.connected = true;
		Log.i("GameHelper", reason + ": signed in as " + client.playerId);
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(listener::onSignInSucceeded);
	}

	public void signOut() {
		client.connected = false;
		Log.i("GameHelper", "signed out " + client.playerId);
	}

	public AlertDialog makeSimpleDialog(String text) {
		return makeSimpleDialog(null, text);
	}

	public AlertDialog makeSimpleDialog(String title, String text) {
		Log.i("GameHelper", "dialog: " + (title != null ? title + " - " : "") + text);
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	public void onStop() {
		Log.i("GameHelper", "stopped");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("GameHelper", "activity result " + requestCode + ": " + resultCode);
	}
}
