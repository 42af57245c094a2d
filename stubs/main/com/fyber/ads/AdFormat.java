/*
 * Stand-in for the Fyber SDK's AdFormat: the kind of ad a request was for.
 */
package com.fyber.ads;

public enum AdFormat
{
	REWARDED_VIDEO
}
