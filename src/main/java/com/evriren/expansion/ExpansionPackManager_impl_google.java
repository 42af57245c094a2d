/*
 * Google Play expansion files. The check runs when the activity creates its expansion manager (end
 * of onCreate): when the variant's declared files are where the store puts them (or none is
 * declared) the game starts at once. Otherwise, with storage permission (asked for with request
 * code 123), ExpansionPackDownloaderService is started and its state followed through the client
 * stub, connected while the activity is started: completion starts the game, a failure shows an
 * error dialog whose OK finishes the activity. Back while waiting finishes the activity.
 */
package com.evriren.expansion;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evriren.AMTActivity;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

public class ExpansionPackManager_impl_google implements ExpansionPackManager_impl_base, IDownloaderClient
{
	private final AMTActivity mActivity;
	private IStub mDownloaderClientStub = null;
	private boolean mStarted = false;
	private boolean mPrepared = false;

	public ExpansionPackManager_impl_google(AMTActivity activity)
	{
		mActivity = activity;
		checkExpansionFiles();
	}

	void checkExpansionFiles()
	{
		if (isDelivered(mActivity.getExpansionFile()) && isDelivered(mActivity.getExpansionPatchFile()))
		{
			mPrepared = true;
			mActivity.onPreparingFinish();
		}
		else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The download is written to external storage.
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ExpansionPackManager.PERMISSIONS_REQUEST_CODE);
		}
		else
		{
			startDownload();
		}
	}

	boolean isDelivered(AMTActivity.ExpansionFile file)
	{
		if (file == null)
			return true;
		String fileName = Helpers.getExpansionAPKFileName(mActivity, file.isMain, file.fileVersion);
		if (mActivity.isNeedValidateExpansionFilesOnStartApp())
			return Helpers.doesFileExist(mActivity, fileName, file.fileSize, false);
		return new File(Helpers.generateSaveFileName(mActivity, fileName)).exists();
	}

	void startDownload()
	{
		// The service's notification brings the player back to the game.
		Intent launchIntent = new Intent(mActivity, mActivity.getAppClass());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent, ExpansionPackDownloaderService.class);
		if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
		{
			// The downloader holds no download, yet the files are not there.
			showFailure("Game data is missing, please reinstall!");
			return;
		}

		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionPackDownloaderService.class);
		if (mStarted)
			mDownloaderClientStub.connect(mActivity);
	}

	void releaseStub()
	{
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(mActivity);
		mDownloaderClientStub = null;
	}

	void showFailure(String message)
	{
		if (mActivity.isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Error");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mActivity.finish();
			}
		});
		builder.show();
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
			case STATE_COMPLETED:
				releaseStub();
				checkExpansionFiles();
				break;
			case STATE_FAILED_UNLICENSED:
				releaseStub();
				showFailure("Game data could not be downloaded: this copy of the game is not licensed by Google Play.");
				break;
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_SDCARD_FULL:
			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
				releaseStub();
				showFailure("Game data could not be downloaded (state " + newState + ").");
				break;
			default:
				// Still downloading.
				break;
		}
	}

	@Override
	public void onStart()
	{
		mStarted = true;
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(mActivity);
	}

	@Override
	public void onStop()
	{
		mStarted = false;
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(mActivity);
	}

	@Override
	public void onDestroy()
	{
		releaseStub();
	}

	@Override
	public void onBackPressed()
	{
		if (!mPrepared)
			mActivity.finish();
	}

	@Override
	public void onRequestPermissionsResult(String[] aPermissions, int[] aGrantResults)
	{
		if (mPrepared)
			return;
		if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED)
			checkExpansionFiles();
		else
			showFailure("Game data can't be downloaded without access to storage.");
	}

	@Override
	public String getExpansionFilePath(boolean aIsMain)
	{
		AMTActivity.ExpansionFile file = aIsMain ? mActivity.getExpansionFile() : mActivity.getExpansionPatchFile();
		if (file == null)
			return "";
		return Helpers.generateSaveFileName(mActivity, Helpers.getExpansionAPKFileName(mActivity, file.isMain, file.fileVersion));
	}
}
