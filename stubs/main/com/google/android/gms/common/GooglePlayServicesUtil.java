/* Stand-in for Play services' GooglePlayServicesUtil: the local game services stand-in is always
 * there, so the availability check answers SUCCESS for any context it is given. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
