/*
 * Stand-in for the AdColony SDK's AdColonyAd: one ad of a zone; shown() tells whether it played.
 */
package com.jirbo.adcolony;

public class AdColonyAd
{
	final String	mZoneId;
	boolean			mShown		= false;

	AdColonyAd(String zoneId)
	{
		mZoneId = zoneId;
	}

	public boolean shown()
	{
		return mShown;
	}
}
