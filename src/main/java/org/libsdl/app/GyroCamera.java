/*
 * Wraps one android.hardware.Camera: open picks a 4:3 preview and picture size, allocates one NV21
 * frame buffer and requests a frame, and each delivered frame goes to CameraManager with the
 * preview size and rotation. Preview, callback, pending-frame and picture state live in static
 * CameraManager flags that every method checks first, so repeated calls do nothing extra and a
 * pending frame or picture blocks new frame requests.
 */
package org.libsdl.app;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.List;

class GyroCamera {
	public Camera mCamera = null;
	public int mIndex = -1;
	public int mRotation = 0;
	public int mWidth = 0;
	public int mHeight = 0;
	public int mPicWidth = 0;
	public int mPicHeight = 0;
	public Camera.CameraInfo mInfo = null;
	public boolean mContinuousPreview = true;
	public byte[] mPreviewArray;

	/**
	 * Stopping preview first also removes the frame callback.
	 */
	public void close() {
		stopPreview();
		
		if(mCamera != null)
		{
			mCamera.release();
			mCamera = null;
			mPreviewArray = null;
		}
	}

	public void takePicture() {
		if(mCamera != null)
		{
			// Set first so requestPreview queues no buffer during capture; capture needs a running
			// preview but no frame callback.
			CameraManager.takingPicture = true;
			startPreview();
			stopCallback();
			
			mCamera.takePicture(null, null, null, new Camera.PictureCallback(){
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					CameraManager.onNativeCameraPictureJpeg(data);
					stopPreview();
					CameraManager.takingPicture = false;
					if(mContinuousPreview)
						requestPreview();
				}
			});	
			
			// The camera halts its preview for the capture, so the flag is cleared now; the
			// picture callback resumes frames when mContinuousPreview is set.
			CameraManager.previewRunning = false;
		}
	}
		
	public void startCallback() {
		if(mCamera != null && !CameraManager.callbackInstalled)
		{
			mCamera.setPreviewCallback(null);
			mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					CameraManager.onNativeCameraImage(data, mWidth,	mHeight, 0.0F, 0.0F, mRotation);
					// While waitingForProcessing stays set, requestPreview does not requeue the
					// single buffer.
					CameraManager.waitingForProcessing = true;
					CameraManager.waitingForPreview = false;
					if(!mContinuousPreview)
						stopPreview();
				}
			});
			
			CameraManager.callbackInstalled = true;
		}
	}
			
	public void stopCallback() {
		if(mCamera != null && CameraManager.callbackInstalled)
		{
			mCamera.setPreviewCallback(null);
		}		
		CameraManager.callbackInstalled = false;
		CameraManager.waitingForPreview = false;
	}
		
	public void startPreview() {
		if(mCamera != null && !CameraManager.previewRunning)
		{
			mCamera.startPreview();
			CameraManager.previewRunning = true;
		}		
	}
	
	public void stopPreview() {
		if(mCamera != null && CameraManager.previewRunning)
		{
			mCamera.stopPreview();
		}
		CameraManager.previewRunning = false;
		stopCallback();
	}
	
	public void requestPreview() {
		if(mCamera != null &&
			!CameraManager.waitingForProcessing &&
			!CameraManager.takingPicture) {
			// With preview and callback live, the buffer is re-added only if no frame is pending;
			// otherwise the callback and buffer are set up before preview starts.
			if(CameraManager.previewRunning && CameraManager.callbackInstalled)
			{
				if(!CameraManager.waitingForPreview)
					mCamera.addCallbackBuffer(mPreviewArray);
			}
			else
			{
				startCallback();
				mCamera.addCallbackBuffer(mPreviewArray);
				startPreview();
			}
			
			CameraManager.waitingForPreview = true;
		}
	}

	protected void setPreviewSurface( SurfaceHolder holder ) 
	{
		try
		{
			mCamera.setPreviewDisplay( holder );
		}
		catch (Exception exception)
		{
			// If the holder is rejected the display is cleared, and a second failure is ignored.
			try
			{
				mCamera.setPreviewDisplay(null);
			}
			catch (Exception e2)
			{
			}
		}
	}
	
	public void open( SurfaceHolder holder )
	{
		close(); 	

		mPicWidth = 0;
		mPicHeight = 0;
		
		mWidth = 0;
		mHeight = 0;
		
		if(mIndex >= 0)
		{
			mCamera = Camera.open(mIndex);
			setPreviewSurface( holder );
			
			Camera.Parameters cam_param = mCamera.getParameters();

			List<int[]> cam_fps = cam_param.getSupportedPreviewFpsRange();
			if(cam_fps != null)
			{
				for ( int i=0; i<cam_fps.size(); i++ )
				{
					int[] minmax = cam_fps.get(i);
					// Ranges are in thousandths of fps; each range containing 30 fps is applied in
					// turn, so the last one wins.
					if(minmax[0] <= 30000 && minmax[1] >= 30000)
					{
						cam_param.setPreviewFpsRange(minmax[0], minmax[1]);
					}
				}
			}
			
			// pick the widest 4:3 preview size
			List<Camera.Size> cam_sizes = cam_param.getSupportedPreviewSizes();
			for ( int i=0; i<cam_sizes.size(); i++ )
			{
				Camera.Size act_size = cam_sizes.get(i);
				// Integer division: 640x480 gives 19200/480 = 40 and 1280x720 gives 53, so only
				// about-4:3 sizes pass; with none, the first size is used.
				if( 40 == act_size.width*30/act_size.height 
						&& act_size.width > mWidth )
				{
					mWidth = act_size.width;
					mHeight = act_size.height;
				}
			}
			if(mWidth == 0 && mHeight == 0)
			{
				mWidth = cam_sizes.get(0).width;
				mHeight = cam_sizes.get(0).height;
			}
			
			cam_param.setPreviewSize(mWidth, mHeight);
			
			int yuvFormat = ImageFormat.NV21;		
			// NV21 is 12 bits per pixel, so 640x480 needs 460800 bytes.
			mPreviewArray = new byte[mWidth * mHeight * ImageFormat.getBitsPerPixel(yuvFormat) / 8];

			// pick the 4:3 picture size closest to the preview width
			List<Camera.Size> pic_sizes = cam_param.getSupportedPictureSizes();
			for ( int i=0; i<pic_sizes.size(); i++ )
			{
				Camera.Size act_size = pic_sizes.get(i);
				// Until the pick reaches the preview width any wider size replaces it, then only a
				// nearer one at least that wide does: preview 640 with widths 320, 2048, 800, 640
				// ends at 640.
				if( 40 == act_size.width*30/act_size.height
						&& ((mPicWidth < mWidth && act_size.width > mPicWidth)
						|| (act_size.width >= mWidth
						&& act_size.width-mWidth < mPicWidth-mWidth)))
				{
					mPicWidth = act_size.width;
					mPicHeight = act_size.height;
				}
			}
			if(mPicWidth == 0 && mPicHeight == 0)
			{
				mPicWidth = pic_sizes.get(0).width;
				mPicHeight = pic_sizes.get(0).height;
			}
			cam_param.setPictureSize(mPicWidth, mPicHeight);

			mCamera.setParameters(cam_param);
			
			requestPreview();
		}
	}
}
