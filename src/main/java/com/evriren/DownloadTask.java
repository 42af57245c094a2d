package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

//*****************************************
// Загрузочная таска
//*****************************************
class DownloadTask extends AsyncTask<Void/*Input*/ , Integer/*Progress*/ , Void/*Output*/>
{
	// -----------------------------------------
	// Инфошка
	// -----------------------------------------
	private String	mURL;
	/**
	 * Pipe-separated pairs of request header name and value.
	 */
	private String mParams;
	private int		mCompleteCallbackAddress;
	private int		mProgressCallbackAddress;
	/**
	 * When this is non-zero, chunks are handed to the engine as they arrive and are not
	 * accumulated.
	 */
	private int		mStreamCallbackAddress;
										// Если размер файла неизвестен, будем читать данные
										// динамически. Иначе мы читаем либо по 32К, либо количество
										// оставшихся байтов заявленных соединением, в зависимости от того
										// что меньше.
	private byte[]	mData;
	/**
	 * The number of valid bytes in mData. In streaming mode, after the read ends, it holds the
	 * total bytes streamed.
	 */
	private int		mDataSize;

	// -----------------------------------------
	// Создание задачи
	// -----------------------------------------
	public DownloadTask(String url, int completeCallbackAddres, int progressCallback, int streamCallback, String params)
	{
		mURL                     = url;
		mCompleteCallbackAddress= completeCallbackAddres;
		mProgressCallbackAddress = progressCallback;
		mStreamCallbackAddress   = streamCallback;
		mParams                  = params;
	}

	// -----------------------------------------
	// Чтение данных в фоновом потоке
	// -----------------------------------------
	@Override
	protected Void doInBackground(Void... urls)
	{
		InputStream input = null;
		try
		{
			// Дёргаем урл.
			URL url = new URL(mURL);
			URLConnection conection = url.openConnection();
			conection.setConnectTimeout(7000);
			if (mParams != null && mParams.length() > 0)
			{
				// A limit of -1 keeps empty values, and an odd trailing item is ignored. For
				// example "A|1|B|" gives A=1 and B with an empty value.
				String[] arr = mParams.split("\\|", -1/*preserve empty strings*/);
				int numPairs = arr.length / 2;
				for (int i = 0; i < numPairs; ++i)
				{
					conection.addRequestProperty(arr[(i*2) + 0], arr[(i*2) + 1]);
				}
			}
			// Читаем
			conection.connect();

			// length of file in bytes
			int lenghtOfFile = conection.getContentLength();
			input = new BufferedInputStream(conection.getInputStream());

											// Читаем данные поблочно; буфер растёт по мере
											// фактического получения данных.
			int blockSize = 32768;
			// In streaming mode, or when the length is unknown, the buffer is one 32768-byte
			// block; otherwise it is capped at the length. For example, a 10000-byte file gets a
			// 10000-byte buffer.
			int bufferSize = mStreamCallbackAddress != 0 || lenghtOfFile < 0 ?
								blockSize : Math.min(lenghtOfFile, blockSize);

				// ... read then into memory
			mData = new byte[bufferSize];
			mDataSize = 0;

			int readPos = 0;
			int maxRead = blockSize;
			// An unknown length (-1) reads until the stream returns end of data.
			while (readPos < lenghtOfFile || lenghtOfFile < 0)
			{
					// Если задачу отменили - прерываем чтение.
				if (isCancelled())
				{
					mData = null;
					mDataSize = 0;
					break;
				}

					// Считываем очередную пачку данных
				if (lenghtOfFile < 0)
				{
					maxRead = Math.min(blockSize, bufferSize - mDataSize);
				}
				else
				{
					maxRead = Math.min(blockSize, lenghtOfFile - readPos);
				}
				// The read never goes past the buffer's free space.
				maxRead = Math.min(maxRead, bufferSize - mDataSize);

				int count = input.read(mData, mDataSize, maxRead);
				if (count < 0)
				{
					break;
				}

					// Увеличиваем счётчик прочитанных данных.
				readPos += count;

				// In streaming mode mDataSize stays 0, so each read overwrites the buffer from its
				// start; onDataStream copies the bytes first.
				if (mStreamCallbackAddress != 0)
				{
						// Если сейчас поток - обработка в колбеке
					onDataStream(mData, count);
				}
				else
				{
					mDataSize += count;

						// Если буфер заполнен, а данные ещё ожидаются, увеличиваем
						// буфер вдвое, но не больше чем на 8Mb за раз и не больше
						// заявленного размера контента.
					if (mDataSize == bufferSize && (lenghtOfFile < 0 || mDataSize < lenghtOfFile))
					{
						// The buffer doubles, by at most 8 MB per step, and is cut to the declared
						// length. For example, 32768 grows to 65536.
						int increment = Math.min(bufferSize, 8 * 1024 * 1024);
						bufferSize += increment;
						if (lenghtOfFile >= 0)
						{
							bufferSize = Math.min(bufferSize, lenghtOfFile);
						}
						byte[] temp = new byte[bufferSize];
						System.arraycopy(mData, 0, temp, 0, mData.length);
						mData = temp;
					}
				}

				// Progress is only reported for a known, positive length. The long cast keeps
				// readPos*100 from overflowing int; for example, 50000 of 200000 gives 25.
				if (mProgressCallbackAddress != 0 && lenghtOfFile > 0)
				{
						// Если есть колбек прогресса обновляем его.
					publishProgress((int) ((long) readPos * 100 / lenghtOfFile), readPos);
				}

			}

			if (mStreamCallbackAddress != 0)
			{
				// В потоковом режиме данные уже отданы через колбек,
				// так что возвращаем null и сколько всего мы 
				// отдали в результате работы асинхронной таски.
				mData = null;
				mDataSize = readPos;
			}
		}
		catch (Exception e)
		{
			// A failed download reports no data, as a cancelled one does; bytes read before the
			// failure are dropped.
			AMTActivity.log("download", "DownloadTask exception '" + e.toString() + "' for url: " + mURL);
			mData = null;
			mDataSize = 0;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}	// doInBackground()


	// -----------------------------------------
	// Обрабатываем единственный кусок данных
	// -----------------------------------------
	void onDataStream(byte[] data, int dataSize)
	{
		final DownloadTask task = this;
		final byte[] finalData = new byte[dataSize];
		System.arraycopy(data, 0, finalData, 0, dataSize);
		
		AMTActivity act = AMTActivity.get();
		if ( act == null )
			return;

		act.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean res = AMTRoot.onDownloadStreaming(mURL, mStreamCallbackAddress, finalData, dataSize);
				if ( !res )
				{
					// Колбек отказался от данных - отменяем задачу
					AMTActivity act = AMTActivity.get();
					if ( act == null )
						return;

					// The task is cancelled on the UI thread once the engine rejects the data.
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							task.cancel(true);
						}	// run()

					});	// runOnUiThread
				}		// if ( !res )
			}			// run()

		});	// act.runInGameThread
	}				// onDataStream()

	// -----------------------------------------
	// Передаём прогресс в игровой поток; если колбек
	// вернул false, отменяем задачу
	// -----------------------------------------
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		final int progressValue           = progress[0];
		final int totalBytesDownloaded    = progress[1];

		final DownloadTask task = this;
		AMTActivity act = AMTActivity.get();
		if (act == null)
			return;

		act.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean res;

				// AMT proxy call
				res = AMTRoot.onDownloadProgress(mURL, mProgressCallbackAddress, progressValue, totalBytesDownloaded);
				if ( !res )
				{
					// Колбек попросил остановить загрузку
					AMTActivity act = AMTActivity.get();
					if ( act == null )
						return;

					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							task.cancel(true);
						}	// run()

					});	// runOnUiThread
				}		// if ( !res )
			}			// run()

		});	// act.runInGameThread
	}				// onProgressUpdate()

	// -----------------------------------------
	// Сообщаем результат загрузки в игровой поток
	// -----------------------------------------
	@Override
	protected void onPostExecute(Void v)
	{
		AMTActivity act = AMTActivity.get();
		if (act == null)
			return;

		// Отрабатываем колбек в игровом потоке
		act.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				// AMT proxy call
				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize);
			}	// run()

		});	// Platform::RunInGameThread()
	}		// onPostExecute()

	// -----------------------------------------
	// Задача отменена - сообщаем о завершении без данных
	// -----------------------------------------
	@Override
	protected void onCancelled()
	{
		AMTActivity act = AMTActivity.get();
		if (act == null)
			return;

		act.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				// AMT proxy call
				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0);
			}	// run()

		});	// Platform::RunInGameThread()
	}		// onCancelled()
}			// class DownloadTask
