/*
 * Stand-in for the Downloader library's IDownloaderClient: the download states and the callback
 * through which a client stub passes the download service's state on.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient
{
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;
	int STATE_FAILED_FETCHING_URL = 16;
	int STATE_FAILED_SDCARD_FULL = 17;
	int STATE_FAILED_CANCELED = 18;
	int STATE_FAILED = 19;

	void onDownloadStateChanged(int newState);
}
