/*
 * Bridges the game engine to Google Play Games: sign-in, invitable players, achievements,
 * leaderboards and cloud saves (snapshots). Support is decided once in the constructor, and the
 * GameHelper and its API client are created lazily by checkHelper on the first request. Each
 * public request checks support, the helper and sign-in, then starts an asynchronous Play services
 * call or AsyncTask and returns at once. Results go back through AMTActivity.runInGameThread to
 * static AMTRoot methods, along with the int callback address the caller passed in.
 * updateAchievementProgress needs a prior loadAchievements, because step counts come from the
 * achievements that call cached.
 */
package com.evriren;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;

/**
 * Receives sign-in results from GameHelper as its listener, and receives the activity's lifecycle
 * and activity-result events through the forwarding methods below.
 */
class GameCenter implements GameHelper.GameHelperListener{
	
	final static String TAG = "GameCenter";
	
	/**
	 * Both stay null until checkHelper succeeds, and mClient is always the helper's own client.
	 */
	GameHelper mHelper;
	GoogleApiClient mClient;
	boolean mIsLoggedIn = false;
	boolean mIsSupported = false;
	String mPlayerName = "";
	String mPlayerId = "";
	
	/**
	 * A value of zero means no callback. For friends it also means no request is in flight, so a
	 * second requestFriends is refused until the first answer clears it.
	 */
	int mLoggedInStatusCallbackAddress = 0;
	int mGetFriendsCompleteCallbackAddress = 0;
	
	/**
	 * Nonzero while an achievements load is running, which blocks a second loadAchievements call.
	 */
	int mLoadAchievementsCompleteCallbackAddress = 0;
	/**
	 * Retries left for the current load; loadAchievements sets it to 3, so one request makes at
	 * most four load calls.
	 */
	int mLoadAchievementsAttemptsCount = 0;
	/**
	 * Frozen copies of the last loaded achievements, searched by updateAchievementProgress for
	 * step totals.
	 */
	ArrayList<Achievement> mLoadedAchievements = null;
	
	/**
	 * Set when an achievements or leaderboards screen is launched, and cleared in onActivityResult
	 * when that screen returns.
	 */
	boolean mUIVisible = false;
	
	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell these screens apart
	 * from other results.
	 */
	final static int REQUEST_ACHIEVEMENTS = 5012015;
	final static int REQUEST_LEADERBOARDS = 20012015;
	
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
	
	/**
	 * Support needs both a non-empty games app id in the manifest meta-data and Play services
	 * reporting SUCCESS. Any other outcome leaves mIsSupported false, which makes every public
	 * request return false.
	 */
	public GameCenter() {
		AMTActivity activity = AMTActivity.get();
		String gmsAppId = null;
		// If the package lookup throws, gmsAppId stays null and the branch below marks the feature
		// unsupported.
		try {
		    ApplicationInfo ai = activity.getApplicationContext().getPackageManager()
		        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    // A manifest without any meta-data has no bundle at all.
		    gmsAppId = (bundle == null) ? null : bundle.getString("com.google.android.gms.games.APP_ID");
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (gmsAppId == null || gmsAppId.isEmpty()) {
			mIsSupported = false;
		} else {
		    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		    mIsSupported = (status == ConnectionResult.SUCCESS);
		    if (!mIsSupported) {
		    	AMTActivity.log(TAG, "Game Center is not supported! Status is " + status);
		    }
		}
	}

	/**
	 * Builds the helper only once and keeps it; a call made before AMTActivity exists returns
	 * false and can succeed on a later call.
	 */
	boolean checkHelper() {
		
		if (mHelper != null) {
			return true;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null) {
			return false;
		}
		
		// Bit mask of the game helper clients to use
		int clientsToUse = 11;
		// The client mask is passed unchanged to GameHelper.
		mHelper = new GameHelper(activity, clientsToUse);
		if (AMTActivity.isDebug()) {
			mHelper.enableDebugLog(true);
		}
		// setup registers this object as listener, so sign-in results arrive in onSignInSucceeded
		// or onSignInFailed. The API client is read only after this call.
		mHelper.setup(this);
		mClient = mHelper.getApiClient();
		return (mHelper != null);
	}
	
	public void setLoggedInStatusCallbackAddress(int callbackAddress) {
		mLoggedInStatusCallbackAddress = callbackAddress;
	}
	
	/**
	 * Returns true only when an interactive sign-in was started. The outcome comes later through
	 * the listener and mLoggedInStatusCallbackAddress, and the call returns false if the player is
	 * already signed in.
	 */
	public boolean login() {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			mHelper.beginUserInitiatedSignIn();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}
	
	public boolean isSupported() {
		return mIsSupported;
	}
	
	public String getPlayerName() {
		return mPlayerName;
	}
	public String getPlayerId() {
		return mPlayerId;
	}
	
	/**
	 * Gathers invitable players and reports their ids as one string joined by '|', for example
	 * "a|b|c", or "" when there are none. Returns false without a callback if any precondition
	 * fails or a friends request is still pending.
	 */
	public boolean requestFriends(int completeCallbackAddress) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null) {
			return false;
		}
		if (!mIsLoggedIn) {
			return false;
		}
		if (mGetFriendsCompleteCallbackAddress != 0) {
			return false;
		}
		if (mClient == null) {
			return false;
		}
		// The address is stored before the async call so the result callback can read it and then
		// reset it to zero.
		mGetFriendsCompleteCallbackAddress = completeCallbackAddress;
		activity.runOnUiThread(new Runnable() {
			public void run(){
		        // Loads one page of up to 10 players from cached or server data (forceReload
		        // false), and the result callback runs on the main thread.
		        Games.Players.loadInvitablePlayers(mClient, 10, false)
		        	.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
		            @Override
		            public void onResult(Players.LoadPlayersResult result) {
                		String resultStr = "";
                		// A failed answer may come without players.
                		PlayerBuffer players = result.getPlayers();
	                	for (int i = 0; players != null && i < players.getCount(); i++) {
	                		Player player = players.get(i);
	                		if (resultStr.length() > 0) { 
	                			resultStr += '|';
	                		}
	                		resultStr += player.getPlayerId();
	                	}
                		// The result is released only after every id has been copied into the
                		// string.
                		result.release();
                		final String resultString = resultStr;
                		// The address is copied to a final local before the field is cleared, so a
                		// new request may start while this answer is still queued for the game
                		// thread.
                		final int completeCallbackAddress = mGetFriendsCompleteCallbackAddress;
                		mGetFriendsCompleteCallbackAddress = 0;
                		AMTActivity activity = AMTActivity.get();
                		if (activity != null) {
        		        	activity.runInGameThread(new Runnable() {
        		                public void run() {
        		                	// Rechecked on the game thread, because the activity may be
        		                	// gone by the time the runnable runs.
        		                	if (AMTActivity.get() != null) {
        		                		AMTRoot.onGameCenterGetFriendsComplete(resultString, completeCallbackAddress);
        		                	}
        		                }
        		            });
                		}
		            }
		        });
        	}
        });
		return true;
	}
	
	/**
	 * The activity must forward its onStart and onStop. Before checkHelper has created the helper,
	 * both do nothing.
	 */
	public void onStart() {
		if (mHelper != null) {
			mHelper.onStart(AMTActivity.get());
		}
	}
	
	public void onStop() {
		if (mHelper != null) {
			mHelper.onStop();
		}
	}
	
	/**
	 * A closed achievements or leaderboards screen clears mUIVisible. If the screen reports that a
	 * reconnect is required, the player is treated as signed out, the client is disconnected and
	 * the helper stops connecting on start. Every result, including these, is then passed to the
	 * helper so it can finish its own sign-in resolution.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS) {
        	mUIVisible = false;
        	if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                onSignInFailed();
				if (mClient != null) {
					mClient.disconnect();
				}
				if (mHelper != null) {
					mHelper.setConnectOnStart(false);
				}
        	}
    	}
        if (mHelper != null) {
        	mHelper.onActivityResult(requestCode, resultCode, intent);
        }
	}
	
	/**
	 * Caches the player name and id for the getters, then reports the signed-in state to the game.
	 */
	@Override
	public void onSignInSucceeded() {
		mIsLoggedIn = true;
		mPlayerName = Games.Players.getCurrentPlayer(mClient).getDisplayName();
		mPlayerId = Games.Players.getCurrentPlayer(mClient).getPlayerId();
		onLoggedInStatusChanged(mIsLoggedIn, false, mLoggedInStatusCallbackAddress);
	}

	/**
	 * Clears the cached identity and asks the helper whether the player cancelled, so the game can
	 * tell a cancel from an error.
	 */
	@Override
	public void onSignInFailed() {
		mIsLoggedIn = false;
		mPlayerName = "";
		mPlayerId = "";
		boolean cancelled = mHelper.amt_isSignInCancelled();
		onLoggedInStatusChanged(mIsLoggedIn, cancelled, mLoggedInStatusCallbackAddress);
	}
	/**
	 * Does nothing when the feature is unsupported or no callback address is set. Otherwise the
	 * status is posted to the game thread.
	 */
	protected void onLoggedInStatusChanged(final boolean loggedIn, final boolean cancelled, final int callbackAddress) {
		if (!mIsSupported || callbackAddress == 0) {
			return;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
        	activity.runInGameThread(new Runnable() {
                public void run() {
                	if (AMTActivity.get() != null) {
                		AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, cancelled, callbackAddress);
                	}
                }
            });
		}
	}
	
	/**
	 * Starts a full achievements load and returns true. The result comes later through
	 * onLoadAchievementsResult, which calls the game back once with either the data or failure.
	 */
	public boolean loadAchievements(int completeCallbackAddress) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to load achievements, because player is not logged in!");
			return false;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null || mLoadAchievementsCompleteCallbackAddress != 0 || mClient == null) {
			AMTActivity.log(TAG, "Fail to load achievements, because state is invalid!");
			return false;
		}
		mLoadAchievementsCompleteCallbackAddress = completeCallbackAddress;
		mLoadAchievementsAttemptsCount = 3;
		if (mLoadedAchievements == null) {
			mLoadedAchievements = new ArrayList<Achievement>();
		}
		// The cache is emptied before the load, so after a failed load updateAchievementProgress
		// finds no step totals.
		mLoadedAchievements.clear();
		startLoadingAchievements();
		return true;
	}
	
	/**
	 * Asks for achievements without forcing a server reload; each retry comes back through here.
	 */
	protected void startLoadingAchievements() {
		PendingResult<LoadAchievementsResult> res = Games.Achievements.load(mClient, false);
		res.setResultCallback(new ResultCallback<LoadAchievementsResult>() {
            @Override
            public void onResult(final LoadAchievementsResult res) {
	            onLoadAchievementsResult(res);
            }
	    });
	}
	
	/**
	 * A result that arrives when no load is pending is only released and dropped.
	 */
	protected void onLoadAchievementsResult(LoadAchievementsResult res) {
		if (mLoadAchievementsCompleteCallbackAddress == 0) {
			AMTActivity.log(TAG, "Achievements WTF?");
			res.release();
			return;
		}
		// Status 15 or 6 triggers a fresh load while retries remain. Once the count reaches zero,
		// the same status falls through and is reported as a failure.
		int status = res.getStatus().getStatusCode();
		// Retry on status codes 15 and 6 while attempts remain
		if ((status == 15 || status == 6) && mLoadAchievementsAttemptsCount > 0) {
			AMTActivity.log(TAG, "Achievements loading has network problem, network error with code " + status + ". Try to retry to load.");
			mLoadAchievementsAttemptsCount -= 1;
        	startLoadingAchievements();
        	res.release();
        	return;
		}
		final int callbackAddress = mLoadAchievementsCompleteCallbackAddress;
		// Only status 0 counts as success. On failure every array is empty and the game still
		// receives a callback, with success false.
		final boolean success = (status == 0);
		final int numAchievements = (success) ? res.getAchievements().getCount() : 0;
		final String[] ids = new String[numAchievements];
		final String[] titles = new String[numAchievements];
		final String[] descs = new String[numAchievements];
		final double[] progress = new double[numAchievements];
		final boolean[] hidden = new boolean[numAchievements];
		final boolean[] completed = new boolean[numAchievements];
		if (success) {
			AchievementBuffer achievements = res.getAchievements();
			for (int i = 0; i < numAchievements; i++) {
				Achievement ach = achievements.get(i);
				double progressValue = 0;
				// Progress is a fraction of total steps, for example 3 of 10 steps gives 0.3.
				// Non-incremental achievements, and incremental ones with zero total steps, get 0.
				if (ach.getType() == Achievement.TYPE_INCREMENTAL) { 
					if (ach.getTotalSteps() > 0) {
						progressValue = ((double)(ach.getCurrentSteps())) / ((double)ach.getTotalSteps());
					} else {
						progressValue = 0;
					}
				}
				// Since the value is a ratio of steps, this clamp only matters when current steps
				// are below zero or far above the total.
				if (progressValue > 100) {
					progressValue = 100;
				} else if (progressValue < 0) {
					progressValue = 0;
				}
				ids[i] = ach.getAchievementId();
				titles[i] = ach.getName();
				descs[i] = ach.getDescription();
				progress[i] = progressValue;
				hidden[i] = (ach.getState() == Achievement.STATE_HIDDEN);
				completed[i] = (ach.getState() == Achievement.STATE_UNLOCKED);
				// A frozen copy is kept, since the buffer's entries go with res.release() below.
				mLoadedAchievements.add(ach.freeze());
			}
		} else {
	    	AMTActivity.log(TAG, "Fail to load achievements, error with code " + status);
	    }
		// Without an activity the game gets no callback, but the pending address is still cleared
		// below so a later load can start.
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
	    	activity.runInGameThread(new Runnable() {
	            public void run() {
	            	AMTRoot.onGameCenterLoadAchievementsComplete(success, ids, titles, descs, progress, completed, hidden, callbackAddress);
	            }
	        });
		}
    	mLoadAchievementsCompleteCallbackAddress = 0;
    	res.release();
	}
	
	/**
	 * Progress at or above 100 unlocks the achievement outright. Lower values set incremental
	 * steps from the cached total. Returns true once the request is sent, and the game is called
	 * back from onUpdateAchievementResult.
	 */
	public boolean updateAchievementProgress(String achievementId, double progress, int completeCallbackAddress) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to update achievement progress, because player is not logged in!");
			return false;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null || mClient == null || mLoadedAchievements == null) {
			AMTActivity.log(TAG, "Fail to update achievement progress, because state is invalid!");
			return false;
		}
		PendingResult<UpdateAchievementResult> res = null;
		if (progress >= 100) {
			res = Games.Achievements.unlockImmediate(mClient, achievementId);
		} else {
			// The total stays 0 when the id is not in the cache or the achievement is not
			// incremental, and then zero steps are sent.
			int totalSteps = 0;
			for (int i = 0; i < mLoadedAchievements.size(); i++) {
				Achievement ach = mLoadedAchievements.get(i);
				if (ach.getAchievementId() != null && ach.getAchievementId().equals(achievementId)) {
					// Only incremental achievements have steps.
					if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
						totalSteps = ach.getTotalSteps();
					}
					break;
				}
			}
			if (progress > 100) {
				progress = 100;
			} else if (progress < 0) {
				progress = 0;
			}
			// The cast truncates, for example 10 total steps with progress 0.37 gives 3.7, sent as
			// 3 steps.
			int intSteps = (int)(totalSteps * progress);
			res = Games.Achievements.setStepsImmediate(mClient, achievementId, intSteps);
		}
		if (res != null) {
			res.setResultCallback(new ResultCallback<UpdateAchievementResult>() {
            	@Override
            	public void onResult(final UpdateAchievementResult res) {
            		onUpdateAchievementResult(res, completeCallbackAddress);
            	}
            });
		}
		return true;
	}
	
	/**
	 * No callback is made if the activity is gone; otherwise success means status 0, and the
	 * achievement id is taken from the result itself.
	 */
	protected void onUpdateAchievementResult(UpdateAchievementResult res, int completeCallbackAddress) {
		AMTActivity activity = AMTActivity.get();
		if (activity == null) {
			return;
		}
		int status = res.getStatus().getStatusCode();
		final boolean success = (status == 0); 
		final String updatedAchievementId = res.getAchievementId();
        if (!success) {
        	AMTActivity.log(TAG, "Fail to update achievement with id '" + updatedAchievementId + "'! Status code is " + status);
        }
		final int callbackAddress = completeCallbackAddress;
    	activity.runInGameThread(new Runnable() {
            public void run() {
            	AMTRoot.onGameCenterAchievementUpdated(success, updatedAchievementId, callbackAddress);
            }
        });
	}
	
	/**
	 * Only one games screen may be open at a time, tracked by mUIVisible. A true return means the
	 * screen was launched, and its close is handled in onActivityResult.
	 */
	public boolean showAchievementsUI() {
		if (!mIsSupported) {
			return false;
		}
		if (mUIVisible) {
			AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
			return false;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null || mClient == null) {
			AMTActivity.log(TAG, "Fail to show achievements UI, because state is invalid!");
			return false;
		}
		Intent ui = Games.Achievements.getAchievementsIntent(mClient);
		if (ui == null) {
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() returned null, WTF!?");
			return false;
		}
		// The flag is set before launching, so a quick second call is refused even before the
		// screen appears.
		mUIVisible = true;
		activity.startActivityForResult(ui, REQUEST_ACHIEVEMENTS);
		return true;
	}
	
	/**
	 * Sends the score without waiting for or reporting a result. A score of zero or below, or an
	 * empty leaderboard id, is refused with false.
	 */
	public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to submit score to leaderboard, because player is not logged in!");
			return false;
		}
		if (mClient == null) {
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because state is invalid!");
			return false;
		}
		if (leaderboardId == null || leaderboardId.length() == 0) {
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!");
			return false;
		}
		if (score <= 0) {
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because score is invalid: " + score);
			return false;
		}
		Games.Leaderboards.submitScore(mClient, leaderboardId, score);
        return true;
	}
	
	/**
	 * A non-empty id opens that one leaderboard; a null or empty id opens the list of all
	 * leaderboards.
	 */
	public boolean showLeaderboardsUI(String concreteLeaderboardId) {
		if (!mIsSupported) {
			return false;
		}
		if (mUIVisible) {
			AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
			return false;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null || mClient == null) {
			AMTActivity.log(TAG, "Fail to show achievements UI, because state is invalid!");
			return false;
		}
		Intent ui = null;
		if (concreteLeaderboardId != null && concreteLeaderboardId.length() > 0) {
			ui = Games.Leaderboards.getLeaderboardIntent(mClient, concreteLeaderboardId);
		} else {
			ui = Games.Leaderboards.getAllLeaderboardsIntent(mClient);
		}
		if (ui == null) {
			AMTActivity.log(TAG, "Games.Achievements.getLeaderboardIntent() returned null, WTF!?");
			return false;
		}
		mUIVisible = true;
		activity.startActivityForResult(ui, REQUEST_LEADERBOARDS);
		return true;
	}
	
	/**
	 * Writes the bytes to the named snapshot off the main thread, then reports true or false to
	 * the game through onGameCenterSaveGameFinished. The method itself returns true once the task
	 * is started.
	 */
	public boolean saveData(final byte[] data, final String saveName, final int callbackAddress) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to save data, because player is not logged in!");
			return false;
		}
		if (saveName == null || saveName.length() == 0) {
			AMTActivity.log(TAG, "Fail to save data, because save name is invalid!");
			return false;
		}
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
                Snapshot snapshot = null;

                // await() blocks, which is why this runs in doInBackground. The true argument
                // creates the snapshot if it is missing.
                Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mClient, saveName, true).await();
                snapshot = processSnapshotOpenResult(openResult, 0);

                if (snapshot != null) {
                	try {
                		// Writes the contents, then commits and closes with an empty metadata
                		// change, so only the data changes.
                		if (snapshot.getSnapshotContents().writeBytes(data)) {
                			// Change data but leave existing metadata
                            Snapshots.CommitSnapshotResult commitResult =
                                Games.Snapshots.commitAndClose(mClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
                            if (commitResult.getStatus().isSuccess()) {
                            	return true;
                            } else {
                            	AMTActivity.log(TAG, "Fail to commiting Snapshot '" + saveName + "': " + commitResult.getStatus().getStatusCode());
                            }
                		} else {
                        	AMTActivity.log(TAG, "Fail to writing bytes to Snapshot '" + saveName + "'");
                        	// A failed write is discarded so the open snapshot is not left
                        	// pending.
                        	Games.Snapshots.discardAndClose(mClient, snapshot);
                		}
                	} catch (Exception e) {
                		AMTActivity.log(TAG, "Error while saving Snapshot '" + saveName + "': '" + e.getLocalizedMessage() + "'");
                	}
                } else {
                	AMTActivity.log(TAG, "Fail to save game snapshot '" + saveName + "'");
                }
                return false;
			}
	        @Override
	        protected void onPostExecute(final Boolean status) {
	        	AMTActivity activity = AMTActivity.get();
	        	if (activity != null) {
		        	activity.runInGameThread(new Runnable() {
	                    public void run() {
	                    	AMTRoot.onGameCenterSaveGameFinished(status, saveName, callbackAddress);
	                    }
	                });
	        	}
	        }
		};
		task.execute();
		return true;
	}
	
	/**
	 * Reads the named snapshot in the background and passes the bytes to
	 * onGameCenterLoadGameFinished, or null on any failure. Opening with create true means a
	 * missing save is created rather than reported as an open failure.
	 */
	public boolean loadData(final String saveName, final int callbackAddress) {
		if (!mIsSupported) {
			return false;
		}
		if (!checkHelper()) {
			return false;
		}
		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to load data, because player is not logged in!");
			return false;
		}
		if (saveName == null || saveName.length() == 0) {
			AMTActivity.log(TAG, "Fail to load data, because save name is invalid!");
			return false;
		}
		final AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Void... arg0) {
                Snapshot snapshot = null;
                Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mClient, saveName, true).await();
                snapshot = processSnapshotOpenResult(openResult, 0);

                if (snapshot != null) {
                	try {
                		// The bytes are read before discardAndClose releases the snapshot.
                		byte[] data = snapshot.getSnapshotContents().readFully();
                		// The snapshot was opened only to be read.
                		Games.Snapshots.discardAndClose(mClient, snapshot);
                		if (data != null) {
                			return data;
                		} else {
                			AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "' data");
                		}
                	} catch (Exception e) {
                		AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "':" + e.getLocalizedMessage());
                	}
                } else {
                	AMTActivity.log(TAG, "Fail to load game snapshot '" + saveName + "'");
                }
                return null;
			}
	        @Override
	        protected void onPostExecute(final byte[] data) {
	        	AMTActivity activity = AMTActivity.get();
	        	if (activity != null) {
		        	activity.runInGameThread(new Runnable() {
	                    public void run() {
	                    	AMTRoot.onGameCenterLoadGameFinished(data, saveName, callbackAddress);
	                    }
	                });
	        	}
	        }
		};
		task.execute();
		return true;
	}
	
	// Returns the opened snapshot, resolving conflicts by picking the newest version
    Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {

        if (result == null) {
            return null;
        }

        Snapshot mResolvedSnapshot = null;
        // The counter is raised before any check, so calls see 1, 2 and 3 in turn.
        retryCount++;

        int status = result.getStatus().getStatusCode();
        AMTActivity.log(TAG, "Save Result status: " + status);
        
        if (status == 0) {
            return result.getSnapshot();
        } else if (status == 4002) {
            return result.getSnapshot();
        } else if (status == 4004) {
        	Snapshot snapshot = result.getSnapshot();
        	Snapshot conflictSnapshot = result.getConflictingSnapshot();
            AMTActivity.log(TAG, "Resolving conflict with id " + result.getConflictId());

            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
            mResolvedSnapshot = snapshot;

            // If the timestamps are equal, the snapshot from the open result is kept.
            if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            	mResolvedSnapshot = conflictSnapshot;
            }

            // Blocks like the other awaits, so this method must not run on the main thread.
            Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mClient, result.getConflictId(), mResolvedSnapshot).await();
            
            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                // Recursively attempt again
                return processSnapshotOpenResult(resolveResult, retryCount);
            }
            else {
                // Fail
            	String mDisplayOutput = "Could not resolve snapshot conflicts";
                AMTActivity.log(TAG, mDisplayOutput);
            }
        } else {
        	AMTActivity.log(TAG, "Fail to open snapshot: " + status);
        }

        // Fail, return null.
        return null;
    }

}
