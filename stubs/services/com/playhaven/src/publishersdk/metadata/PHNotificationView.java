// Stand-in for the PlayHaven SDK's PHNotificationView: a plain badge view that logs refresh and clear.
package com.playhaven.src.publishersdk.metadata;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class PHNotificationView extends View {
	private final String placement;

	public PHNotificationView(Context context, String placement) {
		super(context);
		this.placement = placement;
	}

	public void refresh() {
		Log.i("PlayHaven", "badge refresh " + placement);
	}

	public void clear() {
		Log.i("PlayHaven", "badge clear " + placement);
	}
}
