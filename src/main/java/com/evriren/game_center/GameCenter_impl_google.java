/*
 * Connects the game engine's game-center interface to Google Play Games services: sign-in through
 * a GameHelper, achievements, leaderboards, invitable players and snapshot saved games. Each
 * public operation runs a chain of guard checks inside a do/while(false) block and returns false
 * at the first one that fails. Otherwise it starts asynchronous work and returns true. Results
 * reach native code later through AMTRoot static calls posted with runInGameThread, each tagged
 * with an integer callback address. The helper and api client are created lazily by checkHelper,
 * and sign-in state and player data are written by the GameHelperListener callbacks. Pending loads
 * and visible UI are tracked in fields that are nonzero or true while in progress.
 */
package com.evriren.game_center;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;

/**
 * Implements both the engine-facing contract and the GameHelper listener, so sign-in outcomes from
 * the helper land directly in the fields that isLoggedIn, getPlayerName and getPlayerId return.
 */
public class GameCenter_impl_google implements
		GameCenter_impl_base,
		GameHelper.GameHelperListener
{
	// ----- GameHelper class & cached values
	GameHelper	mHelper;
	// -----
	
	//----- Google Play api client
	GoogleApiClient mClient;
	// -----

	boolean	mIsLoggedIn;
	/**
	 * Assigned only in the constructor; every operation except the plain getters and lifecycle
	 * hooks checks it first.
	 */
	boolean	mIsSupported;
	
	/**
	 * Player name and id are empty strings at construction and after any sign-in failure or
	 * logout, and are filled only by onSignInSucceeded.
	 */
	String	mPlayerName;
	String	mPlayerId;
	
	/**
	 * Zero means no game callback is registered; onLoggedInStatusChanged posts nothing while it is
	 * zero.
	 */
	int		mLoggedInStatusCallbackAddress;
	/**
	 * Nonzero while a friends request is pending; requestFriends refuses a new request until the
	 * result handler resets it to zero.
	 */
	int		mGetFriendsCompleteCallbackAddress;
	/**
	 * Nonzero while an achievements load is in flight; it blocks a second load and tells
	 * onLoadAchievementsResult whether a result is expected.
	 */
	int		mLoadAchievementsCompleteCallbackAddress;
	/**
	 * Remaining retries for the current load, reset to 3 by loadAchievements.
	 */
	int		mLoadAchievementsAttemptsCount;
	
	/**
	 * Frozen achievements from the latest load; updateAchievementProgress reads total steps from
	 * it and refuses to run while it is null, so at least one loadAchievements call must come
	 * first.
	 */
	ArrayList<Achievement> mLoadedAchievements;
	
	// Request codes used to show the achievements and leaderboards UI.
	static final int REQUEST_ACHIEVEMENTS	= 12015;
	/**
	 * Both request codes are matched in onActivityResult to clear mUIVisible when the shown screen
	 * closes.
	 */
	static final int REQUEST_LEADERBOARDS	= 12016;
	
	//----- UI process
	boolean	mUIVisible;
	//-----
	
	// Tag of logger
	static final String TAG = "GameCenter";
	
	/**
	 * Decides support once, for the lifetime of this object; it expects AMTActivity.get() to
	 * return an activity at construction time, since that activity is used without a null check.
	 */
	public GameCenter_impl_google()
	{
		mIsLoggedIn = false;
		mIsSupported = false;
		mPlayerName = "";
		mPlayerId = "";
		mLoggedInStatusCallbackAddress = 0;
		mGetFriendsCompleteCallbackAddress = 0;
		mLoadAchievementsCompleteCallbackAddress = 0;
		mLoadAchievementsAttemptsCount = 0;
		mLoadedAchievements = null;
		
		mUIVisible = false;
		
		AMTActivity activity = AMTActivity.get();
		// Checking if support exists...
		String appId = null;
		try
		{
		    // GET_META_DATA is needed for the returned ApplicationInfo to carry the manifest's
		    // metaData bundle.
		    ApplicationInfo ai = activity.getApplicationContext().getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    // A manifest without any meta-data has no bundle at all.
		    appId = (bundle == null) ? null : bundle.getString("com.google.android.gms.games.APP_ID");
		} 
		catch (PackageManager.NameNotFoundException e) {}

		// A missing package, a missing key and an empty id all leave support switched off without
		// asking Play services.
		if (appId == null || appId.isEmpty())
		{
			mIsSupported = false;
		}
		else
		{
			//----- Checking google play service availability
			int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			// Any status other than SUCCESS marks the service unsupported, and nothing later
			// re-checks it.
			mIsSupported = (playServicesStatus == ConnectionResult.SUCCESS) ? true : false;
			if (!mIsSupported) AMTActivity.log(TAG, "Game Center is not supported! Status is " + playServicesStatus);
			//-----
		}
		
	}
	// ----
	
	// ----- GameCenter_impl member functions
	
	@Override
	public boolean isSupported()
	{
		return mIsSupported;
	}
	
	/**
	 * Returns true only when a sign-in flow was started; the outcome arrives later through
	 * onSignInSucceeded or onSignInFailed. When unsupported it still posts a logged-out,
	 * not-cancelled status to the registered callback, but returns false. When already logged in
	 * it returns false and posts nothing.
	 */
	@Override
	public boolean login()
	{
		boolean res = false;
		do
		{
			if (!mIsSupported)
			{
				AMTActivity.log(TAG, "Fail to login to Game Center, because it is not supported!");
				AMTActivity activity = AMTActivity.get();
				if (activity != null)
				{
					if (mLoggedInStatusCallbackAddress != 0)
					{
						// Copied into a final local so the posted Runnable can use it; the check
						// inside run covers the activity going away before the game thread gets to
						// it.
						final int callbackAddress = mLoggedInStatusCallbackAddress;
						activity.runInGameThread(new Runnable()
						{
		                    @Override
		                    public void run()
		                    {
		                        if ( AMTActivity.get() != null )
		                        {
		                            AMTRoot.onGameCenterLoggedInStatusChanged(false, false, callbackAddress);
		                        }
		                    }
		                });						
					}
				}
				break;
			}
			if (!checkHelper()) break;
			if (mIsLoggedIn) break;
			
			mHelper.beginUserInitiatedSignIn();
			res = true;
		}
		while(false);
		return res;
	}
	
	/**
	 * Disconnects, turns off the helper's connect-on-start so the next onStart does not sign back
	 * in, then reuses onSignInFailed to clear player data and notify the game. The cancelled flag
	 * it reports is whatever the helper holds at that point.
	 */
	@Override
	public boolean logout()
	{
		boolean res = false;
		do
		{
			if (!mIsLoggedIn) break;
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			
			mClient.disconnect();
			mHelper.setConnectOnStart(false);
			// Call onSignInFailed callback, as disconnecting from Google Game Services 
			onSignInFailed();
			res = true;	
		}
		while(false);
		return res;
	}
	
	@Override
	public boolean isLoggedIn()
	{
		return mIsLoggedIn;
	}
	
	@Override
	public String getPlayerName()
	{
		return mPlayerName;
	}
	
	@Override
	public String getPlayerId()
	{
		return mPlayerId;
	}

	@Override
	public void setLoggedInStatusCallbackAddress(int callbackAddress)
	{
		mLoggedInStatusCallbackAddress = callbackAddress;
	}
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public void onPause()
	{
	}
	
	/**
	 * Lifecycle calls are forwarded only once the helper exists, so before the first operation
	 * that calls checkHelper they do nothing.
	 */
	@Override
	public void onStart()
	{
		if (mHelper != null)
		{
			mHelper.onStart(AMTActivity.get());
		}
	}
	
	@Override
	public void onStop()
	{
		if (mHelper != null)
		{
			mHelper.onStop();
		}
	}
	
	@Override
	public void onDestroy()
	{
	}
	
	//-----
	// ----- GameHelperListener's functions
	@Override
	public void onSignInSucceeded()
	{
		// Both the name and the id are read from the client's current player, and the game is told
		// the player is logged in with the cancelled flag false.
		mIsLoggedIn = true;
		mPlayerName = Games.Players.getCurrentPlayer(mClient).getDisplayName();
		mPlayerId = Games.Players.getCurrentPlayer(mClient).getPlayerId();
		onLoggedInStatusChanged(mIsLoggedIn, false, mLoggedInStatusCallbackAddress);
	}
	
	@Override
	public void onSignInFailed()
	{
		mIsLoggedIn = false;
		mPlayerName = "";
		mPlayerId = "";
		// The helper's cancel flag lets the game tell a user cancel apart from other failures;
		// with no helper it is reported as false.
		boolean isUserCanceled = (mHelper != null) ? mHelper.amt_isSignInCancelled() : false;
		onLoggedInStatusChanged(mIsLoggedIn, isUserCanceled, mLoggedInStatusCallbackAddress);
	}
	//-----

	@Override
	public void onActivityResult(int request, int response, Intent data)
	{
		// Some activity has been closed
		if (request == REQUEST_ACHIEVEMENTS || request == REQUEST_LEADERBOARDS)
		{
			// Closing either screen clears the flag, which lets showAchievementsUI or
			// showLeaderboardsUI open a screen again.
			mUIVisible = false;
			// Reconnect required
			if (response == 10001)
			{
				// Call onSignInFailed callback
				onSignInFailed();
				// Disconnect client
				if (mClient != null)
                {
					mClient.disconnect();
                }
				// Disable auto-login
				if (mHelper != null)
                {
					mHelper.setConnectOnStart(false);
                }
			}
		}

		// Every result is passed on to the helper, including the two request codes handled above,
		// so the helper still receives results for its own requests.
		if (mHelper != null)
		{
			mHelper.onActivityResult(request, response, data);	
		}
	}
	
	/**
	 * Checks if helper initialized already, and initialize it if neccessary
	 */
	protected boolean checkHelper()
	{
		// Returns false only when no helper exists yet and no activity is available; once created,
		// the helper and client are reused by every later call.
		boolean res = true;
		if(mHelper == null)
		{
			// Given AMTActivity for this purposes
			AMTActivity activity = AMTActivity.get();
			if (activity == null)
			{
				res = false;
			}
			else
			{
				int clientFlags = GameHelper.CLIENT_GAMES;
				// The snapshot client is requested only when the activity allows saved games;
				// saveData and loadData depend on it.
				if (activity.allowGCSavedGames()) clientFlags = clientFlags | GameHelper.CLIENT_SNAPSHOT;
				mHelper = new GameHelper(activity, clientFlags);
				
				// Logging is enabled only for debug build
				if (AMTActivity.isDebug()) mHelper.enableDebugLog(true);
				
				// Setup the listener to get login/logout events from GameHelper
				mHelper.setup(this);
				// Getting api client instance
				mClient = mHelper.getApiClient();
				
				if (mHelper == null) res = false;
			}
		}
		return res;
	}
	
	/**
	 * Posts the status to the game thread, skipping the post when no callback address is
	 * registered or the service is unsupported.
	 */
	protected void onLoggedInStatusChanged(final boolean loggedIn, final boolean cancelledByUser, final int callbackAddress)
	{
		if (callbackAddress != 0 && mIsSupported)
		{
			AMTActivity activity = AMTActivity.get();
			if (activity != null)
			{
				activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						if (AMTActivity.get() != null)
						{
							AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, cancelledByUser, callbackAddress);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Allows one load at a time: it fails while a previous load's callback address is still set.
	 * It arms three retries, empties the cache and starts the request; the answer comes through
	 * onLoadAchievementsResult.
	 */
	@Override
	public boolean loadAchievements(int callbackAddress)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to load achievements, because player is not logged in!");
				break;
			}
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null || mLoadAchievementsCompleteCallbackAddress != 0 || mClient == null)
			{
				AMTActivity.log(TAG, "Fail to load achievements, because state is invalid!");
				break;
			}
			
			mLoadAchievementsCompleteCallbackAddress = callbackAddress;
			mLoadAchievementsAttemptsCount = 3;
			if (mLoadedAchievements == null) mLoadedAchievements = new ArrayList<Achievement>();
			// Emptied so a reload does not add duplicate entries to the list
			// updateAchievementProgress searches.
			mLoadedAchievements.clear();
			
			startLoadingAchievements();
			
			res = true;
		}
		while(false);

		return res;
	}
	
	/**
	 * Used for the first request and for every retry, so each request gets its own result
	 * callback.
	 */
	protected void startLoadingAchievements()
	{
		// load achievements without forced reload
		PendingResult<Achievements.LoadAchievementsResult> res = Games.Achievements.load(mClient, false);
		res.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
		{
			@Override
			public void onResult(Achievements.LoadAchievementsResult res)
			{
				onLoadAchievementsResult(res);
			}
		});
	}
	
	/**
	 * A result arriving with no pending callback address is released and dropped. Status 15 or 6
	 * with attempts left triggers another load; starting from 3 that allows up to four requests in
	 * total. Once retries run out, such a status takes the normal path and is reported as a
	 * failure.
	 */
	protected void onLoadAchievementsResult(Achievements.LoadAchievementsResult res)
	{
		if (mLoadAchievementsCompleteCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Achievements WTF?");
			res.release();
			return;
		}
		
		// Checking if data is finally received; status codes 15 and 6 are retried.
		int statusCode = res.getStatus().getStatusCode();
		if ( (statusCode == 15 ||
		      statusCode == 6) && mLoadAchievementsAttemptsCount > 0 )
		{
			AMTActivity.log(TAG, "Achievements loading has network problem, network error with code " + statusCode + 
								 ". Try to retry to load.");
			mLoadAchievementsAttemptsCount--;
			startLoadingAchievements();
			res.release();
			return;
		}
		
		// Captured before the field is cleared at the end, for the Runnable to use.
		final int callbackAddress = mLoadAchievementsCompleteCallbackAddress;
		
		final boolean isSuccess = (statusCode == 0);
		// On failure the count is zero, so native code receives isSuccess false together with six
		// zero-length arrays.
		int achievementsCount = (isSuccess) ? res.getAchievements().getCount() : 0;
		
		final String[]		achievementsIds = new String[achievementsCount];
		final String[]		achievementsTitles = new String[achievementsCount];
		final String[]		achievementsDescriptions = new String[achievementsCount];
		final double[]		achievementsPercentsCompleted = new double[achievementsCount];
		final boolean[]		achievementsIsHidden = new boolean[achievementsCount];
		final boolean[]		achievementsCompleted = new boolean[achievementsCount];
		
		// Filling the output arrays by statuses of given achievements
		if ( isSuccess )
		{
			AchievementBuffer achievements = res.getAchievements();
			
			for (int idx = 0; idx < achievementsCount; ++idx)
			{
				Achievement achi = achievements.get(idx);
				double statusPercent = 0;
				if (achi.getType() == Achievement.TYPE_INCREMENTAL)
				{
					// The value is a step ratio; for example 3 of 10 steps gives 0.3. A zero total
					// gives 0 instead of dividing, and non-incremental achievements stay at 0 even
					// when unlocked, their completion showing only in the completed flag.
					statusPercent = achi.getTotalSteps() > 0 ? ((double) achi.getCurrentSteps()) / achi.getTotalSteps() : 0;
				}
				// Clamping values
				if (statusPercent > 100.0) statusPercent = 100.0;
				if (statusPercent < 0.0) statusPercent = 0.0;
				
				achievementsIds[idx] = achi.getAchievementId();
				achievementsTitles[idx] = achi.getName();
				achievementsDescriptions[idx] =  achi.getDescription();
				achievementsPercentsCompleted[idx] = statusPercent;
				// Hidden and completed both come from getState, so no entry has both flags set.
				achievementsIsHidden[idx] = (achi.getState() == Achievement.STATE_HIDDEN);
				achievementsCompleted[idx] = (achi.getState() == Achievement.STATE_UNLOCKED);
				
				// A frozen copy is kept, since the buffer's entries go with res.release() below.
				mLoadedAchievements.add(achi.freeze());
			}
			
		}
		else
		{
			AMTActivity.log(TAG, "Fail to load achievements, error with code " + statusCode);
		}
		
		// Prepare, and call native
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			// The arrays are final locals filled above, and the Runnable hands them to native code
			// on the game thread.
			activity.runInGameThread(new Runnable()
			{
				public void run()
				{
					AMTRoot.onGameCenterLoadAchievementsComplete(isSuccess, achievementsIds, achievementsTitles, achievementsDescriptions, 
																 achievementsPercentsCompleted, achievementsCompleted, achievementsIsHidden,
																 callbackAddress);
				}
			});
		}
		
		// Cleared after posting, so a new loadAchievements can start and any late result hits the
		// early return above.
		mLoadAchievementsCompleteCallbackAddress = 0;
		res.release();
	}
	
	/**
	 * Progress at or above 100 unlocks the achievement outright; anything below sets a step count
	 * derived from the cached total steps. Returns true once the request is issued, and the
	 * outcome reaches onUpdateAchievementResult with the caller's address.
	 */
	@Override
	public boolean updateAchievementProgress(String achievementId, double progress, int callbackAddress)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to update achievement progress, because player is not logged in!");
				break;
			}
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null || mClient == null || mLoadedAchievements == null)
			{
				AMTActivity.log(TAG, "Fail to update achievement progress, because state is invalid!");
				break;
			}
			// Client must be connected to update achievements
			if (mClient == null || !mClient.isConnected())
			{
				AMTActivity.log(TAG, "Fail to update achievement progress, because client is not ready!");
				break;
			}
			
			PendingResult<Achievements.UpdateAchievementResult> updateRes = null;
			
			// For example 100 or 150 both unlock immediately, without looking at the cache.
			if (progress >= 100.0)
			{
				updateRes = Games.Achievements.unlockImmediate(mClient, achievementId);
			}
			else
			{
				// If the id is not in the cached list, or is not incremental, total steps stays 0, so
				// 0 steps are sent.
				int achievementTotalSteps = 0;
				// Linear search of the cached list by achievement id; the first match ends the
				// loop.
				for (int i = 0; i < mLoadedAchievements.size(); i++)
				{
					Achievement localAchi = mLoadedAchievements.get(i);
					if (localAchi.getAchievementId().equals(achievementId))
					{
						// Only incremental achievements have steps.
						if (localAchi.getType() == Achievement.TYPE_INCREMENTAL)
							achievementTotalSteps = localAchi.getTotalSteps();
						break;
					}
				}
				
				// Verifying progress param
				if (progress > 100.0) progress = 100.0;
				if (progress < 0.0) progress = 0.0;
				
				// Converting given percentage progress into achievement step count reached
				int achievementStepsReached = (int) (achievementTotalSteps * progress);
				
				updateRes = Games.Achievements.setStepsImmediate(mClient, achievementId, achievementStepsReached);
			}
			
			// Both branches above assign a result, so the callback is registered for every request
			// issued here.
			if (updateRes != null)
			{
				updateRes.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
				{
					@Override
					public void onResult(Achievements.UpdateAchievementResult res)
					{
						onUpdateAchievementResult(res, callbackAddress);
					}
				});			
			}
			
			res = true;
		}
		while(false);
		return res;
	}
	
	/**
	 * If no activity exists the result is dropped and the game gets no callback. The reported id
	 * is taken from the result rather than from the original request.
	 */
	protected void onUpdateAchievementResult(Achievements.UpdateAchievementResult res, int callbackAddress)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			int statusCode = res.getStatus().getStatusCode();
			final boolean isSuccess = (statusCode == 0);
			final String updatedAchievementId = res.getAchievementId();
			if (!isSuccess)
			{
				AMTActivity.log(TAG, "Fail to update achievement with id '" + updatedAchievementId + "'! "
						+ "Status code is " + statusCode);
			}
			final int completeCallbackAddress = callbackAddress;
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onGameCenterAchievementUpdated(isSuccess, updatedAchievementId, completeCallbackAddress);
				}
			});
		}
	}
	
	/**
	 * The visible-UI check runs before checkHelper, so a second request while a screen is up fails
	 * without creating anything. The flag is set just before launch and cleared in
	 * onActivityResult.
	 */
	@Override
	public boolean showAchievementsUI()
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;

			if (mUIVisible)
			{
				AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
				break;
			}
			
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
				break;
			}
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null || mClient == null)
			{
				AMTActivity.log(TAG, "Fail to show achievements UI, because state is invalid!");
				break;
			}
			
			Intent intent = Games.Achievements.getAchievementsIntent(mClient);
			if (intent == null)
			{
				AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() returned null, WTF!?");
				break;
			}
			
			mUIVisible = true;
			activity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
			
			res = true;
		}
		while(false);
		return res;
	}
	
	/**
	 * Fire and forget: the submit call's outcome is not read, so true means only that the score
	 * was handed to the client. Scores of zero or below are rejected.
	 */
	@Override
	public boolean submitScoreToLeaderboard(long score, String leaderboardId)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to submit score to leaderboard, because player is not logged in!");
				break;
			}
			
			if (mClient == null)
			{
				AMTActivity.log(TAG, "Fail submit score to leaderboard, because state is invalid!");
				break;
			}
			
			if (leaderboardId == null || leaderboardId.length() == 0)
			{
				AMTActivity.log(TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!");
				break;
			}
			
			if (score <= 0)
			{
				AMTActivity.log(TAG, "Fail submit score to leaderboard, because score is invalid: " + score);
				break;
			}
			
			Games.Leaderboards.submitScore(mClient, leaderboardId, score);
			
			res = true;
		}
		while(false);
		return res;
	}
	
	/**
	 * A null or empty id opens the list of all leaderboards; any other id opens that single
	 * leaderboard.
	 */
	@Override
	public boolean showLeaderboardsUI(String leaderboardId)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;

			if (mUIVisible)
			{
				AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
				break;
			}

			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to show leaderboards UI, because player is not logged in!");
				break;
			}
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null || mClient == null)
			{
				AMTActivity.log(TAG, "Fail to show leaderboards UI, because state is invalid!");
				break;
			}
			
			Intent intent = (leaderboardId != null && leaderboardId.length() > 0) ? Games.Leaderboards.getLeaderboardIntent(mClient, leaderboardId) : Games.Leaderboards.getAllLeaderboardsIntent(mClient);
			if (intent == null)
			{
				AMTActivity.log(TAG, "Games.Leaderboards.getLeaderboard(s)Intent() returned null, WTF!?");
				break;
			}
			
			mUIVisible = true;
			activity.startActivityForResult(intent, REQUEST_LEADERBOARDS);
			
			res = true;
		}
		while(false);
		return res;
	}
	
	/**
	 * The load is posted to the UI thread and asks for up to 10 invitable players without forcing
	 * a reload. Returns true once queued, and only one request may be pending at a time.
	 */
	@Override
	public boolean requestFriends(final int callbackAddress)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null || !mIsLoggedIn || mGetFriendsCompleteCallbackAddress != 0 || mClient == null) break;
			
			mGetFriendsCompleteCallbackAddress = callbackAddress;
			
			activity.runOnUiThread(new Runnable(){
			     @Override
			     public void run() {
			Games.Players.loadInvitablePlayers(mClient, 10, false).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
				@Override
				public void onResult(Players.LoadPlayersResult result) 
				{
					// Player ids are joined with "|" and no trailing separator; an empty list, or
					// a failed answer without players, gives "".
					String str = "";
					PlayerBuffer players = result.getPlayers();
					for (int i = 0; players != null && i < players.getCount(); i++) {
						Player p = players.get(i);
						if( str.length() > 0 )
						{
							str += "|";
						}
						// For example players with ids a and b produce the string a|b.
						str += p.getPlayerId();
					}
					// The buffer is released only after the ids have been copied into the string.
					result.release();
					
					final int completeCallbackAddress = mGetFriendsCompleteCallbackAddress;
					final String resultStr = str;
					// Reset before posting so a new requestFriends call can start while the game
					// handles this result.
					mGetFriendsCompleteCallbackAddress = 0;
					
					AMTActivity activity = AMTActivity.get();
					if ( activity != null )
					{
						activity.runInGameThread(new Runnable()
						{
		                    @Override
		                    public void run()
		                    {
		                        if ( AMTActivity.get() != null )
		                        {
		                            AMTRoot.onGameCenterGetFriendsComplete(resultStr, completeCallbackAddress);
		                        }
		                    }
		                });						
					}
					
				}
			});
			     }
			});
			
			res = true;
		}
		while(false);
		
		return res;
	}
	
	@Override
	public boolean isUIVisible()
	{
		return mUIVisible;
	}
	//-----
	
	//----- Saved games tools
	
	@Override
	public boolean saveData(final byte[] data, final String saveName, final int callbackAddress)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to save data, because player is not logged in!");
				break;
			}
			
			if (saveName == null || saveName.length() == 0)
			{
				AMTActivity.log(TAG, "Fail to save data, because save name is invalid!");
				break;
			}
			
			AsyncTask<Void, Void, Boolean> saveGameTask = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					Snapshot snapshot = null;
					
					try
					{
						// Open the snapshot, creating it if it doesn't exist
						Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mClient, saveName, true).await();
						// The retry count starts at zero, giving the conflict resolution in
						// processSnapshotOpenResult its full budget.
						snapshot = processSnapshotOpenResult(openResult, 0);
					}
					catch (Exception e)
					{
						AMTActivity.log(TAG,  "Error while opening Snapshot '" + saveName + "' for save:" + e.getLocalizedMessage());
					}
					
					if (snapshot != null)
					{
						try
						{
							if (snapshot.getSnapshotContents().writeBytes(data))
							{
								// Commit the given change.
								Snapshots.CommitSnapshotResult commitResult =
										Games.Snapshots.commitAndClose(mClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
								if (commitResult.getStatus().isSuccess())
								{
									return true;
								}
								else
								{
									AMTActivity.log(TAG,  "Fail to commiting Snapshot '" + saveName + "': " + commitResult.getStatus().getStatusCode());
								}
							}
							else
							{
								AMTActivity.log(TAG, "Fail to writing bytes to Snapshot '" + saveName + "'");
								// On a failed write the snapshot is discarded so it is not left
								// open.
								Games.Snapshots.discardAndClose(mClient, snapshot);
							}
						}
						catch (Exception e)
						{
							AMTActivity.log(TAG,  "Error while saving Snapshot '" + saveName + "': '" + e.getLocalizedMessage() + "'");
						}
					}
					else
					{
						AMTActivity.log(TAG, "Fail to save game snapshot '" + saveName + "'");
					}
					return false;
				}
				
				@Override
				protected void onPostExecute(final Boolean status)
				{
					AMTActivity activity = AMTActivity.get();
					if (activity != null)
					{
						activity.runInGameThread(new Runnable()
						{
			                @Override
			                public void run()
			                {
			                	AMTRoot.onGameCenterSaveGameFinished(status, saveName, callbackAddress);
			                }
			            });						
					}
				}
			};
			
			saveGameTask.execute();
			
			res = true;
		}
		while(false);
		return res;

	}
	
	/**
	 * Reads a named snapshot in the background and reports its bytes, or null on any failure, to
	 * the game thread. Because the snapshot is opened with create set, loading a name that does
	 * not exist creates it. Returns true when the task starts.
	 */
	@Override
	public boolean loadData(final String saveName, final int callbackAddress)
	{
		boolean res = false;
		do
		{
			if (!mIsSupported) break;
			if (!checkHelper()) break;
			if (!mIsLoggedIn)
			{
				AMTActivity.log(TAG, "Fail to load data, because player is not logged in!");
				break;
			}
			
			if (saveName == null || saveName.length() == 0)
			{
				AMTActivity.log(TAG, "Fail to load data, because save name is invalid!");
				break;
			}
			
			AsyncTask<Void, Void, byte[]> loadGameTask = new AsyncTask<Void, Void, byte[]>()
			{
				@Override
				protected byte[] doInBackground(Void... params)
				{
					Snapshot snapshot = null;
					
					try
					{
						// Open the snapshot, creating it if it doesn't exist
						Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mClient, saveName, true).await();
						snapshot = processSnapshotOpenResult(openResult, 0);
					}
					catch (Exception e)
					{
						AMTActivity.log(TAG,  "Error while opening Snapshot '" + saveName + "' for load:" + e.getLocalizedMessage());
					}
					
					if (snapshot != null)
					{
						// Get the data byte[]
						try
						{
							// Contents are read fully before discardAndClose, because the bytes
							// are needed after the snapshot is closed.
							byte []data = snapshot.getSnapshotContents().readFully();
							// The snapshot was opened only to be read.
							Games.Snapshots.discardAndClose(mClient, snapshot);
							if (data != null)
							{
								return data;
							}
							else
							{
								AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "' data");
							}
						}
						catch (Exception e)
						{
							AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "':" + e.getLocalizedMessage());
						}
					}
					else
					{
						AMTActivity.log(TAG, "Fail to load game snapshot '" + saveName + "'");
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(final byte[] data)
				{
					AMTActivity activity = AMTActivity.get();
					if (activity != null)
					{
						activity.runInGameThread(new Runnable()
						{
			                @Override
			                public void run()
			                {
			                	AMTRoot.onGameCenterLoadGameFinished(data, saveName, callbackAddress);
			                }
			            });
					}
				}
			};
			
			loadGameTask.execute();
			
			res = true;
		}
		while(false);
		return res;
	}

	//-----
	
	static final int	MAX_SNAPSHOT_RESOLVE_RETRIES = 3;	

    /**
     * Returns a snapshot ready for use, or null. Status 0 and 4002 take the result's snapshot.
     * Status 4004 keeps the newer of the two conflicting snapshots, resolves the conflict and
     * recurses on the resolve result. The count rises on each call, so with a maximum of 3 a third
     * conflict in a row returns null.
     */
    Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
        // Holds the snapshot chosen in the conflict branch; returned as null when there is no
        // result at all.
        Snapshot mResolvedSnapshot = null;
    	// unpack the outcome from the result
        if (result == null)
        {
        	return mResolvedSnapshot;
        }
        retryCount++;
        int status = result.getStatus().getStatusCode();
        Snapshot snapshot = null;

        AMTActivity.log(TAG, "Save Result status: " + status);
        
        if (status == 0)
        {
        	snapshot = result.getSnapshot();
        }
        else if (status == 4002)
        {
        	// Snapshot contents unavailable, still use the snapshot
        	snapshot = result.getSnapshot();
        }
        else if (status == 4004)
        {
        	// Snapshot conflict
        	Snapshot mSnapshot = result.getSnapshot();
        	Snapshot mConflictSnapshot = result.getConflictingSnapshot();

            AMTActivity.log(TAG, "Resolving conflict with id " + result.getConflictId());
            
            // resolve between conflicts by selecting the newest of the conflicting snapshots.
            if ( mSnapshot.getMetadata().getLastModifiedTimestamp() <
                 mConflictSnapshot.getMetadata().getLastModifiedTimestamp() )
            {
               // When the timestamps are equal the result's own snapshot is kept.
               mResolvedSnapshot = mConflictSnapshot;
            }
            else
            {
               mResolvedSnapshot = mSnapshot;
            }

            Snapshots.OpenSnapshotResult resolveResult =
            		Games.Snapshots.resolveConflict(mClient, result.getConflictId(), mResolvedSnapshot).await();

            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES)
            {
            	// Recursively attempt again
            	snapshot = processSnapshotOpenResult(resolveResult, retryCount);
            }
            else
            {
            	String message = "Could not resolve snapshot conflicts";

                AMTActivity.log(TAG, message);            	
            }
        }
        else
        {
        	AMTActivity.log(TAG, "Fail to open snapshot: " + status);
        }
        // Null when the status matched no branch or conflict retries ran out.
        return snapshot;
    }

}
