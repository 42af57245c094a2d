/*
 * Game engine stand-in for libgame.so: a Robolectric shadow of com.evriren.AMTRoot's native methods.
 * It records every call with its arguments (read with calls/argsOf/count, cleared with clear),
 * answers plainly, and, as the engine does while its data loads, reports loading progress and then
 * completion to the activity from the game thread's process calls after init. Answers that a run
 * or test may change: the ad service parameters, the receipt verification URL, the seconds of
 * background time asked for, the answer to download progress and streaming, and how long loading
 * takes.
 */
package standin;

import android.graphics.Bitmap;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(AMTRoot.class)
public class ShadowAMTRoot
{
	/** One call that reached the engine. */
	public static class Call
	{
		public final String name;
		public final Object[] args;
		public final String thread;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
			this.thread = Thread.currentThread().getName();
		}

		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; ++i)
			{
				b.append(i > 0 ? ", " : "").append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : String.valueOf(args[i]));
			}
			return b.append(')').toString();
		}
	}

	private static final List<Call> msCalls = new ArrayList<Call>();
	public static final Map<Integer, String> adServiceParams = new HashMap<Integer, String>();
	public static volatile String verifyReceiptUrl = "";
	public static volatile int backgroundSeconds = 0;
	public static volatile boolean downloadAnswer = true;
	public static volatile long loadingMillis = 2000;

	private static long msInitTime = -1;
	private static int msReportedPercent = -1;

	@Resetter
	public static synchronized void reset()
	{
		msCalls.clear();
		adServiceParams.clear();
		verifyReceiptUrl = "";
		backgroundSeconds = 0;
		downloadAnswer = true;
		loadingMillis = 2000;
		msInitTime = -1;
		msReportedPercent = -1;
	}

	public static synchronized void clear()
	{
		msCalls.clear();
	}

	public static synchronized List<Call> calls()
	{
		return new ArrayList<Call>(msCalls);
	}

	public static synchronized List<Object[]> argsOf(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (Call c : msCalls)
		{
			if (c.name.equals(name))
				found.add(c.args);
		}
		return found;
	}

	public static int count(String name)
	{
		return argsOf(name).size();
	}

	/** Waits up to the given time for the count of a call to reach at least n. */
	public static boolean await(String name, int n, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (count(name) < n)
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	private static synchronized void record(String name, Object... args)
	{
		msCalls.add(new Call(name, args));
	}

	@Implementation
	protected static String getAdServiceParams(int serviceId)
	{
		record("getAdServiceParams", serviceId);
		String params = adServiceParams.get(serviceId);
		return (params == null) ? "" : params;
	}

	@Implementation
	protected static String getVerifyReceiptUrl()
	{
		record("getVerifyReceiptUrl");
		return verifyReceiptUrl;
	}

	@Implementation
	protected static boolean init(String appStorePath, String inputWriteDir, String appVersion, String iosVersion, String model,
			String deviceId, String deviceModel, String deviceSize, float screenDpi, boolean isTablet, boolean isIpadMini)
	{
		record("init", appStorePath, inputWriteDir, appVersion, iosVersion, model, deviceId, deviceModel, deviceSize, screenDpi, isTablet, isIpadMini);
		synchronized (ShadowAMTRoot.class)
		{
			msInitTime = System.currentTimeMillis();
			msReportedPercent = -1;
		}
		return true;
	}

	@Implementation
	protected static boolean isAmazonBuild()
	{
		record("isAmazonBuild");
		return false;
	}

	@Implementation
	protected static int multiplayerNeedRunInBg()
	{
		record("multiplayerNeedRunInBg");
		return backgroundSeconds;
	}

	/** Each frame after init advances loading, in hundredths of a percent, until it is complete. */
	@Implementation
	protected static void process()
	{
		record("process");
		int percent;
		synchronized (ShadowAMTRoot.class)
		{
			if (msInitTime < 0 || msReportedPercent >= 10000)
				return;
			long elapsed = System.currentTimeMillis() - msInitTime;
			percent = (loadingMillis <= 0) ? 10000 : (int) Math.min(10000, elapsed * 10000 / loadingMillis);
			if (percent / 100 == msReportedPercent / 100)
				return;
			msReportedPercent = percent;
		}
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;
		activity.onInitialLoadingProgress(percent);
		if (percent >= 10000)
			activity.onInitialLoadingComplete();
	}

	@Implementation
	protected static void shutdown()
	{
		record("shutdown");
		synchronized (ShadowAMTRoot.class)
		{
			msInitTime = -1;
		}
	}

	@Implementation protected static void onActivate() { record("onActivate"); }
	@Implementation protected static void onAdPrepared(int status, boolean isLegacy, int adcallback) { record("onAdPrepared", status, isLegacy, adcallback); }
	@Implementation protected static void onAdReward(int elementId, int amount, int completeCallback) { record("onAdReward", elementId, amount, completeCallback); }
	@Implementation protected static void onBackBtnPressed() { record("onBackBtnPressed"); }
	@Implementation protected static void onDeactivate() { record("onDeactivate"); }
	@Implementation protected static void onDownloadComplete(String url, int error, byte[] data, int completeCallback) { record("onDownloadComplete", url, error, data, completeCallback); }

	@Implementation
	protected static boolean onDownloadProgress(String url, int received, int total, int progressCallback)
	{
		record("onDownloadProgress", url, received, total, progressCallback);
		return downloadAnswer;
	}

	@Implementation
	protected static boolean onDownloadStreaming(String url, int error, byte[] data, int callback)
	{
		record("onDownloadStreaming", url, error, data, callback);
		return downloadAnswer;
	}

	@Implementation protected static void onEnterBackground() { record("onEnterBackground"); }
	@Implementation protected static void onFacebookResult(int type, boolean success, int errorCode, byte[] data, int completeCallback) { record("onFacebookResult", type, success, errorCode, data, completeCallback); }
	@Implementation protected static void onGSRequestResult(String url, int responseCode, int completeCallback, byte[] data, int size) { record("onGSRequestResult", url, responseCode, completeCallback, data, size); }
	@Implementation protected static void onGameCenterAchievementUpdated(boolean success, String achievements, int callback) { record("onGameCenterAchievementUpdated", success, achievements, callback); }
	@Implementation protected static void onGameCenterGetFriendsComplete(String friendsArrayAsXML, int callback) { record("onGameCenterGetFriendsComplete", friendsArrayAsXML, callback); }

	@Implementation
	protected static void onGameCenterLoadAchievementsComplete(boolean success, String[] achievementNames, String[] descrs, String[] titles,
			double[] progresses, boolean[] completed, boolean[] hidden, int callback)
	{
		record("onGameCenterLoadAchievementsComplete", success, achievementNames, descrs, titles, progresses, completed, hidden, callback);
	}

	@Implementation protected static void onGameCenterLoadGameFinished(byte[] data, String name, int callback) { record("onGameCenterLoadGameFinished", data, name, callback); }
	@Implementation protected static void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean inProgress, int callback) { record("onGameCenterLoggedInStatusChanged", loggedIn, inProgress, callback); }
	@Implementation protected static void onGameCenterSaveGameFinished(boolean success, String name, int callback) { record("onGameCenterSaveGameFinished", success, name, callback); }
	@Implementation protected static void onInputEvent(float[] xCoord, int xCoordIndex, float[] yCoord, int yCoordIndex, int count) { record("onInputEvent", xCoord, xCoordIndex, yCoord, yCoordIndex, count); }
	@Implementation protected static void onMessageBoxClosed(int instanceId) { record("onMessageBoxClosed", instanceId); }
	@Implementation protected static void onPurchaseConsumed(String receiptId, boolean error, String errmsg, int instanceId) { record("onPurchaseConsumed", receiptId, error, errmsg, instanceId); }
	@Implementation protected static void onPurchaseFinish(String[] response, int[] status, String[] receiptId, byte[][] receiptData, int taskId) { record("onPurchaseFinish", response, status, receiptId, receiptData, taskId); }
	@Implementation protected static void onPurchaseRequestProductInfoFinish(String[] failedIds, String[] productIds, String[] prices, int taskId) { record("onPurchaseRequestProductInfoFinish", failedIds, productIds, prices, taskId); }
	@Implementation protected static void onReceiveLocalNotification(int serviceId) { record("onReceiveLocalNotification", serviceId); }
	@Implementation protected static void onReceivePushNotification(String payload) { record("onReceivePushNotification", payload); }
	@Implementation protected static void onRegisterPushNotification(boolean error, String token, int instanceId) { record("onRegisterPushNotification", error, token, instanceId); }
	@Implementation protected static void onRenderTextComplete(Bitmap bmpText, int epx, int epy) { record("onRenderTextComplete", bmpText, epx, epy); }
	@Implementation protected static void onRequestDataSizeComplete(String url, int completeCallback, int contentLength) { record("onRequestDataSizeComplete", url, completeCallback, contentLength); }
	@Implementation protected static void onResumeForeground() { record("onResumeForeground"); }
	@Implementation protected static void onSendComplete(byte[] data, int size, int completeCallback) { record("onSendComplete", data, size, completeCallback); }
	@Implementation protected static void onSurfaceChanged(int width, int height) { record("onSurfaceChanged", width, height); }
	@Implementation protected static void onTextEntered(String text, int instanceId, boolean done) { record("onTextEntered", text, instanceId, done); }
}
