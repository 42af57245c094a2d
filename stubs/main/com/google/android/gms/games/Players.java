/*
 * Stand-in for Play services' Players API. Every player that signs in (GameHelper adds it) is kept
 * in memory for the process; the current player is the one the client is connected with, and the
 * invitable players are the others that signed in, in the order they first did, up to the page size.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Players
{
	static final int STATUS_SIGN_IN_REQUIRED = 4;

	private static final LinkedHashMap<String, Player> msPlayers = new LinkedHashMap<String, Player>();

	public static class LoadPlayersResult
	{
		private final Status mStatus;
		private final PlayerBuffer mPlayers;

		LoadPlayersResult(Status status, PlayerBuffer players)
		{
			mStatus = status;
			mPlayers = players;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public PlayerBuffer getPlayers()
		{
			return mPlayers;
		}

		// The buffer holds the players themselves, so there is nothing to free.
		public void release()
		{
		}
	}

	/** Remembers a player that signed in; a later sign-in with the same id updates its name. */
	public static void addPlayer(Player player)
	{
		synchronized (msPlayers)
		{
			msPlayers.put(player.getPlayerId(), player);
		}
	}

	/** The player the client is connected with, or null while it is not connected. */
	public Player getCurrentPlayer(GoogleApiClient client)
	{
		return client.getPlayer();
	}

	public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload)
	{
		ArrayList<Player> players = new ArrayList<Player>();
		Player current = client.getPlayer();
		if (current == null)
		{
			return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(STATUS_SIGN_IN_REQUIRED), new PlayerBuffer(players)));
		}
		synchronized (msPlayers)
		{
			for (Player player : msPlayers.values())
			{
				if (players.size() >= pageSize) break;
				if (!player.getPlayerId().equals(current.getPlayerId())) players.add(player);
			}
		}
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(0), new PlayerBuffer(players)));
	}
}
