// Stand-in for the game's native engine: takes CameraManager's native calls under Robolectric.
package org.libsdl.app;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CameraManager.class, isInAndroidSdk = false)
public class ShadowCameraManager {
	@Implementation
	protected static void onNativeCameraImage(byte[] data, int width, int height, float fovx, float fovy, int rotation) {
		Log.i("engine", "onNativeCameraImage " + data.length + " " + width + " " + height + " " + fovx + " " + fovy + " " + rotation);
	}

	@Implementation
	protected static void onNativeCameraPictureJpeg(byte[] data) {
		Log.i("engine", "onNativeCameraPictureJpeg " + data.length);
	}
}
