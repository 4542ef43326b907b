package com.zeus.androidkeepalive;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.List;

public class KeepAliveManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "KeepAliveManager";

    private static KeepAliveManager _instance;
    private static Object _lock = new Object();

    private Activity _context;
    private volatile boolean _isOn = false;
    private volatile boolean _isOpen = false;

    private String NotificationStr;

    private int _notificationSmallIcon = 0;
    private int _notificationSmallIconColor = -1;
    private int _notificationSmallIconColor_r = -1;
    private int _notificationSmallIconColor_g = -1;
    private int _notificationSmallIconColor_b = -1;

    public static KeepAliveManager getInstance(){
        if(_instance == null) {
            synchronized (_lock) {
                if(_instance == null) {
                    _instance = new KeepAliveManager();
                }
            }
        }
        return _instance;
    }

    private Activity getContext(){
        try {
            if(_context == null) {
                Class<?> entryClazz = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = entryClazz.getDeclaredField("currentActivity");
                _context = (Activity)field.get(entryClazz);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return _context;
    }

    public void TurnOn(String notificationStr) {
        if(!_isOn) {
            NotificationStr = notificationStr;
            _isOn = true;
            getContext().getApplication().registerActivityLifecycleCallbacks(this);
            OnePixelManager.getInstance().registerOnePixelReceiver(getContext());
        }

        if(IsBackGround(false)) {
            Open();
        }
    }

    public void TurnOff(){
        if(_isOn) {
            _isOn = false;
            getContext().getApplication().unregisterActivityLifecycleCallbacks(this);
            OnePixelManager.getInstance().unregisterOnePixelReceiver(getContext());
        }
        Close();
    }

    public boolean IsOn() {
        return _isOn;
    }

    public boolean IsOpen(){
        return _isOpen;
    }

    private void Open() {
        if(_isOn && !_isOpen) {
            Log.e(TAG, "Open");
            _isOpen = true;
            Intent intent = new Intent(getContext(), MuteMusicService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        }
    }

    private void Close() {
        if(_isOpen) {
            Log.e(TAG, "Close");
            _isOpen = false;
            TryCloseMuteMusicService();
            OnePixelManager.getInstance().finishOnePixelActivity();
        }
    }

    public void TryCloseMuteMusicService(){
        if(MuteMusicService.CurServiceStatus.get() == MuteMusicService.Status.Running){
            Intent intent = new Intent(getContext(), MuteMusicService.class);
            getContext().stopService(intent);
        }
    }

    public String GetNotificationStr(){
        return NotificationStr;
    }

    public void SetNotificationSmallIcon(String iconName, String iconType, int r, int g, int b){
        _notificationSmallIcon = MuteMusicService.getResourceId(getContext(), iconName, iconType, getContext().getPackageName());
        _notificationSmallIconColor = Color.rgb(r, g, b);
        _notificationSmallIconColor_r = r;
        _notificationSmallIconColor_g = g;
        _notificationSmallIconColor_b = b;
    }

    public int GetNotificationSmallIcon(){
        return _notificationSmallIcon;
    }

    public boolean IsValidNotificationSmallIconColor(){
        return _notificationSmallIconColor_r >= 0 && _notificationSmallIconColor_r <= 255 &&
                _notificationSmallIconColor_g >= 0 && _notificationSmallIconColor_g <= 255 &&
                _notificationSmallIconColor_b >= 0 && _notificationSmallIconColor_b <= 255;
    }

    public int GetNotificationSmallIconColor(){
        return _notificationSmallIconColor;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if(!IsBackGround(false)) {
            Log.e(TAG, "app foreground");
            Close();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if(IsBackGround(true)) {
            Log.e(TAG, "app background");
            Open();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }


    public boolean IsBackGround(boolean defaultValue) {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null && appProcesses.size() > 0) {
                String packageName = getContext().getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName)) {
                        return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
        }
        return defaultValue;
    }
}
