/*
 * Routes rewarded and unrewarded video ads through AdColony, Unity Ads and Fyber for the game
 * layer behind AMTRoot, and starts AppsFlyer tracking. The constructor reads pipe-separated
 * settings for each service from AMTRoot and marks each configured SDK; onResume restarts Fyber
 * and schedules a video request. prepareAd and showAd turn the caller's ordered service ids into a
 * stack and walk it until a ready service is found. SDK callbacks report back through onResult,
 * onServicesUnavailable or notifyAboutAdIsAvailable, which post to the game thread. A nonzero
 * mCompleteCallbackAddress marks a show in progress and makes new requests return early until a
 * result clears it.
 */
package com.evriren;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;

/**
 * Registered as the listener for the AdColony, Unity and Fyber SDKs, so their availability, reward
 * and finish events all arrive in this one object.
 */
class AdCenter
									implements
											RequestCallback,
											AdColonyAdAvailabilityListener,
											AdColonyAdListener,
											AdColonyV4VCListener,

											IUnityAdsListener
{

private static final String	TAG						= "amt_AD";

/**
 * Set only by the constructor when a service's settings are present (for Unity, also only if the
 * device is supported); later SDK calls check these first. Being static, they outlive a single
 * instance.
 */
private static boolean		msAdColonyProvided		= false;
private static boolean		msUnityProvided			= false;
private static boolean		msFyberProvided			= false;

/**
 * Matched in onActivityResult to recognise the return from the Fyber video activity started by
 * tryNextService.
 */
private static int			FYBER_VIDEO_REQUEST_CODE		= 9876;




// -----------------------------------------
private enum AdService
{
	/**
	 * Ordinals are the service ids exchanged with AMTRoot (settings lookup, onAdPrepared,
	 * onAdReward) and must match the switch in _getAdService.
	 */
	asAMT, 
	asFlurry, 
	asSponsorPay, 
	asAdColony, 
	asVungle, 
	asUnity, 
	asFyber, 

	/**
	 * Sentinel for unknown ids; tryNextService and checkAvailability fall through every branch for
	 * it and skip to the next service.
	 */
	numAdServices;
}

// -----------------------------------------

AdCenter()
{
	AMTActivity activity = AMTActivity.get();
	
	// ----------------------------------------------
	// Adcolony
	// ----------------------------------------------
	String adcolonyParams[] = getAdServiceParams(AdService.asAdColony);
	
	// AdColony needs an app id plus at least one zone. Settings "app|zA|zB" give zones [zA, zB]:
	// zA becomes the rewarded zone and zB the unrewarded one. With "app" alone, this block is
	// skipped.
	if (adcolonyParams != null && adcolonyParams.length >= 2)
	{
		msAdColonyProvided = true;
		
		String[] zones = Arrays.copyOfRange(adcolonyParams, 1, adcolonyParams.length);
		AdColony.configure(activity, "version:1.0", adcolonyParams[0], zones);
		AdColony.addV4VCListener(this);
		AdColony.addAdAvailabilityListener(this);
		
		mAdColonyZone = zones[0];
		mAdColony = new AdColonyV4VCAd(mAdColonyZone);
		if (zones.length > 1)
			mAdColonyNoRewardZone = zones[1];
	}	// adcolony
	
	
	// ----------------------------------------------
	// Unity
	// ----------------------------------------------
	String unityParams[] = getAdServiceParams(AdService.asUnity);
	
	// Only the first Unity value is used, as the id passed to initialize; debug mode follows
	// AMTActivity.isDebug().
	if (unityParams != null && unityParams.length >= 1)
	{
		if (UnityAds.isSupported())
		{
			msUnityProvided = true;
			UnityAds.initialize(activity, unityParams[0], this, AMTActivity.isDebug());
			UnityAds.setDebugMode(AMTActivity.isDebug());
		}
		else
		{
			AMTActivity.log(TAG, "UnityAds is not supported by this device");
		}
	}	// unity
	
	// ----------------------------------------------
	// Appsflyer
	// ----------------------------------------------
	String devKey = AMTRoot.getAdServiceParams(1000);
	// AppsFlyer settings are read by the raw id 1000 and used whole, without splitting; an empty
	// string skips tracking.
	if (devKey.length() > 0)
	{
		AppsFlyerLib.setAppsFlyerKey(devKey);
		AppsFlyerLib.sendTracking(activity.getApplicationContext());
	} // AppsFlyer
    
    
    // ----------------------------------------------
    // Fyber init params       id|token
    // ----------------------------------------------
    String fyberParams[] = getAdServiceParams(AdService.asFyber);

    // Fyber settings are "id|token"; they are only stored here, and the SDK is started in
    // onResume.
    if (fyberParams != null && fyberParams.length >= 2)
    {
        msFyberProvided = true;
        
        mFyberAppId = fyberParams[0];
        mFyberToken = fyberParams[1];
    }
    // fyber

}	// AdCenter()

/**
 * Covers ids 0 to 6 explicitly; any other value, including negatives, yields numAdServices instead
 * of throwing.
 */
private AdService _getAdService(int value)
{
	switch (value)
	{
		case 0: return AdService.asAMT;
		case 1: return AdService.asFlurry;
		case 2: return AdService.asSponsorPay;
		case 3: return AdService.asAdColony;
		case 4: return AdService.asVungle;
		case 5: return AdService.asUnity;
		case 6: return AdService.asFyber;

		default:
			return AdService.numAdServices;
	}
}	// _getAdService()

/**
 * The pipe is escaped because split takes a regex. An empty setting yields null, which the
 * constructor's null checks rely on. Trailing empty fields are dropped, so "app|" splits to
 * ["app"].
 */
private String[] getAdServiceParams(AdService service)
{
	String params = AMTRoot.getAdServiceParams(service.ordinal());
	if (params.length() > 0)
	{
		return params.split("\\|");
	}
	else
	{
		return null;
	}
}	// getAdServiceParams()

void onAppActivate()
{
}

void onAppDeactivate()
{
}

void onResume()
{
	if (msAdColonyProvided)
	{
		AdColony.resume(AMTActivity.get());
	}

	// ----------------------------------------------
	// Fyber
	// ----------------------------------------------
    if (msFyberProvided)
    {
        // Fyber is started on every resume with the stored id and token; completion and reward
        // notices are turned off on the returned settings.
        Fyber.Settings settings = Fyber.with(mFyberAppId, AMTActivity.get()).withSecurityToken(mFyberToken).start();
        
        // the engine takes care of completion and reward notifications itself
        settings.notifyUserOnCompletion(false);
        settings.notifyUserOnReward(false);

        // request a Fyber video with a delay after the start
        Handler handler = new Handler();
        // The request runs 3000 ms later on a Handler bound to the calling thread's looper;
        // createFyberRequest skips it if a video is already held.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                createFyberRequest();
            }
        }, 3000);
    }

}	// onResume



    
private void createFyberRequest()
{
    try
    {
        // Requests only while no video is held, so repeated resumes keep a ready intent. Results
        // arrive in onAdAvailable, onAdNotAvailable or onRequestError.
        if (mFyberHasVideo != true)
        {
            mFyberHasVideo = false;
            mFyberIntent = null;
            RewardedVideoRequester.create(this).request(AMTActivity.get().getApplicationContext());
        }
    }
    catch (IllegalArgumentException ex)
    {
        AMTActivity.log(TAG, "FYBER: after video IllegalArgumentException" + ex.getLocalizedMessage() );
    }
}


void onPause()
{
	if (msAdColonyProvided)
		AdColony.pause();
}


// -----------------------------------------
// Show ad base with rewards
// -----------------------------------------
private int[]				mServicesStack			= null;
/**
 * Index of the next service to try in mServicesStack, or -1 once exhausted. After a show,
 * mServiceTop + 1 indexes the service that played.
 */
private int					mServiceTop				= -1;

/**
 * Empty means no unrewarded zone was configured, and showAdWithoutReward then returns without
 * reporting.
 */
private String				mAdColonyNoRewardZone	= "";
private String				mAdColonyZone			= "";

     //Unity campaign retrieved by request
private boolean				mUnityCampaignFetched	= false;
     //Unity result from listener
private boolean             mUnityResult            = false;

/**
 * Both this flag and mFyberIntent must be set before tryNextService launches a Fyber video.
 */
private boolean             mFyberHasVideo          = false;
private Intent              mFyberIntent            = null;

private String              mFyberAppId            = "";
private String              mFyberToken            = "";

private int					mDelayPreparingCallback	= 0;

/**
 * Nonzero while a show is in progress; onResult and onServicesUnavailable clear it before posting
 * to the game thread.
 */
private int					mCompleteCallbackAddress= 0;
/**
 * Passed back on success; 0 also marks an unrewarded AdColony show, which
 * onAdColonyAdAttemptFinished checks.
 */
private int					mReward					= 0;
private int					mRewardCallbackAddress	= 0;
/**
 * Replaced with a fresh instance for the same zone after each rewarded attempt finishes.
 */
private AdColonyV4VCAd		mAdColony				= null;

// AdColony video shown without a reward
private AdColonyVideoAd		mAdColonyNoReward		= null;

/**
 * Reverses the list so the first requested service is on top. For services {5, 3, 6} the stack is
 * {6, 3, 5} with mServiceTop 2, so Unity is tried first, then AdColony, then Fyber.
 */
private void buildServiceStack(int[] services)
{
	mServicesStack = new int[services.length];
	mServiceTop = services.length - 1;

	int stackIndex = 0;
	for (int i = mServiceTop; i >= 0; i--)
	{
		mServicesStack[stackIndex] = services[i];
		stackIndex++;
	}

}	// buildServiceStack()


// -----------------------------------------
// Проверка доступность рекламы
// -----------------------------------------
void prepareAd(int[] services, final int completeCallbackAddress)
{
	AMTActivity activity = AMTActivity.get();
	if (activity == null)
		return;

	// Проверки на "висячесть" коллбеков - на этом случае пинок должен быть сверху и мы
	// убираемся не устанавливая none-нулевые значения.
	if (services == null || services.length == 0 || mCompleteCallbackAddress != 0)
		return;

	// checkAvailability then lowers mServiceTop to the first ready service. showAd rebuilds the
	// stack, so this position only feeds the reported serviceId.
	buildServiceStack(services);

	// With a zero callback there is no one to answer, so only the stack is built.
	if (completeCallbackAddress != 0)
	{
		final boolean result = checkAvailability();
		// The first ready service's id, or -1 when none is ready.
		final int serviceId = mServiceTop >= 0 ? mServicesStack[mServiceTop] : -1;

		activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onAdPrepared(serviceId, result, completeCallbackAddress);
				}	// run()

			});

		// AMT задерживает вызов CAdAuthoriser::PrepareAdResult()
		// пока SDK не подтвердила готовность проиграть рекламный ролик
		if (!result)
		{
			// Kept so that the next availability event from any provider can report readiness
			// through notifyAboutAdIsAvailable, once.
			mDelayPreparingCallback = completeCallbackAddress;
		}
	}

}	// prepareAd()

// -----------------------------------------
// Начинаем чёс по сервисам
// -----------------------------------------
boolean showAd(int reward, int[] services, int completeCallbackAddress)
{
	// Проверки на "висячесть" коллбеков - на этом случае пинок должен быть сверху и мы
	// убираемся не устанавливая none-нулевые значения.
	if (services == null || services.length == 0 || mCompleteCallbackAddress != 0)
		return false;

	buildServiceStack(services);
	mReward                 = reward;
	// Set before trying services. If none is ready, tryNextService reaches onServicesUnavailable,
	// which clears it and reports -1.
	mCompleteCallbackAddress= completeCallbackAddress;

	// True only when an SDK show or the Fyber activity was launched.
	return tryNextService();
}	// showAd()

// -----------------------------------------
// Показать рекламу без вознаграждения
// -----------------------------------------
void showAdWithoutReward(int completeCallbackAddress)
{
    // A new unrewarded ad object is built on each call that has a zone, before the in-progress
    // check.
    if (!mAdColonyNoRewardZone.isEmpty())
    {
        mAdColonyNoReward = new AdColonyVideoAd(mAdColonyNoRewardZone).withListener(this);
    }

    // Проверки на "висячесть" коллбеков - на этом случае пинок должен быть сверху и мы
    // убираемся не устанавливая none-нулевые значения.
    if (mCompleteCallbackAddress != 0 || mAdColonyNoReward == null)
        return;

    // With mServiceTop -1 and a one-entry stack, onResult reads mServicesStack[0] and reports
    // AdColony as the service.
    mServiceTop = -1;
    mServicesStack = new int[] { AdService.asAdColony.ordinal() };
    mCompleteCallbackAddress = completeCallbackAddress;

    if (mAdColonyNoReward != null && mAdColonyNoReward.isReady())
    {
        // Zero reward makes onResult report 0, and onAdColonyAdAttemptFinished then keeps the
        // rewarded object.
        mReward = 0;
        mAdColonyNoReward.show();
    }
    else
    {
        // Sorry, we don't have AdColony cached version
        onServicesUnavailable();
    }

}    // showAdWithoutReward()

// -----------------------------------------
// Следующий сервис
// -----------------------------------------
private boolean tryNextService()
{
	if (mServiceTop < 0)
	{
		onServicesUnavailable();
	}
	else
	{
		// Popping before the checks leaves mServiceTop + 1 on the service being shown, as onResult
		// expects.
		AdService service = _getAdService(mServicesStack[mServiceTop--]);
		if (service == AdService.asAdColony && msAdColonyProvided)
		{
			if (mAdColony.isReady())
			{
				mAdColony.show();
				return true;
			}
		}
		else if (service == AdService.asUnity && msUnityProvided)
		{
			// Unity needs both a campaign fetched through onUnityAdsReady and UnityAds.isReady().
			if (mUnityCampaignFetched)
			{
				if (UnityAds.isReady())
				{
					AMTActivity activity = AMTActivity.get();
					if (activity != null)
					{
						mUnityResult = false;
						UnityAds.show(activity);
						return true;
					}
				}
			}
		}
		else if (service == AdService.asFyber && msFyberProvided)
		{
			// The stored intent is launched as an activity, and the outcome comes back through
			// onActivityResult.
			if (mFyberHasVideo && mFyberIntent != null)
			{
        		AMTActivity activity = AMTActivity.get();
        		if (activity != null)
            	{
                	activity.startActivityForResult(mFyberIntent, FYBER_VIDEO_REQUEST_CODE);
            		return true;
            	}
        	}
		}

		// Any service that cannot play now falls through to the next one; recursion depth is
		// bounded by the stack size.
		return tryNextService();
	}

	return false;
}	// tryNextService()

// -----------------------------------------
// Проверка доступности рекламы
// -----------------------------------------
private boolean checkAvailability()
{
	if (mServiceTop < 0)
		return false;

	AdService service = _getAdService(mServicesStack[mServiceTop]);
	// True when the top service cannot play: AdColony not ready, Unity lacking a fetched and ready
	// campaign, or anything other than a configured Fyber holding a video, which also covers
	// unconfigured services and unknown ids.
	if ((service == AdService.asAdColony && msAdColonyProvided) ?
			!mAdColony.isReady() :
			(service == AdService.asUnity && msUnityProvided) ?
			(!mUnityCampaignFetched || !UnityAds.isReady()) :
			!(service == AdService.asFyber && msFyberProvided && mFyberHasVideo))
	{
		// Unlike tryNextService, this leaves mServiceTop on the ready service instead of past it.
		mServiceTop--;
		return checkAvailability();
	}

	return true;
}	// checkAvailability()

// =========================================
// Сервис показал ролик и шлёт о результате
// =========================================
private void onResult(boolean success)
{
	// Captured before the fields are cleared, since the posted runnable runs later on the game
	// thread.
	final int completeCallbackAddress = mCompleteCallbackAddress;
	final int reward = success ? mReward : 0;
	// Gives -1 when the stack is missing or the index falls outside it, as when prepareAd has
	// found nothing ready.
	final int serviceId = (mServiceTop + 1) >= 0 && mServicesStack != null && (mServiceTop + 1) < mServicesStack.length ?
							mServicesStack[mServiceTop + 1] : -1;

	// Cleared on the calling thread, so a new showAd is accepted before the game thread runs the
	// callback.
	mCompleteCallbackAddress = 0;
	mReward                  = 0;

	AMTActivity act = AMTActivity.get();
	if (act == null)
		return;

	act.runInGameThread(new Runnable()
	{
		@Override
		public void run()
		{
			// AMT call
			AMTRoot.onAdReward(serviceId, reward, completeCallbackAddress);
		}	// run()

	});	// Platform::RunInGameThread()

}	// onResult()

// =========================================
// Ни один из ад сервисов нам не помощник
// =========================================
private void onServicesUnavailable()
{
	// Reports -1 as both the service and the reward, which distinguishes no service from a service
	// that played without a reward.
	final int completeCallbackAddress = mCompleteCallbackAddress;

	mCompleteCallbackAddress = 0;
	mReward                  = 0;

	AMTActivity act = AMTActivity.get();
	if (act == null)
		return;

	act.runInGameThread(new Runnable()
	{
		@Override
		public void run()
		{
			// AMT call
			AMTRoot.onAdReward(-1, -1, completeCallbackAddress);
		}	// run()

	});	// Platform::RunInGameThread()

}	// onServicesUnavailable

// =========================================
// Сообщаем об отложенной готовности рекламы
// =========================================
private void notifyAboutAdIsAvailable(AdService service)
{
	// Cleared before posting, so each stored prepare is answered at most once.
	if (mDelayPreparingCallback != 0)
	{
		final int   delayPreparingCallback = mDelayPreparingCallback;
		mDelayPreparingCallback = 0;
		// The id is that of whichever service raised the event, whether or not it was in the
		// caller's list.
		final int   serviceId = service.ordinal();
		AMTActivity act       = AMTActivity.get();
		if (act != null)
		{
			act.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					// AMT call
					AMTRoot.onAdPrepared(serviceId, true, delayPreparingCallback);
				}				// run()
	
			});	// act.runInGameThread
		}			// if ( act != null )
	}				// if ( mDelayPreparingCallback != 0 )
}					// notifyAboutAdIsAvailable()

// -----------------------------------------
// Server callbacks
// -----------------------------------------
void setRewardCallback(int callbackAddress)
{
	mRewardCallbackAddress = callbackAddress;
}

@Override
public void onAdColonyAdAttemptFinished(AdColonyAd ad)
{
	// A nonzero reward means the rewarded ad just finished, so it is rebuilt; unrewarded shows run
	// with mReward 0.
	if (mReward != 0)
		mAdColony = new AdColonyV4VCAd(mAdColonyZone);
	
	onResult(ad.shown());
}

@Override
public void onAdColonyAdStarted(AdColonyAd ad)
{
}

@Override
public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
{
	mAdColony = new AdColonyV4VCAd(mAdColonyZone);
	onResult(reward.success());
}

@Override
public void onAdColonyAdAvailabilityChange(boolean avail, String zone_id)
{
	// Only gains in availability are reported, and the zone is not checked.
	if (avail)
		notifyAboutAdIsAvailable(AdService.asAdColony);
}


// -----------------------------------------
// Unity ads callbacks
// -----------------------------------------
@Override
public void onUnityAdsReady(String zoneID)
{
	// tryNextService and checkAvailability both require this flag before using Unity.
	mUnityCampaignFetched = true;
	AMTActivity.log(TAG, "UnityAds campaign fetched successfully!");
	notifyAboutAdIsAvailable(AdService.asUnity);
}

@Override
public void onUnityAdsStart(String zoneID)
{
}

@Override
public void onUnityAdsFinish(String zoneID, UnityAds.FinishState result)
{
	// Only COMPLETED counts; a skipped or errored video reports reward 0.
	mUnityResult = (result == UnityAds.FinishState.COMPLETED);
	onResult(mUnityResult);
	mUnityResult = false;
}

@Override
public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
{
	// Unity stays unusable until the next onUnityAdsReady.
	mUnityCampaignFetched = false;
	AMTActivity.log(TAG, "UnityAdsError: " + message);
}


// -----------------------------------------
// AppsFlyer metrics
// -----------------------------------------
String appsFlyerGetUID()
{
	String uid = AppsFlyerLib.getAppsFlyerUID(AMTActivity.get());
	// A null UID is returned as an empty string.
	return uid == null ? "" : uid;
}

// -----------------------------------------
// Fyber requesting video callbacks
// -----------------------------------------
@Override
public void onRequestError(RequestError requestError)
{
    // No retry is made here; the next request comes from onResume or after a video ends.
    mFyberHasVideo = false;
    mFyberIntent = null;
    AMTActivity.log(TAG, "FYBER: Something went wrong with the request: " + requestError.getDescription());
}

@Override
public void onAdAvailable(Intent intent)
{
    // Storing the intent makes Fyber showable and answers a pending prepareAd.
    mFyberHasVideo = true;
    mFyberIntent = intent;
    AMTActivity.log(TAG, "FYBER: Ad is available");
    notifyAboutAdIsAvailable(AdService.asFyber);
}

@Override
public void onAdNotAvailable(AdFormat adFormat)
{
    // Only the REWARDED_VIDEO format clears the stored video.
    switch (adFormat)
    {
        case REWARDED_VIDEO:
            mFyberHasVideo = false;
            mFyberIntent = null;
            AMTActivity.log(TAG, "FYBER: No ad available");
            break;
        default:
            AMTActivity.log(TAG, "FYBER: Bad AdFormat in onAdNotAvailable()");
            break;
    }
}


public void onActivityResult(int requestCode, int resultCode, Intent data)
{
    if (requestCode == FYBER_VIDEO_REQUEST_CODE)
    {
        boolean res = false;
        // Success needs RESULT_OK and ENGAGEMENT_STATUS equal to CLOSE_FINISHED; anything else
        // reports reward 0.
        if (resultCode == Activity.RESULT_OK)
        {
            String status = data.getStringExtra("ENGAGEMENT_STATUS");
            res = status.equals("CLOSE_FINISHED");
        }
        onResult(res);
    
        // The used intent is dropped and the next video is requested at once, so Fyber can be
        // ready for the following show.
        mFyberHasVideo = false;
        mFyberIntent = null;
        createFyberRequest();
    }
}



}		// class AdCenter
