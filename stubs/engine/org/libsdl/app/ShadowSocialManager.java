// Stand-in for the game's native engine: takes SocialManager's native calls under Robolectric.
package org.libsdl.app;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SocialManager.class, isInAndroidSdk = false)
public class ShadowSocialManager {
	@Implementation
	protected static void initSocialFunctionPointers() {
		Log.i("engine", "initSocialFunctionPointers");
	}

	@Implementation
	protected static void messageToNative(String message) {
		Log.i("engine", "SocialManager.messageToNative " + message);
	}
}
