/*
 * Adapts the shared lifecycle listener base type to the notifications plugin by mapping each
 * overridden callback onto the matching plugin method, with no filtering or state of its own.
 */
package dk.jaltator.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dk.jaltator.android.lifecycle.TactileLifecycleListener;

/**
 * Forwards Android activity callbacks to the {@link TactileNotificationsPlugin} instance.
 * Constructed with a direct reference rather than pulling from the registry on every callback.
 */
final class TactileNotificationsLifecycleListener extends TactileLifecycleListener {

    private final TactileNotificationsPlugin plugin;

    /**
     * The plugin is not null-checked here, so a null reference would only fail when the first
     * callback arrives.
     */
    TactileNotificationsLifecycleListener(TactileNotificationsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the activity is passed on; the saved-instance bundle is dropped.
        plugin.onHostActivityCreated(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        plugin.onHostActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        plugin.onHostActivityPaused(activity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        plugin.onHostNewIntent(intent);
    }

    @Override
    public void onAppForegrounded() {
        plugin.onAppForegrounded();
    }

    @Override
    public void onAppBackgrounded() {
        plugin.onAppBackgrounded();
    }
}
