package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * The house banner's web view. While enabledraw is false nothing is drawn.
 */
class IWebView extends WebView {
	public boolean enabledraw;

	public IWebView(Context context) {
		super(context);
		enabledraw = true;
	}

	@Override
	public void draw(Canvas canvas) {
		// Skipping super.draw leaves the view blank while it still lays out and loads, e.g. until
		// the page has finished.
		if (enabledraw)
			super.draw(canvas);
	}
}
