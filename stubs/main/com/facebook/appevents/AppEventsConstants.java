/*
 * Stand-in for the Facebook SDK's AppEventsConstants: names of app event parameters.
 */
package com.facebook.appevents;

public class AppEventsConstants
{
	public static final String	EVENT_PARAM_CONTENT_ID	= "content_id";
}
