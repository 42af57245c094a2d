/*
 * Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions starts a login screen
 * (a plain action, the permissions as the "permissions" extra) for result; that result, passed
 * through the CallbackManager, decides: RESULT_OK with "token" and "user_id" extras gives
 * onSuccess with that token, every other string extra (e.g. "name", "email", "gender") kept as the
 * profile the "me" request answers from; RESULT_OK without them, or an "error" extra, gives
 * onError; else onCancel. logOut drops the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
	private static final int		LOGIN_REQUEST_CODE	= 0xface;
	private static final String		ACTION_LOGIN		= "com.facebook.action.LOGIN";

	private static LoginManager		msInstance			= null;

	public static synchronized LoginManager getInstance()
	{
		if (msInstance == null)
			msInstance = new LoginManager();
		return msInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		if (!(callbackManager instanceof CallbackManagerImpl))
			throw new FacebookException("Unexpected CallbackManager");
		((CallbackManagerImpl)callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				onLoginResult(resultCode, data, callback);
				return true;
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		if (!FacebookSdk.isInitialized())
			throw new FacebookException("The SDK must be initialized before login");
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
	{
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		String error = extras.getString("error");
		String token = extras.getString("token");
		String userId = extras.getString("user_id");

		if (error != null)
		{
			callback.onError(new FacebookException(error));
		}
		else if (resultCode != Activity.RESULT_OK)
		{
			callback.onCancel();
		}
		else if (token == null || token.isEmpty() || userId == null || userId.isEmpty())
		{
			callback.onError(new FacebookException("The login screen gave no token or user id"));
		}
		else
		{
			Bundle profile = new Bundle();
			for (String key : extras.keySet())
			{
				if (!key.equals("token") && !key.equals("user_id") && extras.get(key) instanceof String)
					profile.putString(key, extras.getString(key));
			}
			AccessToken accessToken = new AccessToken(token, userId, profile);
			AccessToken.setCurrentAccessToken(accessToken);
			callback.onSuccess(new LoginResult(accessToken));
		}
	}
}
