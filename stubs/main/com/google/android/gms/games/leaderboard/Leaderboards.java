/*
 * Stand-in for Play services' Leaderboards API. Scores submitted by a connected client are kept in
 * memory for the process: the best (highest) score of each player on each leaderboard. The UI
 * intents open a stand-in screen by a plain action and carry what it would show: for one
 * leaderboard its id with the player ids and scores, best first; for all, the ids of the
 * leaderboards that have scores.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Leaderboards
{
	static final String ACTION_SHOW_LEADERBOARD = "games.standin.SHOW_LEADERBOARD";
	static final String ACTION_SHOW_ALL_LEADERBOARDS = "games.standin.SHOW_ALL_LEADERBOARDS";

	// leaderboard id -> (player id -> best score)
	private static final TreeMap<String, HashMap<String, Long>> msScores = new TreeMap<String, HashMap<String, Long>>();

	public void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Player player = client.getPlayer();
		if (player == null) return;
		synchronized (msScores)
		{
			HashMap<String, Long> scores = msScores.get(leaderboardId);
			if (scores == null)
			{
				scores = new HashMap<String, Long>();
				msScores.put(leaderboardId, scores);
			}
			Long best = scores.get(player.getPlayerId());
			if (best == null || score > best) scores.put(player.getPlayerId(), score);
		}
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		ArrayList<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
		synchronized (msScores)
		{
			HashMap<String, Long> scores = msScores.get(leaderboardId);
			if (scores != null)
			{
				for (Map.Entry<String, Long> entry : scores.entrySet())
				{
					entries.add(new AbstractMap.SimpleEntry<String, Long>(entry));
				}
			}
		}
		Collections.sort(entries, new Comparator<Map.Entry<String, Long>>()
		{
			@Override
			public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b)
			{
				return Long.compare(b.getValue(), a.getValue());
			}
		});
		String[] playerIds = new String[entries.size()];
		long[] values = new long[entries.size()];
		for (int i = 0; i < entries.size(); i++)
		{
			playerIds[i] = entries.get(i).getKey();
			values[i] = entries.get(i).getValue();
		}
		Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
		intent.putExtra("leaderboardId", leaderboardId);
		intent.putExtra("playerIds", playerIds);
		intent.putExtra("scores", values);
		return intent;
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		String[] ids;
		synchronized (msScores)
		{
			ids = msScores.keySet().toArray(new String[0]);
		}
		Intent intent = new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
		intent.putExtra("leaderboardIds", ids);
		return intent;
	}
}
