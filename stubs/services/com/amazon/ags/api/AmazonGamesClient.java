// Stand-in for Amazon GameCircle's AmazonGamesClient: a local client with the features asked for, no network.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public class AmazonGamesClient
{
	private static AmazonGamesClient current;

	private final PlayerClient player = new PlayerClient();
	private final AchievementsClient achievements;
	private final LeaderboardsClient leaderboards;

	private AmazonGamesClient(EnumSet<AmazonGamesFeature> features) {
		achievements = features.contains(AmazonGamesFeature.Achievements) ? new AchievementsClient() : null;
		leaderboards = features.contains(AmazonGamesFeature.Leaderboards) ? new LeaderboardsClient() : null;
	}

	public static void initialize(Activity activity, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		AmazonGamesClient client = current = new AmazonGamesClient(features);
		Log.i("GameCircle", "initialized for " + activity.getClass().getSimpleName() + " with " + features);
		// This stub always reports the service ready, on the main looper, whereas the real
		// GameCircle can call onServiceNotReady instead.
		new Handler(Looper.getMainLooper()).post(() -> callback.onServiceReady(client));
	}

	public static void release() {
		Log.i("GameCircle", "released " + (current != null ? "the client" : "nothing"));
		current = null;
	}

	public static void shutdown() {
		Log.i("GameCircle", "shut down " + (current != null ? "the client" : "nothing"));
		current = null;
	}

	public PlayerClient getPlayerClient() {
		return player;
	}

	public AchievementsClient getAchievementsClient() {
		return achievements;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return leaderboards;
	}
}
