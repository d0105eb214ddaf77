// Stand-in for Unity's launcher activity com.unity3d.player.UnityPlayerActivity: when created it
// becomes UnityPlayer.currentActivity, as the game's activity does. Kept out of the plug-in's jar.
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
