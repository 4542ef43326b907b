/*
 * The values the game supplies for one download, read getter by getter when a DownloadArg is
 * built, plus the completion callback that the downloader invokes with the outcome.
 */
package com.zeus.unitynativedownloader;

/**
 * Implemented by the game (a C# AndroidJavaProxy). DownloadArg takes each value over once.
 */
public interface IDownloadArg {
    String[] GetSourceUrls();

    String GetDestPath();

    long GetTargetSize();

    boolean GetSplitFile();

    long GetFromIndex();

    long GetToIndex();

    boolean GetIsMultiThread();

    int GetThreadLimit();

    boolean GetEnableSpeedLimit();

    /**
     * 0 no check, 1 MD5, 2 CRC32.
     */
    int GetCheckAlgorithmType();

    String GetMD5();

    int GetCrc32();

    boolean GetIsGroupTask();

    String GetSucNotificationStr();

    String GetFailNotificationStr();

    /**
     * Called with true on success and false on failure; an aborted download does not reach it, as
     * the tests show.
     */
    void OnComplete(boolean success);
}
