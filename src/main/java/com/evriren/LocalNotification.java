/*
 * Schedules delayed local notifications with AlarmManager and, when an alarm fires, either
 * delivers it to the game or shows it. Each alarm gets an id from a counter that cycles through
 * 0..31 and serves as the PendingIntent request code. An (id, tag) record is kept in a static list
 * so that cancel(tag) can rebuild the matching PendingIntent. When the alarm broadcast arrives,
 * onReceive passes the tag to the game if the activity is active; otherwise it posts a system
 * notification that reopens the app with the tag as an extra.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LocalNotification extends BroadcastReceiver {
	/**
	 * Size of the id ring; cancelAll cancels every id in this range.
	 */
	private static final int MAX_SCHEDULED_NOTIFICATIONS = 32;
	private static String SHOW_NOTIFICATION_ACTION = ".LOCAL_NOTIFICATION";
	private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_LOCAL_NOTIFICATION";
	/**
	 * Next id to hand out; wraps to 0 on reaching MAX_SCHEDULED_NOTIFICATIONS.
	 */
	private static int msNotificationIdCounter = 0;
	
	static class ScheduledNotification {
		ScheduledNotification(int newId, int newTag) {id = newId;tag = newTag;}
		int id;
		int tag;
	};
	/**
	 * (id, tag) records of scheduled alarms, held only in memory.
	 */
	private static ArrayList<ScheduledNotification> msScheduledNotifications = new ArrayList<ScheduledNotification>();

	/**
	 * Rebuilds a PendingIntent with the same action and request code that schedule used. Intent
	 * matching ignores extras, so this bare intent matches the scheduled alarm and can cancel it.
	 */
	private static void _cancelNotificationIntentByNotificationId(int id) {
		AMTActivity activity = AMTActivity.get();
		if(activity != null) {
			Context context = activity.getApplicationContext();
			Intent cancelIntent = new Intent(activity.getPackageName() + SHOW_NOTIFICATION_ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			try {
				alarmManager.cancel(pendingIntent);
			} catch (Exception e) {
				AMTActivity.log("LocalNotificationReceiver", "Cancel fail, error was occured: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public static void cancel(int tag) {
		if(AMTActivity.get() == null)
			return;
		
		// Cancels every alarm recorded with this tag; removing through the iterator keeps the loop
		// valid.
		Iterator<ScheduledNotification> it = msScheduledNotifications.iterator();
		while (it.hasNext()) {
			ScheduledNotification notification = it.next();
			if(notification.tag == tag) {
				_cancelNotificationIntentByNotificationId(notification.id);
				it.remove();
			}
		}
	}
	
	public static void cancelAll() {
		AMTActivity activity = AMTActivity.get();
		if(activity != null) {
			Context context = activity.getApplicationContext();
			// in android the only way to cancel notification is by intent
			for(int i = 0; i < MAX_SCHEDULED_NOTIFICATIONS; i++) {
				_cancelNotificationIntentByNotificationId(i);
			}
			msScheduledNotifications.clear();
			NotificationShower.removeAllShown(context);
		}
	}
	
	private static int getNewNotificationId() {
		// For example, after ids 0..31 the 33rd call gets 0 again. The same request code with
		// FLAG_UPDATE_CURRENT reuses that PendingIntent, so the new alarm replaces any alarm still
		// set on id 0, and schedule drops that alarm's record.
		if(msNotificationIdCounter >= MAX_SCHEDULED_NOTIFICATIONS) {
			msNotificationIdCounter = 0;
		}
		return msNotificationIdCounter++;
	}
	
	public static boolean schedule(String message, int delayInSeconds, int tag,
								   boolean withSound, boolean withVibration, String iconName) {
		AMTActivity activity = AMTActivity.get();
		if(activity == null) 
			return false;
		
		int notificationId = getNewNotificationId();
		Context context = activity.getApplicationContext();

		// prepare intent AlarmManager
		Intent intent = new Intent(activity.getPackageName() + SHOW_NOTIFICATION_ACTION);
		intent.putExtra("tag", tag);
		intent.putExtra("message", message);
		intent.putExtra("withSound", withSound);
		intent.putExtra("withVibrate", withVibration);
		intent.putExtra("icon", iconName);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has this id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// set AlarmManager
		Calendar calendar = Calendar.getInstance();
		// The delay is added to the current wall-clock time, and RTC_WAKEUP wakes the device then;
		// a delay of 60 fires one minute from now.
		calendar.add(Calendar.SECOND, delayInSeconds);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		
		// An alarm that had this id has just been replaced, so its record goes too; cancelling its
		// tag then leaves the new alarm alone.
		Iterator<ScheduledNotification> it = msScheduledNotifications.iterator();
		while (it.hasNext()) {
			if (it.next().id == notificationId) {
				it.remove();
			}
		}
		msScheduledNotifications.add(new ScheduledNotification(notificationId, tag));
		
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String action = intent.getAction();
			if(action.equals(context.getPackageName() + SHOW_NOTIFICATION_ACTION)) {
				final int tag = intent.getExtras().getInt("tag");
				final String message = intent.getExtras().getString("message");
				final boolean withSound = intent.getExtras().getBoolean("withSound");
				final boolean withVibration = intent.getExtras().getBoolean("withVibrate");
				final String icon = intent.getExtras().getString("icon");

				final AMTActivity activity = AMTActivity.get();
				// When the game is active only the tag is delivered; sound, vibration, message and
				// icon go unused and no system notification appears.
				if ( activity != null && activity.isActive()) {
					activity.runInGameThread(new Runnable() {
	                    public void run () {
	                    	AMTRoot.onReceiveLocalNotification(tag);
	                    }
	                });
				} else {
					Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					startIntent.setAction(Intent.ACTION_MAIN);
					startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The tag travels in the launch intent so that the game can tell which
					// notification opened it.
					startIntent.putExtra("localNotificationTag", tag);
					
					// Lights are always on, and sound and vibration are added as requested; with
					// both true the flags are DEFAULT_LIGHTS | DEFAULT_SOUND | DEFAULT_VIBRATE.
					int notificationFlags = Notification.DEFAULT_LIGHTS;
					if(withSound) {
						notificationFlags |= Notification.DEFAULT_SOUND;
					}
					if(withVibration) {
						notificationFlags |= Notification.DEFAULT_VIBRATE;
					}
					
					// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share
					// one content PendingIntent, whose tag extra becomes that of the latest.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + DISMISS_NOTIFICATION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationShower.show(
							context,
							contentIntent,
							deleteIntent,
							notificationFlags,
							tag, message, icon);
				}
			} else if(action.equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION)) {
				// Dismissals of these notifications are passed on to NotificationShower.
				NotificationShower.onNotificationDismissed();
			}
		} catch (Exception e) {
			// Any exception while handling the broadcast is logged and swallowed, so the receiver
			// does not throw.
			AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
