package dk.jaltator.android.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Callbacks forwarded by {@link TactileLifecycleDispatcher}. Every callback is empty, so a listener
 * overrides only the ones it needs.
 */
public abstract class TactileLifecycleListener {

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivityStopped(Activity activity) {}

    public void onActivityDestroyed(Activity activity) {}

    public void onNewIntent(Intent intent) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onTrimMemory(int level) {}

    public void onAppForegrounded() {}

    public void onAppBackgrounded() {}
}
