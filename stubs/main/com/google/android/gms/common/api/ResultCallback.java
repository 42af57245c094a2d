/* Stand-in for Play services' ResultCallback: hears the result of one PendingResult. */
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	void onResult(R result);
}
