package dk.jaltator.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import dk.jaltator.android.lifecycle.TactileAndroidRegistry;
import dk.jaltator.android.lifecycle.TactileLifecycleDispatcher;
import dk.jaltator.android.lifecycle.TactileLifecycleInitializer;

import java.util.Collections;
import java.util.List;

/**
 * Creates {@link TactileNotificationsPlugin} at startup. Runs after {@link TactileLifecycleInitializer},
 * attaches the plugin to the {@link TactileLifecycleDispatcher} published in the registry, and
 * registers the plugin itself.
 */
public final class TactileNotificationsInitializer implements Initializer<TactileNotificationsPlugin> {

    /** Registry key under which this plugin publishes itself. */
    public static final String REGISTRY_KEY = "notifications";

    private static final String LIFECYCLE_KEY = "lifecycle";

    @NonNull
    @Override
    public TactileNotificationsPlugin create(@NonNull Context context) {
        // The application context keeps the plugin from holding a short-lived context.
        TactileNotificationsPlugin plugin = new TactileNotificationsPlugin(context.getApplicationContext());

        TactileLifecycleDispatcher dispatcher =
                (TactileLifecycleDispatcher) TactileAndroidRegistry.get(LIFECYCLE_KEY);
        // Without a dispatcher the plugin is created but neither attached nor registered under
        // REGISTRY_KEY.
        if (dispatcher != null) {
            plugin.attach(dispatcher);
            TactileAndroidRegistry.register(REGISTRY_KEY, plugin);
        }

        return plugin;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // Ensures the lifecycle initializer has run, and published its dispatcher, before the
        // lookup above.
        return Collections.singletonList(TactileLifecycleInitializer.class);
    }
}
