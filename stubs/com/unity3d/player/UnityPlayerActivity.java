/*
 * Stand-in for the Unity engine's player activity, which is not rebuilt here. Like Unity's player it
 * makes itself UnityPlayer.currentActivity when it is created; it runs no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
