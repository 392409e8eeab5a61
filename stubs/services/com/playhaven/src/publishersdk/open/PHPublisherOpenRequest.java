// Stand-in for the PlayHaven SDK's PHPublisherOpenRequest: logs the open it would send, no network.
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest {
	public PHPublisherOpenRequest(Context context) {
	}

	public void send() {
		Log.i("PlayHaven", "open request, token " + PHConfig.token);
	}
}
