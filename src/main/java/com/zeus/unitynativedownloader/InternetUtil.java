/*
 * Finds the game's current activity by reflection on UnityPlayer's static currentActivity field,
 * then uses that activity's connectivity service to report whether any network is connected and
 * whether the active one is mobile data.
 */
package com.zeus.unitynativedownloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;

public class InternetUtil {
    /**
     * The game's activity, found as the other plug-in finds it.
     */
    static Activity getContext() {
        try {
            Class<?> entryClazz = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = entryClazz.getDeclaredField("currentActivity");
            // The field is static, so the object passed to get is ignored.
            return (Activity) field.get(entryClazz);
        } catch (IllegalAccessException | ClassNotFoundException | NoSuchFieldException e) {
            // Any lookup failure is printed and falls through to the null return below.
            e.printStackTrace();
        }
        return null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean IsNetWorkReachable() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network gives null, which counts as unreachable.
        return info != null && info.isConnected();
    }

    public static boolean IsCarrierDataNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected Wi-Fi or other non-mobile network returns false, so only a connected mobile
        // network counts as carrier data.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
