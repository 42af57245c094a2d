/*
 * Stand-in for the AdColony SDK's AdColonyV4VCListener: told the outcome of a rewarded ad.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
