/*
 * Handles a tap on the keep-alive notification by starting the app's own launch activity, which
 * brings the game back to the front from the background.
 */
package com.zeus.androidkeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MuteMusicServiceNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //点击通知，把游戏带回前台
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A receiver's context has no activity task of its own, so startActivity needs the
        // new-task flag here or it throws.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
