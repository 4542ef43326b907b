/*
 * Copies every value from an IDownloadArg once, at construction, into plain fields, so the
 * downloader reads them without further calls into the game's proxy. Only OnComplete is forwarded
 * back later through the kept reference. The split-file flag is private behind a getter, while the
 * other fields are public and can be changed after copying.
 */
package com.zeus.unitynativedownloader;

public class DownloadArg {
    public String[] sourceUrls;
    public String destPath;
    public long targetSize;
    public long fromIndex;
    public long toIndex;
    public boolean isMultiThread;
    public int threadLimit;
    public boolean enableSpeedLimit;
    public int checkAlgorithmType;
    public String md5;
    public int crc32;
    public boolean isGroupTask;
    public String sucNotificationStr;
    public String failNotificationStr;

    private boolean _splitFile;
    /**
     * Kept only so OnComplete can reach the game's object; nothing else is read from it after the
     * constructor.
     */
    private IDownloadArg _arg;

    public DownloadArg(IDownloadArg arg) {
        _arg = arg;
        sourceUrls = arg.GetSourceUrls();
        destPath = arg.GetDestPath();
        targetSize = arg.GetTargetSize();
        _splitFile = arg.GetSplitFile();
        fromIndex = arg.GetFromIndex();
        toIndex = arg.GetToIndex();
        isMultiThread = arg.GetIsMultiThread();
        threadLimit = arg.GetThreadLimit();
        enableSpeedLimit = arg.GetEnableSpeedLimit();
        checkAlgorithmType = arg.GetCheckAlgorithmType();
        md5 = arg.GetMD5();
        crc32 = arg.GetCrc32();
        isGroupTask = arg.GetIsGroupTask();
        sucNotificationStr = arg.GetSucNotificationStr();
        failNotificationStr = arg.GetFailNotificationStr();
    }

    public boolean GetSplitFile() {
        return _splitFile;
    }

    /**
     * Returns the field, so a change made to targetSize after construction is what callers see.
     */
    public long GetTargetSize() {
        return targetSize;
    }

    /**
     * The one call made back to the game after construction, passing the final result.
     */
    public void OnComplete(boolean success) {
        _arg.OnComplete(success);
    }
}
