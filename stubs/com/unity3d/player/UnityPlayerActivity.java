// Stand-in for the Unity engine's game activity (com.unity3d.player.UnityPlayerActivity): no engine or
// renderer runs here; it binds UnityPlayer.currentActivity and takes each new intent as its own, as the
// engine's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
