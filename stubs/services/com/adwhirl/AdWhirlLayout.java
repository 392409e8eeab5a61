// Stand-in for the AdWhirl SDK's AdWhirlLayout: a layout that gets one placeholder ad view when it has a key.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	private int maxWidth, maxHeight;

	public AdWhirlLayout(final Activity activity, final String key) {
		super(activity);
		Log.i("AdWhirl", "layout created with key " + key);
		if (key == null || key.length() == 0)
			return;
		// Unlike AdWhirl, which fetches ads over the network, this stub posts one gray placeholder
		// view, sized by the limits set before it runs.
		new Handler(Looper.getMainLooper()).post(() -> {
			View ad = new View(activity);
			ad.setBackgroundColor(Color.GRAY);
			addView(ad, new LayoutParams(maxWidth > 0 ? maxWidth : LayoutParams.MATCH_PARENT, maxHeight > 0 ? maxHeight : LayoutParams.WRAP_CONTENT));
			Log.i("AdWhirl", "placeholder ad arrived for key " + key + " (max " + maxWidth + "x" + maxHeight + ")");
		});
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		Log.i("AdWhirl", "interface " + (i == null ? "cleared" : "set"));
	}

	public void setMaxWidth(int w) {
		maxWidth = w;
		Log.i("AdWhirl", "max width " + w);
	}

	public void setMaxHeight(int h) {
		maxHeight = h;
		Log.i("AdWhirl", "max height " + h);
	}
}
