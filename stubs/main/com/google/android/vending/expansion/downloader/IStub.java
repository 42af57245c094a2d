/*
 * Stand-in for the Downloader library's IStub: the client side of the link to the download
 * service, connected while the client's activity is started.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub
{
	void connect(Context c);

	void disconnect(Context c);
}
