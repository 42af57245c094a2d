/*
 * Stand-in for the Facebook SDK's AccessToken: the token and user id a login gave, with the
 * profile fields that came with it (what the "me" request answers from). The last login's token
 * is the current one until logout.
 */
package com.facebook;

import android.os.Bundle;

public final class AccessToken
{
	private static AccessToken	msCurrent	= null;

	private final String		mToken;
	private final String		mUserId;
	final Bundle				mProfile;

	public AccessToken(String token, String userId, Bundle profile)
	{
		mToken = token;
		mUserId = userId;
		mProfile = profile != null ? new Bundle(profile) : new Bundle();
	}

	public String getToken()
	{
		return mToken;
	}

	public String getUserId()
	{
		return mUserId;
	}

	static synchronized boolean isCurrent(AccessToken token)
	{
		return token != null && msCurrent != null && msCurrent.mToken.equals(token.mToken);
	}

	public static synchronized void setCurrentAccessToken(AccessToken token)
	{
		msCurrent = token;
	}
}
