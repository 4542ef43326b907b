/*
 * Robolectric tests of the keep-alive plug-in: turning KeepAliveManager on only starts
 * MuteMusicService, with an ongoing notification and a looping silent player, once the game has
 * gone to the background, and returning to the foreground stops the service again. Further tests
 * cover the icon and colour settings, the notification tap relaunching the game, OnePixelActivity
 * following screen broadcasts, and the service coming back after it is destroyed. setUp clears the
 * singletons and the service status by reflection, so every test starts from nothing.
 */
package com.zeus.androidkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveManagerTest {
    private Application app;
    private ActivityController<UnityPlayerActivity> game;
    private KeepAliveManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Singletons and the service's static fields would otherwise carry state over from an
        // earlier test.
        setStatic(KeepAliveManager.class, "_instance", null);
        setStatic(OnePixelManager.class, "_instance", null);
        setStatic(MuteMusicService.class, "_createdChannel", false);
        MuteMusicService.CurServiceStatus.set(MuteMusicService.Status.None);
        // ShadowMediaPlayer can only prepare sources it has media info for, so the silence
        // resource is registered with a 500 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.silence),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The process is reported as foreground before the activity is built, matching a game that
        // starts in front.
        setForeground(true);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        manager = KeepAliveManager.getInstance();
    }

    /**
     * Writes a private static field by reflection; DownloadHelperTest uses it too, to reset
     * KeepAliveManager.
     */
    public static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves the game's process to the foreground or the background, as Android reports it. */
    public static void setForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole process list with this single entry, so the importance set here is
        // exactly what ActivityManager reports.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Plays the system: starts the service that the plug-in asked for. */
    private ServiceController<MuteMusicService> startRequestedService() {
        // Robolectric records startService calls without creating the service, so the test builds
        // it from the recorded intent; startCommand(0, 1) passes flags 0 and start ID 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("MuteMusicService was not started", intent);
        assertEquals(MuteMusicService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MuteMusicService.class, intent).create().startCommand(0, 1);
    }

    private Notification foregroundNotification(ServiceController<MuteMusicService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void sendBroadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, which Robolectric only runs when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsAliveInBackgroundAndStopsInForeground() throws Exception {
        // In the foreground TurnOn only arms the plug-in: IsOn is true, IsOpen is false and no
        // service has been started.
        manager.TurnOn("Town is building");
        assertTrue(manager.IsOn());
        assertFalse(manager.IsOpen());
        assertNull(shadowOf(app).getNextStartedService());

        // Both the process importance and the activity's stop are changed, as Android would report
        // them when the game is left.
        setForeground(false);
        game.pause().stop();
        assertTrue(manager.IsOpen());
        ServiceController<MuteMusicService> service = startRequestedService();
        assertEquals(MuteMusicService.Status.Running, MuteMusicService.CurServiceStatus.get());
        Notification notification = foregroundNotification(service);
        assertEquals("Town is building", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Field playerField = MuteMusicService.class.getDeclaredField("_mediaPlayer");
        playerField.setAccessible(true);
        MediaPlayer player = (MediaPlayer) playerField.get(service.get());
        assertTrue(player.isLooping());
        // Waits up to 100 times 20 ms for playback to begin rather than expecting it to start at
        // once.
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertTrue(player.isPlaying());

        setForeground(true);
        game.restart();
        assertFalse(manager.IsOpen());
        // Returning to the front asks for the service to stop; the test then destroys it, which
        // also stops the player.
        assertEquals(MuteMusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(player.isPlaying());
        assertNull(shadowOf(app).getNextStartedService());

        // After TurnOff, leaving the game no longer opens the plug-in or starts the service.
        manager.TurnOff();
        assertFalse(manager.IsOn());
        setForeground(false);
        game.pause().stop();
        assertFalse(manager.IsOpen());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationIconAndColour() {
        int appIcon = R.mipmap.app_icon;
        setForeground(false);
        // The three numbers are red, green and blue components, so 255, 0, 0 gives opaque red
        // 0xFFFF0000.
        manager.SetNotificationSmallIcon("app_icon", "mipmap", 255, 0, 0);
        manager.TurnOn("Town");
        ServiceController<MuteMusicService> service = startRequestedService();
        Notification notification = foregroundNotification(service);
        assertEquals(appIcon, notification.getSmallIcon().getResId());
        assertEquals(0xFFFF0000, notification.color);

        manager.TurnOff();
        service.destroy();
        // An unknown icon name falls back to the app icon, a component of 256 lies outside 0..255
        // and leaves the colour at COLOR_DEFAULT, and the empty title keeps the earlier "Town".
        manager.SetNotificationSmallIcon("no_such_icon", "drawable", 0, 256, 0);
        manager.TurnOn("");
        notification = foregroundNotification(startRequestedService());
        assertEquals(appIcon, notification.getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, notification.color);
        assertEquals("Town", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingTheNotificationBringsTheGameBack() throws Exception {
        setForeground(false);
        manager.TurnOn("Town");
        Notification notification = foregroundNotification(startRequestedService());

        // Sending the content intent and idling the looper must start the game's launch activity
        // in a new task.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void onePixelActivityFollowsTheScreen() {
        // The plug-in is on and the game in the background before any screen broadcast is sent.
        manager.TurnOn("Town");
        setForeground(false);
        game.pause().stop();

        sendBroadcast(Intent.ACTION_SCREEN_OFF);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePixelActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the test creates one from the
        // intent; its onCreate shrinks the window to 1 by 1.
        OnePixelActivity onePixel = Robolectric.buildActivity(OnePixelActivity.class, started).setup().get();
        assertEquals(1, onePixel.getWindow().getAttributes().width);
        assertEquals(1, onePixel.getWindow().getAttributes().height);

        sendBroadcast(Intent.ACTION_SCREEN_ON);
        // Screen on finishes the activity that registered itself with OnePixelManager.
        assertTrue(onePixel.isFinishing());

        sendBroadcast(Intent.ACTION_SCREEN_OFF);
        onePixel = Robolectric.buildActivity(OnePixelActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // TurnOff finishes a showing one-pixel activity and stops listening, so the following
        // screen-off starts nothing.
        manager.TurnOff();
        assertTrue(onePixel.isFinishing());
        sendBroadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceRestartsWhenDestroyedInBackground() throws Exception {
        setForeground(false);
        manager.TurnOn("Town");
        ServiceController<MuteMusicService> service = startRequestedService();

        // Destroying the service in the background resets its status to None and makes it ask to
        // be started again.
        service.destroy();
        assertEquals(MuteMusicService.Status.None, MuteMusicService.CurServiceStatus.get());
        startRequestedService();
        assertEquals(MuteMusicService.Status.Running, MuteMusicService.CurServiceStatus.get());

        // Android restarts the sticky service in a new process: no game activity, the plug-in off.
        setStatic(KeepAliveManager.class, "_instance", null);
        UnityPlayer.currentActivity = null;
        // Built without the plug-in's intent and with start ID 2; it still shows the earlier title
        // "Town" and then stops itself, since the plug-in is off.
        ServiceController<MuteMusicService> restarted = Robolectric.buildService(MuteMusicService.class).create().startCommand(0, 2);
        assertEquals("Town", foregroundNotification(restarted).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());

        // Below Android 8 the service starts its inner service, which Android creates by itself.
        assertTrue(shadowOf(Robolectric.buildService(MuteMusicService.InnnerService.class).create().get()).isStoppedBySelf());
    }
}
