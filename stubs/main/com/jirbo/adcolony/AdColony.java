/*
 * Stand-in for the AdColony SDK's AdColony class: keeps the app id and zones it is configured
 * with, loads each zone on the main looper right after configure and tells the availability
 * listeners, and plays a shown ad at once: its own listener hears the attempt and, for a rewarded
 * ad, the V4VC listeners hear the reward (no success when the ad could not play). While paused,
 * a shown ad waits for resume. Without an app id no zone loads.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony
{
	private static String							msAppId					= "";
	private static Activity							msActivity				= null;
	private static boolean							msPaused				= false;
	private static final Set<String>				msZones					= new HashSet<String>();
	private static final Set<String>				msLoadedZones			= new HashSet<String>();
	private static final List<AdColonyVideoAd>		msWaitingAds			= new ArrayList<AdColonyVideoAd>();
	private static final List<AdColonyV4VCListener>	msV4VCListeners			= new ArrayList<AdColonyV4VCListener>();
	private static final List<AdColonyAdAvailabilityListener> msAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
	{
		msActivity = activity;
		msAppId = appId == null ? "" : appId;
		msZones.clear();
		msLoadedZones.clear();
		if (msAppId.isEmpty() || zoneIds == null)
			return;

		Handler handler = new Handler(Looper.getMainLooper());
		for (final String zone : zoneIds)
		{
			if (zone == null || zone.isEmpty())
				continue;
			msZones.add(zone);
			handler.post(new Runnable()
			{
				public void run()
				{
					if (!msZones.contains(zone) || !msLoadedZones.add(zone))
						return;
					for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(msAvailabilityListeners))
						listener.onAdColonyAdAvailabilityChange(true, zone);
				}
			});
		}
	}

	public static void addV4VCListener(AdColonyV4VCListener listener)
	{
		if (!msV4VCListeners.contains(listener))
			msV4VCListeners.add(listener);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		if (!msAvailabilityListeners.contains(listener))
			msAvailabilityListeners.add(listener);
	}

	public static void pause()
	{
		msPaused = true;
	}

	public static void resume(Activity activity)
	{
		msActivity = activity;
		msPaused = false;
		List<AdColonyVideoAd> waiting = new ArrayList<AdColonyVideoAd>(msWaitingAds);
		msWaitingAds.clear();
		for (AdColonyVideoAd ad : waiting)
			play(ad);
	}

	static boolean isZoneReady(String zone)
	{
		return zone != null && msLoadedZones.contains(zone);
	}

	static void show(AdColonyVideoAd ad)
	{
		if (msPaused)
			msWaitingAds.add(ad);
		else
			play(ad);
	}

	private static void play(final AdColonyVideoAd ad)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				boolean ready = msActivity != null && isZoneReady(ad.mZoneId) && !ad.mShown;
				if (ready)
				{
					ad.mShown = true;
					if (ad.mListener != null)
						ad.mListener.onAdColonyAdStarted(ad);
				}
				if (ad.mListener != null)
					ad.mListener.onAdColonyAdAttemptFinished(ad);
				if (ad instanceof AdColonyV4VCAd)
				{
					AdColonyV4VCReward reward = new AdColonyV4VCReward(ready);
					for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(msV4VCListeners))
						listener.onAdColonyV4VCReward(reward);
				}
			}
		});
	}
}
