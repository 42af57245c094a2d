package com.torlera.ewtd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.facebook.appevents.AppEventsLogger;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;

import standin.ShadowAMTRoot;

/** Ads and Facebook on the started game. */
@RunWith(RobolectricTestRunner.class)
public class AdsFacebookTest
{
	private static final int[]	SERVICES	= { 3, 5, 6 };

	@Before
	public void setUp() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 100;
		// AdCenter's provided flags and the stand-ins' listeners outlive an activity
		for (String flag : new String[] { "msAdColonyProvided", "msUnityProvided", "msFyberProvided" })
			field(Class.forName("com.evriren.AdCenter"), flag).set(null, false);
		for (String list : new String[] { "msV4VCListeners", "msAvailabilityListeners", "msWaitingAds" })
			((List<?>) field(AdColony.class, list).get(null)).clear();
		UnityAds.msSkipNext = false;
		AppEventsLogger.msEvents.clear();
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits for the n-th call of an engine callback and answers its arguments. */
	private static Object[] nth(String name, int n) throws Exception
	{
		assertTrue(name + " #" + n, GameHost.runUntil(() -> ShadowAMTRoot.count(name) >= n, 5000));
		return ShadowAMTRoot.argsOf(name).get(n - 1);
	}

	/** The screen the game started for result with the given action, or null. */
	private static ShadowActivity.IntentForResult started(Activity activity, String action)
	{
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
		{
			if (action.equals(next.intent.getAction()))
				return next;
		}
		return null;
	}

	private static NSDictionary plist(Object[] args) throws Exception
	{
		byte[] data = (byte[]) args[3];
		assertEquals(data.length, args[4]);
		return (NSDictionary) PropertyListParser.parse(data);
	}

	@Test
	public void adColonyPreparesAndShowsRewardedAndPlainAds() throws Exception
	{
		ShadowAMTRoot.adServiceParams.put(3, "app-1|zone-r|zone-p");
		GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.prepareAd(SERVICES, 11);
		assertArrayEquals(new Object[] { 3, true, 11 }, nth("onAdPrepared", 1));
		AMTRoot.showAd(50, SERVICES, 12);
		assertArrayEquals(new Object[] { 3, 50, 12 }, nth("onAdReward", 1));
		AMTRoot.showAdWithoutReward(13);
		assertArrayEquals(new Object[] { 3, 0, 13 }, nth("onAdReward", 2));
	}

	@Test
	public void withoutServicesAdsAnswerNoneAndOtherAdCallsKeepTheirValues() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.showAd(50, SERVICES, 21);
		assertArrayEquals(new Object[] { -1, -1, 21 }, nth("onAdReward", 1));
		AMTRoot.prepareAd(SERVICES, 22);
		assertArrayEquals(new Object[] { -1, false, 22 }, nth("onAdPrepared", 1));

		AMTRoot.setAdRewardCallback(23);
		Object center = field(AMTActivity.class, "mAdCenter").get(activity);
		assertEquals(23, field(center.getClass(), "mRewardCallbackAddress").get(center));
		String uid = AMTRoot.appsFlyerGetUID();
		assertFalse(uid.isEmpty());
		assertEquals(uid, AMTRoot.appsFlyerGetUID());
	}

	@Test
	public void unityAloneRewardsAfterItsReadyEventAndASkippedAdGivesNothing() throws Exception
	{
		ShadowAMTRoot.adServiceParams.put(5, "unity-game");
		GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.showAd(30, SERVICES, 31);
		assertArrayEquals(new Object[] { 5, 30, 31 }, nth("onAdReward", 1));
		UnityAds.msSkipNext = true;
		AMTRoot.showAd(30, SERVICES, 32);
		assertArrayEquals(new Object[] { 5, 0, 32 }, nth("onAdReward", 2));
	}

	@Test
	public void fyberAloneReportsLateAvailabilityAndItsVideoResultDecides() throws Exception
	{
		ShadowAMTRoot.adServiceParams.put(6, "fyber-app|fyber-token");
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.prepareAd(SERVICES, 41);
		assertArrayEquals(new Object[] { -1, false, 41 }, nth("onAdPrepared", 1));
		assertArrayEquals(new Object[] { 6, true, 41 }, nth("onAdPrepared", 2));

		AMTRoot.showAd(25, SERVICES, 42);
		ShadowActivity.IntentForResult video = started(activity, "com.fyber.action.REWARDED_VIDEO");
		activity.onActivityResult(video.requestCode, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
		assertArrayEquals(new Object[] { 6, 25, 42 }, nth("onAdReward", 1));

		GameHost.runUntil(() -> false, 100);
		AMTRoot.showAd(25, SERVICES, 43);
		video = started(activity, "com.fyber.action.REWARDED_VIDEO");
		activity.onActivityResult(video.requestCode, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));
		assertArrayEquals(new Object[] { 6, 0, 43 }, nth("onAdReward", 2));
		// The late availability answered the one waiting prepareAd; the later ones answer nobody.
		GameHost.runUntil(() -> false, 100);
		assertEquals(2, ShadowAMTRoot.count("onAdPrepared"));
	}

	@Test
	public void facebookLoginSendsTheProfileAsPlist() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.facebookAction(0, "", 51);
		ShadowActivity.IntentForResult login = started(activity, "com.facebook.action.LOGIN");
		activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("token", "tok-1")
				.putExtra("user_id", "u-1").putExtra("name", "Ann").putExtra("email", "ann@example.org"));

		Object[] args = nth("onFacebookResult", 1);
		assertArrayEquals(new Object[] { 0, true, 51 }, new Object[] { args[0], args[1], args[2] });
		NSDictionary profile = plist(args);
		assertEquals(4, profile.count());
		assertEquals("tok-1", profile.objectForKey("token").toString());
		assertEquals("u-1", profile.objectForKey("id").toString());
		assertEquals("Ann", profile.objectForKey("name").toString());
		assertEquals("ann@example.org", profile.objectForKey("email").toString());
	}

	@Test
	public void facebookCancelLogoutUnknownActionAndPurchase() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);

		AMTRoot.facebookAction(0, "", 61);
		ShadowActivity.IntentForResult login = started(activity, "com.facebook.action.LOGIN");
		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		Object[] args = nth("onFacebookResult", 1);
		assertArrayEquals(new Object[] { 0, false, 61 }, new Object[] { args[0], args[1], args[2] });
		assertEquals(0, plist(args).count());

		AMTRoot.facebookAction(1, "", 62);
		assertArrayEquals(new Object[] { 1, true, 62, null, 0 }, nth("onFacebookResult", 2));

		AMTRoot.facebookAction(7, "", 63);
		args = nth("onFacebookResult", 3);
		assertArrayEquals(new Object[] { 7, false, 63 }, new Object[] { args[0], args[1], args[2] });
		assertEquals("Unknown action!", plist(args).objectForKey("error").toString());

		AppEventsLogger.msEvents.clear();
		AMTRoot.facebookLogPurchase(1.99, "sku");
		assertEquals(1, AppEventsLogger.msEvents.size());
		AppEventsLogger.Event purchase = AppEventsLogger.msEvents.get(0);
		assertEquals("purchase", purchase.name);
		assertEquals(new BigDecimal("1.99"), purchase.amount);
		assertEquals("USD", purchase.currency.getCurrencyCode());
		assertEquals("sku", purchase.parameters.getString("content_id"));
	}

	@Test
	public void pendingLoginBlocksAnotherUntilForegroundAndPauseResumeLogAppEvents() throws Exception
	{
		ActivityController<EWTD2Activity_16bit> controller = GameHost.launch(EWTD2Activity_16bit.class, true);
		EWTD2Activity_16bit activity = controller.get();
		GameHost.runUntil(() -> GameHost.loaded(activity), 10000);

		AMTRoot.facebookAction(0, "", 71);
		assertNotNull(started(activity, "com.facebook.action.LOGIN"));
		AMTRoot.facebookAction(0, "", 72);
		assertNull(started(activity, "com.facebook.action.LOGIN"));

		AppEventsLogger.msEvents.clear();
		controller.pause().stop();
		assertEquals(1, AppEventsLogger.msEvents.size());
		assertEquals("deactivateApp", AppEventsLogger.msEvents.get(0).name);
		controller.restart().resume();
		assertEquals(2, AppEventsLogger.msEvents.size());
		assertEquals("activateApp", AppEventsLogger.msEvents.get(1).name);

		AMTRoot.facebookAction(0, "", 73);
		assertNotNull(started(activity, "com.facebook.action.LOGIN"));
		assertEquals(0, ShadowAMTRoot.count("onFacebookResult"));
	}
}
