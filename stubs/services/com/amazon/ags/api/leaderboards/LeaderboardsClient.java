// Stand-in for Amazon GameCircle's LeaderboardsClient: logs scores and the overlay, no network.
package com.amazon.ags.api.leaderboards;

import android.util.Log;

public class LeaderboardsClient
{
	public void submitScore(String id, long score) {
		Log.i("GameCircle", "score " + score + " submitted to " + id);
	}

	public void showLeaderboardsOverlay() {
		Log.i("GameCircle", "leaderboards overlay shown");
	}
}
