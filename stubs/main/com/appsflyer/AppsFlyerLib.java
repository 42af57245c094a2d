/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the dev key the engine gives; the install
 * id is made once (a random UUID) and kept in the SharedPreferences of the context given;
 * sendTracking, with a key set, counts the launch there. Nothing is sent anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppsFlyerLib
{
	private static final String	PREFS			= "appsflyer";
	private static final String	KEY_UID			= "uid";
	private static final String	KEY_LAUNCHES	= "launches";

	private static String		msDevKey		= "";

	public static synchronized void setAppsFlyerKey(String key)
	{
		msDevKey = key == null ? "" : key;
	}

	public static synchronized void sendTracking(Context context)
	{
		if (context == null || msDevKey.isEmpty())
			return;
		getAppsFlyerUID(context);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).commit();
	}

	public static synchronized String getAppsFlyerUID(Context context)
	{
		if (context == null)
			return null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uid = prefs.getString(KEY_UID, null);
		if (uid == null)
		{
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}
}
