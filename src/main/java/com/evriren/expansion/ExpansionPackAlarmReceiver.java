/*
 * The alarm the download service sets to resume an interrupted download: starts the service again
 * if it is still required.
 */
package com.evriren.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpansionPackAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionPackDownloaderService.class);
	}
}
