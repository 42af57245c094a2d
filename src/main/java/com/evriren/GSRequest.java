package com.evriren;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

//##########################################################################

public class GSRequest extends AsyncHttpClient
{
	static String				msUserAgent			= "";
	static String				msAccept			= "";
	static String				msCookieString		= "";
	static ArrayList<GSRequest>	msRequests			= null;
	
	RequestParams		mParams				= null;
	int					mTag 				= 0;
	String				mURL				= "";
	boolean				mCancelled			= false;
	SimpleListener		mSimpleListener		= null;
	
	public GSRequest ()
	{
		super ();
		
		mParams = new RequestParams ();
	}
	
	/**
	 * Must run before makeRequest, which returns without sending while the request list is null.
	 */
	static public void	init (String sUserAgent, String sAccept)
	{
		msRequests = new ArrayList<GSRequest> ();
		
		msUserAgent = sUserAgent;
		msAccept = sAccept;
	}
	
	static public void	shutdown ()
	{
		msRequests = null;
		msUserAgent = "";
		msAccept = "";
		msCookieString = "";
	}

	/**
	 * Appends to one cookie header, e.g. "a=1" then "b=2" gives "a=1; b=2"; names are not
	 * de-duplicated.
	 */
	static public void	setCookie (String sName, String sValue)
	{
		if (msCookieString.length() > 0)
			msCookieString += "; ";
		
		msCookieString += sName;
		msCookieString += "=";
		msCookieString += sValue;
	}
	
	static public void	makeRequest (String sURL, String sPostData, final int nCompleteCallbackAddress, SimpleListener pListener)
	{
		if (msRequests == null)
			return;

		// Setup new request
		final GSRequest	pRequest = new GSRequest ();
		// Kept in the list until its listener calls close, so cancelRequest can find it.
		msRequests.add (pRequest);
		
		// Add post data to request
		String	sPostDatas[]	= sPostData.split ("\\|", -1);
		int	nSize		= sPostDatas.length / 2;
		for (int nPost = 0; nPost < nSize; nPost++)
			pRequest.addPostValue (sPostDatas[nPost * 2], sPostDatas[(nPost * 2) + 1]);
		
		pRequest.setTag (nCompleteCallbackAddress);			
		pRequest.setSimpleListener (pListener);
		pRequest.run (sURL, new GSRequestListener (pRequest));
	}

	static public void	cancelRequest (String sURL)
	{
		// Throws if called after shutdown or before init, since the list is then null.
		for (int nRequest = 0; nRequest < msRequests.size(); nRequest++)
		{
			GSRequest	pRequest	= msRequests.get (nRequest);
			if (pRequest.mURL == sURL || (pRequest.mURL != null && pRequest.mURL.equals (sURL)))
			{
				pRequest.mCancelled	= true;
				pRequest.close ();
				// close removed this entry, so step back to visit the element that shifted into
				// its slot.
				nRequest--;
			}
		}
	}
	
	//##############################################
	
	public void close ()
	{
		msRequests.remove (this);
	}
	
	public void	addPostValue (String sKey, String sValue)
	{
		mParams.put (sKey, sValue);
	}
	
	public void	setTag (int nValue)
	{
		mTag = nValue;
	}
	
	public int	getTag ()
	{
		return mTag;
	}
	
	public void	setSimpleListener (SimpleListener pListener)
	{
		mSimpleListener = pListener;
	}
	
	public SimpleListener	getSimpleListener ()
	{
		return mSimpleListener;
	}
	
	public String	getURL ()
	{
		return mURL;
	}
	
	public void	run (String sURL, BinaryHttpResponseHandler pListener)
	{
		mURL = sURL;
		
		// Headers are sent both in standard form and as X-GS copies built from the same values.
		setUserAgent (msUserAgent);
		addHeader ("Accept", msAccept);
		addHeader ("Cookie", msCookieString);
		addHeader ("X-GS-User-Agent", msUserAgent);
		addHeader ("X-GS-Accept", msAccept);
		addHeader ("X-GS-Cookie", msCookieString);

		post (mURL, mParams, pListener);
	}
	
	//##############################################
	
	public static abstract class SimpleListener
	{
		/**
		 * bSuccess is true only for response code 200.
		 */
		public abstract void onResult (boolean bSuccess, byte[] nByteBuffer);
	}

	//##############################################
}
//##########################################################################
