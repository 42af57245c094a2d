/* Stand-in for Play services' PlayerBuffer: the players of one answer, by index. */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public class PlayerBuffer
{
	private final List<Player> mPlayers;

	PlayerBuffer(List<Player> players)
	{
		mPlayers = new ArrayList<Player>(players);
	}

	public int getCount()
	{
		return mPlayers.size();
	}

	public Player get(int index)
	{
		return mPlayers.get(index);
	}
}
