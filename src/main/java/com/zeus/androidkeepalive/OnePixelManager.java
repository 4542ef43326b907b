/*
 * A process-wide singleton that reacts to screen broadcasts: on screen off it starts
 * OnePixelActivity in a new task, and on screen on it finishes whichever instance last registered
 * through setOnePixelActivity. The receiver acts only between registerOnePixelReceiver and
 * unregisterOnePixelReceiver, and both must be called on the same Context. The activity is held
 * weakly and the reference is dropped after finishing, so a repeated screen-on does nothing until
 * a new one-pixel activity registers.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;

public class OnePixelManager {
    private static final String TAG = "OnePixelManager";

    /**
     * Created on first use by getInstance and never replaced, so every caller shares the same
     * receiver and activity reference.
     */
    private static OnePixelManager _instance;
    private static Object _lock = new Object();

    /**
     * One receiver object for the manager's lifetime, so the unregister call can pass the exact
     * instance that was registered.
     */
    private final BroadcastReceiver _onePixelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.e(TAG, "screen off");
                Intent onePixelIntent = new Intent(context, OnePixelActivity.class);
                onePixelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The broadcast context may not be an activity, so the new-task flag is required
                // to start one from it.
                context.startActivity(onePixelIntent);
            } else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.e(TAG, "screen on");
                finishOnePixelActivity();
            }
        }
    };
    private WeakReference<Activity> _onePixelActivity;

    public static OnePixelManager getInstance(){
        // The second check inside the lock stops two threads that both saw null from each building
        // a manager.
        if(_instance == null) {
            synchronized (_lock) {
                if(_instance == null) {
                    _instance = new OnePixelManager();
                }
            }
        }
        return _instance;
    }

    public void registerOnePixelReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(_onePixelReceiver, filter);
    }

    public void unregisterOnePixelReceiver(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // that context.
        context.unregisterReceiver(_onePixelReceiver);
    }

    public void setOnePixelActivity(Activity activity) {
        _onePixelActivity = new WeakReference<>(activity);
    }

    public void finishOnePixelActivity() {
        if(_onePixelActivity != null) {
            Activity activity = _onePixelActivity.get();
            if(activity != null) {
                activity.finish();
            }
            // Cleared even when the activity was already collected, so a later call does nothing.
            _onePixelActivity = null;
        }
    }
}
