/*
 * Stand-in for the Fyber SDK's RewardedVideoRequester: a request answers on the main looper with
 * an available video once Fyber has been started (else a request error). The video is an Intent
 * with a plain action, to be started for result; the video screen's result carries
 * "ENGAGEMENT_STATUS" ("CLOSE_FINISHED" when watched to the end).
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

public class RewardedVideoRequester
{
	private static final String		ACTION_VIDEO	= "com.fyber.action.REWARDED_VIDEO";

	private final RequestCallback	mCallback;

	private RewardedVideoRequester(RequestCallback callback)
	{
		mCallback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback)
	{
		return new RewardedVideoRequester(callback);
	}

	public void request(Context context)
	{
		if (context == null || mCallback == null)
			throw new IllegalArgumentException("A request needs a context and a callback");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (Fyber.isStarted())
					mCallback.onAdAvailable(new Intent(ACTION_VIDEO));
				else
					mCallback.onRequestError(new RequestError("Fyber has not been started"));
			}
		});
	}
}
