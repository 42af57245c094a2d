/*
 * Stand-in for the AdColony SDK's AdColonyAdListener: told when an ad starts and when an attempt
 * to show it has ended.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
