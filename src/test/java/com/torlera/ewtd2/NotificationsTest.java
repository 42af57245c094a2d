package com.torlera.ewtd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evriren.AMTRoot;
import com.evriren.LocalNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ShadowAMTRoot;

/** Local notifications (alarms) and push notifications (Play services broadcasts). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	private static final String PKG = "com.torlera.ewtd2";
	private Application app;
	private ActivityController<EWTD2Activity_16bit> game;

	@Before
	public void start() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 100;
		app = RuntimeEnvironment.getApplication();
		game = GameHost.launch(EWTD2Activity_16bit.class, true);
		GameHost.runUntil(() -> GameHost.loaded(game.get()), 10000);
		ShadowAMTRoot.clear();
	}

	@After
	public void forget()
	{
		// the notification lists are static; leave none to the next test
		LocalNotification.cancelAll();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification shown()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private Object[] engine(String name, int n) throws Exception
	{
		assertTrue(name, GameHost.runUntil(() -> ShadowAMTRoot.count(name) >= n, 3000));
		return ShadowAMTRoot.argsOf(name).get(n - 1);
	}

	private void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine's call: third argument the delay in seconds, fourth the tag, first the text. */
	private static void schedule(String text, int delay, int tag)
	{
		assertTrue(AMTRoot.scheduleLocalNotification(text, "unused", delay, tag, false, false, ""));
	}

	@Test
	public void alarmWhileActiveReachesEngine() throws Exception
	{
		long now = System.currentTimeMillis();
		schedule("Troops ready", 60, 7);
		schedule("Gold mined", 120, 8);
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(now + 60000, set.get(0).getTriggerAtMs(), 3000);
		assertEquals(now + 120000, set.get(1).getTriggerAtMs(), 3000);
		assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());

		alarms().fireAlarm(set.get(0));
		Object[] got = engine("onReceiveLocalNotification", 1);
		assertEquals(7, got[0]);
		for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
		{
			if (call.name.equals("onReceiveLocalNotification"))
				assertTrue(call.thread, call.thread.startsWith("GLThread"));
		}
		assertNull(shown());
	}

	@Test
	public void alarmsAfterStopShowOneSummaryThatRelaunchesWithTag() throws Exception
	{
		for (int tag = 1; tag <= 6; ++tag)
		{
			schedule("Wave " + tag, 60 * tag, tag);
		}
		game.pause().stop();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			alarms().fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, ShadowAMTRoot.count("onReceiveLocalNotification"));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// the newest five, then "..."; the count of all six
		Notification n = shown();
		assertEquals("Wave 6 Wave 5 Wave 4 Wave 3 Wave 2 ...", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(6, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertEquals("6", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		assertEquals("Wave 6", ShadowToast.getTextOfLatestToast());

		// the tap: the launcher activity again, with the latest tag, reaching the engine
		n.contentIntent.send();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(EWTD2Activity_16bit.class.getName(), launch.getComponent().getClassName());
		assertEquals(6, launch.getIntExtra("localNotificationTag", -1));
		game.newIntent(launch);
		assertEquals(6, engine("onReceiveLocalNotification", 1)[0]);

		// dismissing clears the summary: the next alarm shows alone
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		schedule("Tower built", 30, 9);
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tower built", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void cancelRemovesAlarmsAndShownNotifications() throws Exception
	{
		schedule("Troops ready", 60, 7);
		schedule("Gold mined", 120, 8);
		schedule("Troops ready again", 180, 7);
		AMTRoot.cancelLocalNotification(7);
		List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(8, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra("tag", -1));

		game.pause().stop();
		alarms().fireAlarm(left.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		schedule("Wall repaired", 60, 9);
		AMTRoot.cancelAllLocalNotifications();
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertNull(shown());

		// The 33rd alarm takes the first one's id and replaces it: cancelling the first tag
		// leaves the newer alarms alone.
		schedule("Old", 60, 1);
		for (int i = 0; i < 32; ++i)
			schedule("New", 60, 2);
		AMTRoot.cancelLocalNotification(1);
		assertEquals(32, alarms().getScheduledAlarms().size());
	}

	/** Play services on the host: a service of its package answering the REGISTER intent. */
	private void playServices()
	{
		ComponentName service = new ComponentName("com.google.android.gms", "com.google.android.gms.c2dm.RegisterService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
	}

	private static Intent fromPlay(String action)
	{
		return new Intent(action).addCategory(PKG);
	}

	@Test
	public void pushRegistrationSavesTokenAndTellsEngine() throws Exception
	{
		playServices();
		AMTRoot.registerForPushNotification(5);
		shadowOf(Looper.getMainLooper()).idle();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gms", register.getComponent().getPackageName());
		assertEquals(app.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));

		broadcast(fromPlay("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"));
		assertArrayEquals(new Object[] {true, "token-42", 5}, engine("onRegisterPushNotification", 1));
		assertEquals("token-42", app.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", null));
	}

	@Test
	public void pushRegistrationFailures() throws Exception
	{
		// nothing resolves REGISTER: told at once, nothing started
		AMTRoot.registerForPushNotification(5);
		assertArrayEquals(new Object[] {false, "", 5}, engine("onRegisterPushNotification", 1));
		assertNull(shadowOf(app).getNextStartedService());

		playServices();
		AMTRoot.registerForPushNotification(6);
		shadowOf(Looper.getMainLooper()).idle();
		broadcast(fromPlay("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertArrayEquals(new Object[] {false, "SERVICE_NOT_AVAILABLE", 6}, engine("onRegisterPushNotification", 2));
		assertNull(app.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", null));
	}

	@Test
	public void pushMessageReachesEngineOrNotification() throws Exception
	{
		broadcast(fromPlay("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Event starts"));
		assertEquals("Event starts", engine("onReceivePushNotification", 1)[0]);

		game.pause().stop();
		broadcast(fromPlay("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x"));
		assertNull(shown());
		broadcast(fromPlay("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Event ends"));
		broadcast(fromPlay("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Reward waits"));
		assertEquals(1, ShadowAMTRoot.count("onReceivePushNotification"));
		Notification n = shown();
		assertEquals("Reward waits Event ends", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Reward waits", ShadowToast.getTextOfLatestToast());
		n.contentIntent.send();
		assertEquals(EWTD2Activity_16bit.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// its dismissal comes back to the same receiver and clears the summary
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		broadcast(fromPlay("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "New season"));
		assertEquals("New season", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
