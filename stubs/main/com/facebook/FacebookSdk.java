/*
 * Stand-in for the Facebook SDK's FacebookSdk: sdkInitialize keeps the application context; login
 * and app events refuse to work before it.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private static Context	msContext	= null;

	public static synchronized void sdkInitialize(Context context)
	{
		if (context == null)
			throw new FacebookException("A context is needed to initialize the SDK");
		msContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized boolean isInitialized()
	{
		return msContext != null;
	}
}
