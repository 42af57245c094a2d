/*
 * Stand-in for the AdColony SDK's AdColonyV4VCAd: a rewarded video ad; when it has played,
 * AdColony reports the reward to the V4VC listeners.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyVideoAd
{
	public AdColonyV4VCAd(String zoneId)
	{
		super(zoneId);
	}
}
