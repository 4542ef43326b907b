// Stand-in for the Unity engine's UnityPlayer (not rebuilt here): only the static field that the
// plug-ins read by reflection to find the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
