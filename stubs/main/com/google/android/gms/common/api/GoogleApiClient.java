/*
 * Stand-in for Play services' GoogleApiClient: the connection of one signed-in player to the local
 * game services stand-in. GameHelper builds it (saying whether saved games were asked for) and
 * connects it with the player its sign-in screen answered; the games API stand-ins read the player
 * from it and refuse work while it is not connected.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient
{
	private final boolean mSnapshotsEnabled;
	private volatile Player mPlayer = null;

	public GoogleApiClient(boolean snapshotsEnabled)
	{
		mSnapshotsEnabled = snapshotsEnabled;
	}

	public void connect(Player player)
	{
		mPlayer = player;
	}

	public void disconnect()
	{
		mPlayer = null;
	}

	public boolean isConnected()
	{
		return mPlayer != null;
	}

	/** The connected player, or null while not connected. */
	public Player getPlayer()
	{
		return mPlayer;
	}

	public boolean isSnapshotsEnabled()
	{
		return mSnapshotsEnabled;
	}
}
