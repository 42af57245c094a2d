/*
 * Stand-in for the Downloader library's DownloaderClientMarshaller: starts the download service
 * and makes client stubs. Service and clients share one process here, so the link is a registry of
 * connected stubs; the service's states reach each client on the main looper, and a stub that
 * connects later gets the last state the service reported.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	private static final ArrayList<Stub> sStubs = new ArrayList<Stub>();
	private static final HashMap<String, Integer> sLastStates = new HashMap<String, Integer>();

	/**
	 * Which files to fetch comes only with a granted licence, and none has been kept, so the
	 * service is started to run the licence check. notificationClient is what the service's
	 * notification opens.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
	{
		synchronized (sStubs)
		{
			sLastStates.remove(serviceClass.getName());
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	/**
	 * For alarm receivers: the intent carries the notification PendingIntent as an extra.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
	{
		PendingIntent notificationClient = (PendingIntent) intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}

	public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService)
	{
		return new Stub(client, downloaderService.getName());
	}

	/**
	 * Called by the download service with its new state.
	 */
	public static void reportState(Class<?> serviceClass, int state)
	{
		synchronized (sStubs)
		{
			sLastStates.put(serviceClass.getName(), state);
			for (Stub stub : sStubs)
			{
				if (stub.mServiceName.equals(serviceClass.getName()))
					stub.deliver(state);
			}
		}
	}

	private static class Stub implements IStub
	{
		final IDownloaderClient mClient;
		final String mServiceName;
		final Handler mHandler = new Handler(Looper.getMainLooper());

		Stub(IDownloaderClient client, String serviceName)
		{
			mClient = client;
			mServiceName = serviceName;
		}

		@Override
		public void connect(Context c)
		{
			synchronized (sStubs)
			{
				if (sStubs.contains(this))
					return;
				sStubs.add(this);
				Integer last = sLastStates.get(mServiceName);
				if (last != null)
					deliver(last);
			}
		}

		@Override
		public void disconnect(Context c)
		{
			synchronized (sStubs)
			{
				sStubs.remove(this);
			}
			mHandler.removeCallbacksAndMessages(null);
		}

		void deliver(final int state)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mClient.onDownloadStateChanged(state);
				}
			});
		}
	}
}
