/*
 * Downloads one file over HTTP into a destination path by splitting its byte range into units,
 * fetching each unit with ranged GET requests on a shared cached thread pool, merging the unit
 * files into a ".finalTemp" file, optionally checking MD5 or CRC32, and renaming that file into
 * place. StartDownLoad learns the size, by a HEAD request when none is given, and then calls
 * CalcTaskCount. CalcTaskCount builds units from the temp files already on disk, so a later run
 * resumes. PrepareDownload hands queued units to workers up to the thread cap, and each worker's
 * Download reports back through PrepareDownload until TryFinish sees every unit finished. Workers
 * share atomic counters and a state value (None, Downloading, Pause, Abort) that their loops poll;
 * pausing puts units back on the queue, and resuming calls PrepareDownload again. A JSON record of
 * the units, written before merging, lets a later run merge directly, and the argument's
 * OnComplete callback reports the result.
 */
package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    /**
     * Byte count summed over every helper in the process. Download compares it before and after an
     * attempt to see whether any bytes arrived, so a socket error after progress does not use up a
     * retry.
     */
    private static AtomicLong _allReceived = new AtomicLong(0);
    /**
     * Upper bound on concurrent units per helper. MaxThreadNum never returns more than this.
     */
    private static int _maxThreadNum = 12;
    /**
     * A cached pool creates threads on demand, so it does not bound concurrency. The per-helper
     * limit is enforced by the downloadingCount check in PrepareDownload.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Builds temp names. For destPath "a.bin", the unslice unit is "a.bin_temp_-1.temp" and slice
     * 3 is "a.bin_temp_Slice_3.temp".
     */
    public static String TempMarkStr = "_temp_";//临时文件名标记
    public static String TempExtension = ".temp";

    /**
     * One inclusive byte range [from, to] of the source, written to its own temp file. Index -1
     * marks the unslice unit that starts at the range start, and slices are numbered 0 to n-1.
     * finish and success are volatile because workers write them while other threads read them in
     * TryFinish and PrepareDownload.
     */
    private class DownloadUnit implements Comparable<DownloadUnit> {
        public String[] sourceUrl;
        public String tempSavePath;
        public long from;
        public long to;
        public int index;
        /**
         * finish means no more attempts will be made in this round, and success is only meaningful
         * once finish is set. A unit with finish set and success clear is requeued when another
         * unit succeeds.
         */
        public volatile boolean finish = false;
        public volatile boolean success = false;
        /**
         * Attempts used in the current round. Download resets it to 0 after a network error that
         * made progress, and whenever a paused or revived unit is requeued.
         */
        public int retryCount = 0;
        public int error = 0;
        /**
         * Position in sourceUrl for this unit only, so units rotate through mirrors independently.
         */
        private int _urlIndex = 0;

        public DownloadUnit(String[] sourceUrl, String tempSavePath, long from, long to, int index) {
            this.sourceUrl = sourceUrl;
            this.tempSavePath = tempSavePath;
            this.from = from;
            this.to = to;
            this.index = index;
        }

        /**
         * The range is inclusive: from 0 to 1048575 gives 1048576 bytes.
         */
        public long targetSize() {
            return to - from + 1;
        }

        /**
         * Bytes already on disk for this unit, or 0 when no file exists. CalcTaskCount and
         * CombineFiles compare it with targetSize.
         */
        public long getFileSize() {
            File file = new File(tempSavePath);
            if (file.exists())
                return file.length();
            else
                return 0;
        }

        public String curUrl() {
            return sourceUrl[_urlIndex];
        }

        public void switchNextUrl() {
            // Wraps modulo the URL count. With three URLs, index 2 moves back to 0, so retries
            // cycle through every mirror.
            _urlIndex = (_urlIndex + 1) % sourceUrl.length;
        }

        /**
         * Returns null when the temp file is missing, and CombineFiles treats that as a combine
         * failure.
         */
        public FileInputStream getReadStream() throws FileNotFoundException {
            if (new File(tempSavePath).exists())
                return new FileInputStream(tempSavePath);
            else
                Log.e("Unity", "Can't get read stream:" + tempSavePath);
            return null;
        }

        public void deleteTempFile() {
            File file = new File(tempSavePath);
            if (file.exists())
                file.delete();
        }

        @Override
        public int compareTo(DownloadUnit du) //按index从小到大先后顺序排列
        {
            // Sorting by index puts the unslice unit (-1) before slice 0. CombineFiles relies on
            // this because it renames the first element into the final temp file and appends the
            // rest in list order.
            return index - du.index;
        }
    }

    /**
     * Bit flags ORed into _error, so several failures accumulate in one value. TopPriorityError
     * reports the highest set bit.
     */
    private interface ErrorType {
        int None = 0;
        int NetError = 1 << 0;//1 网络请求异常
        int IOException = 1 << 1;//2 文件读写异常
        int Exception = 1 << 2;//4 未知异常
        int CombineFile = 1 << 3;//8 文件合并异常
        int MissingFile = 1 << 4;//16 文件缺失，该错误状态应该为404
        int HardDiskFull = 1 << 5;//32 硬盘存储空间不足
        int CheckFail = 1 << 6;//64 校验失败
    }

    /**
     * Values held in _state. Download reads Pause and Abort in its loops, and Finish returns the
     * helper to None so StartDownLoad can run again.
     */
    private interface State {
        int None = 0;
        int Downloading = 1;
        int Pause = 2;
        int Abort = 3;
    }

    /**
     * With a limit of 2, the Download loop makes two attempts per round. The third increment
     * exceeds the limit and marks the unit as failed.
     */
    private final int DEFAULT_RETRY_COUNT_LIMIT = 2;
    /**
     * A value above 0 replaces the default, but only when ResetState runs at the next
     * StartDownLoad or Refresh.
     */
    private int OVERRIDE_RETRY_COUNT_LIMIT = 0;
    private int _retryCountLimit = DEFAULT_RETRY_COUNT_LIMIT;
    private List<DownloadUnit> _allDownloadUnitList;
    /**
     * Recomputed by calcMaxClipSizeWithSliceSize each time slices are planned.
     */
    private long _maxClipSize = 2 * 1024 * 1024;
    /**
     * Units waiting for a worker. Paused workers add their units here while PrepareDownload polls
     * it under its own lock.
     */
    private LinkedBlockingQueue<DownloadUnit> _toDownloadUnitQueue;
    private volatile boolean _isComplete = false;
    /**
     * Read and copy buffer size, 20 KiB. The constructor shrinks it when speed limiting is on.
     */
    private int _streamBufferSize = 20 * 1024;
    /**
     * Helper-level URL position used only while probing sizes with HEAD in StartDownLoad.
     */
    private int _urlIndex = 0;
    /**
     * 0 means the timer has not started. CalcTaskCount sets it, and a checksum retry clears it.
     */
    private long _startTime = 0;
    /**
     * 0 means still running. TryFinish sets it, and DownloadTime measures up to it.
     */
    private long _endTime = 0;

    /**
     * Bytes received in this run. The resume shortcuts in tryContinueCombineFile set it straight
     * to the full size, and a checksum retry clears it.
     */
    private AtomicLong _totalReceived = new AtomicLong(0);

    private int _error;
    /**
     * Unit failures since the last success. While it is above 0, PrepareDownload launches no new
     * units and TryFinish stops waiting for unfinished units.
     */
    private AtomicInteger unitFailedCount = new AtomicInteger(0);
    /**
     * Units handed to workers that have not yet returned. It is raised before submit and lowered
     * at the end of Download.
     */
    private AtomicInteger downloadingCount = new AtomicInteger(0);

    /**
     * Set on the first checksum failure. Only one full re-download is allowed; a second failure
     * ends the task.
     */
    private boolean _hasMD5Retry = false;
    /**
     * Query suffix appended to every request URL during the checksum retry, so those requests
     * differ from the first try.
     */
    private String _refreshStr = "";
    /**
     * Background operations currently in flight. IsAborting reports true while an abort waits for
     * this to reach 0.
     */
    private AtomicInteger _asyncOperationCount = new AtomicInteger(0);
    private AtomicInteger _state = new AtomicInteger(State.None);

    /**
     * These two flags choose the branch taken in CheckCarrierDataNetworkAndBackground.
     */
    private boolean _allowDownloadInBackground = true;
    private boolean _allowCarrierDataNetworkDownload = true;


    /**
     * Bytes still to fetch after subtracting the data already on disk. It is -1 until
     * CalcTaskCount runs. AvgDownloadSpeed returns 0 and TotalReceived caps against it.
     */
    public long RealNeedDownloadSize = -1;

    private DownloadArg _arg;

    /**
     * Time of the last policy check. CheckCarrierDataNetworkAndBackground does real work at most
     * once per 333 ms.
     */
    private long _carrierDataNetworkCheckTimer = System.currentTimeMillis();

    /**
     * Start of the current 100 ms speed-limit window, shared by all helpers.
     */
    static long startTime = System.currentTimeMillis();
    /**
     * Bytes read by all helpers in the current window. Reads pause once it passes LimitSpeed / 10,
     * for example 104857 bytes per window at the default 1 MiB/s.
     */
    static AtomicInteger limitReadBytes = new AtomicInteger(0);
    static Object limitSpeedLock = new Object();
    public static long LimitSpeed = 1024 * 1024;
    private Object _downloadingCheckLock = new Object();

    /**
     * _arg must be assigned before the buffer sizing because MaxThreadNum reads it. With
     * LimitSpeed at 1048576 and 12 threads, the buffer becomes 1048576/12/10 = 8738 bytes instead
     * of 20480, and Math.max keeps it at least 1.
     */
    public DownloadHelper(IDownloadArg arg) {
        _arg = new DownloadArg(arg);

        if (_arg.enableSpeedLimit) {
            _streamBufferSize = Math.max(1, Math.min(_streamBufferSize, (int) (LimitSpeed / MaxThreadNum() / 10)));
        }

        _state.set(State.None);

        ResetState();
    }

    /**
     * Static factory that only calls the constructor.
     */
    public static DownloadHelper CreateDownloader(IDownloadArg arg) {
        return new DownloadHelper(arg);
    }

    //至少保持1个，防止_arg拿到无效值
    private int MaxThreadNum() {
        if (_arg.isMultiThread) {
            if (_arg.threadLimit > 0)
                return Math.min(_maxThreadNum, _arg.threadLimit);
            else
                return _maxThreadNum;
        } else
            return 1;
    }

    /**
     * The read loop checks this flag on every chunk, so the change takes effect mid-download. The
     * buffer size chosen in the constructor is not recomputed.
     */
    public void EnableSpeedLimit(boolean isEnable) {
        _arg.enableSpeedLimit = isEnable;
    }

    /**
     * Static, so the new limit applies to every helper and to the next 100 ms window.
     */
    public static void SetLimitSpeed(long limitSpeed) {
        LimitSpeed = limitSpeed;
    }


    public void SetOverrideRetryCountLimit(int overrideRetryCountLimit) {
        OVERRIDE_RETRY_COUNT_LIMIT = overrideRetryCountLimit;
    }

    public void SetIsMultiThread(boolean isMultiThread) {
        if (_arg.isMultiThread != isMultiThread) {
            _arg.isMultiThread = isMultiThread;
        }
    }

    /**
     * Ignored while multi-thread mode is off, so a limit set then is not remembered.
     */
    public void SetThreadLimit(int threadLimit) {
        if (_arg.isMultiThread && (_arg.threadLimit != threadLimit)) {
            _arg.threadLimit = threadLimit;
        }
    }

    public int Error() {
        return _error;
    }

    /**
     * Finds the highest set bit by repeated halving. For 82 (CheckFail | MissingFile |
     * IOException), halving six times reaches 1, so it returns 1 << 6 = 64.
     */
    public int TopPriorityError() {
        int error = Error();
        if (error == ErrorType.None)
            return ErrorType.None;
        int index = 0;
        int tmp;
        while (true) {
            tmp = error / 2;
            if (tmp == 0)
                break;
            error = tmp;
            index++;
        }
        return 1 << index;
    }

    /**
     * 平均下载速度，bytes/s
     */
    public long AvgDownloadSpeed() {
        long downloadTime = DownloadTime();

        if (RealNeedDownloadSize <= 0 || _startTime == 0 || downloadTime == 0) {
            return 0;
        } else {
            return _totalReceived.get() * 1000 / downloadTime;
        }
    }

    /**
     * Measures up to now while running, and up to _endTime once TryFinish has set it.
     */
    public long DownloadTime() {
        if (_startTime == 0)
            return 0;
        if (_endTime == 0)
            return System.currentTimeMillis() - _startTime;
        else
            return _endTime - _startTime;
    }

    /**
     * Caps progress at the bytes that were needed. Before CalcTaskCount runs, RealNeedDownloadSize
     * is -1, so 0 received is above it and the method returns -1.
     */
    public long TotalReceived() {
        long receivedSize = _totalReceived.get();
        if (receivedSize > RealNeedDownloadSize) {
            return RealNeedDownloadSize;
        } else {
            return receivedSize;
        }
    }

    /**
     * Replaces the argument and clears all counters. Workers already submitted to the pool are not
     * stopped here.
     */
    public void Refresh(IDownloadArg arg) {
        _arg = new DownloadArg(arg);
        _state.set(State.None);
        ResetState();
    }

    /**
     * Clears the per-run counters, then normalises the byte range. For a split task from index 100
     * to 199, targetSize becomes 100. For a whole file with a known size of 500, the range becomes
     * 0 to 499.
     */
    private void ResetState() {
        _error = ErrorType.None;
        _urlIndex = 0;
        unitFailedCount.set(0);
        downloadingCount.set(0);
        _totalReceived.set(0);
        _isComplete = false;
        _asyncOperationCount.set(0);
        // The override is read here, so SetOverrideRetryCountLimit only affects runs started after
        // it.
        _retryCountLimit = OVERRIDE_RETRY_COUNT_LIMIT > 0 ? OVERRIDE_RETRY_COUNT_LIMIT : DEFAULT_RETRY_COUNT_LIMIT;
        _hasMD5Retry = false;
        _refreshStr = "";

        if (_arg.GetSplitFile()) {
            if (_arg.toIndex != _arg.fromIndex) {
                _arg.targetSize = _arg.toIndex - _arg.fromIndex + 1;
            } else //极特殊情况，当从index一样，那么不可能分割成功
            {
                Log.e("Unity", "[DownloadHelper] SplitFile but fromindex == toindex: " + _arg.fromIndex + " \r\n" + "Path: " + _arg.destPath);
            }
        } else {
            if (_arg.targetSize > 0) {
                _arg.fromIndex = 0;
                _arg.toIndex = _arg.targetSize - 1;
            }
        }
    }

    /**
     * Returns at once if a download is already running. Otherwise it resets the counters and
     * either probes the size on a pool thread or plans the units on the caller's thread.
     */
    public void StartDownLoad() {
        if (_state.get() == State.Downloading) {
            return;
        }
        _state.set(State.Downloading);

        ResetState();
        if (_arg.GetTargetSize() <= 0) {
            // Counted before submitting so IsAborting already sees the pending probe.
            _asyncOperationCount.incrementAndGet();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (_state.get() != State.Abort) {
                        //take the content length as target size
                        _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        // Tries each URL in order until one reports a positive length. For
                        // example, with three URLs where the first two return 404, the third is
                        // probed. If every URL fails, NetError is added, the task ends with
                        // Finish(false), and the loop breaks.
                        while (_arg.targetSize <= 0) {
                            _urlIndex++;
                            if (_urlIndex < _arg.sourceUrls.length)
                                _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                            else {
                                _error |= ErrorType.NetError;
                                Finish(false);
                                break;
                            }
                        }

                        if (_arg.targetSize > 0) {
                            // A split task keeps the range it was given, while a whole-file task
                            // covers the full reported length.
                            if (!_arg.GetSplitFile()) {
                                _arg.fromIndex = 0;
                                _arg.toIndex = _arg.targetSize - 1;
                            }
                            CalcTaskCount();
                        }
                    }
                    // Decremented on every path, including abort, so the in-flight count returns
                    // to its earlier value.
                    _asyncOperationCount.decrementAndGet();
                }
            });
        } else {
            CalcTaskCount();
        }
    }

    /**
     * Sends a HEAD request with 5 s connect and read timeouts and returns the reported length, or
     * 0 on any failure. A null or empty URL returns 0 without a request.
     */
    private long getFileLength(String myurl) {
        int responseCode = -1;
        long length = 0;
        if (myurl != null && !"".equals(myurl)) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(myurl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                responseCode = connection.getResponseCode();
                // getContentLength returns -1 when the header is missing or the value exceeds int
                // range, and the caller treats that as a failed URL. A response other than 200 (a 404
                // page has a length too) gives no file length either, and a 404 flags MissingFile.
                length = responseCode == HttpURLConnection.HTTP_OK ? connection.getContentLength() : 0;
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                    _error |= ErrorType.MissingFile;
            } catch (Exception e) {
                Log.e("Unity", "[DownloadHelper]getFileLength: ", e.fillInStackTrace());
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                    _error |= ErrorType.MissingFile;
                else
                    _error |= ErrorType.NetError;
                length = 0;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        return length;
    }

    /**
     * Handles two resume shortcuts. If the final temp file already has the full size, only the
     * check remains. If a unit record from an earlier merge exists, the units are reloaded and
     * merged at once. Returns false when neither applies, and the caller then plans a fresh
     * download.
     */
    private boolean tryContinueCombineFile() {
        if (getFinalTempFileSize() == _arg.targetSize) {//heavy work，拼接后的文件在之前都完成了
            // Reports full progress because no bytes remain to fetch on this path.
            _totalReceived.set((RealNeedDownloadSize <= 0) ? _arg.targetSize : RealNeedDownloadSize);//下载进度确认完成
            // The check runs on a pool thread, so CalcTaskCount returns without hashing the file.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    checkFile();
                }
            });
            return true;
        } else if (new File(getUnitsRecordFilePath()).exists()) {
            //read records from file and try combine directly
            _allDownloadUnitList = loadUnitsArrayFromFile();
            if (_allDownloadUnitList != null && _allDownloadUnitList.size() > 0) {
                _totalReceived.set((RealNeedDownloadSize <= 0) ? _arg.targetSize : RealNeedDownloadSize);//下载进度确认完成
                // TryFinish merges and checks only when every reloaded unit has finish set as
                // stored in the record.
                TryFinish();//heavy work，中间下载文件碎片在之前都完成了，仅做了合并和校验
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the byte range into units. It reuses complete temp files, queues partial ones so they
     * resume from their current length, deletes oversized ones, and subtracts every reused byte
     * from RealNeedDownloadSize before dispatching.
     */
    private void CalcTaskCount() {
        if (tryContinueCombineFile())
            return;

        //delete old final temp file
        File oldTempFile = new File(GetFinalTempPath(_arg.destPath));
        if (oldTempFile.exists()) {
            oldTempFile.delete();
        }

        _allDownloadUnitList = new ArrayList<>();
        _toDownloadUnitQueue = new LinkedBlockingQueue<>();
        RealNeedDownloadSize = _arg.targetSize;
        _startTime = System.currentTimeMillis();

        // Multi-thread mode slices. Single-thread mode still slices if any slice file from an
        // earlier multi-thread run exists, so those bytes are reused instead of downloaded again.
        boolean isSlice = MaxThreadNum() > 1;

        //check slice unit files on storage. If so use slice download
        if (!isSlice) {
            int statSliceTaskCount = calcTaskCountWithSliceSize(_arg.targetSize);
            for (int i = 0; i < statSliceTaskCount; i++) {
                String tempPath = getSliceUnitFilePath(_arg.destPath, i);
                if (new File(tempPath).exists()) {
                    isSlice = true;
                    break;
                }
            }
        }

        //deal with unslice unit
        long unsliceDownloadSize = 0;
        String tempUnSliceUnitPath = getUnSliceUnitFilePath(_arg.destPath);
        File unsliceFile = new File(tempUnSliceUnitPath);
        // The unslice unit is used in single-thread mode, and also in slice mode when its file is
        // left over from an earlier run. In slice mode its bytes become a prefix, and the slices
        // cover only the rest of the range.
        if (!isSlice || unsliceFile.exists()) {
            DownloadUnit downloadUnit = new DownloadUnit(_arg.sourceUrls, tempUnSliceUnitPath, _arg.fromIndex, _arg.toIndex, -1);
            long fileSize = unsliceFile.length();
            // A complete unslice file needs no download and counts as finished.
            if (fileSize == downloadUnit.targetSize()) {
                RealNeedDownloadSize -= fileSize;
                downloadUnit.finish = true;
                downloadUnit.success = true;
                _allDownloadUnitList.add(downloadUnit);
                unsliceDownloadSize = fileSize;
            } else if (fileSize > downloadUnit.targetSize()) {//delete this error file
                unsliceFile.delete();
                if (!isSlice) {
                    _allDownloadUnitList.add(downloadUnit);
                    _toDownloadUnitQueue.add(downloadUnit);
                }
            } else {
                RealNeedDownloadSize -= fileSize;
                _allDownloadUnitList.add(downloadUnit);
                unsliceDownloadSize += fileSize;
                if (!isSlice) {
                    _toDownloadUnitQueue.add(downloadUnit);
                } else if (fileSize > 0) {
                    downloadUnit.finish = true;
                    downloadUnit.success = true;
                } else {
                    unsliceFile.delete();
                }
            }
        }


        //deal with slice unit
        if (isSlice) {
            // Example: a 10 MiB target with a 3 MiB unslice prefix leaves 7 MiB. The clip size is
            // max(0.7 MiB, 1 MiB) = 1 MiB, so 7 slices are planned, starting at byte 3 MiB of the
            // range.
            long needDownloadSize = _arg.targetSize - unsliceDownloadSize;
            if (needDownloadSize > 0) {
                long sliceFromIndex = _arg.fromIndex + unsliceDownloadSize;
                long sliceToIndex = _arg.toIndex;

                _maxClipSize = calcMaxClipSizeWithSliceSize(needDownloadSize);

                int sliceTaskCount = calcTaskCountWithSliceSize(needDownloadSize);
                for (int i = 0; i < sliceTaskCount; i++) {
                    // The last slice is clamped to the range end. For 1572864 bytes with a 1 MiB
                    // clip, slice 0 is 0 to 1048575 and slice 1 is 1048576 to 1572863, which is
                    // 524288 bytes.
                    long to = Math.min(sliceToIndex, sliceFromIndex + (i + 1) * _maxClipSize - 1);
                    long from = sliceFromIndex + i * _maxClipSize;
                    String tempPath = getSliceUnitFilePath(_arg.destPath, i);
                    DownloadUnit downloadUnit = new DownloadUnit(_arg.sourceUrls, tempPath, from, to, i);
                    _allDownloadUnitList.add(downloadUnit);

                    // A complete slice file is reused as is. An oversized one is deleted and
                    // queued from zero. A partial one is queued, and Download resumes it at its
                    // current length.
                    long fileSize = downloadUnit.getFileSize();
                    if (fileSize == downloadUnit.targetSize()) {
                        RealNeedDownloadSize -= fileSize;
                        downloadUnit.finish = true;
                        downloadUnit.success = true;
                    } else if (fileSize > downloadUnit.targetSize()) {//delete this error file
                        new File(tempPath).delete();
                        _toDownloadUnitQueue.add(downloadUnit);
                    } else {
                        _toDownloadUnitQueue.add(downloadUnit);
                        if (fileSize > 0)
                            RealNeedDownloadSize -= fileSize;
                    }
                }
            }
        }

        // Starts dispatch. If nothing was queued, downloadingCount is 0, so PrepareDownload goes
        // straight to TryFinish.
        PrepareDownload(null);
    }

    /**
     * One tenth of the size, clamped to the 1 MiB to 8 MiB range. For example, 50 MiB gives 5 MiB,
     * 200 MiB gives 8 MiB, and 3 MiB gives 1 MiB.
     */
    public static long calcMaxClipSizeWithSliceSize(long size) {
        return Math.max(Math.min(size / 10, 8 * 1024 * 1024), 1 * 1024 * 1024);//Max 8M && Min 1M;
    }

    /**
     * For example, 200 MiB with an 8 MiB clip gives 25 units. A size no larger than the clip gives
     * 1.
     */
    public static int calcTaskCountWithSliceSize(long targetSize) {
        long maxClipSize = calcMaxClipSizeWithSliceSize(targetSize);
        return targetSize > maxClipSize ? (int) Math.ceil((double) targetSize / maxClipSize) : 1;
    }

    public static String getUnSliceUnitFilePath(String destPath) {
        return String.format(Locale.getDefault(), "%s%s%d%s", destPath, TempMarkStr, -1, TempExtension);
    }

    public static String getSliceUnitFilePath(String destPath, int subIndex) {
        return String.format(Locale.getDefault(), "%s%sSlice_%d%s", destPath, TempMarkStr, subIndex, TempExtension);
    }

    /**
     * Called after planning, after each unit ends, and on resume. When the finished unit
     * succeeded, every unit that had finished without success is revived with its retries reset,
     * because that success shows progress. When it failed, its error bits are merged into _error.
     * The body is synchronized on this so concurrent callers cannot launch more than the thread
     * cap.
     */
    private void PrepareDownload(final DownloadUnit lastUnit) {
        _asyncOperationCount.incrementAndGet();

        synchronized (this) {
            if (_state.get() == State.Abort || _isComplete) {
                _asyncOperationCount.decrementAndGet();
                return;
            }

            if (lastUnit != null) {
                if (lastUnit.success) {
                    //把未完成的任务重新加入下载池
                    for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                        DownloadUnit du = _allDownloadUnitList.get(i);
                        if (du.finish && !du.success) {
                            du.finish = false;
                            du.retryCount = 0;
                            _toDownloadUnitQueue.add(du);
                        }
                    }
                } else {
                    _error |= lastUnit.error;
                }
            }

            // Dispatch stops on abort, on an empty queue, at the thread cap, or after any unit
            // failure since the last success. A failure therefore halts new launches until another
            // unit succeeds.
            while (_state.get() != State.Abort && _toDownloadUnitQueue.size() > 0 && unitFailedCount.get() == 0 && downloadingCount.get() < MaxThreadNum()) {
                final DownloadUnit finalUnit = _toDownloadUnitQueue.poll();

                // Incremented before submitting so the next loop check already counts this worker.
                downloadingCount.incrementAndGet();

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        Download(finalUnit);
                    }
                });
            }

            // No worker is running, so either every unit is finished or a failure has halted
            // dispatch. TryFinish decides which.
            if (downloadingCount.get() == 0)
                TryFinish();
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * Runs attempts for one unit until it finishes, the task is aborted or paused, or its retries
     * run out. Each attempt appends to the temp file from its current length using a Range header.
     * Network errors that show progress, or that happen while the network is reachable, reset the
     * retry count. At the end the worker releases its slot and requeues or reports the unit.
     */
    private void Download(DownloadUnit downloadUnit) {
        _asyncOperationCount.incrementAndGet();

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        int responseCode = -1;
        long allReceivedBeforeThisDownload = 0;
        long receivedLengthDuringThisDownload = 0;
        long lastFileSize = 0;
        File file = null;
        int read = 0;

        int curState;
        // Each worker has its own buffer, sized once from _streamBufferSize.
        byte[] data = new byte[_streamBufferSize];

        FileOutputStream fileOutputStream = null;//写流
        while (_state.get() != State.Abort && !downloadUnit.finish && downloadUnit.retryCount <= _retryCountLimit) {
            // The state check is serialised with other workers, so only one worker at a time runs
            // the policy check that may switch to Pause.
            synchronized (_downloadingCheckLock) {
                curState = _state.get();
                if (curState == State.Pause) {//当下载准备暂停时，跳出循环，重试计数不清空，等待PrepareDownload继续下载
                    break;
                } else if (curState == State.Downloading) {
                    CheckCarrierDataNetworkAndBackground();
                }
            }

            // Snapshot used by the catch blocks to see whether this attempt moved the global byte
            // count.
            allReceivedBeforeThisDownload = _allReceived.get();
            downloadUnit.retryCount++;
            // Exhausted retries mark the unit as failed. The continue then re-tests the loop
            // condition, which exits because finish is now set.
            if (downloadUnit.retryCount > _retryCountLimit) {
                downloadUnit.finish = true;
                downloadUnit.success = false;
                continue;
            }

            //每次尝试重置本次下载的状态
            connection = null;
            inputStream = null;
            fileOutputStream = null;
            file = null;
            read = 0;
            responseCode = -1;
            receivedLengthDuringThisDownload = 0;
            try {
                //create dest file write stream
                file = new File(downloadUnit.tempSavePath);
                // The length is read before the append stream opens. It sets the resume offset, so
                // bytes from a failed attempt are kept rather than fetched again.
                lastFileSize = file.length();
                fileOutputStream = CreateFileStream(downloadUnit.tempSavePath);

                long needDownloadFileSize = downloadUnit.to - downloadUnit.from + 1;

                // The file may already hold the whole range. Otherwise it is longer than the range
                // and is deleted, and continue starts a new attempt, which uses up one retry.
                if (lastFileSize >= needDownloadFileSize) {
                    if (lastFileSize == needDownloadFileSize) {
                        downloadUnit.finish = true;
                        downloadUnit.success = true;
                    } else
                        file.delete();

                    continue;
                }

                // During the checksum retry, the time-based query suffix is added to the unit's
                // current mirror URL.
                URL httpUrl = new URL(downloadUnit.curUrl() + (_hasMD5Retry ? _refreshStr : ""));
                connection = (HttpURLConnection) httpUrl.openConnection();

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");//防止请求被keep alive
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Example: from 1048576 with 1000 bytes already on disk and to 2097151 sends
                // "bytes=1049576-2097151".
                connection.setRequestProperty("Range", "bytes=" + (downloadUnit.from + lastFileSize) + "-" + downloadUnit.to);
                connection.connect();

                responseCode = connection.getResponseCode();
                // Both 206 and 200 responses are read into the file. Every other code flags an
                // error and moves to the next mirror.
                if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    read = 0;
                    while (_state.get() != State.Abort) { //read data && write file
                        synchronized (_downloadingCheckLock) {
                            curState = _state.get();
                            if (curState == State.Pause) {
                                break;
                            } else if (curState == State.Downloading) {
                                CheckCarrierDataNetworkAndBackground();
                            }
                        }
                        // Once all helpers together have read more than a tenth of LimitSpeed in
                        // the current window, one thread sleeps out the rest of the 100 ms window.
                        // It then resets the shared counter and window start, and continue
                        // re-checks before reading.
                        if (_arg.enableSpeedLimit && limitReadBytes.get() > LimitSpeed / 10) {
                            synchronized (limitSpeedLock) {
                                long currentMillisecond = System.currentTimeMillis();
                                long diff = currentMillisecond - startTime;
                                if (diff < 100)
                                    Thread.sleep(100 - diff);

                                limitReadBytes.set(0);
                                startTime = System.currentTimeMillis();
                                continue;
                            }
                        }
                        // A limited read takes a tenth of the buffer. For example, an 8738-byte
                        // buffer gives reads of at most 873 bytes.
                        if (_arg.enableSpeedLimit)
                            read = inputStream.read(data, 0, data.length / 10);
                        else
                            read = inputStream.read(data, 0, data.length);

                        // End of stream ends the loop normally, and the check below marks the unit
                        // done.
                        if (read <= 0)
                            break;
                        if (_state.get() == State.Abort)
                            break;

                        receivedLengthDuringThisDownload += read;

                        if (_arg.enableSpeedLimit)
                            limitReadBytes.addAndGet(read);

                        // Flushing each chunk keeps the on-disk length equal to the bytes counted,
                        // which the next attempt uses as its resume offset.
                        fileOutputStream.write(data, 0, read);
                        fileOutputStream.flush();

                        _totalReceived.addAndGet(read);
                        _allReceived.addAndGet(read);
                    }
                    fileOutputStream.flush();

                    // The unit is marked successful when the loop ends while the task is still
                    // Downloading. A loop ended by Pause leaves it unfinished. The length is not
                    // compared here; CombineFiles later requires each file to match its range
                    // exactly.
                    if (_state.get() == State.Downloading && _state.get() != State.Abort) {//能从循环中退出且不是暂停或丢弃状态，必须是完成状态
                        downloadUnit.finish = true;
                        downloadUnit.success = true;
                    }
                } else {
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        //missing file
                        _error |= ErrorType.MissingFile;
                    } else {
                        _error |= ErrorType.NetError;
                    }
                    downloadUnit.switchNextUrl();
                    Log.e("Unity", "[DownloadHelper]responseCode:" + responseCode);
                }
            } catch (ConnectException e) {
                if (InternetUtil.IsNetWorkReachable()) {
                    downloadUnit.retryCount = 0;
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                //继续重试
            } catch (SocketException e) {
                if (receivedLengthDuringThisDownload > 0 || _allReceived.get() > allReceivedBeforeThisDownload) {
                    //套接字连接中断，重置计数
                    downloadUnit.retryCount = 0;
                }
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    _error |= ErrorType.MissingFile;
                } else {
                    _error |= ErrorType.NetError;
                }

                downloadUnit.switchNextUrl();
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (SocketTimeoutException e) {
                if (receivedLengthDuringThisDownload > 0 || _allReceived.get() > allReceivedBeforeThisDownload) {
                    //套接字连接中断，重置计数
                    downloadUnit.retryCount = 0;
                }
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    _error |= ErrorType.MissingFile;
                } else {
                    _error |= ErrorType.NetError;
                }

                downloadUnit.switchNextUrl();
                //继续重试
            } catch (UnknownHostException e) {
                if (InternetUtil.IsNetWorkReachable()) {
                    downloadUnit.retryCount = 0;
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                //继续重试
            } catch (SSLException e) {
                if (InternetUtil.IsNetWorkReachable()) {
                    downloadUnit.retryCount = 0;
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                //继续重试
            } catch (IOException e) {
                if (file != null && read > file.getUsableSpace()) {
                    //硬盘空间不足
                    downloadUnit.finish = true;
                    downloadUnit.success = false;
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Unity", "[DownloadHelper]HardDiskFullException");
                } else {
                    _error |= ErrorType.IOException;
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            } catch (Exception e) {
                _error |= ErrorType.Exception;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                //继续重试
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (Exception e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
        }

        // Decremented before requeueing or dispatch, so PrepareDownload's cap and zero checks no
        // longer count this worker.
        downloadingCount.decrementAndGet();

        // A paused unit goes back on the queue with its retries cleared. The resume path in
        // CheckCarrierDataNetworkAndBackground calls PrepareDownload to dispatch it again.
        if (_state.get() == State.Pause) {
            //重置状态，等待PrepareDownload继续下载
            downloadUnit.finish = false;
            downloadUnit.success = false;
            downloadUnit.retryCount = 0;
            _toDownloadUnitQueue.add(downloadUnit);
        } else if (_state.get() != State.Abort) {
            // A success clears the failure count so dispatch can continue. A failure raises it,
            // which blocks new launches in PrepareDownload.
            if (downloadUnit.success) {
                unitFailedCount.set(0);//取得一点进展，清空错误计数
            } else
                unitFailedCount.incrementAndGet();

            PrepareDownload(downloadUnit);
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * Applies the background and mobile-data policy, at most once per 333 ms. When a disallowed
     * condition holds during Downloading, it sets Pause and starts a pool task that re-runs this
     * check every 333 ms while paused. Once the condition clears, it sets Downloading and calls
     * PrepareDownload to redispatch the queued units.
     */
    private void CheckCarrierDataNetworkAndBackground() {
        if (System.currentTimeMillis() - _carrierDataNetworkCheckTimer <= 333)
            return;

        _carrierDataNetworkCheckTimer = System.currentTimeMillis();

        // With both flags allowed, nothing can block, so a pause left from an earlier policy is
        // lifted immediately.
        if (_allowDownloadInBackground && _allowCarrierDataNetworkDownload) {
            if (_state.get() == State.Pause) {
                _state.set(State.Downloading);
                PrepareDownload(null);
            }
        } else if (!_allowDownloadInBackground && _allowCarrierDataNetworkDownload) {
            boolean isBackGround = BackgroundUtil.IsBackGround();
            if (_state.get() == State.Downloading && isBackGround) {
                _state.set(State.Pause);

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();

                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (_state.get() == State.Pause && !isBackGround) {
                _state.set(State.Downloading);
                PrepareDownload(null);

                return;
            }
        } else if (_allowDownloadInBackground && !_allowCarrierDataNetworkDownload) {
            boolean isCarrierDataNetwork = InternetUtil.IsCarrierDataNetwork();
            if (_state.get() == State.Downloading && isCarrierDataNetwork) {
                _state.set(State.Pause);

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();

                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (_state.get() == State.Pause && !isCarrierDataNetwork) {
                _state.set(State.Downloading);
                PrepareDownload(null);

                return;
            }
        } else if (!_allowDownloadInBackground && !_allowCarrierDataNetworkDownload) {
            boolean isBackGround = BackgroundUtil.IsBackGround();
            boolean isCarrierDataNetwork = InternetUtil.IsCarrierDataNetwork();
            if (_state.get() == State.Downloading && (isBackGround || isCarrierDataNetwork)) {
                _state.set(State.Pause);

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();

                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (_state.get() == State.Pause && !isBackGround && !isCarrierDataNetwork) {
                _state.set(State.Downloading);
                PrepareDownload(null);

                return;
            }
        }
    }

    /**
     * While no unit has failed, it returns until every unit has finish set. After a failure it
     * stops waiting. If any unit lacks success, the task ends with Finish(false). Otherwise the
     * merge and check run on a pool thread.
     */
    private void TryFinish() {
        if (unitFailedCount.get() == 0) {
            for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                if (!_allDownloadUnitList.get(i).finish)
                    return;
            }
        }

        _endTime = System.currentTimeMillis();

        //所有单元均处理完成
        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
            if (!_allDownloadUnitList.get(i).success) {
                Finish(false);
                return;
            }
        }

        // Merging and checks run on a pool thread instead of the caller, which may hold the
        // PrepareDownload lock. _isComplete is set first, so that a worker that ends at the same
        // time finds the task complete in PrepareDownload and does not start a second merge.
        if (_state.get() != State.Abort) {
            _isComplete = true;
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    boolean bIsSuccess = CombineFiles();
                    if (_state.get() != State.Abort) {
                        if (bIsSuccess) {
                            checkFile();
                        } else {
                            Finish(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Type 0 skips checking, 1 uses MD5 and 2 uses CRC32. Any other value leaves the result false
     * and counts as a check failure. On the first failure it deletes the merged file and plans a
     * full re-download with a time-based query suffix. On a second failure it ends with
     * Finish(false).
     */
    private void checkFile() {
        _asyncOperationCount.incrementAndGet();
        boolean bIsSuccess = false;
        if (_arg.checkAlgorithmType == 0) {//不校验
            SaveFile();
            _error = ErrorType.None;
            Finish(true);
            _asyncOperationCount.decrementAndGet();
            return;
        } else if (_arg.checkAlgorithmType == 1) {//MD5
            bIsSuccess = checkMD5();
        } else if (_arg.checkAlgorithmType == 2) {//CRC32
            bIsSuccess = checkCrc32();
        }

        // After an abort, no callback fires and the merged file is left in place.
        if (IsAbort()) {
            _asyncOperationCount.decrementAndGet();
            return;
        }

        if (bIsSuccess) {
            SaveFile();
            _error = ErrorType.None;
            Finish(true);
        } else {
            _error |= ErrorType.CheckFail;
            new File(GetFinalTempPath(_arg.destPath)).delete();
            // The unit temp files and the record were already removed after the merge, and the
            // final temp file is deleted above, so CalcTaskCount downloads the whole range again.
            if (!_hasMD5Retry) {
                _hasMD5Retry = true;
                Calendar c = Calendar.getInstance();
                // The suffix joins year, month, day, hour and minute without padding, so retries
                // in the same minute get the same suffix.
                _refreshStr = "?Time=" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE);

                _totalReceived.set(0);
                _endTime = 0;
                _startTime = 0;
                _isComplete = false;

                CalcTaskCount();
            } else {
                Finish(false);
            }
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * An empty or missing expected hash passes. A computed hash that is empty or differs fails,
     * using a case-sensitive String.equals comparison.
     */
    private boolean checkMD5() {
        boolean bIsSuccess = true;
        if (_arg.md5 != null && !"".equals(_arg.md5)) {
            String md5 = CheckAlgorithmUtil.getMD5FromFile(GetFinalTempPath(_arg.destPath));
            if (null == md5 || "".equals(md5) || !md5.equals(_arg.md5)) {
                bIsSuccess = false;
            }
        }
        return bIsSuccess;
    }

    /**
     * An expected value of 0 skips the check, and a computed value of 0 counts as a failure.
     */
    private boolean checkCrc32() {
        boolean bIsSuccess = true;
        if (_arg.crc32 != 0) {
            int crc32 = CheckAlgorithmUtil.getCrc32FromFile(GetFinalTempPath(_arg.destPath));
            if (0 == crc32 || crc32 != _arg.crc32) {
                bIsSuccess = false;
            }
        }
        return bIsSuccess;
    }

    private long getFinalTempFileSize() {
        File file = new File(GetFinalTempPath(_arg.destPath));
        if (file.exists())
            return file.length();
        return 0;
    }

    private static String GetFinalTempPath(String dstPath) {
        return dstPath + ".finalTemp";
    }

    /**
     * A notification is shown only for a standalone task while the app is in the background and
     * the message is non-empty. State is set to None and _isComplete to true before the callback,
     * so a PrepareDownload call that arrives later returns at once.
     */
    private void Finish(boolean success) {
        if (!_arg.isGroupTask && BackgroundUtil.IsBackGround()) {
            if (success) {
                if (_arg.sucNotificationStr != null && !_arg.sucNotificationStr.equals(""))
                    NotificationUtil.ShowNotification(_arg.sucNotificationStr);
            } else {
                if (_arg.failNotificationStr != null && !_arg.failNotificationStr.equals(""))
                    NotificationUtil.ShowNotification(_arg.failNotificationStr);
            }
        }
        _state.set(State.None);
        _isComplete = true;
        _arg.OnComplete(success);
    }

    /**
     * Sorts the units and saves the record. On a fresh merge, it renames the first unit's file to
     * the final temp file and appends the others, each of which must match its range size exactly.
     * On success the record and unit files are deleted. On a combine error, all temp data is
     * deleted so the next start downloads from scratch.
     */
    private boolean CombineFiles() {
        _asyncOperationCount.incrementAndGet();

        boolean bIsSuccess = true;
        if (_allDownloadUnitList.size() == 0) {
            //may have files missing
            Log.e("Unity", "[DownloadHelper] combine file error _allDownloadUnitList.size() == 0;" + _arg.destPath);
            _error |= ErrorType.CombineFile;
            bIsSuccess = false;
        }

        FileInputStream fileInputStream = null;
        long writeSize = 0;
        int read = 0;
        long deleteNum;
        File finalTempFile = null;
        List<DownloadUnit> needCombineFiles = _allDownloadUnitList; //此排序包含了默认顺序
        String path = GetFinalTempPath(_arg.destPath);

        if (bIsSuccess) {
            Collections.sort(needCombineFiles);
            // The record is written before the first unit's file is renamed, so a merge
            // interrupted after this point can be resumed by tryContinueCombineFile.
            saveUnitsArrayToFile();

            // A non-zero size means a resumed merge whose first unit was already renamed into the
            // final temp file.
            writeSize = getFinalTempFileSize();

            if (writeSize == 0)//fresh start
            {
                finalTempFile = new File(path);
                if (finalTempFile.exists())
                    finalTempFile.delete();
                //rename the first merge file to final temp file
                new File(_allDownloadUnitList.get(0).tempSavePath).renameTo(finalTempFile);
            }
        }

        byte[] data = new byte[_streamBufferSize];

        // A single-unit download has nothing to append once its file has been renamed.
        if (bIsSuccess && _allDownloadUnitList.size() > 1) {
            // On a resumed merge the final temp file already holds the first unit plus some bytes
            // of later units. deleteNum is that surplus, and the loop below skips it. Example:
            // with 2 MiB units and a 5 MiB final temp, deleteNum is 3 MiB, so unit 1 is dropped
            // whole and unit 2 is read from its 1 MiB offset. When writeSize is 0 nothing is
            // skipped. The first unit's share runs to where unit 1 starts, because a partial unslice
            // file reused as a prefix keeps the whole range as its own.
            deleteNum = writeSize > 0 ? writeSize - (_allDownloadUnitList.get(1).from - _allDownloadUnitList.get(0).from) : writeSize;

            FileOutputStream writer = null;
            try {
                finalTempFile = new File(path);
                writer = CreateFileStream(path);
                for (int i = 1; i < _allDownloadUnitList.size(); i++) //第一个已经直接重命名为temp final file
                {
                    if (IsAbort()) {
                        bIsSuccess = false;
                        break;
                    }
                    if (!bIsSuccess)
                        break;

                    DownloadUnit downloadUnit = _allDownloadUnitList.get(i);

                    // This unit is already wholly inside the final temp file, so its temp file is
                    // removed and its size comes off the skip count.
                    if (deleteNum >= downloadUnit.targetSize()) {
                        deleteNum -= downloadUnit.targetSize();
                        downloadUnit.deleteTempFile();
                        continue;
                    }

                    long fileSize = downloadUnit.getFileSize();
                    // Only an exact size match is appended. Any other size aborts the merge with
                    // CombineFile and deletes that file.
                    if (fileSize == downloadUnit.targetSize()) {
                        fileInputStream = downloadUnit.getReadStream();
                        if (fileInputStream == null) {
                            //can't read file
                            bIsSuccess = false;
                            _error |= ErrorType.CombineFile;
                            break;
                        }
                        // The remaining surplus falls inside this unit, so that many bytes are
                        // skipped before copying.
                        if (deleteNum > 0) {
                            fileInputStream.skip(deleteNum);
                            deleteNum = 0;
                        }

                        while (true) {
                            if (!bIsSuccess) {
                                break;
                            }
                            if (IsAbort()) {
                                bIsSuccess = false;
                                break;
                            }
                            read = fileInputStream.read(data, 0, data.length);
                            if (read <= 0 || IsAbort()) {
                                break;
                            }
                            writer.write(data, 0, read);
                        }

                        fileInputStream.close();
                        fileInputStream = null;
                        if (bIsSuccess) {
                            downloadUnit.deleteTempFile();//删除缓存文件
                        }
                    } else {
                        Log.e("Unity", "[DownloadHelper] combine file but length(" + fileSize + ") not match:" + downloadUnit.tempSavePath);
                        _error |= ErrorType.CombineFile;
                        bIsSuccess = false;
                        downloadUnit.deleteTempFile();//删除异常缓存文件，重新走下载流程
                        break;
                    }
                }
                writer.flush();
                writer.close();
                writer = null;
            } catch (IOException e) {
                // Uses the same disk-full guess as Download, comparing the last chunk size with
                // the usable space. CombineFile is added in either case.
                if (finalTempFile != null && read > finalTempFile.getUsableSpace()) {
                    //磁盘空间不足
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Unity", "[DownloadHelper]HardDiskFullException");
                }
                _error |= ErrorType.CombineFile;
                bIsSuccess = false;

                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (Exception e) {
                _error |= ErrorType.CombineFile;
                bIsSuccess = false;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }

                try {
                    if (writer != null) {
                        writer.close();
                        writer = null;
                    }
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
        }

        // On success, unit 0's file has already become the final temp file, so only units from
        // index 1 are removed.
        if (bIsSuccess) {
            deleteUnitsArrayRecordFile();
            for (int i = 1; i < _allDownloadUnitList.size(); i++) //第一个已经直接重命名为temp final file
            {
                DownloadUnit downloadUnit = _allDownloadUnitList.get(i);
                downloadUnit.deleteTempFile();
            }
        } else if ((_error & ErrorType.CombineFile) != 0) {
            //坏文件阻断了整个流程，删除所有下载缺陷，重新开始下载
            deleteUnitsArrayRecordFile();
            for (int i = 1; i < _allDownloadUnitList.size(); i++) //第一个已经直接重命名为temp final file
            {
                DownloadUnit downloadUnit = _allDownloadUnitList.get(i);
                downloadUnit.deleteTempFile();
            }
            File oldTempFile = new File(GetFinalTempPath(_arg.destPath));
            if (oldTempFile.exists()) {
                oldTempFile.delete();
            }
        }

        _asyncOperationCount.decrementAndGet();

        return bIsSuccess;
    }

    /**
     * The old record is deleted first because CreateFileStream opens in append mode, which would
     * otherwise add a second JSON document. Write errors are only logged, which leaves no record.
     */
    private void saveUnitsArrayToFile() {
        deleteUnitsArrayRecordFile();

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter writer = null;
        try {
            String path = getUnitsRecordFilePath();

            fileOutputStream = CreateFileStream(path);
            writer = new OutputStreamWriter(fileOutputStream);
            String json = units2Json();

            writer.write(json);
            writer.flush();
            writer.close();
            writer = null;

            fileOutputStream.flush();
            fileOutputStream.close();
            fileOutputStream = null;
        } catch (IOException e) {
            Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
        } catch (JSONException e) {
            Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
        }
    }

    private void deleteUnitsArrayRecordFile() {
        File file = new File(getUnitsRecordFilePath());
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Reads the record character by character and parses it. If the file is missing, unreadable or
     * not valid JSON, it deletes the record and returns null.
     */
    List<DownloadUnit> loadUnitsArrayFromFile() {
        File file = new File(getUnitsRecordFilePath());
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                StringBuffer sb = new StringBuffer();
                int n = 0;
                while ((n = isr.read()) != -1) {
                    //这里isr.read()方法每次读取一个字符，返回其int值
                    //sb.append((char)n)方法可以将int类型的值强制转换为char类型
                    sb.append((char) n);
                }
                isr.close();
                return json2Units(sb.toString());
            } catch (IOException e) {
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (JSONException e) {
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
            }
        }

        deleteUnitsArrayRecordFile();
        return null;
    }

    /**
     * Replaces any existing destination by renaming the final temp file onto it.
     */
    private void SaveFile() {
        String src = GetFinalTempPath(_arg.destPath);
        File dstFile = new File(_arg.destPath);
        if (dstFile.exists()) {
            dstFile.delete();
        }
        File srcFile = new File(src);
        srcFile.renameTo(dstFile);
    }

    /**
     * Creates missing parent folders and the file, then opens it in append mode. Every writer here
     * appends, which is what lets a retried attempt continue a partial unit.
     */
    private FileOutputStream CreateFileStream(String path) throws IOException {
        File file = new File(path);
        if (file != null) {
            if (!file.exists()) {
                createParentPath(file);
                file.createNewFile();
            }
        }
        return new FileOutputStream(path, true);
    }

    private String getUnitsRecordFilePath() {
        return _arg.destPath + ".unitsRecordFile";
    }

    /**
     * mkdirs already creates every missing ancestor, so the recursive call finds the parent
     * present and stops.
     */
    private static void createParentPath(File file) {
        File parent;
        if ((parent = file.getParentFile()) != null) {
            if (!parent.exists()) {
                parent.mkdirs();
                createParentPath(parent);
            }
        }
    }

    /**
     * Only sets the flag. Download loops, the merge loop and checkFile poll it and stop. Callers
     * can wait for IsAborting to turn false before reusing the paths.
     */
    public void Abort() {
        _state.set(State.Abort);
    }

    /**
     * True while an abort is requested and background operations counted in _asyncOperationCount
     * are still running.
     */
    public boolean IsAborting() {
        return _state.get() == State.Abort && _asyncOperationCount.get() > 0;
    }

    public boolean IsAbort() {
        return _state.get() == State.Abort;
    }

    public void SetAllowDownloadInBackground(boolean isSupport) {
        _allowDownloadInBackground = isSupport;
    }

    public void SetAllowCarrierDataNetworkDownload(boolean isSupport) {
        _allowCarrierDataNetworkDownload = isSupport;
    }

    public void SetSucNotificationStr(String sucNotificationStr) {
        _arg.sucNotificationStr = sucNotificationStr;
    }

    public void SetFailNotificationStr(String failNotificationStr) {
        _arg.failNotificationStr = failNotificationStr;
    }

    /**
     * Estimates the remaining bytes from files on disk alone. It subtracts the final temp file,
     * the unslice file and each slice file that is not oversized, and returns the full target when
     * the parent folder does not exist. Example: a 10 MiB target with a 3 MiB unslice file and two
     * 1 MiB slices gives 5 MiB.
     */
    public static long CalcRealDownloadSize(String destPath, long targetSize) {
        {
            //父文件夹不存在时直接返回目标大小
            File dstFile = new File(destPath);

            String parentPath = new File(dstFile.getParent()).getPath();
            if (!(new File(parentPath).exists()))
                return targetSize;
        }

        long needDownloadSize = targetSize;
        File file;
        String tempPath;
        long fileSize;

        String finalTempPath = GetFinalTempPath(destPath);
        file = new File(finalTempPath);
        if (file.exists()) {
            fileSize = file.length();
            // The final temp file is compared with the remaining size, while unit files are
            // compared with the whole target. Oversized files are ignored.
            if (fileSize <= needDownloadSize)
                needDownloadSize -= fileSize;
        }
        if (needDownloadSize < 0)
            return 0;

        //calc unslice file size
        String tempUnSliceUnitPath = getUnSliceUnitFilePath(destPath);
        file = new File(tempUnSliceUnitPath);
        if (file.exists()) {
            fileSize = file.length();
            if (fileSize <= targetSize)
                needDownloadSize -= fileSize;
        }
        if (needDownloadSize < 0)
            return 0;

        //calc slice file size
        int statSliceTaskCount = calcTaskCountWithSliceSize(targetSize);
        for (int i = 0; i < statSliceTaskCount; i++) {
            tempPath = getSliceUnitFilePath(destPath, i);
            file = new File(tempPath);
            if (file.exists()) {
                fileSize = file.length();
                if (fileSize <= targetSize)
                    needDownloadSize -= fileSize;
            }
        }

        return needDownloadSize < 0 ? 0 : needDownloadSize;
    }

    /**
     * Produces {"units":[{...}]}, where each unit holds TempSavePath, From, To, Index, Finish,
     * Success and a "urls" array of {"url": ...} objects. json2Units reads the same keys back.
     */
    private String units2Json() throws JSONException {
        JSONArray jsonUnits = new JSONArray();
        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
            DownloadUnit unit = _allDownloadUnitList.get(i);
            JSONObject jsonUnit = new JSONObject();
            jsonUnit.put("TempSavePath", unit.tempSavePath);
            jsonUnit.put("From", unit.from);
            jsonUnit.put("To", unit.to);
            jsonUnit.put("Index", unit.index);
            jsonUnit.put("Finish", unit.finish);
            jsonUnit.put("Success", unit.success);

            JSONArray jsonUrls = new JSONArray();
            for (int j = 0; j < unit.sourceUrl.length; j++) {
                JSONObject jsonUrl = new JSONObject();
                jsonUrl.put("url", unit.sourceUrl[j]);
                jsonUrls.put(jsonUrl);
            }
            jsonUnit.put("urls", jsonUrls);

            jsonUnits.put(jsonUnit);
        }
        JSONObject jsonUnitArray = new JSONObject();
        jsonUnitArray.put("units", jsonUnits);

        return jsonUnitArray.toString();
    }

    /**
     * Rebuilds each unit with its saved range, index, flags and URLs, and the URL position starts
     * again at 0. A missing key throws JSONException, which loadUnitsArrayFromFile turns into a
     * deleted record and a null result.
     */
    private List<DownloadUnit> json2Units(String json) throws JSONException {
        List<DownloadUnit> res = new ArrayList<>();
        JSONObject jsonUnitArray = new JSONObject(json);
        JSONArray jsonUnits = jsonUnitArray.getJSONArray("units");
        for (int i = 0; i < jsonUnits.length(); i++) {
            JSONObject jsonUnit = jsonUnits.getJSONObject(i);
            String tmpSavePath = jsonUnit.getString("TempSavePath");
            long from = jsonUnit.getLong("From");
            long to = jsonUnit.getLong("To");
            int index = jsonUnit.getInt("Index");
            boolean finish = jsonUnit.getBoolean("Finish");
            boolean success = jsonUnit.getBoolean("Success");

            JSONArray jsonUrls = jsonUnit.getJSONArray("urls");
            String[] urls = new String[jsonUrls.length()];
            for (int j = 0; j < jsonUrls.length(); j++) {
                JSONObject jsonUrl = jsonUrls.getJSONObject(j);
                urls[j] = jsonUrl.getString("url");
            }
            DownloadUnit unit = new DownloadUnit(urls, tmpSavePath, from, to, index);
            unit.finish = finish;
            unit.success = success;

            res.add(unit);
        }
        return res;
    }
}
