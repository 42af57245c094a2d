/*
 * Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad of a zone, ready once AdColony has
 * loaded that zone; show() plays it through AdColony and its listener hears the attempt.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd
{
	AdColonyAdListener	mListener	= null;

	public AdColonyVideoAd(String zoneId)
	{
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener)
	{
		mListener = listener;
		return this;
	}

	public boolean isReady()
	{
		return !mShown && AdColony.isZoneReady(mZoneId);
	}

	public void show()
	{
		AdColony.show(this);
	}
}
