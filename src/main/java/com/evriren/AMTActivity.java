/*
 * Hosts a native game engine inside an Android activity: it loads the native libraries, creates
 * the engine root, builds the billing, ad, social, game-center and expansion helpers, and relays
 * lifecycle, input and notification events to the static AMTRoot entry points. Calls that reach
 * the engine are queued onto the GL game thread through MainView.queueEvent, while dialogs and
 * views are touched on the UI thread. Startup runs in a fixed order: onCreate loads the libraries,
 * then createRoot, then onCreateFinish; onPreparingFinish installs the layout and splash; gameInit
 * initializes the engine; onInitialLoadingComplete removes the splash and enables touch. Until
 * that last step, mInitialLoadingComplete stays false and lifecycle events are not passed to the
 * engine. Teardown runs AMTRoot.shutdown on the game thread and then releases the helpers on the
 * UI thread.
 */
package com.evriren;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;
import com.savegame.SavesRestoringPortable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the engine root, the library loading, the R class used for resource lookup by
 * name, the helper implementations and the expansion file descriptions; everything else here is
 * shared lifecycle plumbing.
 */
public abstract class AMTActivity extends AppCompatActivity implements View.OnTouchListener
{
	/**
	 * Assigned in onCreate and cleared at the end of destroyImpl2, so get(), isDebug() and log()
	 * see no activity before creation and after teardown, and logging is silent in both windows.
	 */
	private static AMTActivity msSingletone = null;
	private final static String TAG = "AMTActivity";
	private static final String SPLASH_SCREEN_TAG = "AMTSplashScreen";

	/**
	 * Immutable description of one expansion file, either the main file or a patch, with its
	 * version and size in bytes.
	 */
	public static class ExpansionFile
	{
		public final boolean isMain;
		public final int fileVersion;
		public final long fileSize;

		public ExpansionFile(boolean main,int version,long size)
		{
			isMain = main;
			fileVersion = version;
			fileSize = size;
		}
	}

	/**
	 * Called only after loadSharedLibraries returns, because the root depends on the native code
	 * being loaded; an UnsatisfiedLinkError or IOException from either call ends startup with an
	 * error dialog.
	 */
	public abstract AMTRoot createRoot();
	public abstract void loadSharedLibraries() throws IOException;

	/**
	 * getRValue reads this class by reflection; returning null makes every lookup yield -1.
	 */
	public abstract Class<?> getRClass();
	public abstract Class<?> getAppClass();

	public abstract String getAppPublicKey();
	public abstract GameCenter_impl_base getGameCenterImpl();
	public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();
	public abstract PurchaseCenter_impl_base getPurchaseObserverImpl();

	public abstract String getGCMSenderID();

	public boolean isHDVersion() { return false; }
	public boolean useASTC() { return false; }

	public List<String> getConsumablePurchases(){return null;}
		
	public abstract String getAppName();
	public abstract boolean getDebug();
	public boolean isLandscapeOrientation(){return true;};
	
	public abstract ExpansionFile getExpansionFile();
	public abstract ExpansionFile getExpansionPatchFile();

	public boolean allowGCSavedGames(){return false;}
	public boolean allowGCAchievements(){return false;}
	public boolean allowGCLeaderboards(){return false;}

	public boolean isNeedValidateExpansionFilesOnStartApp() { return true; }

	/**
	 * Flipped to true only on the UI thread by onInitialLoadingComplete. While it is false,
	 * isSplashVisible reports true, touch is not wired, and onStart, onResume, onPause and onStop
	 * skip their engine callbacks.
	 */
	boolean mInitialLoadingComplete = false;
	
	AMTRoot mRoot;

	MainView mMainView;

	/**
	 * Both timers exist only while the app is paused and the engine asked for background time;
	 * removeBgTimers cancels them and resets both to null.
	 */
	Timer mBGUpdateTimer = null;
	Timer mBGUpdateCancelTimer = null;

	/**
	 * Set by the first destroyImpl, so that a second one queues no second shutdown.
	 */
	boolean mShutdownQueued = false;

	/**
	 * True from onStart until the very end of onStop.
	 */
	boolean mIsActive = true;
		
	/**
	 * Tries the system loader first; on UnsatisfiedLinkError it extracts lib<name>.so from the APK
	 * entry lib/<Build.CPU_ABI>/ into the internal files directory and loads it by absolute path.
	 * For "game" that is lib/<abi>/libgame.so. Only an IOException there triggers a second attempt
	 * in the external cache directory, and any failure from that second attempt reaches the
	 * caller.
	 */
	public void loadSharedLibrary(String library) throws IOException 
	{
    	// Attempt to load library from default location
    	try
    	{
     	       System.loadLibrary(library);
    	}
    	catch (UnsatisfiedLinkError ex)
    	{
    		// Failed, probably not installed properly. Attempt to unpack from APK
    		final Context context = getApplicationContext();
    		final ApplicationInfo applicationInfo = context.getApplicationInfo();
    		final String libraryFileName = "lib" + library + ".so";
    			
    		String destDir = context.getFilesDir().toString();
    			
    		boolean uploaded = false;
    			
    		try
    		{
    			final String fullLibFileName = destDir + File.separator + libraryFileName;
    			(new File(fullLibFileName)).delete(); // Remove old file
    			UnzipUtil.extractFile(applicationInfo.sourceDir,"lib/" + Build.CPU_ABI + "/" + libraryFileName,destDir);
    			System.load(fullLibFileName);
    			uploaded = true;
    		}
    		catch (IOException exInternal)
    		{

    		}

            if (!uploaded)
            {
                // Failed to unpack internal, attempt to unpack on external storage
                destDir = context.getExternalCacheDir().toString();
                final String fullLibFileName = destDir + File.separator + libraryFileName;
                (new File(fullLibFileName)).delete(); // Remove old file
                UnzipUtil.extractFile(applicationInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libraryFileName, destDir);
                System.load(fullLibFileName);
            }
    	}				
	}

	/**
	 * Builds the dialog inside runOnUiThread, so it can be called from any thread. Because the
	 * dialog is not cancelable, the OK button, which finishes the activity, is the only way to
	 * close it.
	 */
	void showErrorAndQuit(String message)
	{
		final String msg = message;
		final AMTActivity activity = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Error");
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
				{											
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						activity.finish();
					}
				});

				builder.show();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) //of AMTActivity
	{
		SavesRestoringPortable.DoSmth(this);

		log(TAG, "OnCreate");
		// The window feature request is made before super.onCreate and before any content is set,
		// as the platform requires for feature requests.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
				
		msSingletone = this;

        setupUIParams();

		// Check Data folder

		try
		{
			// Marks whether the asset root contains a "data" entry; if listing fails the flag
			// keeps its default of false.
			String [] rootFoldersList = getAssets().list("");
			mHasDataInsideAPK = Arrays.asList(rootFoldersList).contains("data");
		}
		catch (Exception e)
		{
			log(TAG,"Fail to check Data folder in APK: " + e.toString());
		}

		// Get bundle ID
		try
		{
			// The package name is kept for gameInit, which uses it to look up this app's
			// ApplicationInfo.
			mBundleId = getApplicationContext().getPackageName();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log(TAG,"Fail to get Bundle ID: " + e.toString());
		}

		// onCreateFinish runs only when both the libraries and the root were created. After a
		// failure every helper field stays null, which is why each lifecycle callback null-checks
		// them.
		boolean startedSuccessfully = false;

		// Load shared libraries BEFORE creating root
		try
		{
			loadSharedLibraries();

			mRoot = createRoot();

			startedSuccessfully = true;
		}
		catch (UnsatisfiedLinkError ex)
		{
			mRoot = null;
			showErrorAndQuit("Application is damaged, please reinstall!");
		}
		catch (IOException ex)
		{
			mRoot = null;
			showErrorAndQuit("Application could not write to file, check free space.");
		}
		
		if (startedSuccessfully)
		{
			onCreateFinish();
		}			
	}

	/**
	 * Creates the helpers that later lifecycle callbacks forward to; gameInit and onBackPressed
	 * rely on mExpansionManager being set here.
	 */
	protected void onCreateFinish()
	{
		mPurchaseCenter = new PurchaseCenter(this);
		mAdCenter = new AdCenter();
		mFBManager = new FacebookManager();
		mGameCenter = new GameCenter(this);
		mExpansionManager = new ExpansionPackManager(this);
	}

    /**
     * Fullscreen is always applied. Translucent bars and the system UI visibility value are set
     * only when areTranslucentBarsAvailable is true, and the two listeners re-apply them through
     * restoreTransparentBars whenever the system UI visibility or the decor view's focus changes.
     */
    void setupUIParams()
    {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mIsApplicationInImmersiveMode = areTranslucentBarsAvailable();
        if (mIsApplicationInImmersiveMode)
        {
            final Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // restoreTransparentBars re-applies this same visibility value.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            final View decorView = w.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    restoreTransparentBars();
                }
            });
            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    restoreTransparentBars();
                }
            });
        }
    }

	///////// New ImmersiveMode

	public boolean areTranslucentBarsAvailable()
	{
		boolean translucentDecorEnabled = false;
		final Context context = getApplicationContext();
		try
		{
			final int id = context.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
			if (id != 0)
			{
				translucentDecorEnabled = context.getResources().getBoolean(id);
			}
		}
		catch (Exception e)
		{
			translucentDecorEnabled = false;
		}

		return translucentDecorEnabled;
	}

	/**
	 * Runs only in immersive mode. It writes two visibility values in turn and ends on the one
	 * setupUIParams applies; any exception is logged and ignored.
	 */
	@TargetApi(19)
	public void restoreTransparentBars()
	{
		if (mIsApplicationInImmersiveMode)
		{
			try
			{
				final Window w = getWindow();
				w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			catch (Exception e)
			{
				log(TAG, "Exception was thrown while get setSystemUiVisibility: " + e.getLocalizedMessage());
			};
		}
	}

	// Restores the bars now and once more after a short delay
	public void restoreTranslucentBarsDelayed()
	{
		if (mIsApplicationInImmersiveMode)
		{
			restoreTransparentBars();

			// A Handler created with no arguments binds to the current thread's looper, so this
			// must run on a thread that has one, such as the UI thread. The second restore follows
			// 500 ms later.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					restoreTransparentBars();
				}
			}, 500);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back and volume keys can bring the system bars back, so the bars are restored; the key
		// is still passed on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			restoreTranslucentBarsDelayed();
		}
		
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// When our app gains focus, we want to immediately hide the system UI.
		if (hasFocus && mIsApplicationInImmersiveMode)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
																 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
																 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
																 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |// hide nav bar
																 View.SYSTEM_UI_FLAG_FULLSCREEN |       // hide status bar
																 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Looks up the layout and the main view by resource name. The layout must contain a MainView
	 * with id "mainview", because showSplash borrows its layout params and runInGameThread depends
	 * on it being set.
	 */
	public void onPreparingFinish()
	{
		//Setting layout, in which mainview will be included as child
		int layID = getRValue("layout.my_layout");

		setContentView(layID);//R.layout.my_layout

		mMainView = (MainView) findViewById(getRValue("id.mainview"));

        showSplash();
	}

	/**
	 * When a main view exists, AMTRoot.shutdown runs on the game thread and destroyImpl2 is then
	 * posted back to the UI thread. With no main view, runInGameThread returns false and
	 * destroyImpl2 runs at once without a shutdown. This is reached from both onPause (when
	 * finishing) and onDestroy, and acts only on the first call.
	 */
	void destroyImpl()
	{
		log(TAG, "destroyImpl");
		
		if (null != msSingletone && !mShutdownQueued)
		{
			mShutdownQueued = true;
			boolean res = runInGameThread(new Runnable()
			{					
				@Override
				public void run()
				{								
					AMTRoot.shutdown();
					
					// Reads the static singleton instead of the captured instance. If destroyImpl2
					// has already cleared it, nothing is posted.
					final AMTActivity activity = AMTActivity.get();
					
					if (activity != null)
					{
						activity.runOnUiThread(new Runnable()
						{							
							@Override
							public void run()
							{
								destroyImpl2();
							}
						});
					}
				}
			});
			
			if (!res)
			{
				destroyImpl2();
			}
		}		
	}
	
	/**
	 * Stops the background timers, then releases the purchase center, game center, root and
	 * expansion manager, each with its own destroy call. The ad and Facebook helpers are only
	 * dropped. msSingletone is cleared last, so the guard turns any repeat call into a no-op.
	 */
	void destroyImpl2()
	{
		if (null != msSingletone)
		{			

			removeBgTimers();
			
			if (mPurchaseCenter != null)
			{
				mPurchaseCenter.destroy();
			}
			
			mPurchaseCenter = null;
			mAdCenter = null;
			mFBManager = null;			
			
			if (mGameCenter != null)
			{
				mGameCenter.onDestroy();
			}
			
			mGameCenter = null;
			
			if (mRoot != null)
			{
				mRoot.onDestroy();
			}
			
			mRoot = null;

			if (mExpansionManager != null)
			{
				mExpansionManager.onDestroy();
			}

			mExpansionManager = null;
			
			msSingletone = null;
		}		
	}

	@Override
	protected void onDestroy() //of AMTActivity
	{
		log(TAG, "OnDestroy");
		destroyImpl();
		super.onDestroy();				
	}	
	
	@Override
	public void finish() //of AMTActivity
	{
		super.finish();
	}

	/**
	 * Works out the resource, document, cache and storage paths, initializes fonts and the engine,
	 * delivers any launching notification tag, and activates the engine. It requires
	 * mExpansionManager from onCreateFinish and mBundleId from onCreate.
	 */
	@SuppressWarnings("unused")
	public void gameInit() //of AMTActivity
	{
		// Before we use anything from engine, initialize it first

		boolean useExternalStorageForCache = false;
		final Context applicationContext = getApplicationContext();
		
		try
		{
			PackageManager packMgmr = applicationContext.getPackageManager();
			ApplicationInfo appInfo = packMgmr.getApplicationInfo(mBundleId, 0);
			// FLAG_EXTERNAL_STORAGE is set when the app is installed on external storage; that
			// choice is carried over to persistent storage here.
			if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
			{
				useExternalStorageForCache = true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			useExternalStorageForCache = false;
		}

		// The main path is the expansion file and the patch path is passed through unchanged. An
		// empty main path falls back to the APK itself, and if the package cannot be found,
		// startup aborts with a RuntimeException.
		String resPath = mExpansionManager.getExpansionFilePath(true);
        final String resPatchPath = mExpansionManager.getExpansionFilePath(false);

		
		if (useExternalStorageForCache)
		{
			// External storage is used only if it is currently mounted.
			boolean externalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (!externalStorageMounted)
			{
				useExternalStorageForCache = false;
			}
		}
		
		if (resPath.isEmpty())
		{
			// Try to locate APK
			PackageManager packMgmr = applicationContext.getPackageManager();
			try
			{

				ApplicationInfo appInfo = packMgmr.getApplicationInfo(mBundleId, 0);
				resPath = appInfo.sourceDir;
			}
			catch (android.content.pm.PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
		}

		final String docsDir = applicationContext.getFilesDir().getAbsolutePath();

		String publicDocsDir = "";
	
        // The result of mkdirs is ignored; isDirectory decides. When the directory is missing, the
        // engine receives an empty public documents path.
        final File pubDocsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        pubDocsDir.mkdirs();

        if (pubDocsDir.isDirectory())
		{
			publicDocsDir = pubDocsDir.getAbsolutePath();
		}	
		else
		{
			Log.w("gameInit", "Could not create public documents directory!");
		}

        final String cacheDir = applicationContext.getCacheDir().getAbsolutePath();
        
 		// Stays the internal files directory unless external use was chosen, the external
 		// "storage" directory exists, and AMTRoot reports more than zero bytes free there.
 		String persistentStorageDir = docsDir;

 		if (useExternalStorageForCache)
 		{
 			File extStorage = applicationContext.getExternalFilesDir("storage");
 			if (extStorage != null)
 			{
 				String extStoragePath = extStorage.getAbsolutePath();
 				if (AMTRoot.getAvailableStorageSpace(extStoragePath) > 0)
 				{
 					persistentStorageDir = extStoragePath;
 				}
 			}
 		}

 		final String devId = getDeviceID();

 		if (isDebug())
 		{
 			log(TAG, "Device Id is " + devId);
 		}

 		// Fonts are registered from the assets before AMTRoot.init runs.
 		AMTRoot.initFonts(getAssets());

 		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


 		AMTRoot.init(resPath,resPatchPath, docsDir, publicDocsDir, cacheDir, persistentStorageDir, devId,"" , metrics.density, isHDVersion(), useASTC());
 		
 		final Intent intent = getIntent();

		// When the activity is launched from a local notification, its tag reaches the engine
		// after init and before onActivate.
		if (intent.hasExtra("localNotificationTag"))
		{
			final int tag = intent.getExtras().getInt("localNotificationTag");
			AMTRoot.onReceiveLocalNotification(tag);
		}

        AMTRoot.onActivate();
	}
	
	public String getDeviceID() //of AMTActivity
	{		
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getBundleID() {
		return mBundleId;
	}

	/**
	 * Registered as the listener only by hideSplash, so touches reach the engine only after
	 * initial loading. It returns false when there is no main view.
	 */
	public boolean onTouch(View v, MotionEvent event) //of AMTActivity
	{
		return (mMainView != null) && mMainView.dumpEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// While the splash is up the press goes to the expansion manager on the UI thread.
		// Otherwise it is queued for the engine, and dropped if there is no main view yet.
		if (isSplashVisible()) // Here we can delegate event to ExpansionPackManager, but not in UI Thread
		{
            if (mExpansionManager != null)
			{
                mExpansionManager.onBackPressed();
			}
		}
		else
		{
			runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onBackBtnPressed();
				}
			});
		}
	}


	PurchaseCenter mPurchaseCenter;

	ExpansionPackManager mExpansionManager;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// The two PurchaseCenter dialog ids build billing error dialogs from string resources resolved by name;
		// every other id is left to the superclass.
		switch (id)
		{
			case PurchaseCenter.DIALOG_CANNOT_CONNECT_ID:
				dialog = PurchaseCenter.createDialog( getRValue("string.cannot_connect_title"), getRValue("string.cannot_connect_message"));
				break;
			case PurchaseCenter.DIALOG_BILLING_NOT_SUPPORTED_ID:
				dialog = PurchaseCenter.createDialog( getRValue("string.billing_not_supported_title"), getRValue("string.billing_not_supported_message"));
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * May be called from any thread. The flag is set and the splash hidden together on the UI
	 * thread, so code on the UI thread never sees one change without the other.
	 */
	public void onInitialLoadingComplete() //of AMTActivity
	{
		final AMTActivity activity = this;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.mInitialLoadingComplete = true;
                hideSplash();
			}
		});
	}

	/**
	 * The displayed number is percent / 100 in integer arithmetic: 5000 shows "Loading 50%" and 99
	 * shows "Loading 0%". Missing views are skipped.
	 */
	public void onInitialLoadingProgress(final int percent) //of AMTActivity
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView loadingText = (TextView) findViewById(getRValue("id.loadingText"));
				if (null != loadingText)
					loadingText.setText("Loading " + percent / 100 + "%");
			}
		});
	}


	/**
	 * Reuses the tagged splash view if it already exists, so repeated calls do not stack views; a
	 * new one is laid over the main view using its layout params. After 1.5 s, if loading is still
	 * incomplete, the loading text and bar are shown and raised above the splash.
	 */
	public void showSplash()
	{
		RelativeLayout rootLayout = (RelativeLayout) findViewById(getRValue("id.myLayout"));
		View splashScreen = rootLayout.findViewWithTag(SPLASH_SCREEN_TAG);
        if (splashScreen == null)
		{
            splashScreen = new View(this);
            splashScreen.setTag(SPLASH_SCREEN_TAG);
            rootLayout.addView(splashScreen, mMainView.getLayoutParams());
		}
        int bgResId = getRValue("drawable.splash_screen");
        splashScreen.setBackgroundResource(bgResId);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
               if (!mInitialLoadingComplete)
			   {
                    TextView loadingText = (TextView)findViewById(getRValue("id.loadingText"));
                    if (null != loadingText)
					{
                        loadingText.setVisibility(View.VISIBLE);
                        loadingText.bringToFront();
                    }

                    ProgressBar loadingBar = (ProgressBar)findViewById(getRValue("id.loadingBar"));
                    if (null != loadingBar)
					{
                       loadingBar.setVisibility(View.VISIBLE);
                       loadingBar.bringToFront();
                    }
               }
            }
        }, 1500);
	}

	/**
	 * Removes the splash, hides the loading widgets, and only then wires touch input to the main
	 * view; it needs mMainView to be set.
	 */
	public void hideSplash() {

		RelativeLayout rootLayout = (RelativeLayout) findViewById(getRValue("id.myLayout"));
		View splashScreen = rootLayout.findViewWithTag(SPLASH_SCREEN_TAG);
		if (splashScreen != null) {
			rootLayout.removeView(splashScreen);
		}
		
		ProgressBar loadingBar = (ProgressBar) findViewById(getRValue("id.loadingBar"));

		if (null != loadingBar)
		{
			loadingBar.setVisibility(View.GONE);
		}	

		TextView loadingText = (TextView) findViewById(getRValue("id.loadingText"));
		if (null != loadingText)
		{
			loadingText.setVisibility(View.GONE);
		}

		mMainView.setOnTouchListener(this);
	}

	public static AMTActivity get()
	{
		return msSingletone;
	}
	
	/**
	 * Returns false and drops the runnable while mMainView is null, that is, before
	 * onPreparingFinish. Otherwise the runnable is queued to run on the GL thread.
	 */
	public boolean runInGameThread(Runnable r)
	{
		if (mMainView == null)
		{
			return false;
		}
		else
		{
			mMainView.queueEvent(r);
		}
		
		return true;
	}

	protected boolean isSplashVisible()
	{
		return !mInitialLoadingComplete;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Handles notification taps while the activity already exists; the tag is passed to the
		// engine directly from the UI thread here.
		if (intent.hasExtra("localNotificationTag"))
		{
			final int tag = intent.getExtras().getInt("localNotificationTag");
			AMTRoot.onReceiveLocalNotification(tag);
		}
	}
	
	@Override
	protected void onResume()
	{
		log(TAG, "OnResume");

		if (mMainView != null)
		{
			// Rendering switches back to continuous before super.onResume; onPause lowers it to
			// on-demand.
			mMainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}


		super.onResume();

		if (mPurchaseCenter != null)
		{
			mPurchaseCenter.resume();
		}

		if (mFBManager != null)
		{
			mFBManager.resume();
		}
		
		if (mGameCenter != null)
		{
			mGameCenter.onResume();
		}
		
		if (mAdCenter != null)
		{
			mAdCenter.onResume();
		}

		if (!isSplashVisible())
		{
			// Returning to the foreground ends any background processing started in onPause before
			// the engine is reactivated.
			if (mBGUpdateTimer != null)
			{
				removeBgTimers();
			}
			
			runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onActivate();
				}
			});

			restoreTranslucentBarsDelayed();
		}
	}

	@Override
	protected void onPause() //of AMTActivity
	{
		log(TAG, "OnPause");

		super.onPause();
		
		if (mMainView != null)
		{
			// Lowered to on-demand rendering while paused, so frames come only from explicit
			// requests.
			mMainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		
		if (mGameCenter != null)
		{
			mGameCenter.onPause();
		}
		
		if (mAdCenter != null)
		{
			mAdCenter.onPause();
		}

		// A finishing activity is torn down right away instead of being deactivated.
		if (isFinishing())
		{
			destroyImpl();
		}
		else
		{			
			if (!isSplashVisible())
			{
				if (mFBManager != null)
				{
					mFBManager.pause();
				}

				/////////////////
				runInGameThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The engine returns a number of seconds of background processing it
						// needs. If it is above zero, a 50 ms ticker runs AMTRoot.process on the
						// game thread, and a cancel timer removes both timers after that many
						// seconds; with 30 that is 30000 ms, about 600 ticks. onDeactivate is
						// called either way.
						final int bgTime = AMTRoot.multiplayerNeedRunInBg();

						if (bgTime > 0)
						{
							if (mBGUpdateCancelTimer == null)
							{
								mBGUpdateCancelTimer = new Timer();

								mBGUpdateCancelTimer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										removeBgTimers();
									}
								}, bgTime * 1000, 9999999);
							}

							if (mBGUpdateTimer == null)
							{
								mBGUpdateTimer = new Timer();

								mBGUpdateTimer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										runInGameThread(new Runnable()
										{
											@Override
											public void run()
											{
												// A tick already queued when the timers were removed
												// sees null here and skips processing.
												if (mBGUpdateTimer != null)
												{
													AMTRoot.process();
												}
											}
										});
									}
								}, 0,50);
							}
						}
						
						AMTRoot.onDeactivate();
					}						
				});			
			}
		}
	}

	/**
	 * Cancels and purges both timers and resets them to null, so the null checks in onPause create
	 * fresh ones next time. It is reached from onResume, destroyImpl2 and the cancel timer's own
	 * thread.
	 */
	protected synchronized void removeBgTimers()
	{
		if (mBGUpdateTimer != null)
		{
			mBGUpdateTimer.cancel();
			mBGUpdateTimer.purge();

			mBGUpdateTimer = null;
		}

		if (mBGUpdateCancelTimer != null)
		{
			mBGUpdateCancelTimer.cancel();
			mBGUpdateCancelTimer.purge();

			mBGUpdateCancelTimer = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			// Only this request code is forwarded to the expansion manager; results for other
			// codes are ignored.
			case ExpansionPackManager.PERMISSIONS_REQUEST_CODE:
			{
				if (mExpansionManager != null)
				{
					mExpansionManager.onRequestPermissionsResult(permissions,grantResults);
				}
				break;
			}
		}
	}

	@Override
	protected void onStart()
	{
		log(TAG, "OnStart");

        // mIsActive is set before any helper is started, and the expansion manager is started
        // before super.onStart.
        mIsActive = true;
				
		if (mExpansionManager != null)
		{
            mExpansionManager.onStart();
		}

		super.onStart();
		
		// The foreground event goes to the engine only after initial loading; before that the
		// engine has not been activated.
		if (!isSplashVisible())
		{
			runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onResumeForeground();
				}
			});
		}

		if (mPurchaseCenter != null)
		{
			mPurchaseCenter.start(this);
		}

		if (mAdCenter != null)
		{
			mAdCenter.onAppActivate();
		}

		if (mFBManager != null)
		{
			mFBManager.onAppActivate();
		}

		if (mGameCenter != null)
		{
			mGameCenter.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		log(TAG, "OnStop");

		if (mPurchaseCenter != null)
		{
			mPurchaseCenter.stop();
		}
		
		if (mExpansionManager != null)
		{
            mExpansionManager.onStop();
		}

		// The background event is queued before super.onStop, while the main view is still
		// available. mIsActive turns false only after every helper has been stopped.
		if (!isSplashVisible())
		{
			runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onEnterBackground();
				}
			});
		}
		super.onStop();	
				
		if (mGameCenter != null)
		{
			mGameCenter.onStop();
		}

		if (mFBManager != null)
		{
			mFBManager.onAppDeactivate();
		}

		if (mAdCenter != null)
		{
			mAdCenter.onAppDeactivate();
		}

        mIsActive = false;
	}

    public boolean isActive() {return mIsActive;}

	// Pass on the activity result to the helpers for handling
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (mFBManager != null) {
			mFBManager.onActivityResult(requestCode, resultCode, data);
		}

		if (mGameCenter != null)
		{
			mGameCenter.onActivityResult(requestCode,resultCode,data);
		}


		if (mPurchaseCenter != null)
		{
			mPurchaseCenter.onActivityResult(requestCode, resultCode, data);
		}

		if (mAdCenter != null)
		{
			mAdCenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	FacebookManager mFBManager = null;
	GameCenter mGameCenter = null;
	AdCenter mAdCenter = null;


	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// When a MyTextField has focus, the raw screen point is moved into the field's parent
		// coordinates as rawX + left - screenX. For example, with left 100, screen x 100 and raw x
		// 50, x is 50, which is left of the field, so an ACTION_UP there ends editing. The event
		// is always passed on to super afterward.
		View v = getCurrentFocus();

		if (v instanceof MyTextField)
		{
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight()
						|| y < w.getTop() || y > w.getBottom()))
			{
				((MyTextField)v).finishEditing(false);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	PurchaseCenter getPurchaseCenter()
	{
		return mPurchaseCenter;
	}

	AdCenter getAdCenter()
	{
	    return mAdCenter;
	}

	/**
	 * The flag is inverted: enabling sleep mode turns keep-screen-on off. It does nothing before
	 * the main view exists.
	 */
	public void setSleepModeEnable(boolean enable)
	{
	    if (mMainView != null)
		{
	        mMainView.setKeepScreenOn(!enable);
	    }
	}

	public FacebookManager getFacebookManager()
	{
		return mFBManager;
	}

	public GameCenter getGameCenter()
	{
		return mGameCenter;
	}

	ProgressDialog mWaitDialog = null;

	/**
	 * At most one wait dialog exists at a time; showing it again or hiding it twice does nothing.
	 * These dialog calls touch UI, so they belong on the UI thread.
	 */
	public void setWaitDialogVisible(boolean visible)
	{
		if (visible)
		{
			if (mWaitDialog == null)
			{
				mWaitDialog = ProgressDialog.show(this,"", "Please wait...", true);
			}
		}
		else
		{
			if (mWaitDialog != null)
			{
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		}
	}

	protected boolean mHasDataInsideAPK = false;
	String mBundleId = "";
	boolean mIsApplicationInImmersiveMode = false;

	/**
	 * Returns false when no activity is registered, so logging is off outside an activity's
	 * lifetime.
	 */
	public static boolean isDebug()
	{
		return (msSingletone != null) && msSingletone.getDebug();
	}

	/**
	 * The return value reports whether the message was actually written.
	 */
	public static boolean log(String tag, String str)
	{
		if (isDebug())
		{
			Log.i(tag,str);
			return true;
		}

		return false;
	}

	/**
	 * Resolves names of the form "type.name" against the nested classes of getRClass() and reads
	 * the static int field. For example, "layout.my_layout" reads R.layout.my_layout. The search
	 * stops at the first class whose simple name matches. It returns -1 for a null R class, no
	 * matching class, a missing field, or a value that is not an Integer.
	 */
	public int getRValue(String str)
	{
		String [] items = str.split("\\.");

		Class<?> classR = getRClass();

		if (classR == null || items.length == 0)
		{
			return -1;
		}

		Class<?> [] classes = classR.getDeclaredClasses();
		for (Class<?> cls : classes)
		{
			String className = cls.getSimpleName();

			if (!className.equals(items[0]))
			{
				continue;
			}

			// We found the class required, get field
			try
			{
				Field field = cls.getDeclaredField(items[1]);
				return ((Integer) field.get(null)).intValue();
			}
			catch (NoSuchFieldException e)
			{
				log( "amt","Couldn't get field " + items[1] + "!!!");
			}
			catch (Exception e)
			{
				log( "amt","Value of field '" + items[1] + "' is not an Integer!");
			}
			break;
		}

		return -1;
	}
}
