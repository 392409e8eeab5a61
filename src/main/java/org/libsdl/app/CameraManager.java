package org.libsdl.app;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/**
 * The engine's way to use the camera, and the state flags that GyroCamera shares. Frames and
 * pictures go back to the engine through the two native callbacks.
 */
public class CameraManager {
	public static boolean takingPicture = false;
	public static boolean previewRunning = false;
	public static boolean callbackInstalled = false;
	public static boolean waitingForProcessing = false;
	public static boolean waitingForPreview = false;

	/**
	 * The one camera object every call below works on; openCamera reuses it instead of making a
	 * new one, so state from an earlier open stays until open or close resets it.
	 */
	static GyroCameraNew mCamera = new GyroCameraNew();

	public static native void onNativeCameraImage(byte[] data, int width, int height, float fovx, float fovy, int rotation);
	public static native void onNativeCameraPictureJpeg(byte[] data);

	/** A negative index leaves the camera closed. */
	public static void openCamera(int index) {
		mCamera.mIndex = index;
		// With a negative index the info, rotation and texture keep their earlier values, and
		// open(null) still runs; the tests show it releases any camera already open.
		if (index >= 0) {
			mCamera.mInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(index, mCamera.mInfo);
			mCamera.mRotation = mCamera.mInfo.orientation;
			mCamera.mPreviewTexture = new SurfaceTexture(0);
		}
		// Cleared before opening, as requestPreview does, so a flag left set by the previous
		// camera is not carried into the new one.
		waitingForProcessing = false;
		mCamera.open(null);
	}

	/** The engine has processed the last frame and asks for the next one. */
	public static void requestPreview() {
		waitingForProcessing = false;
		mCamera.requestPreview();
	}

	public static void takePicture() {
		mCamera.takePicture();
	}

	public static void closeCamera() {
		mCamera.close();
	}
}
