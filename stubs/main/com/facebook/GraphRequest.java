/*
 * Stand-in for the Facebook SDK's GraphRequest, the "me" request only: it answers on the main
 * looper from the login that gave the token, with "id" and those of the asked "fields" (default
 * "id,name") that the login gave. A token that is no longer current gets a null object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken				mToken;
	private final GraphJSONObjectCallback	mCallback;
	private Bundle							mParameters		= new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback)
	{
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters)
	{
		mParameters = parameters != null ? parameters : new Bundle();
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				GraphResponse response = answer();
				if (mCallback != null)
					mCallback.onCompleted(response.mObject, response);
			}
		});
	}

	private GraphResponse answer()
	{
		if (!AccessToken.isCurrent(mToken))
			return new GraphResponse(null, "The access token is not valid");
		try
		{
			JSONObject object = new JSONObject();
			String fields = mParameters.getString("fields", "id,name");
			for (String field : fields.split(","))
			{
				field = field.trim();
				if (field.equals("id"))
					object.put("id", mToken.getUserId());
				else if (mToken.mProfile.getString(field) != null)
					object.put(field, mToken.mProfile.getString(field));
			}
			return new GraphResponse(object, null);
		}
		catch (JSONException e)
		{
			return new GraphResponse(null, e.getMessage());
		}
	}
}
