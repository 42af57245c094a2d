package com.evriren;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.client.HttpResponseException;

// ############################################################################

// Callback object used for network requests
class GSRequestListener extends BinaryHttpResponseHandler
{
	//#############################################

	int			mResponseCode	= 0;
	GSRequest	mRequest		= null;
	byte[]		mResponseData;
	
	//#############################################
	
	public GSRequestListener (GSRequest pRequest)
	{
		// Only responses of these content types are accepted as binary data.
		super (new String[] {"application/octet-stream", "application/plist_amt", "text/plain", "application/json"});
		
		mRequest = pRequest;
	}
	
	@Override
	public void	onSuccess (byte[] nByteBuffer)
	{		
		// If the request has been cancelled, then discard the result
		if ((nByteBuffer != null) && !mRequest.mCancelled)
		{
			// Only a non-null body on a live request records success; otherwise the code stays 0.
			mResponseCode = 200;
			mResponseData = nByteBuffer;
			AMTActivity.log ("GSRequest", "onFailure: " + ((nByteBuffer == null) ? "null" : nByteBuffer));
			mRequest.close ();
		}
	}
	
	@Override
	public void	onFailure (Throwable pError, byte[] pErrorResponse)
	{
		// If the request has been cancelled, then discard the result
		if (!mRequest.mCancelled)
		{
			// Store the response code, and response data if the code was 200
			mResponseCode = (pError instanceof HttpResponseException) ? ((HttpResponseException) pError).getStatusCode () : 0;
			// Body is kept only for a 200 status; other failures pass null data.
			mResponseData = (mResponseCode == 200) ? pErrorResponse : null;
			AMTActivity.log ("GSRequest", "GSRequest fails with code: " + mResponseCode + ". Request body is " + 
					((pErrorResponse == null) ? "null" : pErrorResponse));
			mRequest.close ();
		}
	}
	
	@Override
	public void	onFinish ()
	{
		// If the request has been cancelled, then discard the result
		if (!mRequest.mCancelled)
		{
			AMTActivity.log ("GSRequest", "onFinish");
			
			// Copied into finals because the runnable runs later on the game thread, after
			// mRequest is cleared.
			final int					 nCompleteCallbackAddress	= mRequest.getTag ();
			final String				 sURL						= mRequest.getURL ();
			final int					 nResponseCode				= mResponseCode;
			GSRequest.SimpleListener pListener					= mRequest.getSimpleListener ();
			// A Java listener takes the result directly; without one it goes to the engine with
			// the callback address from the tag.
			if (pListener != null)
				pListener.onResult (nResponseCode == 200, mResponseData);
			else
			{
				// Pass the callback back to the engine
				final AMTActivity	pActivity	= AMTActivity.get ();
				if (pActivity != null) 
					pActivity.runInGameThread (new Runnable ()
					{
						public void run ()
						{
							AMTRoot.onGSRequestResult (sURL, nResponseCode, nCompleteCallbackAddress, 
									mResponseData, (mResponseData != null) ? mResponseData.length : 0);
						}
					});
			}
			mRequest.close ();
			// Cleared after delivery, so the result is handed on at most once per request.
			mRequest = null;
		}
	}

	//#############################################
}

// ############################################################################
