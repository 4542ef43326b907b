/*
 * Posts a download message as a notification under a fixed ID, so each new message replaces the
 * previous one instead of stacking. The title is the app name from MuteMusicService, the small
 * icon is the app's launcher icon, and the context comes from InternetUtil's reflected game
 * activity.
 */
package com.zeus.unitynativedownloader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.zeus.androidkeepalive.MuteMusicService;

public class NotificationUtil {
    private static final String CHANNEL_ID = "UnityNativeDownloader";
    private static final int NOTIFICATION_ID = 100001;

    public static void ShowNotification(String text) {
        Activity context = InternetUtil.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android 8 every notification needs a channel; creating a channel that already
        // exists only updates it, so calling this on every notification is allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(MuteMusicService.getAppName(context))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
