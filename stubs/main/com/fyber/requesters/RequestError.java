/*
 * Stand-in for the Fyber SDK's RequestError: why an ad request failed.
 */
package com.fyber.requesters;

public class RequestError
{
	private final String	mDescription;

	RequestError(String description)
	{
		mDescription = description;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
