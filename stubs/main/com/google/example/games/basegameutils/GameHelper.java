/*
 * Stand-in for the games sample library's GameHelper (the project's copy, with
 * amt_isSignInCancelled). It builds the GoogleApiClient for the clients asked for and signs a
 * player in through a stand-in sign-in screen: beginUserInitiatedSignIn starts an Intent with the
 * plain action ACTION_SIGN_IN for result (request code RC_SIGN_IN), and the result handed to
 * onActivityResult decides: RESULT_OK connects the client with the player given in the result's
 * EXTRA_PLAYER_ID / EXTRA_PLAYER_NAME extras (id "player" and name equal to the id when absent)
 * and tells the listener onSignInSucceeded; RESULT_CANCELED is a cancel and any other code a
 * failure, both told through onSignInFailed. onStop disconnects; onStart connects again the player
 * signed in before, while connecting on start is on.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;

public class GameHelper
{
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_SNAPSHOT = 0x08;

	public static final int RC_SIGN_IN = 9001;
	public static final String ACTION_SIGN_IN = "games.standin.SIGN_IN";
	public static final String EXTRA_PLAYER_ID = "playerId";
	public static final String EXTRA_PLAYER_NAME = "playerName";

	static final String TAG = "GameHelper";

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private Activity mActivity;
	private final int mClients;
	private GameHelperListener mListener = null;
	private GoogleApiClient mClient = null;
	private Player mSignedInPlayer = null;
	private boolean mConnectOnStart = true;
	private boolean mExpectingResult = false;
	private boolean mSignInCancelled = false;
	private boolean mDebugLog = false;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		mClient = new GoogleApiClient((mClients & CLIENT_SNAPSHOT) != 0);
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public void setConnectOnStart(boolean connectOnStart)
	{
		mConnectOnStart = connectOnStart;
	}

	public boolean amt_isSignInCancelled()
	{
		return mSignInCancelled;
	}

	public void onStart(Activity activity)
	{
		mActivity = activity;
		// While the sign-in screen is open its result decides; otherwise the earlier player comes back.
		if (mConnectOnStart && !mExpectingResult && mSignedInPlayer != null && !mClient.isConnected())
		{
			debugLog("Connecting on start as " + mSignedInPlayer.getPlayerId());
			mClient.connect(mSignedInPlayer);
			mListener.onSignInSucceeded();
		}
	}

	public void onStop()
	{
		if (mClient != null) mClient.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		if (mClient.isConnected())
		{
			mListener.onSignInSucceeded();
			return;
		}
		debugLog("Starting the sign-in screen");
		mSignInCancelled = false;
		mExpectingResult = true;
		mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode != RC_SIGN_IN || !mExpectingResult) return;
		mExpectingResult = false;
		debugLog("Sign-in screen answered " + responseCode);
		if (responseCode == Activity.RESULT_OK)
		{
			String id = (intent != null) ? intent.getStringExtra(EXTRA_PLAYER_ID) : null;
			String name = (intent != null) ? intent.getStringExtra(EXTRA_PLAYER_NAME) : null;
			if (id == null || id.isEmpty()) id = "player";
			if (name == null || name.isEmpty()) name = id;
			mSignedInPlayer = new Player(id, name);
			Players.addPlayer(mSignedInPlayer);
			mClient.connect(mSignedInPlayer);
			mConnectOnStart = true;
			mListener.onSignInSucceeded();
		}
		else
		{
			mSignInCancelled = (responseCode == Activity.RESULT_CANCELED);
			mConnectOnStart = false;
			mListener.onSignInFailed();
		}
	}

	void debugLog(String message)
	{
		if (mDebugLog) Log.d(TAG, message);
	}
}
