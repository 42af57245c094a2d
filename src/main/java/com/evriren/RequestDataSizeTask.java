package com.evriren;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

//*****************************************
// Task that asks a URL for the size of its data
//*****************************************
class RequestDataSizeTask extends AsyncTask<Void/*Input*/ , Void/*Progress*/ , Void/*Output*/>
{
	private String	mURL;
	private int		mCompleteCallbackAddress;
	/**
	 * The content length the server declared; -1 when it declared none or could not be reached.
	 */
	private int		mContentLength = -1;

	public RequestDataSizeTask(String url, int completeCallbackAddress)
	{
		mURL                     = url;
		mCompleteCallbackAddress = completeCallbackAddress;
	}

	@Override
	protected Void doInBackground(Void... urls)
	{
		try
		{
			URLConnection conection = new URL(mURL).openConnection();
			conection.setConnectTimeout(7000);
			conection.connect();
			mContentLength = conection.getContentLength();
			conection.getInputStream().close();
		}
		catch (Exception e)
		{
			mContentLength = -1;
			AMTActivity.log("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + mURL);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		AMTActivity act = AMTActivity.get();
		if (act == null)
			return;

		act.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onRequestDataSizeComplete(mURL, mCompleteCallbackAddress, mContentLength);
			}
		});
	}
}
