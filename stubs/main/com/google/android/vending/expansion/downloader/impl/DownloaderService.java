/*
 * Stand-in for the Downloader library's DownloaderService: the service that asks the licence
 * server which expansion files to fetch and fetches them. The licence server always refuses here,
 * so each start ends in STATE_FAILED_UNLICENSED, shown in a notification that opens the client's
 * PendingIntent and reported to the connected clients. No network is used.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public abstract class DownloaderService extends Service
{
	public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.PENDING_INTENT";
	private static final String TAG = "DownloaderService";
	private static final int NOTIFICATION_ID = 0x0b0b;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PendingIntent client = (intent == null) ? null : (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		int state = checkLicence(getPublicKey());

		Notification.Builder builder = new Notification.Builder(this)
			.setSmallIcon(android.R.drawable.stat_sys_warning)
			.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
			.setContentText("Download failed: the licence check refused this app.")
			.setAutoCancel(true);
		if (client != null)
			builder.setContentIntent(client);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());

		DownloaderClientMarshaller.reportState(getClass(), state);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The app's key (Base64 of an X.509 RSA key) verifies the licence server's signed answer. The
	 * licence server here refuses every request, so the answer is always the unlicensed state.
	 */
	private int checkLicence(String publicKey)
	{
		try
		{
			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		}
		catch (Exception e)
		{
			Log.w(TAG, "The licence public key can't be read: " + e);
		}
		return IDownloaderClient.STATE_FAILED_UNLICENSED;
	}
}
