/*
 * What a game services implementation offers to GameCenter. The boolean requests answer whether
 * the request was started; their outcome reaches the game thread later through AMTRoot, tied to
 * the callback address given with the request.
 */
package com.evriren.game_center;

import android.content.Intent;

public interface GameCenter_impl_base
{
	boolean isSupported();
	boolean login();
	boolean logout();
	boolean isLoggedIn();
	String getPlayerName();
	String getPlayerId();
	void setLoggedInStatusCallbackAddress(int callbackAddress);

	boolean requestFriends(int callbackAddress);
	boolean loadAchievements(int callbackAddress);
	boolean updateAchievementProgress(String achievementId, double progress, int callbackAddress);
	boolean showAchievementsUI();
	boolean showLeaderboardsUI(String leaderboardId);
	boolean submitScoreToLeaderboard(long score, String leaderboardId);
	boolean isUIVisible();

	boolean saveData(byte[] data, String saveName, int callbackAddress);
	boolean loadData(String saveName, int callbackAddress);

	void onStart();
	void onStop();
	void onResume();
	void onPause();
	void onDestroy();
	void onActivityResult(int request, int response, Intent data);
}
