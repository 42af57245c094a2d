/*
 * Stand-in for the Downloader library's Helpers: the names and places the store gives expansion
 * files (<external storage>/Android/obb/<package>/main.<version>.<package>.obb, patch.* for a
 * patch) and the check that a file is there with its expected size.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName)
	{
		String obbDir = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb";
		return obbDir + File.separator + c.getPackageName() + File.separator + fileName;
	}

	/**
	 * True when the file is there with the given size; a file of another size is deleted when
	 * deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.exists())
			return false;
		if (file.length() == fileSize)
			return true;
		if (deleteFileOnMismatch)
			file.delete();
		return false;
	}
}
