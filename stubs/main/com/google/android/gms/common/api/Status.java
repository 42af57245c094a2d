/* Stand-in for Play services' Status: the status code of one answer, 0 being success. */
package com.google.android.gms.common.api;

public class Status
{
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public boolean isSuccess()
	{
		return mStatusCode == 0;
	}
}
