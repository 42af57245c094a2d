/*
 * Bridges a native game engine and the Android activity through static methods that the engine
 * calls. Most methods check msActivity and then either answer straight away from system APIs or
 * post the work to the UI thread with runOnUiThread. Posted Runnables check msActivity again,
 * because onDestroy may clear it before they run. Results go back to the engine through the native
 * on… methods, together with the integer callback handles the engine passed in. The constructor
 * must run first to set msActivity, and initFonts must run before createTextFieldImpl or
 * renderText, which read msFonts without a null check.
 */
package com.evriren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AMTRoot {
	/**
	 * Appended to the last kept line when renderText cuts text to fit the height limit; its
	 * measured width is reserved before any characters are added to that line.
	 */
	private static final String EllipsisText = "...";

	/**
	 * Upper bound on wrapped lines per renderText call; reaching it fails the whole render rather
	 * than truncating.
	 */
	private static final int 	MaxTextLinesCount = 128;
	/**
	 * Three ints per wrapped line: start char index, end index (exclusive) and pixel width rounded
	 * up. A negative width marks the line that ends with the ellipsis. Every renderText call
	 * overwrites it.
	 */
	private static int[] 		msLineInfos = new int[MaxTextLinesCount * 3];
	/**
	 * Reused across renderText calls while the power-of-two size matches; otherwise it is recycled
	 * and recreated. The same object is handed to onRenderTextComplete each time.
	 */
	private static Bitmap	 	msTextBitmap = null;
	/**
	 * Shared paint whose typeface, size and colour are set per renderText call, so any setting a
	 * call does not overwrite carries over from the previous call.
	 */
	private static TextPaint	msTextPaint = new TextPaint();
	/**
	 * Maps a font file name without its extension to a loaded Typeface; stays null until initFonts
	 * runs and is cleared by onDestroy.
	 */
	private static Hashtable<String, Typeface> msFonts = null;

	/**
	 * Decodes byte strings that arrive from native code; UTF-32 is read as little-endian.
	 */
	private static Charset msUTF8Charset  = Charset.forName("UTF-8");
	private static Charset msUTF32Charset = Charset.forName("UTF-32LE");

	/**
	 * Set by the constructor and cleared by onDestroy; a null value makes every entry point do
	 * nothing or return false or empty.
	 */
	private static AMTActivity msActivity = null;

	public AMTRoot(AMTActivity activity) {
		AMTRoot.msActivity = activity;
	}

	/**
	 * Returns an empty string when no activity is attached.
	 */
	public static String appsFlyerGetUID() {
		return (msActivity == null ? "" : msActivity.getAdCenter().appsFlyerGetUID());
	}

	public static void cancelAllLocalNotifications() {
		LocalNotification.cancelAll();
	}

	public static void cancelLocalNotification(int notificationId) {
		LocalNotification.cancel(notificationId);
	}

	/**
	 * Returns false when no activity is attached, otherwise the result of
	 * ContextFactory.createSharedContext.
	 */
	public static boolean createContextForLoading() {
		return (msActivity == null ? false : ContextFactory.createSharedContext());
	}

	/**
	 * Returns true as soon as creation is posted to the UI thread; the field itself is built later
	 * in createTextFieldImpl.
	 */
	public static boolean createTextField(final int x, final int y, final int w, final int h,
			final String fontFace, final int fontSize, final int maxLength, final String defaultText, final int fontColor,
			final int instanceId, final int keyboardType, final boolean isSingleLine,
			final boolean isPassword, final boolean drawRoundRect,
			final boolean isAdvanced) {
		if (msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AMTRoot.createTextFieldImpl(x, y, w, h, fontFace, fontSize, maxLength, defaultText, fontColor, instanceId, keyboardType, isSingleLine, isPassword, drawRoundRect);
			}
		});

		return true;
	}

	/**
	 * Adds views, so it must run on the UI thread. A font name missing from msFonts yields a null
	 * typeface, which is passed to MyTextField unchanged.
	 */
	public static void createTextFieldImpl(final int x, final int y, final int w, final int h,
			final String fontFace, final int fontSize, final int maxLength, final String defaultText, final int fontColor,
			final int instanceId, final int keyboardType, final boolean isSingleLine,
			final boolean isPassword,   final boolean drawRoundRect) {
		if(msActivity != null) {
			Typeface typeface = msFonts.get(fontFace);
			final MyTextField textField = new MyTextField(msActivity, typeface, fontSize, maxLength, defaultText, fontColor, instanceId, keyboardType, isSingleLine, isPassword, drawRoundRect);

			// The parent layout is found by resource name through getRValue, not through a
			// compiled R constant.
			RelativeLayout layout = (RelativeLayout)msActivity.findViewById(msActivity.getRValue("id.myLayout"));
			// Width is fixed to w, but height wraps the content, so the real height is only known
			// after the first layout pass.
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			layout.addView(textField, layoutParams);

			final ViewTreeObserver observer = textField.getViewTreeObserver();
			// After the first layout, shifts the field to centre it vertically in the requested
			// box. For example, h = 60 with a measured height of 40 adds 10 to topMargin. The
			// listener removes itself so the shift happens only once.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()  {
				@Override
				public void onGlobalLayout() {
					int height = textField.getHeight();
					layoutParams.topMargin += (h - height) / 2;
					textField.setLayoutParams(layoutParams);
					observer.removeGlobalOnLayoutListener(this);
				}
			});

			// Post action to the text field for selecting its contents.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Synthetic down and up events at (0,0), sent 200 ms after creation, give the
					// field focus as a tap would; selectAll then selects the default text. The
					// field is brought to front 500 ms later.
					textField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.f, 0.f, 0));
					textField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.f, 0.f, 0));
					textField.selectAll();

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							textField.bringToFront();
						}
					}, 500);
				}
			}, 200);
		}
	}

	/**
	 * Sleep mode is switched on the UI thread; the activity is checked again there because it may
	 * have been destroyed in the meantime.
	 */
	public static void deviceBGModeEnable(final boolean enable) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) msActivity.setSleepModeEnable(enable);
				}
			});
		}
	}

	public static void exitApp() {
		if(msActivity != null) {
			msActivity.finish();
		}
	}

	/**
	 * The facebook methods all post to the UI thread and forward to the FacebookManager; results
	 * come back asynchronously through completeCallback, never through a return value.
	 */
	public static void facebookAction(final int type, final String inParams, final int completeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) msActivity.getFacebookManager().doAction(type, inParams, completeCallback);
				}
			});
		}
	}

	public static void facebookGetFriends(final int type, final int completeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) msActivity.getFacebookManager().getFriends(type, completeCallback);
				}
			});
		}
	}

	public static void facebookInviteFriendsToGame(final String message, final String friendsIDs, final int completeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) msActivity.getFacebookManager().inviteFriendsToGame(message, friendsIDs, completeCallback);
				}
			});
		}
	}

	public static void facebookLogPurchase(final double usdAmount, final String purchaseID) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) msActivity.getFacebookManager().logPurchase(usdAmount, purchaseID);
				}
			});
		}
	}

	/**
	 * The game center queries run on the calling thread and return false or an empty string when
	 * there is no activity or no game center.
	 */
	public static boolean gameCenterGetFriends(int callback) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().requestFriends(callback);
	}

	public static String gameCenterGetPlayerId() {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return "";
		}
		return msActivity.getGameCenter().getPlayerId();
	}

	public static String gameCenterGetPlayerName() {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return "";
		}
		return msActivity.getGameCenter().getPlayerName();
	}

	public static boolean gameCenterIsLoggedIn() {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().isLoggedIn();
	}

	public static boolean gameCenterIsSupported() {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().isSupported();
	}

	public static boolean gameCenterLoadAchievements(int callback) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().loadAchievements(callback);
	}

	public static boolean gameCenterLoadGame(String name, int callback) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().loadData(name, callback);
	}

	/**
	 * Login, logout and status-checker registration are posted to the UI thread and re-check the
	 * game center there.
	 */
	public static void gameCenterLogin() {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity == null || msActivity.getGameCenter() == null) {
						return;
					}
					msActivity.getGameCenter().login();
				}
			});
		}
	}

	public static void gameCenterLogout() {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity == null || msActivity.getGameCenter() == null) {
						return;
					}
					msActivity.getGameCenter().logout();
				}
			});
		}
	}

	public static boolean gameCenterSaveGame(byte[] data, String name, int callback) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().saveData(data, name, callback);
	}

	public static void gameCenterSetStatusChecker(final int callback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity == null || msActivity.getGameCenter() == null) {
						return;
					}
					msActivity.getGameCenter().setLoggedInStatusCallbackAddress(callback);
				}
			});
		}
	}

	public static boolean gameCenterShowAchievementsUI() {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().showAchievementsUI();
	}

	public static boolean gameCenterShowLeaderboardsUI(String category) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().showLeaderboardsUI(category);
	}

	public static boolean gameCenterSubmitScoreToLeaderboard(long score, String category) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().submitScoreToLeaderboard(score, category);
	}

	public static boolean gameCenterUpdateAchievementProgress(String name, double progress, int callback) {
		if(msActivity == null || msActivity.getGameCenter() == null) {
			return false;
		}
		return msActivity.getGameCenter().updateAchievementProgress(name, progress, callback);
	}

	public static native String getAdServiceParams(int serviceId);

	/**
	 * Returns available bytes, or -1 if StatFs fails. On API 18 and later the long getters are
	 * used; on older APIs the int counts are cast to long before multiplying, so for example
	 * 2,000,000 blocks × 4096 bytes does not overflow int.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableStorageSpace(String path) {
		long availableBytes = -1;
		try {
			StatFs stat = new StatFs(path);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			} else {
				availableBytes = ((long)stat.getAvailableBlocks()) * stat.getBlockSize();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			AMTActivity.log("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
		}
		return availableBytes;
	}

	/**
	 * Reads the first line of the cpu0 maximum frequency file and returns it as raw text, or an
	 * empty string if reading fails.
	 */
	public static String getCpuFrequency()
	{
	    final String[] pathList = { "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };

	    // String var for output
	    String data = "";

	    // Open a stream to read the path above
	    try
	    {
	        RandomAccessFile reader = new RandomAccessFile(pathList[0], "r");
	        data = reader.readLine();
	        reader.close();
	    }
	    // On failure keep the empty string
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }

	    return data;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns 1 for Wi-Fi, 2 for mobile and 0 for neither; CONNECTING counts as connected, and
	 * Wi-Fi wins when both are up. If several entries share a type, the last one seen decides its
	 * state.
	 */
	public static int getNetType()
	{
		State gprs = State.UNKNOWN;
		State wifi = State.UNKNOWN;

		if(msActivity != null) {
			// Try to get details of connected network.
			ConnectivityManager cm = (ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo [] netInfo = cm.getAllNetworkInfo();

			if(netInfo != null) {
				for(int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
						wifi = netInfo[i].getState();
					} else if (netInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
						gprs = netInfo[i].getState();
					}
				}
			}
		}

		// Connected to wifi or not?
		if(wifi == State.CONNECTED || wifi == State.CONNECTING) {
			return 1;
		}

		// Connected to mobile internet or not?
		if(gprs == State.CONNECTED || gprs == State.CONNECTING) {
			return 2;
		}

		// Not connected to wifi/mobile?
		return 0;
	}

	/**
	 * infoid values 0 to 8 select a field; any other id returns an empty string. Round brackets in
	 * the result are turned into square ones.
	 */
	public static String getPlatformParam(int infoid) {
		String result = "";

		// Model Type.
		if(infoid == 0) {
			result = Build.MODEL;
		}
		// OS Type.
		else if(infoid == 1) {
			result = "androidOS";
		}
		// OS version.
		else if(infoid == 2) {
			result = Build.VERSION.RELEASE;
		}
		// Timezone ID.
		else if(infoid == 3) {
			result = TimeZone.getDefault().getID();
		}
		// Timezone GMT delta.
		else if(infoid == 4) {
			// The raw offset ignores daylight saving, and the hour conversion truncates toward
			// zero. For example, +5:30 (19,800,000 ms) gives "+5" and -3:30 gives "-3". The "+" is
			// added for zero and positive values because negative values already carry a minus
			// sign.
			int offset = TimeZone.getDefault().getRawOffset();
			int time = (int)TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
			result = String.format("%s%d", (time < 0 ? "" : "+"), time);
		}
		// Language_country.
		else if(infoid == 5) {
			result = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		}
		// App bundle ID
		else if(infoid == 6) {
			try {
				result = AMTActivity.get().getBundleID();
			}
			catch(Exception exc) {
				AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + exc.toString());
				// On failure the caller gets an "Error:" string instead of an empty one, so it can
				// tell this case apart.
				result = "Error:" + exc.toString();
			}
		}
		// Manufacturer of the product/hardware.
		else if(infoid == 7) {
			result = Build.MANUFACTURER;
		}
		// Country name.
		else if(infoid == 8) {
			result = Locale.getDefault().getCountry();
		}

		// Build fields may be null; a null result is passed through unchanged.
		if(result != null) {
			return result.replace('(', '[').replace(')', ']');
		}

		return result;
	}

	/**
	 * Parses the first /proc/meminfo line. For example, "MemTotal:   3912345 kB" is split at "
	 * kB", then at spaces, and the last token 3912345 is returned in kB. If reading fails it
	 * returns 700×1024 = 716800 kB.
	 */
	public static long getTotalRAMkB() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();

			Log.w("memory", load);
			String[] tmpString = load.split(" kB")[0].split(" ");
			long totalRAM = Integer.parseInt(tmpString[tmpString.length - 1]);

			reader.close();
			return totalRAM;

		} catch (IOException ex) {
			AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
			return 700*1024;
		}
	}

	public static native String getVerifyReceiptUrl();

	public static native boolean init(String appStorePath, String inputWriteDir,
				String appVersion, String iosVersion, String model,
				String deviceId, String deviceModel, String deviceSize,
				float screenDpi, boolean isTablet, boolean isIpadMini);

	/**
	 * Loads every file under assets/fonts and keys it by the name before its last dot, so
	 * "Arial.ttf" becomes "Arial". A name without a dot makes substring throw, which ends the
	 * loop, keeps the fonts loaded so far and logs the error.
	 */
	public static void initFonts(AssetManager assets) {
		try {
			String fontsPath = "fonts";
			String[] fontNames = assets.list(fontsPath);
			msFonts = new Hashtable<String, Typeface>(fontNames.length);

			for(int i=0; i<fontNames.length; ++i) {
				String name = fontNames[i];
				Typeface font = Typeface.createFromAsset(assets, fontsPath + "/" + name);

				name = name.substring(0, name.lastIndexOf('.'));
				msFonts.put(name, font);
			}
		}
		catch(Exception exc) {
			AMTActivity.log("AMTRoot", "initFonts failed: " + exc.getMessage());
		}
	}

	public static native boolean isAmazonBuild();

	/**
	 * The DownloadTask is created and started on the UI thread; progress, streamed data and
	 * completion are reported through the given callback handles.
	 */
	public static void loadDataFromURLAsync(final String url, final int completeCallback,
			final int progressCallback, final int streamCallback, final String signature) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DownloadTask task = new DownloadTask(url, completeCallback, progressCallback, streamCallback, signature);
					task.execute();
				}
			});
		}
	}

	public static native int multiplayerNeedRunInBg();

	public static void nativeCrashed() {
		if(msActivity == null) {

		}
	}

	/**
	 * Implemented in the native library; Java code calls these to deliver lifecycle events and
	 * results, passing back the callback or instance handles the engine supplied.
	 */
	public static native void onActivate();
	public static native void onAdPrepared(int status, boolean isLegacy, int adcallback);
	public static native void onAdReward(int elementId, int amount, int completeCallback);
	public static native void onBackBtnPressed();
	public static native void onDeactivate();
	public static native void onDownloadComplete(String url, int error, byte[] data, int completeCallback);
	public static native boolean onDownloadProgress(String url, int received, int total, int progressCallback);
	public static native boolean onDownloadStreaming(String url, int error, byte[] data, int callback);
	public static native void onEnterBackground();
	public static native void onFacebookResult(int type, boolean success, int errorCode, byte[] data, int completeCallback);
	public static native void onGSRequestResult(String url, int responseCode, int completeCallback, byte[] data, int size);
	public static native void onGameCenterAchievementUpdated(boolean success, String achievements, int callback);
	public static native void onGameCenterGetFriendsComplete(String friendsArrayAsXML, int callback);
	public static native void onGameCenterLoadAchievementsComplete(boolean success,
			String[] achievementNames, String[] descrs, String[] titles,
			double[] progresses, boolean[] completed, boolean[] hidden, int callback);
	public static native void onGameCenterLoadGameFinished(byte[] data, String name, int callback);
	public static native void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean inProgress, int callback);
	public static native void onGameCenterSaveGameFinished(boolean success, String name, int callback);
	public static native void onInputEvent(float [] xCoord, int xCoordIndex, float [] yCoord, int yCoordIndex, int count);
	public static native void onMessageBoxClosed(int instanceId);
	public static native void onPurchaseConsumed(String receiptId, boolean error, String errmsg, int instanceId);
	public static native void onPurchaseFinish(String[] response, int[] status, String[] receiptId, byte[][] receiptData, int taskId);
	public static native void onPurchaseRequestProductInfoFinish(String[] failedIds, String[] productIds, String[] prices, int taskId);
	public static native void onReceiveLocalNotification(int serviceId);
	public static native void onReceivePushNotification(String payload);
	public static native void onRegisterPushNotification(boolean error, String token, int instanceId);
	public static native void onRenderTextComplete(Bitmap bmpText, int epx, int epy);
	public static native void onRequestDataSizeComplete(String url, int completeCallback, int contentLength);
	public static native void onResumeForeground();
	public static native void onSendComplete(byte[] data, int size, int completeCallback);
	public static native void onSurfaceChanged(int width, int height);
	public static native void onTextEntered(String text, int instanceId, boolean done);

	/**
	 * With useTask the URL goes to a URLRequestTask started on the UI thread; otherwise a browser
	 * intent is started directly on the calling thread.
	 */
	public static void openURL(final String url, boolean useTask) {
		if(msActivity != null) {
			if(useTask) {
				msActivity.runOnUiThread(new Runnable() {
					public void run() {
						URLRequestTask urlRequest = new URLRequestTask();
						urlRequest.execute(new String[]{ url });
					}
				});
			} else {
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
				launchBrowser.setData(Uri.parse(url));
				msActivity.startActivity(launchBrowser);
			}
		}
	}

	public static void prepareAd(final int[] services, final int callback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) {
						msActivity.getAdCenter().prepareAd(services, callback);
					}
				}
			});
		}
	}

	public static native void process();

	/**
	 * The purchase methods return true only to say the request was posted to the UI thread, not
	 * that the purchase step succeeded.
	 */
	public static boolean purchaseCollectForgotten(final int instanceId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().collectForgotten(instanceId);
				}
			}
		});

		return true;
	}

	public static boolean purchaseConsume(final String receiptId, final String extraInfo, final int taskId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().consumePurchase(receiptId, extraInfo, taskId);
				}
			}
		});

		return true;
	}

	public static boolean purchaseRequestProductInfo(final String [] productIds, final int instanceId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().requestProductInfo(productIds, instanceId);
				}
			}
		});

		return true;
	}

	public static boolean purchaseRestore(final int instanceId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().restorePurchases(instanceId);
				}
			}
		});

		return true;
	}

	public static boolean purchaseStart(final String productId, final String jsonCheckoutOptions, final int instanceId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().startPurchase(productId, jsonCheckoutOptions, instanceId);
				}
			}
		});

		return true;
	}

	public static boolean purchaseSubscribe(final String itemId, final String offerToken, final int instanceId) {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msActivity != null) {
					msActivity.getPurchaseCenter().startSubscribe(itemId, offerToken, instanceId);
				}
			}
		});

		return true;
	}

	public static void registerForPushNotification(final int instanceId) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	// Registers with the application context instead of the activity, together
			    	// with the caller's instanceId.
			    	if(msActivity != null) C2DMReceiver.register(msActivity.getApplicationContext(), instanceId);
				}
			});
		}
	}

	public static boolean releaseContextForLoading() {
		return (msActivity == null ? false : ContextFactory.releaseSharedContext());
	}

	public static boolean removeTextFieldForced() {
		if(msActivity == null) {
			return false;
		}

		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyTextField.removeForced();
			}
		});

		return true;
	}

	/**
	 * Lays out and draws text into a power-of-two bitmap, then passes it to onRenderTextComplete.
	 * It shrinks the font one pixel at a time until the wrapped text fits prefMaxHeight, or cuts
	 * it with an ellipsis when useEllipsis allows. Returns false with no activity, empty text, or
	 * a layout failure.
	 */
	public static boolean renderText(byte[] str, boolean isUTF32, int maxWidth, String fontName, int fontSize, int fontClr, int outlineClr,
			int prefMaxHeight, boolean centerAlign, boolean clrBufType4444, boolean useEllipsis) {
		if(msActivity == null) {
			return false;
		}

		// An unknown font name leaves the paint with whatever typeface the previous call set.
		Typeface font = msFonts.get(fontName);
		if(font != null) {
			msTextPaint.setTypeface(font);
		}

		msTextPaint.setAntiAlias(true);
		msTextPaint.setSubpixelText(true);

		// Only the RGB bytes of fontClr are used; alpha is always forced to 255.
		final int fontR = ((fontClr >> 16) & 0xFF);
		final int fontG = ((fontClr >>  8) & 0xFF);
		final int fontB = (fontClr & 0xFF);
		msTextPaint.setARGB(255, fontR, fontG, fontB);
		msTextPaint.setUnderlineText(outlineClr > 0);

		String text = new String(str, (isUTF32 ? msUTF32Charset : msUTF8Charset));

		int maxW = 0;
		int maxH = 0;
		int lineCount = 0;
		float lineHeight = 0;
		int pxFontSize = fontSize;
		// Without a preferred height, 1024 px is the limit used for the shrink loop.
		float pxPrefMaxH = (prefMaxHeight > 0 ? prefMaxHeight : 1024);
		float[] charWidths = new float[text.length()];

		if(text.length() > 0) {
			// Each pass applies pxFontSize and then lowers it, so a second pass uses one pixel
			// less. For example, fontSize 20 tries 20, 19, 18… until the text fits or the size
			// reaches 0. A break inside the body also ends this loop.
			do {
				lineCount = 0;
				maxW = 0;
				maxH = 0;
				msTextPaint.setTextSize(pxFontSize);
				pxFontSize--;

				lineHeight = msTextPaint.getFontSpacing();
				final int numChars = msTextPaint.getTextWidths(text, charWidths);

				int iStart = 0;

				// Each pass of this loop builds one line starting at iStart and stores it in
				// msLineInfos.
				while(iStart < numChars) {
					int indexLast = -1;
					float wLast = 0;
					float lineWidth = 0;

					// Calculate line width and index of last whitespace.
					int i = iStart;
					while(i < numChars) {
						final char nextSym = text.charAt(i);

						// A newline ends the line and is consumed, so the next line starts after
						// it.
						if(nextSym == '\n') {
							i++;
							break;
						}

						// Remembers the last space and the width before it so an overflowing line
						// can be broken there.
						if(nextSym == ' ') {
							indexLast = i;
							wLast = lineWidth;
						}

						float nextWidth = lineWidth + charWidths[i];
						// Wrapping applies only when maxWidth > 0. With a space seen, the line
						// ends at that space, and the following spaces and one newline are skipped
						// so the next line starts at a word. A single character wider than the
						// limit on an empty line is taken alone with its width set to maxWidth.
						// Otherwise the break falls before the current character.
						if((int)nextWidth > maxWidth && maxWidth > 0) {
							// For example, with maxWidth 100 and every character 30 wide, "aa bb"
							// overflows at the first b. The scan resumes at the space with width
							// 60, skips it (i = 3), and the right trim below then stores 0..2 with
							// width 60.
							if(indexLast >= 0) {
								i = indexLast;
								lineWidth = wLast;
								while(i < numChars) {
									final char ch = text.charAt(i);
									if(ch == '\n') {
										i++;
										break;
									}
									else if(ch != ' ') {
										break;
									}

									lineWidth += charWidths[i];
									i++;
								}
							}
							else if(lineWidth == 0) {
								i++;
								lineWidth = maxWidth;
							}

							break;
						} else {
							lineWidth = nextWidth;
							i++;
						}
					}

					// If no characters were taken into the line then fail to render.
					if(i == iStart) {
						// A pass that consumed nothing would repeat forever; a negative pxFontSize
						// marks failure and also stops the outer do-while.
						pxFontSize = -1;
						break;
					}

					// Check if too many lines.
					if(lineCount >= MaxTextLinesCount) {
						Log.e("text", "Too many lines in text");
						pxFontSize = -1;
						break;
					}

					// Trim whitespaces on left (only when centered) and right.
					int jstart = iStart;
					iStart = i;
					if(centerAlign) {
						while(jstart < i) {
							if(text.charAt(jstart) != ' ') {
								break;
							}
							lineWidth -= charWidths[jstart];
							jstart++;
						}
					}

					while(jstart < i) {
						final char ch = text.charAt(i-1);
						if(ch == ' ') {
							i--;
							lineWidth -= charWidths[i];
						} else if(ch == '\n') {
							i--;
						} else {
							break;
						}
					}

					msLineInfos[lineCount*3  ] = jstart;
					msLineInfos[lineCount*3+1] = i;
					msLineInfos[lineCount*3+2] = (int)Math.ceil(lineWidth);

					++lineCount;
					// lineCount*3-1 indexes the width of the line just stored, since lineCount has
					// already been incremented.
					maxW = Math.max(maxW, msLineInfos[lineCount*3-1]);
				}

				maxH = (int)Math.ceil(lineCount * lineHeight);

				// Replace the last shown line with ellipsis line.
				if(maxH > pxPrefMaxH && useEllipsis) {
					// Keeps as many whole lines as fit, for example 100 / 24 → 4 lines. The last
					// kept line then starts with the ellipsis width and takes characters while the
					// total stays within maxWidth.
					final int availLineCount = (int)(pxPrefMaxH / lineHeight);
					if(availLineCount > 0) {
						float lineWidth = msTextPaint.measureText(EllipsisText);
						final int line = (availLineCount - 1) * 3;
						int j = msLineInfos[line];
						final int jend = msLineInfos[line + 1];

						for(; j<jend; ++j) {
							final float nextWidth = lineWidth + charWidths[j];

							// Check if we can add this char.
							if(maxWidth < nextWidth) {
								break;
							}
							lineWidth = nextWidth;
						}

						// Does the line with the ellipsis fit?
						if(lineWidth <= maxWidth) {
							msLineInfos[line + 1] = j;
							msLineInfos[line + 2] = (int)Math.ceil(lineWidth);
							lineCount = availLineCount;

							maxH = (int)Math.ceil(lineCount * lineHeight);

							maxW = 0;
							for(int k=0; k<availLineCount; ++k) {
								maxW = Math.max(maxW, msLineInfos[k*3+2]);
							}

							// Negative width marks the line that ends with an ellipsis.
							msLineInfos[line + 2] = -msLineInfos[line + 2];

							break;
						}
					}
				}
			} while(maxH > pxPrefMaxH && pxFontSize > 0);
		}

		// Any failure produces zero size, so no bitmap is drawn and false is returned.
		if(pxFontSize < 0) {
			maxW = 0;
			maxH = 0;
			Log.e("text", "Couldn't render text");
		}

		if(maxW > 0 && maxH > 0) {
			// Rounds each side up to a power of two; for example, 300 × 64 becomes 512 × 64, and
			// exact powers stay the same.
			final int w = (int)Math.pow(2, Math.ceil(Math.log(maxW)/Math.log(2)));
			int h = (int)Math.pow(2, Math.ceil(Math.log(maxH)/Math.log(2)));

			if(msTextBitmap == null || msTextBitmap.getWidth() != w || msTextBitmap.getHeight() != h) {
				if(msTextBitmap != null) {
					msTextBitmap.recycle();
				}

				msTextBitmap = Bitmap.createBitmap(w, h,
						clrBufType4444 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(msTextBitmap);
			// Clears to fully transparent, since a reused bitmap still holds the previous text.
			msTextBitmap.eraseColor(Color.TRANSPARENT);

			// ascent is negative, so its negation puts the first baseline far enough down for the
			// glyphs above it.
			final float textTop = -msTextPaint.ascent();

			for(int i=0; i<lineCount; ++i) {
				final int line = i * 3;
				final int jstart = msLineInfos[line];
				final int j = msLineInfos[line + 1];
				float tw = msLineInfos[line + 2];

				final boolean hasEllipsis = (tw < 0);
				// Lines that are empty after trimming are skipped unless they carry the ellipsis.
				if(j > jstart || hasEllipsis) {
					if(hasEllipsis) {
						tw = -tw;
					}

					// Centring is relative to the widest line, not to the bitmap width.
					final float dx = (centerAlign ? 0.5f * (maxW - tw) : 0);

					if(hasEllipsis) {
						final String ellipsisText = text.substring(jstart, j) + EllipsisText;
						canvas.drawText(ellipsisText, 0, ellipsisText.length(), dx, textTop + i * lineHeight, msTextPaint);
					}
					else {
						canvas.drawText(text, jstart, j, dx, textTop + i * lineHeight, msTextPaint);
					}
				}
			}

			// Runs synchronously and passes the content size, which may be smaller than the
			// bitmap's power-of-two size.
			onRenderTextComplete(msTextBitmap, maxW, maxH);
			return true;
		}

		return false;
	}

	public static void requestDataSizeFromURLAsync(final String url, final int completeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RequestDataSizeTask task = new RequestDataSizeTask(url, completeCallback);
					task.execute();
				}
			});
		}
	}

	/**
	 * Returns false with no activity; otherwise it returns LocalNotification.schedule's result for
	 * the given title, service id and timing.
	 */
	public static boolean scheduleLocalNotification(String title, String message, int serviceId,
										   	  		int interval, boolean repeat, boolean showIcon,
										   	  		String iconName) {
		if(msActivity == null) {
			return false;
		}
		return LocalNotification.schedule(title, serviceId, interval, repeat, showIcon, iconName);
	}

	public static void sendDataAsync(final String url, final byte[] data, final int completeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SendTask task = new SendTask(url, data, completeCallback);
					task.execute();
				}
			});
		}
	}

	/**
	 * Starts a chooser restricted to message/rfc822 handlers on the calling thread and returns
	 * true once it has been launched.
	 */
	public static boolean sendEmail(final String mailto, final String subject, final String body) {
		if(msActivity == null) {
			return false;
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mailto});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		msActivity.startActivity(Intent.createChooser(emailIntent, "Select email application."));
		return true;
	}

	public static void setAdRewardCallback(final int callbackId) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) {
						msActivity.getAdCenter().setRewardCallback(callbackId);
					}
				}
			});
		}
	}

	public static void setWaitDialogVisible(final boolean visible) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) {
						msActivity.setWaitDialogVisible(visible);
					}
				}
			});
		}
	}

	public static void showAd(final int reward, final int[] services, final int callback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) {
						msActivity.getAdCenter().showAd(reward, services, callback);
					}
				}
			});
		}
	}

	public static void showAdWithoutReward(final int resultCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity != null) {
						msActivity.getAdCenter().showAdWithoutReward(resultCallback);
					}
				}
			});
		}
	}

	/**
	 * Builds the dialog on the UI thread. With closeCallback 0 the OK button only closes the
	 * dialog; otherwise OK posts onMessageBoxClosed to the game thread.
	 */
	public static void showMessageBox(final String title, final String message, final int closeCallback) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(msActivity == null) return;

		        	AlertDialog.Builder builder = new AlertDialog.Builder(msActivity);
		        	builder.setTitle(title);
		        	builder.setMessage(message);
		        	builder.setCancelable(false);

		        	if(closeCallback == 0) {
		        		builder.setPositiveButton("OK", null);
		        	}
		        	else {
		        		builder.setPositiveButton("OK",
		        				new DialogInterface.OnClickListener() {
		                   	           public void onClick(final DialogInterface dialog, final int id) {
		                   	        	    if(msActivity != null) {
		                   	        	    	msActivity.runInGameThread(new Runnable() {
		                   	        	    		@Override
		                   	        	    		public void run() {
		                   	        	    			onMessageBoxClosed(closeCallback);
		                   	        	    		}
		                   	        	    	});
		                   	        	    }
		                   	           }
		                   	    });
		        	}

					// While the game center UI is visible and a callback was given, the dialog is
					// never shown, and the close callback is posted to the game thread at once.
					if(msActivity.getGameCenter() != null && msActivity.getGameCenter().isUIVisible() &&
					   closeCallback != 0) {
						msActivity.runInGameThread(new Runnable() {
							@Override
							public void run() {
								onMessageBoxClosed(closeCallback);
							}
						});
					}
					else {
						builder.show();
					}
				}
			});
		}
	}

	public static native void shutdown();

	/**
	 * Clears the shared static state, so later static calls see no activity and return early. The
	 * cached text bitmap is recycled here, so the next renderText call creates a new one.
	 */
	public void onDestroy() {
		msActivity = null;
		msFonts = null;

		if(msTextBitmap != null) {
			msTextBitmap.recycle();
		}

		msTextBitmap = null;
	}
}
