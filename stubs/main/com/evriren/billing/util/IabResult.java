/* Stand-in for the Google Play billing client's IabResult: the response code of one billing step
 * (0 is success) with a readable message, as IabHelper hands it to its listeners. */
package com.evriren.billing.util;

public class IabResult
{
	private int mResponse;
	private String mMessage;

	IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + IabHelper.getResponseDesc(mResponse) + ")";
	}
}
