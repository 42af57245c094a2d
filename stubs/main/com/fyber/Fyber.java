/*
 * Stand-in for the Fyber SDK's Fyber class: with(appId, activity), withSecurityToken and start()
 * record the app id and token the engine gives; requests are answered only once Fyber has been
 * started with an app id and an activity.
 */
package com.fyber;

import android.app.Activity;

public class Fyber
{
	private static String	msAppId		= "";
	private static String	msToken		= "";

	private final String	mAppId;
	private final Activity	mActivity;
	private String			mToken		= "";

	public static class Settings
	{
		boolean	mNotifyOnCompletion	= true;
		boolean	mNotifyOnReward		= true;

		public Settings notifyUserOnCompletion(boolean notify)
		{
			mNotifyOnCompletion = notify;
			return this;
		}

		public Settings notifyUserOnReward(boolean notify)
		{
			mNotifyOnReward = notify;
			return this;
		}
	}

	private static final Settings	msSettings	= new Settings();

	private Fyber(String appId, Activity activity)
	{
		mAppId = appId == null ? "" : appId;
		mActivity = activity;
	}

	public static Fyber with(String appId, Activity activity)
	{
		return new Fyber(appId, activity);
	}

	public Fyber withSecurityToken(String token)
	{
		mToken = token == null ? "" : token;
		return this;
	}

	public Settings start()
	{
		msAppId = mActivity == null ? "" : mAppId;
		msToken = mToken;
		return msSettings;
	}

	public static boolean isStarted()
	{
		return !msAppId.isEmpty();
	}
}
