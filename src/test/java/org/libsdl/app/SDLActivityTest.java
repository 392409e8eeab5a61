package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {
	@Test
	public void startInitialisesTheManagers() {
		Robolectric.buildActivity(SDLActivity.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> engine = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			engine.add(item.msg);
		assertTrue(engine.contains("initPlatformUtilsPointers"));
		assertTrue(engine.contains("initSocialFunctionPointers"));
		assertTrue(engine.contains("initAdManagerFunctionPointers"));
		assertEquals("offline", AdManager.GetConfigString("defaultprovider_android", ""));
	}
}
