/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, its object or the
 * error that stopped it.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
	final JSONObject	mObject;
	final String		mError;

	GraphResponse(JSONObject object, String error)
	{
		mObject = object;
		mError = error;
	}
}
