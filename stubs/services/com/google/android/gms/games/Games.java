// Stand-in for Google Play Games' Games API: logs achievements and scores and names the screens it would open, no network.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games
{
	public static final class Achievements
	{
		public static void setSteps(GoogleApiClient client, String id, int steps) {
			Log.i("PlayGames", "achievement " + id + " set to " + steps + " steps for " + client.playerId);
		}

		public static void unlock(GoogleApiClient client, String id) {
			Log.i("PlayGames", "achievement " + id + " unlocked for " + client.playerId);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			Log.i("PlayGames", "achievements screen for " + client.playerId);
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards
	{
		public static void submitScore(GoogleApiClient client, String id, long score) {
			Log.i("PlayGames", "score " + score + " submitted to " + id + " for " + client.playerId);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			Log.i("PlayGames", "leaderboards screen for " + client.playerId);
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	}

	public static final class Players
	{
		// The player signed in on client; its id is null while the client is signed out.
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return new Player(client.connected ? client.playerId : null);
		}
	}

	public static final class Player
	{
		private final String id;

		Player(String id) {
			this.id = id;
		}

		public String getPlayerId() {
			return id;
		}
	}
}
