/*
 * Robolectric tests of CameraManager and the camera object it holds. Each test opens camera 0 with
 * the given supported preview and picture sizes. It then checks the chosen parameters, the
 * one-buffer hand-off of frames to the engine, taking a picture, and closing.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
	/** Starts the program with camera 0 as a device reports it (mounted at 90 degrees), and opens it. */
	static ShadowCamera open(String previews, String pictures) {
		TestApp.start();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		Camera c = Camera.open(0);
		Camera.Parameters p = c.getParameters();
		p.set("preview-size-values", previews);
		p.set("picture-size-values", pictures);
		p.set("preview-fps-range-values", "(15000,15000),(15000,30000),(30000,30000),(7000,15000)");
		c.release();
		CameraManager.openCamera(0);
		return shadowOf(CameraManager.mCamera.mCamera);
	}

	static String last() {
		return TestApp.engine().get(TestApp.engine().size() - 1);
	}

	static String size(String key) {
		return CameraManager.mCamera.mCamera.getParameters().get(key);
	}

	@Test
	public void openDeliversOneFrameAtATime() {
		ShadowCamera s = open("320x240,1280x720,800x600,640x480", "320x240,640x480,1600x1200,1024x768,2048x1536");
		// Among the 4:3 candidates, 800x600 and 1024x768 are picked, and the fixed 30000,30000
		// range wins over the ranges that vary.
		assertEquals("800x600", size("preview-size"));
		assertEquals("30000,30000", size("preview-fps-range"));
		assertEquals("1024x768", size("picture-size"));
		assertTrue(s.isPreviewing());
		// There is a single callback buffer of 800 * 600 * 3 / 2 = 720000 bytes.
		assertEquals(720000, s.getAddedCallbackBuffers().get(0).length);
		s.invokePreviewCallback(new byte[720000]);
		// The engine receives the byte count, the size, two zero field-of-view values and the
		// 90-degree mount.
		assertEquals("onNativeCameraImage 720000 800 600 0.0 0.0 90", last());
		// A frame's buffer is not re-queued until the engine asks, and a second request before the
		// next frame adds nothing, so the count goes from 1 to 2.
		assertEquals(1, s.getAddedCallbackBuffers().size());
		CameraManager.requestPreview();
		CameraManager.requestPreview();
		assertEquals(2, s.getAddedCallbackBuffers().size());
	}

	@Test
	public void noFourThreeSizeFallsBackToTheFirst() {
		open("1280x720,1920x1080", "1920x1080,1280x720");
		// With no 4:3 size, the first listed preview and picture sizes are used.
		assertEquals("1280x720", size("preview-size"));
		assertEquals("1920x1080", size("picture-size"));
		assertEquals(1280 * 720 * 3 / 2, CameraManager.mCamera.mPreviewArray.length);
	}

	@Test
	public void pictureGoesToTheEngineAndThePreviewResumes() {
		ShadowCamera s = open("640x480", "2048x1536,640x480");
		Camera c = CameraManager.mCamera.mCamera;
		CameraManager.takePicture();
		// Preview frames are not passed on while a picture is being taken.
		s.invokePreviewCallback(new byte[460800]);
		assertFalse(last().startsWith("onNativeCameraImage"));
		// Fetches the JPEG callback handed to the camera and invokes it the way the camera would.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(c, "mJpegCallback");
		jpeg.onPictureTaken(new byte[1234], c);
		assertEquals("onNativeCameraPictureJpeg 1234", last());
		assertTrue(s.isPreviewing());
		// Once the JPEG has reached the engine, the preview restarts with a fresh buffer and
		// frames flow again.
		assertEquals(2, s.getAddedCallbackBuffers().size());
		s.invokePreviewCallback(new byte[460800]);
		assertEquals("onNativeCameraImage 460800 640 480 0.0 0.0 90", last());
	}

	@Test
	public void closeReleasesTheCamera() {
		ShadowCamera s = open("640x480", "640x480");
		CameraManager.closeCamera();
		s.invokePreviewCallback(new byte[460800]);
		assertFalse(last().startsWith("onNativeCameraImage"));
		assertFalse(s.isPreviewing());
		assertTrue(s.isReleased());
		assertNull(CameraManager.mCamera.mCamera);

		s = open("640x480", "640x480");
		// A negative index releases the open camera and zeroes all four sizes.
		CameraManager.openCamera(-1);
		GyroCamera g = CameraManager.mCamera;
		assertTrue(s.isReleased());
		assertNull(g.mCamera);
		assertEquals(0, g.mWidth + g.mHeight + g.mPicWidth + g.mPicHeight);
	}
}
