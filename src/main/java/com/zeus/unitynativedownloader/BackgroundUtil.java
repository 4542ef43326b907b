/*
 * Lets the downloader ask KeepAliveManager whether the app is in the background, always passing
 * false as its argument.
 */
package com.zeus.unitynativedownloader;

import com.zeus.androidkeepalive.KeepAliveManager;

public class BackgroundUtil {
    public static boolean IsBackGround() {
        return KeepAliveManager.getInstance().IsBackGround(false);
    }
}
