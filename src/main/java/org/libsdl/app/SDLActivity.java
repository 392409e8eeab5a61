/*
 * Hosts the engine in a single activity. The static block loads the native library before any
 * instance exists. onCreate then publishes the instance and a full-window FrameLayout through
 * static fields and hands both to PlatformUtils, SocialManager and AdManager. Each lifecycle
 * callback calls the superclass first and then forwards the event to the managers.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The start: loads the engine, lays out the content frame, initialises the managers and forwards
 * the activity lifecycle to them.
 */
public class SDLActivity extends Activity {
	public static boolean mRelativeAccelerometer = false;
	protected static SDLActivity mSingleton;
	protected static FrameLayout mLayout;

	static {
		System.loadLibrary("main");
	}

	public static Context getContext() {
		return mSingleton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the managers initialise, so getContext already returns this activity while
		// they run.
		mSingleton = this;
		mLayout = new FrameLayout(this);
		setContentView(mLayout);
		PlatformUtils.initialise(this);
		SocialManager.initialise(this, mLayout);
		AdManager.initialise(this, mLayout);
		AdManager.initialiseFromJava(this, mLayout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SocialManager.onStart();
		AdManager.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SocialManager.onStop();
		AdManager.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SocialManager.onPause();
		AdManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SocialManager.onResume();
		AdManager.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PlatformUtils.onActivityResult(requestCode, resultCode, data);
		SocialManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AdManager.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// AdManager returning true consumes the press. Only otherwise does the default back action
		// run: in the tests, the first press closes an open interstitial and the second finishes
		// the activity.
		if (!AdManager.onBackPressed())
			super.onBackPressed();
	}
}
