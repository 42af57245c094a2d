package com.torlera.ewtd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import standin.ShadowAMTRoot;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void fastLoading()
	{
		ShadowAMTRoot.loadingMillis = 100;
	}

	private static List<String> lifecycleCalls()
	{
		List<String> names = new ArrayList<String>();
		for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
		{
			if (call.name.startsWith("on") && !call.name.equals("onSurfaceChanged") || call.name.equals("shutdown"))
				names.add(call.name);
		}
		return names;
	}

	@Test
	public void eachVariantStartsWithItsExpansionFileAndFlags() throws Exception
	{
		Object[][] variants = {
			{EWTD2Activity_16bit.class, "main.1020.", false, false},
			{EWTD2Activity_astc_hd.class, "main.8020.", true, true},
			{EWTD2Activity_atc_hd.class, "main.6027.", true, false}};
		for (Object[] v : variants)
		{
			ShadowAMTRoot.clear();
			@SuppressWarnings("unchecked")
			AMTActivity activity = GameHost.start((Class<AMTActivity>) v[0]);
			Object[] init = ShadowAMTRoot.argsOf("init").get(0);

			assertTrue((String) init[0], ((String) init[0]).endsWith("/Android/obb/com.torlera.ewtd2/" + v[1] + "com.torlera.ewtd2.obb"));
			assertEquals("", init[1]);
			assertEquals(activity.getFilesDir().getAbsolutePath(), init[2]);
			assertEquals(activity.getCacheDir().getAbsolutePath(), init[4]);
			assertEquals("host-device-1", init[6]);
			assertEquals(v[2], init[9]);
			assertEquals(v[3], init[10]);
			assertTrue(ShadowAMTRoot.count("onSurfaceChanged") > 0);
			assertNull(GameHost.splash(activity));
			assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());
			assertSame(activity, shadowOf((View) activity.findViewById(R.id.mainview)).getOnTouchListener());
		}
	}

	/** A build that declares no expansion file. */
	public static class NoExpansionActivity extends EWTD2Activity_16bit
	{
		@Override
		public ExpansionFile getExpansionFile()
		{
			return null;
		}
	}

	@Test
	public void withoutADeclaredFileTheGameStartsFromTheApk() throws Exception
	{
		final AMTActivity activity = GameHost.launch(NoExpansionActivity.class, false).get();
		assertTrue(GameHost.runUntil(() -> GameHost.loaded(activity), 10000));
		assertEquals(activity.getApplicationInfo().sourceDir, ShadowAMTRoot.argsOf("init").get(0)[0]);
	}

	@Test
	public void missingExpansionFileStartsTheRefusedDownloadAndBackFinishes() throws Exception
	{
		GameHost.grantStorage();
		AMTActivity waiting = GameHost.launch(EWTD2Activity_16bit.class, false).get();
		waiting.onBackPressed();
		assertTrue(waiting.isFinishing());

		AMTActivity refused = GameHost.launch(EWTD2Activity_16bit.class, false).get();
		assertTrue(GameHost.runStartedDownloadService());
		GameHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(failure);
		assertTrue(shadowOf(failure).getMessage().toString().contains("not licensed"));
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.runUntil(() -> refused.isFinishing(), 1000);
		assertTrue(refused.isFinishing());
		assertEquals(0, ShadowAMTRoot.count("init"));
	}

	@Test
	public void lifecycleIsNotPassedOnBeforeLoadingCompletes() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 60000;
		ActivityController<EWTD2Activity_16bit> controller = GameHost.launch(EWTD2Activity_16bit.class, true);
		ShadowAMTRoot.await("onActivate", 1, 5000);
		controller.pause().stop().restart().resume();
		GameHost.runUntil(() -> false, 100);
		assertEquals(List.of("onActivate"), lifecycleCalls());
	}

	@Test
	public void lifecycleReachesTheEngineInOrder() throws Exception
	{
		ActivityController<EWTD2Activity_16bit> controller = GameHost.launch(EWTD2Activity_16bit.class, true);
		final AMTActivity activity = controller.get();
		GameHost.runUntil(() -> GameHost.loaded(activity), 10000);
		ShadowAMTRoot.clear();
		controller.pause().stop().restart().resume();
		activity.onBackPressed();
		activity.finish();
		controller.pause();
		ShadowAMTRoot.await("shutdown", 1, 5000);
		GameHost.runUntil(() -> AMTActivity.get() == null, 2000);
		assertEquals(List.of("onDeactivate", "onEnterBackground", "onResumeForeground", "onActivate", "onBackBtnPressed", "shutdown"),
				lifecycleCalls());
		assertNull(AMTActivity.get());
	}

	@Test
	public void finishingShutsTheEngineDownOnce() throws Exception
	{
		ActivityController<EWTD2Activity_16bit> controller = GameHost.launch(EWTD2Activity_16bit.class, true);
		final AMTActivity activity = controller.get();
		GameHost.runUntil(() -> GameHost.loaded(activity), 10000);
		// The game thread is still busy when onDestroy follows the finishing onPause.
		CountDownLatch busy = new CountDownLatch(1);
		((GLSurfaceView) activity.findViewById(R.id.mainview)).queueEvent(() -> {
			try
			{
				busy.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
		});
		activity.finish();
		controller.pause().stop();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		busy.countDown();
		ShadowAMTRoot.await("shutdown", 1, 5000);
		GameHost.runUntil(() -> AMTActivity.get() == null, 2000);
		GameHost.runUntil(() -> false, 200);
		assertEquals(1, ShadowAMTRoot.count("shutdown"));
	}

	@Test
	public void backgroundTickerRunsOnlyWhileTheEngineAsks() throws Exception
	{
		ActivityController<EWTD2Activity_16bit> controller = GameHost.launch(EWTD2Activity_16bit.class, true);
		final AMTActivity activity = controller.get();
		GameHost.runUntil(() -> GameHost.loaded(activity), 10000);

		controller.pause();
		GameHost.runUntil(() -> false, 150);
		int idle = ShadowAMTRoot.count("process");
		GameHost.runUntil(() -> false, 300);
		assertEquals(idle, ShadowAMTRoot.count("process"));

		controller.resume();
		ShadowAMTRoot.backgroundSeconds = 1;
		controller.pause();
		GameHost.runUntil(() -> false, 150);
		int ticking = ShadowAMTRoot.count("process");
		GameHost.runUntil(() -> false, 300);
		assertTrue(ShadowAMTRoot.count("process") > ticking + 2);

		GameHost.runUntil(() -> false, 1000);
		int cancelled = ShadowAMTRoot.count("process");
		GameHost.runUntil(() -> false, 300);
		assertEquals(cancelled, ShadowAMTRoot.count("process"));
	}

	@Test
	public void engineRequestsReachTheActivity() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		View main = activity.findViewById(R.id.mainview);

		AMTRoot.deviceBGModeEnable(false);
		GameHost.runUntil(() -> main.getKeepScreenOn(), 1000);
		assertTrue(main.getKeepScreenOn());
		AMTRoot.deviceBGModeEnable(true);
		GameHost.runUntil(() -> !main.getKeepScreenOn(), 1000);
		assertFalse(main.getKeepScreenOn());

		final boolean[] result = new boolean[2];
		Thread loader = new Thread(() -> {
			result[0] = AMTRoot.createContextForLoading();
			result[1] = AMTRoot.releaseContextForLoading();
		});
		loader.start();
		loader.join(2000);
		assertTrue(result[0]);
		assertTrue(result[1]);

		AMTRoot.exitApp();
		assertTrue(activity.isFinishing());
	}

	/** The share group of a context of the EGL stand-in, which is loaded apart from this class. */
	private static long group(Object context) throws Exception
	{
		return context.getClass().getField("mShareGroup").getLong(context);
	}

	/** A loading thread's context, taken and given back as the engine does. */
	private static EGLContext loadingContext() throws Exception
	{
		final EGLContext[] current = new EGLContext[1];
		Thread loader = new Thread(() -> {
			assertTrue(AMTRoot.createContextForLoading());
			current[0] = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
			AMTRoot.releaseContextForLoading();
		});
		loader.start();
		loader.join(2000);
		return current[0];
	}

	@Test
	public void loadingSharesWithTheNewestMainContextAndEarlierSharedContextsAreDestroyed() throws Exception
	{
		GameHost.start(EWTD2Activity_16bit.class);
		long firstGroup = group(loadingContext());

		// A new game screen makes a new main context on its own GL thread.
		AMTActivity second = GameHost.start(EWTD2Activity_16bit.class);
		final EGLContext[] main = new EGLContext[1];
		((GLSurfaceView) second.findViewById(R.id.mainview)).queueEvent(() -> main[0] = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext());
		assertTrue(GameHost.runUntil(() -> main[0] != null, 2000));
		assertEquals(group(main[0]), group(loadingContext()));

		// Of the first group only the first screen's main context is left.
		int firstGroupLive = 0;
		for (Object context : (List<?>) EGLContext.getEGL().getClass().getMethod("liveContexts").invoke(null))
		{
			if (group(context) == firstGroup)
				++firstGroupLive;
		}
		assertEquals(1, firstGroupLive);
	}

	@Test
	public void launchIntentTagReachesTheEngineAfterInit() throws Exception
	{
		Intent intent = new Intent().putExtra("localNotificationTag", 42);
		ActivityController<EWTD2Activity_16bit> controller = Robolectric.buildActivity(EWTD2Activity_16bit.class, intent);
		GameHost.placeExpansionFile(controller.get());
		controller.setup();
		ShadowAMTRoot.await("onActivate", 1, 5000);

		List<String> names = lifecycleCalls();
		assertEquals(List.of("onReceiveLocalNotification", "onActivate"), names.subList(0, 2));
		assertEquals(42, ShadowAMTRoot.argsOf("onReceiveLocalNotification").get(0)[0]);
		assertEquals(1, ShadowAMTRoot.count("init"));
	}
}
