/*
 * Registers the app for cloud push messages, receives the registration result and incoming
 * messages, and reports both to the native game layer through AMTRoot callbacks run on the game
 * thread. register stores the native completion callback address in a static field, and
 * handleRegistration reads and clears it when the REGISTRATION broadcast arrives. Only one
 * registration can be pending at a time: a second register call overwrites the stored address.
 * Incoming messages go straight to the game when the activity is active; otherwise
 * NotificationShower shows them as a system notification, and dismissing that notification comes
 * back through this same receiver.
 */
package com.evriren;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver {
	/**
	 * SharedPreferences file name and key under which the latest registration token is saved.
	 */
	private static String KEY = "c2dmPref";
	private static String REGISTRATION_KEY = "registrationKey";
	/**
	 * Native callback address of the pending registration; zero means none is pending. register
	 * sets it and handleRegistration reads and resets it.
	 */
	private static int msCompleteCallbackAddress = 0;
	/**
	 * Suffix appended to the package name to build the dismissal broadcast action, so the action
	 * string is specific to this app.
	 */
	private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_PUSH_NOTIFICATION";
	
	/**
	 * Turns an implicit service intent into an explicit one aimed at the first resolved service
	 * from the com.google.android.gms package, keeping the original action and extras. Returns
	 * null when nothing resolves or when no match belongs to that package; register treats
	 * null as a failed registration, and unregister then sends nothing.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
	    // Retrieve all services that can match the given intent
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

	    if (resolveInfo == null || resolveInfo.size() == 0) {
	        return null;
	    }

	    Intent explicitIntent = null;
	    for(int i = 0; i < resolveInfo.size(); i++ ) {
	    	ResolveInfo serviceInfo = resolveInfo.get(i);
	    	
	        // Get component info and create ComponentName
	        String packageName = serviceInfo.serviceInfo.packageName;
	        String className = serviceInfo.serviceInfo.name;

	        // Matches from any other package are skipped, so the first match from this package
	        // wins.
	        if(packageName.equals("com.google.android.gms")) {
	        	ComponentName component = new ComponentName(packageName, className);
		        
		        // Create a new intent. Use the old one for extras and such reuse
		        explicitIntent = new Intent(implicitIntent);

		        // Set the component to be explicit
		        explicitIntent.setComponent(component);
		        
		        break;
	        }
	    }

	    return explicitIntent;
	}
	
	public static void register(Context context, int completeCallbackAddress) {
		String registeredEmail = "push-sender@mail.example";
		// Without a running activity the built-in default sender string is used.
		AMTActivity activity = AMTActivity.get();
		if(activity != null) {
			registeredEmail = activity.getGCMSenderID();
		}
		
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		
		// From Lollipop on, startService needs an explicit intent, so the intent is resolved
		// first; this may leave it null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = createExplicitFromImplicitIntent(context, intent); 
		}
		if(intent != null) {
			msCompleteCallbackAddress = completeCallbackAddress;
			// The "app" extra carries a PendingIntent that identifies this app to the registration
			// service.
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			intent.putExtra("sender", registeredEmail);
			context.startService(intent);
		} else {
			// On failure the callback is reported at once with success false and an empty token
			// instead of waiting for a broadcast; with no activity, no callback is made at all.
			msCompleteCallbackAddress = 0;
			
			final int finalCompleteCallbackAddress = completeCallbackAddress;
			if(activity != null) {
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onRegisterPushNotification(false, "", finalCompleteCallbackAddress);
					}
				});
			}
		}
	}

	public static void unregister(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = createExplicitFromImplicitIntent(context, intent);
		}
		if(intent != null) {
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(intent);
		}
	}

	public void onReceive(Context context, Intent intent) {
		// Dispatches on the action string; the dismissal action is built from the package name the
		// same way handleMessage builds it.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		} else if (intent.getAction().equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION)) {
			handleNotificationDismissal(context, intent);
		}
	}

	public void handleMessage(Context context, Intent intent) {
		final AMTActivity activity = AMTActivity.get();
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// Only the "alert" extra is used as the text; a message without it is logged and
			// dropped.
			final String message = intent.getExtras().getString("alert");
			if(message != null) {
				AMTActivity.log("c2dm", "!!!!!handleMessage: message is " + message);
				// While the game is running and active, the text goes to native code on the game
				// thread and no system notification is shown.
				if(activity != null && activity.isActive()) {
					activity.runInGameThread(new Runnable() {
						public void run() {
							AMTRoot.onReceivePushNotification(message);
						}
					});
				} else {
					// Otherwise the notification's tap relaunches the launcher activity, and
					// CLEAR_TOP plus SINGLE_TOP reuse an existing instance. Its dismissal
					// broadcasts the DISMISS action back to this receiver.
					Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					startIntent.setAction(Intent.ACTION_MAIN);
					startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					NotificationShower.show(
							context, 
							
							PendingIntent.getActivity(context, 0, startIntent, 0), 
							PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + DISMISS_NOTIFICATION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT),
							
							Notification.DEFAULT_LIGHTS, 
							0, message, "");
				}
			} else {
				AMTActivity.log("c2dm", "handleMessage: null message");
			}
		}
	}
	
	public void handleNotificationDismissal(Context context, Intent intent) {
		NotificationShower.onNotificationDismissed();
	}

	public void handleRegistration(Context context, Intent intent) {
		final String finalToken = intent.getStringExtra("registration_id");
		
		// An "error" extra takes precedence over any token. The error code is logged only in debug
		// builds, but it is always forwarded as the token string with success false.
		if (intent.getStringExtra("error") != null) {
			final String finalError = intent.getStringExtra("error");
			
			if(AMTActivity.isDebug()) {
				AMTActivity.log("c2dm", "registration failed");
	
				if(finalError.equals("SERVICE_NOT_AVAILABLE")) {
					AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");
				} else if(finalError.equals("ACCOUNT_MISSING")) {
					AMTActivity.log("c2dm", "ACCOUNT_MISSING");
				} else if(finalError.equals("AUTHENTICATION_FAILED")) {
					AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");
				} else if(finalError.equals("TOO_MANY_REGISTRATIONS")) {
					AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");
				} else if(finalError.equals("INVALID_SENDER")) {
					AMTActivity.log("c2dm", "INVALID_SENDER");
				} else if(finalError.equals("PHONE_REGISTRATION_ERROR")) {
					AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");
				}
			}
			
			AMTActivity activity = AMTActivity.get();
			if(activity != null) {
				// Copy and then clear the pending address so that a later REGISTRATION broadcast
				// cannot report to the same callback twice.
				final int finalCompleteCallbackAddress = msCompleteCallbackAddress; 
				msCompleteCallbackAddress = 0;
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onRegisterPushNotification(false, finalError, finalCompleteCallbackAddress);
					}
				});
			}
		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration is only logged; no native callback is made.
			AMTActivity.log("c2dm", "unregistered");
		} else if (finalToken != null) {
			AMTActivity.log("c2dm", finalToken);
			
			// The token is saved with a synchronous commit before native code is notified.
			SharedPreferences.Editor tEditor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE ).edit();
			tEditor.putString(REGISTRATION_KEY, finalToken);
			tEditor.commit();
	
			AMTActivity activity = AMTActivity.get();
			if(activity != null) {
				final int finalCompleteCallbackAddress = msCompleteCallbackAddress; 
				msCompleteCallbackAddress = 0;
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onRegisterPushNotification(true, finalToken, finalCompleteCallbackAddress);
					}
				});
			}
		}
	}

}
