package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//*****************************************
// Task that POSTs data to a URL and hands the answer to the engine
//*****************************************
class SendTask extends AsyncTask<Void/*Input*/ , Void/*Progress*/ , Void/*Output*/>
{
	private String	mURL;
	private byte[]	mSendData;
	private int		mCompleteCallbackAddress;
	/**
	 * The answer's body; stays null when the request failed, so the engine gets no data and size 0.
	 */
	private byte[]	mData = null;

	public SendTask(String url, byte[] data, int completeCallbackAddress)
	{
		mURL                     = url;
		mSendData                = data;
		mCompleteCallbackAddress = completeCallbackAddress;
	}

	@Override
	protected Void doInBackground(Void... urls)
	{
		try
		{
			HttpURLConnection conection = (HttpURLConnection) new URL(mURL).openConnection();
			conection.setConnectTimeout(7000);
			conection.setDoOutput(true);
			conection.setRequestMethod("POST");
			conection.setRequestProperty("Content-Type", "application/octet-stream");

			OutputStream output = conection.getOutputStream();
			if (mSendData != null)
			{
				output.write(mSendData);
			}
			output.close();

			InputStream input = conection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[32768];
			int count;
			while ((count = input.read(buffer)) >= 0)
			{
				answer.write(buffer, 0, count);
			}
			input.close();

			mData = answer.toByteArray();
		}
		catch (Exception e)
		{
			mData = null;
			AMTActivity.log("download", "SendTask exception '" + e.toString() + "' for url: " + mURL);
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
				AMTRoot.onSendComplete(mData, (mData != null) ? mData.length : 0, mCompleteCallbackAddress);
			}
		});
	}
}
