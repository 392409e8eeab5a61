// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: answers graph requests with JSON built from the request, no network.
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Unlike the SDK, which sends the request to the Graph API over the network, this stub answers
	 * on a new thread with a JSON echo of the path, method, params and session state.
	 */
	public void request(final String graphPath, final Bundle params, final String httpMethod, final RequestListener listener, final Object state) {
		Log.i("Facebook", "request " + httpMethod + " " + graphPath + " " + params);
		new Thread(() -> {
			try {
				JSONObject p = new JSONObject();
				for (String k : params.keySet())
					p.put(k, String.valueOf(params.get(k)));
				JSONObject o = new JSONObject();
				o.put("path", graphPath == null ? JSONObject.NULL : graphPath);
				o.put("method", httpMethod);
				o.put("params", p);
				o.put("signed_in", facebook.isSessionValid());
				Log.i("Facebook", "response " + o);
				listener.onComplete(o.toString(), state);
			} catch (JSONException e) {
				listener.onFacebookError(new FacebookError(e.getMessage()), state);
			}
		}).start();
	}
}
