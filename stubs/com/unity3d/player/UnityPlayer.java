// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer: only the field the plug-in reads.
// Unity supplies the real class in the game; this one is kept out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
