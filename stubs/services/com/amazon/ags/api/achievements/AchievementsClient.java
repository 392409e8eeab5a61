// Stand-in for Amazon GameCircle's AchievementsClient: logs progress and the overlay, no network.
package com.amazon.ags.api.achievements;

import android.util.Log;

public class AchievementsClient
{
	public void updateProgress(String id, float percent) {
		Log.i("GameCircle", "achievement " + id + " at " + percent + "%");
	}

	public void showAchievementsOverlay() {
		Log.i("GameCircle", "achievements overlay shown");
	}
}
