// Stand-in for the game's native engine: takes AdManager's native calls under Robolectric.
package org.libsdl.app;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AdManager.class, isInAndroidSdk = false)
public class ShadowAdManager {
	@Implementation
	protected static void initAdManagerFunctionPointers() {
		Log.i("engine", "initAdManagerFunctionPointers");
	}

	@Implementation
	protected static void messageToNative(String message) {
		Log.i("engine", "AdManager.messageToNative " + message);
	}
}
