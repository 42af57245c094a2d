package com.evriren;

import com.gameanalytics.android.GameAnalytics;

/**
 * Thin wrapper over GameAnalytics; every event call is dropped silently until setUsedId has
 * initialised the library.
 */
class AnalyticsCenter
{
	static String	msCurrentArea = "";
	
	public AnalyticsCenter ()
	{
	}
	
	public void	pause ()
	{
		if (GameAnalytics.isInitialised ())
			GameAnalytics.stopSession ();
	}

	public void	resume ()
	{
		AMTActivity	pActivity	= AMTActivity.get ();
		if (pActivity != null && GameAnalytics.isInitialised ())
			GameAnalytics.startSession (pActivity);
	}

	/**
	 * Does nothing without an activity or when the key or secret is null; a second call restarts
	 * the session for the new user.
	 */
	public void setUsedId (String sUserId, String sGameKey, String sSecret)
	{
		AMTActivity	pActivity	= AMTActivity.get ();
		if (pActivity == null)
			return;
		
		if (sGameKey != null && sSecret != null)
		{
			if (!GameAnalytics.isInitialised ())
				GameAnalytics.initialise (pActivity, sSecret, sGameKey);
			else if (GameAnalytics.isSessionStarted ())
				GameAnalytics.stopSession ();
			
			GameAnalytics.startSession (pActivity);
			GameAnalytics.setUserId (sUserId);
		}
	}

	public void logEvent (String sEvent)
	{
		if (!GameAnalytics.isInitialised ())
			return;
		
		GameAnalytics.newDesignEvent (sEvent);
	}
	
	public void logEventInt (String sEvent, int nValue)
	{
		if (!GameAnalytics.isInitialised ())
			return;
		
		GameAnalytics.newDesignEvent (sEvent, (float)nValue);
	}
	
	public void logEventFloat (String sEvent, float fValue)
	{
		if (!GameAnalytics.isInitialised ())
			return;
		
		GameAnalytics.newDesignEvent (sEvent, fValue);
	}
	
	public void logEventBusiness (String sItem, String sCurrency, int nValue)
	{
		if (!GameAnalytics.isInitialised ())
			return;
		
		GameAnalytics.newBusinessEvent (sItem, sCurrency, nValue);
	}

	public void logEventError (String sError)
	{
		if (!GameAnalytics.isInitialised ())
			return;
 		
		GameAnalytics.newErrorEvent (sError, GameAnalytics.ERROR_SEVERITY);
	}
	
	public void	setArea (String sArea)
	{
		// Cleared first so the area stays empty whenever GameAnalytics is not initialised.
		msCurrentArea = "";
		if (GameAnalytics.isInitialised ())
			msCurrentArea = sArea;
	}
}
