package dk.jaltator.android.lifecycle;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Module-level static service locator for sharing service instances
 * between modules without forcing a direct dependency between them.
 * Keys are stable strings defined by the registering module (e.g.
 * {@code "lifecycle"} for {@link TactileLifecycleDispatcher}).
 *
 * <p>Thread-safe via {@code ConcurrentHashMap}. Lives for the lifetime
 * of the host process.</p>
 *
 * <p>Keys live in a single namespace. A later {@link #register} with the
 * same key replaces the earlier service (last-writer-wins) and logs a
 * warning when a different instance is replaced.</p>
 */
public final class TactileAndroidRegistry {

    private static final String TAG = "TactileLifecycle";
    private static final ConcurrentHashMap<String, Object> SERVICES =
            new ConcurrentHashMap<>();

    private TactileAndroidRegistry() {}

    /**
     * Register a service under a stable key. A subsequent {@code register} with
     * the same key replaces the stored service; a {@code Log.w} is emitted when
     * the replaced instance differs from the new one.
     *
     * <p>Throws {@link IllegalArgumentException} on null/empty key or null service.</p>
     *
     * @param key Stable lookup key (e.g. {@code "lifecycle"}).
     * @param service Service instance to publish; must not be null.
     */
    public static void register(String key, Object service) {
        // Only register rejects the empty string; get("") simply finds nothing.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key must be non-empty");
        }
        if (service == null) {
            throw new IllegalArgumentException("service must be non-null");
        }
        // put swaps the entry atomically and returns the old one. Registering the same instance
        // again is silent; only a different instance logs a warning.
        Object prev = SERVICES.put(key, service);
        if (prev != null && prev != service) {
            Log.w(TAG, "register(\"" + key + "\") replaced "
                    + prev.getClass().getName() + " with "
                    + service.getClass().getName()
                    + " — two plugins sharing a registry key?");
        }
    }

    /**
     * Look up a service by key. Null if nothing was registered. Callers
     * should treat absence as "the providing module is not present" and
     * fall back to a degraded path.
     *
     * @param key Stable lookup key.
     * @return Registered service or null.
     */
    @Nullable
    public static Object get(String key) {
        // ConcurrentHashMap throws on a null key, so null is answered as absent here.
        if (key == null) return null;
        return SERVICES.get(key);
    }

    /** Test-only. Clears all registered services. */
    static void resetForTests() {
        // Clears every module's entries, not just the lifecycle key.
        SERVICES.clear();
    }
}
