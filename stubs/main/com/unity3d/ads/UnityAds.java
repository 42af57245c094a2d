/*
 * Stand-in for the Unity Ads SDK's UnityAds class: initialize with the game id the engine gives
 * makes the default placement ready on the main looper and tells the listener; an empty game id is
 * reported as an error. show() plays the ad at once: the listener hears start and finish, with
 * COMPLETED, or SKIPPED when a test has set msSkipNext (which then clears itself).
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds
{
	public enum FinishState
	{
		ERROR,
		SKIPPED,
		COMPLETED
	}

	public enum UnityAdsError
	{
		NOT_INITIALIZED,
		INVALID_ARGUMENT,
		SHOW_ERROR
	}

	/** Set by tests only: the next shown ad ends as skipped. */
	public static boolean				msSkipNext			= false;

	private static final String			TAG					= "UnityAds";
	private static final String			PLACEMENT			= "defaultPlacement";

	private static IUnityAdsListener	msListener			= null;
	private static String				msGameId			= "";
	private static boolean				msReady				= false;
	private static boolean				msDebug				= false;

	public static boolean isSupported()
	{
		return true;
	}

	public static void initialize(Activity activity, String gameId, final IUnityAdsListener listener, boolean testMode)
	{
		msListener = listener;
		msReady = false;
		if (gameId == null || gameId.isEmpty())
		{
			post(new Runnable()
			{
				public void run()
				{
					listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Game id is empty");
				}
			});
			return;
		}
		msGameId = gameId;
		post(new Runnable()
		{
			public void run()
			{
				msReady = true;
				listener.onUnityAdsReady(PLACEMENT);
			}
		});
	}

	public static void setDebugMode(boolean debug)
	{
		msDebug = debug;
	}

	public static boolean isReady()
	{
		return msReady;
	}

	public static void show(Activity activity)
	{
		final IUnityAdsListener listener = msListener;
		if (listener == null)
			return;
		if (!msReady || activity == null)
		{
			post(new Runnable()
			{
				public void run()
				{
					listener.onUnityAdsError(msReady ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED, "Ad could not be shown");
				}
			});
			return;
		}

		final FinishState state = msSkipNext ? FinishState.SKIPPED : FinishState.COMPLETED;
		msSkipNext = false;
		if (msDebug)
			Log.d(TAG, "Showing " + PLACEMENT + " of game " + msGameId + ", ends " + state);
		post(new Runnable()
		{
			public void run()
			{
				listener.onUnityAdsStart(PLACEMENT);
				listener.onUnityAdsFinish(PLACEMENT, state);
			}
		});
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
