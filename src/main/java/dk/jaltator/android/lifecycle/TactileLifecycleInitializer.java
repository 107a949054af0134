package dk.jaltator.android.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * App Startup initializer for {@link TactileLifecycleDispatcher}.
 *
 * Idempotent — {@link TactileLifecycleDispatcher#install(Context)} returns the
 * already-installed instance from the {@link TactileAndroidRegistry} on
 * subsequent calls.
 *
 * <p>Non-main processes skip the observer registration but still return the
 * dispatcher instance.</p>
 */
public final class TactileLifecycleInitializer implements Initializer<TactileLifecycleDispatcher> {

    @NonNull
    @Override
    public TactileLifecycleDispatcher create(@NonNull Context context) {
        // App Startup runs this from its content provider on the main thread, which the
        // addObserver call in install needs. App Startup also caches the result per initializer
        // class.
        return TactileLifecycleDispatcher.install(context);
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No App Startup ordering constraints; this can run before or after any other initializer.
        return Collections.emptyList();
    }
}
