/*
 * Stand-in for Play services' PendingResult. The local stand-in services work out each answer at
 * the moment of the call, so the result is already here: await() gives it at once on any thread,
 * and setResultCallback posts it to the callback on the main looper (asynchronously, as the real
 * client does; under Robolectric the main looper must be idled for it to arrive).
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}

	public void setResultCallback(final ResultCallback<R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult(mResult);
			}
		});
	}
}
