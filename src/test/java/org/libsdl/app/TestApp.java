package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the program as Android does (shown in its window after onResume) and reads what reached the engine stand-in. */
final class TestApp {
	static SDLActivity start() {
		// visible() attaches the window after onResume, and the idle() after it runs what the
		// managers posted while starting.
		SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).create().start().resume().visible().get();
		idle();
		return activity;
	}

	/** Runs what is queued on the main looper, as the engine's commands are. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a service (by its log tag) or the engine ("engine") was asked so far, one line each. */
	static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		// Entries build up until ShadowLog.clear(), so earlier starts in the same test show here
		// unless the log was cleared.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	static List<String> engine() {
		return log("engine");
	}
}
