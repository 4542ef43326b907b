/*
 * Drives the keep-alive and downloader plug-ins from a test as a game would, and prints what each
 * step reports instead of asserting it. The keep-alive part walks one foreground, background,
 * foreground cycle. Each time, setForeground is set first, then the activity lifecycle is moved.
 * The service start or stop that the plug-in requested is then read from Robolectric's shadow
 * application and run by hand. The download part writes a seeded random file, serves it from a
 * local FileServer, and blocks on a latch until the downloader's OnComplete fires.
 */
package example;

import static com.zeus.androidkeepalive.KeepAliveManagerTest.setForeground;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.zeus.androidkeepalive.KeepAliveManager;
import com.zeus.androidkeepalive.MuteMusicService;
import com.zeus.androidkeepalive.R;
import com.zeus.unitynativedownloader.CheckAlgorithmUtil;
import com.zeus.unitynativedownloader.DownloadHelper;
import com.zeus.unitynativedownloader.IDownloadArg;

import fileserver.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the game's C# side: the Unity activity starts, the keep-alive plug-in is turned on, the
 * app goes to the background and back, and one file is downloaded from the stand-in server.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setForeground(true);
        // The silent sound's length, which Robolectric's MediaPlayer can't read from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.silence),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup() runs create, start, resume and visible, and the stub's onCreate stores this
        // activity in UnityPlayer.currentActivity.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        KeepAliveManager keepAlive = KeepAliveManager.getInstance();
        keepAlive.TurnOn("Town keeps building");
        System.out.println("TurnOn: IsOn=" + keepAlive.IsOn() + " IsOpen=" + keepAlive.IsOpen());

        setForeground(false);
        game.pause().stop();
        // Robolectric only records startService calls; this takes the intent the plug-in sent
        // while the game went to the background.
        Intent started = shadowOf(app).getNextStartedService();
        // Android starts the service that the plug-in asked for; here the example does.
        ServiceController<MuteMusicService> service = Robolectric.buildService(MuteMusicService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("background: IsOpen=" + keepAlive.IsOpen() + " service running="
                + (MuteMusicService.CurServiceStatus.get() == MuteMusicService.Status.Running)
                + " notification title=" + notification.extras.getString(Notification.EXTRA_TITLE));

        setForeground(true);
        game.restart();
        // Read before destroy because Robolectric only records the stop request, so the service's
        // own teardown is run next by hand.
        boolean stopRequested = shadowOf(app).getNextStoppedService() != null;
        service.destroy();
        System.out.println("foreground: IsOpen=" + keepAlive.IsOpen() + " service stop requested=" + stopRequested
                + " service running=" + (MuteMusicService.CurServiceStatus.get() == MuteMusicService.Status.Running));
        keepAlive.TurnOff();

        File www = Files.createTempDirectory("www").toFile();
        byte[] content = new byte[2 * 1024 * 1024];
        // Seed 1 makes the 2,097,152 bytes the same on every run, so the printed MD5 and size can
        // be compared between runs.
        new Random(1).nextBytes(content);
        Files.write(new File(www, "town.bundle").toPath(), content);
        FileServer server = new FileServer();
        // The returned base ends in a slash, so appending the file name gives the file's URL.
        String base = server.start(www.toPath());
        final File dest = new File(Files.createTempDirectory("save").toFile(), "town.bundle");
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array because the anonymous class can only capture effectively final
        // locals; OnComplete writes the outcome here.
        final boolean[] result = new boolean[1];
        IDownloadArg arg = new IDownloadArg() {
            public String[] GetSourceUrls() { return new String[] {base + "town.bundle"}; }
            public String GetDestPath() { return dest.getPath(); }
            public long GetTargetSize() { return content.length; }
            public boolean GetSplitFile() { return false; }
            public long GetFromIndex() { return 0; }
            public long GetToIndex() { return 0; }
            public boolean GetIsMultiThread() { return true; }
            public int GetThreadLimit() { return 4; }
            public boolean GetEnableSpeedLimit() { return false; }
            public int GetCheckAlgorithmType() { return 0; }
            public String GetMD5() { return null; }
            public int GetCrc32() { return 0; }
            public boolean GetIsGroupTask() { return false; }
            public String GetSucNotificationStr() { return "Town is ready"; }
            public String GetFailNotificationStr() { return "Download failed"; }
            public void OnComplete(boolean success) {
                result[0] = success;
                // countDown happens-before await returns, so the main thread sees result[0] as set
                // by whichever thread calls OnComplete.
                done.countDown();
            }
        };
        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.StartDownLoad();
        // The timeout result is not checked: after 60 seconds without OnComplete the run goes on
        // and prints result false.
        done.await(60, TimeUnit.SECONDS);
        System.out.println("download: OnComplete(" + result[0] + ") saved=" + dest.length() + " bytes md5="
                + CheckAlgorithmUtil.getMD5FromFile(dest.getPath()) + " TotalReceived=" + downloader.TotalReceived()
                + " Error=" + downloader.Error());
        server.stop();
    }
}
