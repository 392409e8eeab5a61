// Stand-in for Amazon GameCircle's RequestPlayerResponse: the answer to a local player request.
package com.amazon.ags.api.player;

public class RequestPlayerResponse
{
	private final Player player;

	RequestPlayerResponse(String playerId) {
		player = playerId != null ? new Player(playerId) : null;
	}

	public boolean isError() {
		return player == null;
	}

	public Player getPlayer() {
		return player;
	}

	public static class Player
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
