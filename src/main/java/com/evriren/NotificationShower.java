/*
 * Posts the app's local notifications and keeps a list of the messages shown since the last
 * dismissal, so repeated calls update one system notification into an inbox-style summary. show
 * appends to the list and reposts the notification under the same id. onNotificationDismissed and
 * removeAllShown reset the list, and getAppName supplies the title.
 */
package com.evriren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;

public class NotificationShower {
    static class ReceivedNotification {
        public ReceivedNotification(int pTag, String pMessage) {
            tag = pTag;
            message = pMessage;
        }

        public int tag;
        public String message;
    }

    /**
     * Grows with each show call and is cleared only by onNotificationDismissed or removeAllShown.
     */
    private static ArrayList<ReceivedNotification> msDisplayedNotifications = new ArrayList<ReceivedNotification>();

    public static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // falls back to "Unknown" below
        }
        final String title = (String)((applicationInfo != null) ? pm.getApplicationLabel(applicationInfo) : "Unknown");
        return title;
    }

    public static void onNotificationDismissed() {
        msDisplayedNotifications.clear();
    }

    public static void removeAllShown(Context pContext) {
        msDisplayedNotifications.clear();

        NotificationManager notManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.cancelAll();
    }

    public static void show(Context pContext, PendingIntent pPendingIntent, PendingIntent pDeleteIntent, int pFlags, int pTag, String pMessage, String pSmallIcon) {
        String iconType = "drawable";

        // An empty icon name switches to the launcher icon, looked up as a mipmap instead of a
        // drawable.
        if (pSmallIcon.length() <= 0) {
            pSmallIcon = DEFAULT_ICON_NAME;
            iconType = "mipmap";
        }

        msDisplayedNotifications.add(new ReceivedNotification(pTag, pMessage));

        //The title of your notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(pContext)
            .setContentTitle(getAppName(pContext))
            .setDefaults(pFlags)
            .setContentIntent(pPendingIntent)
            .setDeleteIntent(pDeleteIntent)
            .setAutoCancel(true);
        // The large icon is always the launcher mipmap, whatever pSmallIcon holds.
        Bitmap iconBitmap = BitmapFactory.decodeResource(pContext.getResources(), pContext.getResources().getIdentifier(DEFAULT_ICON_NAME, "mipmap", pContext.getPackageName()));
        mBuilder.setLargeIcon(iconBitmap);

        // With more than one message, the newest come first: up to five lines, then a single "..."
        // line. For example, seven messages show the last five plus "...", and the content info
        // shows 7. summText joins the same lines with spaces.
        if (msDisplayedNotifications.size() > 1) {
            mBuilder.setSmallIcon(pContext.getResources().getIdentifier(pSmallIcon, iconType, pContext.getPackageName()));
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getAppName(pContext));
            String summText = "";
            int lines = 0;
            for (int i = msDisplayedNotifications.size() - 1; i >= 0; --i) {
                if (lines > 0) {
                    summText += " ";
                }
                // This check runs before a message is added, so the sixth pass adds "..." in place
                // of a message and then stops.
                if (lines > 4) {
                    summText += "...";
                    inboxStyle.addLine("...");
                    break;
                }
                inboxStyle.addLine(msDisplayedNotifications.get(i).message);
                summText += msDisplayedNotifications.get(i).message;
                lines++;
            }
            mBuilder.setContentText(summText);
            mBuilder.setContentInfo("" + msDisplayedNotifications.size());
            mBuilder.setStyle(inboxStyle);
        } else {
            mBuilder.setSmallIcon(pContext.getResources().getIdentifier(pSmallIcon, iconType, pContext.getPackageName()));
            mBuilder.setContentText(msDisplayedNotifications.get(0).message);
        }

        Notification notif = mBuilder.build();

        //Creates the system notification
        NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used every time, so each call replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notif);

        // A short toast with the new message is shown as well as the notification.
        Toast.makeText(pContext, pMessage, Toast.LENGTH_SHORT).show();
    }

    private static final String DEFAULT_ICON_NAME = "ic_launcher";
}
