/*
 * GyroCamera variant that previews into mPreviewTexture, which must be set before open, ignoring
 * the holder and any failure.
 */
package org.libsdl.app;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

class GyroCameraNew extends GyroCamera {
	public SurfaceTexture mPreviewTexture;
	
	@Override
	protected void setPreviewSurface( SurfaceHolder holder ) 
	{
		try
		{
			mCamera.setPreviewTexture( mPreviewTexture );
		}
		catch (Exception exception)
		{		
		}
	}
}
