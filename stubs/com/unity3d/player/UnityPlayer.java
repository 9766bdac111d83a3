/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage writes the
 * message to the log (tag "Unity"), so that a run shows what the game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i("Unity", gameObject + "." + method + "(" + param + ")");
    }
}
