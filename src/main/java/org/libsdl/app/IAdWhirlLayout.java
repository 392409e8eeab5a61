/*
 * Ad layout that draws its child views only while enabledraw is true, which it starts as; clearing
 * the flag skips their drawing but keeps them in the layout.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

import com.adwhirl.AdWhirlLayout;

class IAdWhirlLayout extends AdWhirlLayout {
    public boolean enabledraw;

    public IAdWhirlLayout(Activity context, String key) {
    	super(context, key);
    	enabledraw = true;
    }
    
	@Override
	protected boolean drawChild (Canvas canvas, View child, long drawingTime)
	{
		if(enabledraw)
		{		
			return super.drawChild(canvas, child, drawingTime);
		}
		
		return false;
	}
}
