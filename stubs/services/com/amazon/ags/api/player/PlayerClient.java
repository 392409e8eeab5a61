// Stand-in for Amazon GameCircle's PlayerClient: a local player signed in under an id made once, no network.
package com.amazon.ags.api.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;

import java.util.UUID;

public class PlayerClient
{
	private static final String LOCAL_PLAYER = UUID.randomUUID().toString();

	// The client signs the local player in when it is made.
	private final String playerId = LOCAL_PLAYER;

	public Request getLocalPlayer(String userData) {
		Log.i("GameCircle", "local player requested (" + userData + ")");
		return new Request(new RequestPlayerResponse(playerId));
	}

	public boolean isSignedIn() {
		return playerId != null;
	}

	public void setSignedInListener(AGSignedInListener listener) {
		Log.i("GameCircle", "signed-in listener set, player " + playerId);
	}

	// The handle of a pending request: its callback gets the response on the main looper.
	public static class Request
	{
		private final RequestPlayerResponse response;

		Request(RequestPlayerResponse response) {
			this.response = response;
		}

		public void setCallback(AGResponseCallback<RequestPlayerResponse> callback) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(response));
		}
	}
}
