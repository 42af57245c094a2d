/*
 * Passes the game's game services requests to the implementation supplied by the activity. The
 * implementation reports results to the game thread itself, so this holder only forwards. Without
 * an implementation every request answers false, the player queries answer "" and lifecycle calls
 * are skipped.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public class GameCenter
{
	// Members
	private GameCenter_impl_base mImpl = null;

	// Functions
	public GameCenter(AMTActivity activity)
	{
		// The implementation finds the activity through AMTActivity.get() itself, so it is not
		// handed over here.
		mImpl = activity.getGameCenterImpl();
	}

	public boolean isSupported()
	{
		if (mImpl == null) return false;
		return mImpl.isSupported();
	}

	public boolean login()
	{
		if (mImpl == null) return false;
		return mImpl.login();
	}

	public boolean logout()
	{
		if (mImpl == null) return false;
		return mImpl.logout();
	}

	public boolean isLoggedIn()
	{
		if (mImpl == null) return false;
		return mImpl.isLoggedIn();
	}

	public String getPlayerName()
	{
		if (mImpl == null) return "";
		return mImpl.getPlayerName();
	}

	public String getPlayerId()
	{
		if (mImpl == null) return "";
		return mImpl.getPlayerId();
	}

	public void setLoggedInStatusCallbackAddress(int callbackAddress)
	{
		if (mImpl != null)
			mImpl.setLoggedInStatusCallbackAddress(callbackAddress);
	}

	public boolean requestFriends(int callbackAddress)
	{
		if (mImpl == null) return false;
		return mImpl.requestFriends(callbackAddress);
	}

	public boolean loadAchievements(int callbackAddress)
	{
		if (mImpl == null) return false;
		return mImpl.loadAchievements(callbackAddress);
	}

	public boolean updateAchievementProgress(String achievementId, double progress, int callbackAddress)
	{
		if (mImpl == null) return false;
		return mImpl.updateAchievementProgress(achievementId, progress, callbackAddress);
	}

	public boolean showAchievementsUI()
	{
		if (mImpl == null) return false;
		return mImpl.showAchievementsUI();
	}

	public boolean showLeaderboardsUI(String leaderboardId)
	{
		if (mImpl == null) return false;
		return mImpl.showLeaderboardsUI(leaderboardId);
	}

	public boolean submitScoreToLeaderboard(long score, String leaderboardId)
	{
		if (mImpl == null) return false;
		return mImpl.submitScoreToLeaderboard(score, leaderboardId);
	}

	public boolean isUIVisible()
	{
		if (mImpl == null) return false;
		return mImpl.isUIVisible();
	}

	public boolean saveData(byte[] data, String saveName, int callbackAddress)
	{
		if (mImpl == null) return false;
		return mImpl.saveData(data, saveName, callbackAddress);
	}

	public boolean loadData(String saveName, int callbackAddress)
	{
		if (mImpl == null) return false;
		return mImpl.loadData(saveName, callbackAddress);
	}

	public void onStart()
	{
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onStop()
	{
		if (mImpl != null)
			mImpl.onStop();
	}

	public void onResume()
	{
		if (mImpl != null)
			mImpl.onResume();
	}

	public void onPause()
	{
		if (mImpl != null)
			mImpl.onPause();
	}

	public void onDestroy()
	{
		if (mImpl != null)
			mImpl.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mImpl != null)
			mImpl.onActivityResult(requestCode, resultCode, data);
	}
}
