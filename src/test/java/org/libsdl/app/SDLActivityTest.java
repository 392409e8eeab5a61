/*
 * Checks that starting the activity under Robolectric calls the three native init hooks, read from
 * the engine log, and leaves AdManager's Android default provider set to offline.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {
	@Test
	public void startInitialisesTheManagers() {
		TestApp.start();
		List<String> engine = TestApp.engine();
		assertTrue(engine.contains("initPlatformUtilsPointers"));
		assertTrue(engine.contains("initSocialFunctionPointers"));
		assertTrue(engine.contains("initAdManagerFunctionPointers"));
		assertEquals("offline", AdManager.GetConfigString("defaultprovider_android", ""));
	}
}
