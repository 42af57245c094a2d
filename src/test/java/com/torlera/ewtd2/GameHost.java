package com.torlera.ewtd2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.evriren.AMTActivity;
import com.evriren.expansion.ExpansionPackDownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start: places the store's expansion file, builds the activity, and lets the
 * main looper and the GL thread run.
 */
class GameHost
{
	/** Where the store puts a variant's main expansion file, with the declared size. */
	static File placeExpansionFile(AMTActivity activity) throws Exception
	{
		AMTActivity.ExpansionFile declared = activity.getExpansionFile();
		String pkg = activity.getPackageName();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + declared.fileVersion + "." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(obb, "rw");
		file.setLength(declared.fileSize);
		file.close();
		return obb;
	}

	static <T extends AMTActivity> ActivityController<T> launch(Class<T> variant, boolean withExpansionFile) throws Exception
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
		ActivityController<T> controller = Robolectric.buildActivity(variant);
		if (withExpansionFile)
		{
			placeExpansionFile(controller.get());
		}
		return controller.setup();
	}

	/**
	 * Runs the main looper, its clock keeping pace with real time, until the condition holds or the
	 * time is up; answers the condition.
	 */
	static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (true)
		{
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
		}
	}

	/**
	 * Plays the system's part for a download: the user grants storage before the launch, and the
	 * download service the activity asked for is run.
	 */
	static void grantStorage()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static boolean runStartedDownloadService()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null)
			return false;
		Robolectric.buildService(ExpansionPackDownloaderService.class, intent).create().startCommand(0, 1);
		return true;
	}

	/** Starts a variant with its expansion file and runs it until the engine has loaded. */
	static <T extends AMTActivity> T start(Class<T> variant) throws Exception
	{
		final T activity = launch(variant, true).get();
		runUntil(() -> loaded(activity), 10000);
		return activity;
	}

	static View splash(AMTActivity activity)
	{
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.myLayout);
		return (layout == null) ? null : layout.findViewWithTag("AMTSplashScreen");
	}

	static boolean loaded(AMTActivity activity)
	{
		return activity.findViewById(R.id.myLayout) != null && splash(activity) == null;
	}
}
