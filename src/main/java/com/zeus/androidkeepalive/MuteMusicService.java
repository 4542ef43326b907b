package com.zeus.androidkeepalive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public class MuteMusicService extends Service {

    public class Status {
        public static final int None = 0;
        public static final int Running = 1;
    }

    public static AtomicInteger CurServiceStatus = new AtomicInteger(Status.None);

    private static final String TAG = "MuteMusicService";
    private MediaPlayer _mediaPlayer;
    private static boolean _createdChannel = false;

    private Activity _context;

    // Falls back to the service itself when no game activity exists, as after a sticky restart in a
    // new process.
    private Context getContext() {
        try {
            if (_context == null) {
                Class<?> entryClazz = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = entryClazz.getDeclaredField("currentActivity");
                _context = (Activity) field.get(entryClazz);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return _context != null ? _context : this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, TAG + "---->start service,build version：" + android.os.Build.VERSION.SDK_INT);

        createNotificationAndStartForeground();
    }

    private void createNotificationAndStartForeground(){
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Intent intent = new Intent(this, MuteMusicServiceNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                int drawableResourceId = KeepAliveManager.getInstance().GetNotificationSmallIcon();
                if (drawableResourceId == 0) {
                    try {
                        PackageItemInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
                        drawableResourceId = info.icon;
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(drawableResourceId == 0) {
                    drawableResourceId = getResourceId(getContext(), "app_icon", "mipmap", getContext().getPackageName());
                }
                if(drawableResourceId == 0) {
                    drawableResourceId = getResourceId(getContext(), "ic_launcher", "mipmap", getContext().getPackageName());
                }
                if(drawableResourceId == 0) {
                    Log.e("Unity", "[KeepAlive] icon id is zero");
                }

                Notification.Builder builder;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if(!_createdChannel) {
                        _createdChannel = true;
                        NotificationChannel channel = new NotificationChannel("UnityAndroidKeepAlive", "KeepAppAlive", NotificationManager.IMPORTANCE_HIGH);
                        ((NotificationManager) (getContext().getSystemService(NOTIFICATION_SERVICE))).createNotificationChannel(channel);
                    }
                    builder = new Notification.Builder(this, "UnityAndroidKeepAlive");
                }
                else{
                    builder = new Notification.Builder(this);
                }

                String notificationStr = KeepAliveManager.getInstance().GetNotificationStr();
                if(notificationStr == null || notificationStr.length() == 0) {
                    notificationStr = MuteMusicService.getAppName(getContext());
                }
                builder
                        .setSmallIcon(drawableResourceId)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("KeepAppAlive")
                        .setContentTitle(notificationStr)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                if(KeepAliveManager.getInstance().IsValidNotificationSmallIconColor()) {
                    builder.setColor(KeepAliveManager.getInstance().GetNotificationSmallIconColor());
                }

                //创建通知
                startForeground(100000, builder.build());
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(100000, new Notification());
                //如果 Android 版本大于等于 4.3 （JELLY_BEAN_MR2），启动内部服务利用同样 id 的 Service 绑定到通知上
                startService(new Intent(this, InnnerService.class));
            } else {
                startForeground(100000, new Notification());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class InnnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            // 启动服务绑定到通知上
            startForeground(100000, new Notification());
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 强制开启前台服务
        createNotificationAndStartForeground();

        CurServiceStatus.set(Status.Running);
        if(CheckOpen()) {
            playMusicInThread();
        }
        return START_STICKY;
    }

    private boolean CheckOpen(){
        if(!KeepAliveManager.getInstance().IsOn() || !KeepAliveManager.getInstance().IsOpen()){
            stopSelf();
            return false;
        }
        return true;
    }

    private void playMusicInThread() {
        try {
            if (_mediaPlayer == null) {
                _mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.silence);
                _mediaPlayer.setLooping(true);
            }
            if (_mediaPlayer != null && !_mediaPlayer.isPlaying()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayMusic();
                    }
                }).start();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void startPlayMusic() {
        if (_mediaPlayer != null && !_mediaPlayer.isPlaying()) {
            Log.e(TAG, "start play music");
            _mediaPlayer.start();
        }
    }

    private void stopPlayMusic() {
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            Log.e(TAG, "stop play music");
            _mediaPlayer.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayMusic();
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        Log.e(TAG, TAG + "---->stop service");
        CurServiceStatus.set(Status.None);
        if(KeepAliveManager.getInstance().IsOn() && KeepAliveManager.getInstance().IsOpen() && KeepAliveManager.getInstance().IsBackGround(false)) {
            Log.e(TAG, TAG + "---->restart service");
            Intent intent = new Intent(getApplicationContext(), MuteMusicService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public static int getResourceId(Context context, String pVariableName, String pResourcename, String pPackageName) {
        PackageManager pm = context.getPackageManager();
        try {
            Resources resources = pm.getResourcesForApplication(pPackageName);
            return resources.getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getAppName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int labelID = info.applicationInfo.labelRes;
            return context.getResources().getString(labelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
