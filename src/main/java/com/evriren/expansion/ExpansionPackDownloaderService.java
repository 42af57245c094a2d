/*
 * Supplies the Downloader library's DownloaderService with the three values it asks its subclass
 * for: the app's licensing public key, the salt bytes and the alarm receiver class name.
 */
package com.evriren.expansion;

import com.evriren.AMTActivity;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class demonstrates the minimal client implementation of the
 * DownloaderService from the Downloader library.
 */
public class ExpansionPackDownloaderService extends DownloaderService {
	// Placeholder salt; set the application's own 20 bytes here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public String getPublicKey() {
        AMTActivity activity = AMTActivity.get();
        // With no current activity, a fixed marker string is returned instead of a key, so this
        // method never returns null.
        if (activity == null)
        	return "!Activity not exist!";
		return activity.getAppPublicKey();
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The class literal keeps the name correct if the receiver class is renamed or moved.
		return ExpansionPackAlarmReceiver.class.getName();
	}
}
