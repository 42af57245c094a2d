/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity passes its results here, and the
 * callback registered for that request code handles them.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManagerImpl();
		}
	}
}
