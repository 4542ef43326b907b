/*
 * End-to-end Robolectric tests of DownloadHelper against a local FileServer serving two seeded
 * random files: one of 3 MiB plus 12,345 bytes for multi-thread slicing and one of 300,000 bytes.
 * Each test fills an Arg implementing IDownloadArg, starts a downloader, blocks on the Arg's latch
 * until OnComplete, then checks the saved bytes, the server's GET count and the downloader's
 * counters. Covered are single and multi-thread saving, size from HEAD, mirror fallback, resuming
 * partial files and half-done merges, checksums, ranges, speed limit, pausing, notifications,
 * abort and Refresh.
 */
package com.zeus.unitynativedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zeus.androidkeepalive.KeepAliveManagerTest.setForeground;
import static com.zeus.androidkeepalive.KeepAliveManagerTest.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayerActivity;
import com.zeus.androidkeepalive.KeepAliveManager;

import fileserver.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three full MiB plus 12,345 bytes, so a multi-thread download splits it into four slices, the
     * last only 12,345 bytes long.
     */
    private static final int BIG = 3 * 1024 * 1024 + 12345;
    private static final int SMALL = 300_000;

    private Application app;
    private FileServer server;
    private String base;
    private byte[] big;
    private byte[] small;
    private File dest;

    /** The game's side: what the C# AndroidJavaProxy hands over. */
    static class Arg implements IDownloadArg {
        String[] urls;
        String destPath;
        long targetSize;
        boolean splitFile;
        long fromIndex;
        long toIndex;
        boolean multiThread;
        int threadLimit;
        int checkType;
        String md5;
        int crc32;
        boolean groupTask;
        String sucStr;
        String failStr;
        /**
         * Counted down once by OnComplete; await waits up to 30 s and fails the test if that never
         * happens.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by whichever thread calls OnComplete and read afterwards by the test thread.
         */
        volatile boolean success;

        Arg(String destPath, long targetSize, String... urls) {
            this.destPath = destPath;
            this.targetSize = targetSize;
            this.urls = urls;
        }

        boolean await() throws InterruptedException {
            assertTrue("OnComplete was not called", done.await(30, TimeUnit.SECONDS));
            return success;
        }

        public String[] GetSourceUrls() { return urls; }
        public String GetDestPath() { return destPath; }
        public long GetTargetSize() { return targetSize; }
        public boolean GetSplitFile() { return splitFile; }
        public long GetFromIndex() { return fromIndex; }
        public long GetToIndex() { return toIndex; }
        public boolean GetIsMultiThread() { return multiThread; }
        public int GetThreadLimit() { return threadLimit; }
        /**
         * Speed limiting is switched on through the downloader's EnableSpeedLimit instead, in
         * startSpeedLimited.
         */
        public boolean GetEnableSpeedLimit() { return false; }
        public int GetCheckAlgorithmType() { return checkType; }
        public String GetMD5() { return md5; }
        public int GetCrc32() { return crc32; }
        public boolean GetIsGroupTask() { return groupTask; }
        public String GetSucNotificationStr() { return sucStr; }
        public String GetFailNotificationStr() { return failStr; }

        public void OnComplete(boolean success) {
            this.success = success;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(KeepAliveManager.class, "_instance", null);
        // DownloadHelper's speed-limit state is static, so each test resets the limit, the byte
        // count and the start time.
        DownloadHelper.LimitSpeed = 1024 * 1024;
        DownloadHelper.limitReadBytes.set(0);
        DownloadHelper.startTime = System.currentTimeMillis();
        setForeground(true);
        // Gives InternetUtil and NotificationUtil a game activity to find through UnityPlayer.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        File www = tmp.newFolder("www");
        // A fixed seed gives the same file contents on every run.
        Random random = new Random(7);
        big = new byte[BIG];
        random.nextBytes(big);
        small = new byte[SMALL];
        random.nextBytes(small);
        Files.write(new File(www, "big.bin").toPath(), big);
        Files.write(new File(www, "small.bin").toPath(), small);
        server = new FileServer();
        base = server.start(www.toPath());
        // The save folder does not exist yet, so each download must create it.
        dest = new File(tmp.getRoot(), "save/data.bin");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so IsCarrierDataNetwork turns false and a download held back
        // from mobile data may go on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private byte[] saved() throws Exception {
        return Files.readAllBytes(dest.toPath());
    }

    /**
     * Blocks until OnComplete has run, then returns the downloader so its counters can be checked.
     */
    private DownloadHelper download(Arg arg) throws Exception {
        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.StartDownLoad();
        arg.await();
        return downloader;
    }

    @Test
    public void singleAndMultiThreadSaveTheSameBytes() throws Exception {
        DownloadHelper single = download(new Arg(dest.getPath(), BIG, base + "big.bin"));
        assertArrayEquals(big, saved());
        // A single-thread download fetches the whole file with one GET.
        assertEquals(1, server.gets.get());
        assertEquals(BIG, single.TotalReceived());
        assertTrue(single.DownloadTime() > 0);
        // Average speed is bytes times 1000 over milliseconds with integer division; 3,158,073
        // bytes in 500 ms gives 6,316,146 bytes/s.
        assertEquals(BIG * 1000L / single.DownloadTime(), single.AvgDownloadSpeed());

        dest.delete();
        Arg arg = new Arg(dest.getPath(), BIG, base + "big.bin");
        arg.multiThread = true;
        DownloadHelper multi = download(arg);
        assertTrue(arg.success);
        assertArrayEquals(big, saved());
        // The GET count is not reset, so 1 is the earlier single-thread request and 4 are the
        // slice requests.
        assertEquals(1 + 4, server.gets.get());
        assertEquals(BIG, multi.TotalReceived());
        assertEquals(0, multi.Error());
        // Slice files and their record are gone, leaving only data.bin in the save folder.
        assertEquals(1, dest.getParentFile().list().length);
    }

    @Test
    public void unknownSizeComesFromHead() throws Exception {
        // Size 0 makes the downloader learn the size from the mirrors, passing the 404 one and
        // taking the second.
        Arg arg = new Arg(dest.getPath(), 0, base + "missing.bin", base + "small.bin");
        assertTrue(download(arg).TotalReceived() == SMALL && arg.success);
        assertArrayEquals(small, saved());

        Arg none = new Arg(new File(tmp.getRoot(), "none.bin").getPath(), 0, base + "missing.bin", base + "gone.bin");
        DownloadHelper downloader = download(none);
        assertFalse(none.success);
        // Failure sets bit 1 in Error, and TopPriorityError gives 16, the same value a missing
        // mirror gives in missingMirrorIsPassedOver.
        assertTrue((downloader.Error() & 1) != 0);
        assertEquals(16, downloader.TopPriorityError());
        // The first task's unit asked the 404 mirror and then the good one; the failed task asked none.
        assertEquals(2, server.gets.get());
    }

    @Test
    public void missingMirrorIsPassedOver() throws Exception {
        // The known size skips the size lookup, yet the 404 mirror is still passed over for the
        // second URL.
        Arg arg = new Arg(dest.getPath(), SMALL, base + "missing.bin", base + "small.bin");
        assertTrue(download(arg).TotalReceived() == SMALL && arg.success);
        assertArrayEquals(small, saved());

        Arg missing = new Arg(new File(tmp.getRoot(), "missing.bin").getPath(), SMALL, base + "missing.bin");
        DownloadHelper downloader = download(missing);
        assertFalse(missing.success);
        assertEquals(16, downloader.TopPriorityError());
    }

    @Test
    public void partialTempFilesAreResumed() throws Exception {
        // A 100,000-byte partial single-thread file already exists, so 300,000 − 100,000 = 200,000
        // bytes remain to fetch.
        File partial = new File(DownloadHelper.getUnSliceUnitFilePath(dest.getPath()));
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(small, 100_000));
        assertEquals(SMALL - 100_000, DownloadHelper.CalcRealDownloadSize(dest.getPath(), SMALL));

        DownloadHelper downloader = download(new Arg(dest.getPath(), SMALL, base + "small.bin"));
        assertArrayEquals(small, saved());
        // Only the missing 200,000 bytes arrive, and the partial file is removed once the result
        // is saved.
        assertEquals(SMALL - 100_000, downloader.TotalReceived());
        assertFalse(partial.exists());
    }

    /** Units are {index, from, to}; the merge stopped after `merged` bytes, inside a later unit. */
    private void assertHalfDoneMergeIsFinished(int merged, int[]... units) throws Exception {
        StringBuilder record = new StringBuilder();
        dest.getParentFile().mkdirs();
        for (int[] unit : units) {
            // Index −1 names the unsliced temp file; any other index names that slice's file.
            String path = unit[0] < 0 ? DownloadHelper.getUnSliceUnitFilePath(dest.getPath())
                    : DownloadHelper.getSliceUnitFilePath(dest.getPath(), unit[0]);
            // Writes each unit as the downloader's record holds it, all finished and successful,
            // pointing at big.bin.
            record.append(record.length() == 0 ? "" : ",").append("{\"TempSavePath\":\"").append(path).append("\",\"From\":").append(unit[1])
                    .append(",\"To\":").append(unit[2]).append(",\"Index\":").append(unit[0])
                    .append(",\"Finish\":true,\"Success\":true,\"urls\":[{\"url\":\"").append(base).append("big.bin\"}]}");
            // The first unit was renamed into the final temp file, and units merged whole were deleted.
            if (unit != units[0] && unit[2] >= merged)
                Files.write(new File(path).toPath(), Arrays.copyOfRange(big, unit[1], unit[2] + 1));
        }
        // The record and the final temp file take the destination path plus .unitsRecordFile and
        // .finalTemp; the latter holds the first merged bytes.
        Files.write(new File(dest.getPath() + ".unitsRecordFile").toPath(), ("{\"units\":[" + record + "]}").getBytes());
        Files.write(new File(dest.getPath() + ".finalTemp").toPath(), Arrays.copyOf(big, merged));

        // Finishing the merge from disk needs no server request, so the GET count stays 0 and only
        // data.bin is left.
        assertTrue(download(new Arg(dest.getPath(), BIG, base + "big.bin")).Error() == 0);
        assertArrayEquals(big, saved());
        assertEquals(0, server.gets.get());
        assertEquals(1, dest.getParentFile().list().length);
    }

    @Test
    public void halfDoneMergeIsFinishedFromItsRecord() throws Exception {
        int mib = 1024 * 1024;
        // Slices 0..3 of 1 MiB were downloaded, and the merge stopped inside slice 1.
        assertHalfDoneMergeIsFinished(mib + 1000,
                new int[]{0, 0, mib - 1}, new int[]{1, mib, 2 * mib - 1}, new int[]{2, 2 * mib, 3 * mib - 1}, new int[]{3, 3 * mib, BIG - 1});
        // A partial single-thread file of 1 MiB led, slices 0..2 followed, and the merge stopped inside slice 1.
        dest.delete();
        assertHalfDoneMergeIsFinished(2 * mib + 1000,
                new int[]{-1, 0, BIG - 1}, new int[]{0, mib, 2 * mib - 1}, new int[]{1, 2 * mib, 3 * mib - 1}, new int[]{2, 3 * mib, BIG - 1});
    }

    @Test
    public void checksumsVerifyTheFile() throws Exception {
        Arg md5 = new Arg(dest.getPath(), SMALL, base + "small.bin");
        md5.checkType = 1;
        // BigInteger with signum 1 reads the digest as positive, and %032x restores leading zeros,
        // giving the same 32-character lowercase hex as getMD5FromFile.
        md5.md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(small)));
        assertTrue(download(md5).Error() == 0 && md5.success);
        assertArrayEquals(small, saved());

        dest.delete();
        CRC32 crc = new CRC32();
        crc.update(small);
        Arg crc32 = new Arg(dest.getPath(), SMALL, base + "small.bin");
        crc32.checkType = 2;
        // Cast to int the same way getCrc32FromFile returns it, so a checksum above 0x7FFFFFFF
        // compares as a negative number.
        crc32.crc32 = (int) crc.getValue();
        assertTrue(download(crc32).Error() == 0 && crc32.success);
        assertArrayEquals(small, saved());

        dest.delete();
        server.gets.set(0);
        Arg wrong = new Arg(dest.getPath(), SMALL, base + "small.bin");
        wrong.checkType = 1;
        wrong.md5 = "00000000000000000000000000000000";
        DownloadHelper downloader = download(wrong);
        assertFalse(wrong.success);
        // A wrong MD5 ends with 64 after the file was requested twice, and no file is left at the
        // destination.
        assertEquals(64, downloader.TopPriorityError());
        assertEquals(2, server.gets.get());
        assertFalse(dest.exists());
    }

    @Test
    public void splitFileSavesJustItsRange() throws Exception {
        // Size 0 with a split range saves only bytes 1000 to 1999 inclusive, 1000 bytes in all.
        Arg arg = new Arg(dest.getPath(), 0, base + "big.bin");
        arg.splitFile = true;
        arg.fromIndex = 1000;
        arg.toIndex = 1999;
        download(arg);
        assertTrue(arg.success);
        assertArrayEquals(Arrays.copyOfRange(big, 1000, 2000), saved());
    }

    private DownloadHelper startSpeedLimited(long bytesPerSecond, Arg arg) {
        // SetLimitSpeed sets the shared static limit, and EnableSpeedLimit turns it on for this
        // downloader only.
        DownloadHelper.SetLimitSpeed(bytesPerSecond);
        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.EnableSpeedLimit(true);
        downloader.StartDownLoad();
        return downloader;
    }

    @Test
    public void speedLimitHoldsTheRate() throws Exception {
        Arg arg = new Arg(dest.getPath(), SMALL, base + "small.bin");
        DownloadHelper downloader = startSpeedLimited(200_000, arg);
        assertTrue(arg.await());
        assertArrayEquals(small, saved());
        // 300,000 bytes at 200,000 bytes/s, each 100 ms window letting a little over its share through.
        assertTrue(downloader.DownloadTime() + " ms", downloader.DownloadTime() >= 1000);
        assertTrue(downloader.AvgDownloadSpeed() + " bytes/s", downloader.AvgDownloadSpeed() <= 300_000);
    }

    private void assertPausedThenResumed(DownloadHelper downloader, Arg arg, Runnable resume) throws Exception {
        // The pause check runs at most every 333 ms, counted from the downloader's creation.
        Thread.sleep(400);
        // Started after 400 ms, past the first pause check, so the downloader holds; a second
        // later nothing has arrived and OnComplete has not run.
        downloader.StartDownLoad();
        Thread.sleep(1000);
        assertEquals(0, downloader.TotalReceived());
        assertEquals(1, arg.done.getCount());
        resume.run();
        assertTrue(arg.await());
        assertArrayEquals(small, saved());
    }

    @Test
    public void pausesInBackgroundAndOnMobileData() throws Exception {
        Arg arg = new Arg(dest.getPath(), SMALL, base + "small.bin");
        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        // Downloads are held while the app is reported in the background.
        downloader.SetAllowDownloadInBackground(false);
        setForeground(false);
        assertPausedThenResumed(downloader, arg, () -> setForeground(true));

        dest.delete();
        Arg mobile = new Arg(dest.getPath(), SMALL, base + "small.bin");
        downloader = DownloadHelper.CreateDownloader(mobile);
        // Held on mobile data; the test's default active network must count as mobile, since
        // nothing arrives until setWifi.
        downloader.SetAllowCarrierDataNetworkDownload(false);
        assertPausedThenResumed(downloader, mobile, this::setWifi);
    }

    @Test
    public void finishNotificationInBackground() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Finishing while in the background posts the success text with the app's icon.
        setForeground(false);
        Arg arg = new Arg(dest.getPath(), SMALL, base + "small.bin");
        arg.sucStr = "Town is ready";
        arg.failStr = "Download failed";
        assertTrue(download(arg).Error() == 0);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Town is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());

        Arg fail = new Arg(new File(tmp.getRoot(), "fail.bin").getPath(), SMALL, base + "missing.bin");
        fail.failStr = "Download failed";
        download(fail);
        // The fixed notification ID makes the failure text replace the success one, so index 0
        // holds the new message.
        assertEquals("Download failed", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        nm.cancelAll();
        Arg group = new Arg(new File(tmp.getRoot(), "group.bin").getPath(), SMALL, base + "small.bin");
        group.sucStr = "Town is ready";
        // A group task posts nothing even with a success text set.
        group.groupTask = true;
        download(group);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void abortRefreshAndSetters() throws Exception {
        Arg arg = new Arg(dest.getPath(), SMALL, base + "small.bin");
        // At 100,000 bytes/s the 300,000-byte file takes about three seconds, so it is still
        // running when aborted at 300 ms.
        DownloadHelper downloader = startSpeedLimited(100_000, arg);
        Thread.sleep(300);
        // IsAbort turns true at once, while IsAborting stays true until the work stops, polled for
        // up to 2 s.
        downloader.Abort();
        assertTrue(downloader.IsAbort());
        assertTrue(downloader.IsAborting());
        for (int i = 0; i < 100 && downloader.IsAborting(); i++)
            Thread.sleep(20);
        assertFalse(downloader.IsAborting());
        long received = downloader.TotalReceived();
        Thread.sleep(300);
        // No bytes arrive after the abort, OnComplete is never called and no file is saved.
        assertEquals(received, downloader.TotalReceived());
        assertEquals(1, arg.done.getCount());
        assertFalse(dest.exists());

        // Refresh runs a new task; the setters apply to it.
        Arg multi = new Arg(new File(tmp.getRoot(), "multi.bin").getPath(), BIG, base + "big.bin");
        downloader.Refresh(multi);
        downloader.SetIsMultiThread(true);
        server.gets.set(0);
        downloader.StartDownLoad();
        assertTrue(multi.await());
        assertFalse(downloader.IsAbort());
        // The four slice requests for the 3 MiB-plus file, and the abort flag is cleared for the
        // refreshed task.
        assertEquals(4, server.gets.get());

        Arg limited = new Arg(new File(tmp.getRoot(), "limited.bin").getPath(), BIG, base + "big.bin");
        downloader.Refresh(limited);
        downloader.SetIsMultiThread(true);
        // A thread limit of 1 makes the multi-thread task fetch the file with a single GET.
        downloader.SetThreadLimit(1);
        server.gets.set(0);
        downloader.StartDownLoad();
        assertTrue(limited.await());
        assertEquals(1, server.gets.get());

        Arg missing = new Arg(new File(tmp.getRoot(), "missing.bin").getPath(), SMALL, base + "missing.bin");
        downloader.Refresh(missing);
        // A retry limit of 4 gives four GETs to the missing file before the task fails.
        downloader.SetOverrideRetryCountLimit(4);
        server.gets.set(0);
        downloader.StartDownLoad();
        assertFalse(missing.await());
        assertEquals(4, server.gets.get());
    }
}
