package dk.jaltator.android.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Native lifecycle dispatcher for Tactile library modules.
 *
 * <p>Forwards activity, component and process-level lifecycle callbacks to
 * registered {@link TactileLifecycleListener}s. Installed through the static
 * {@link #install(Context)}; the registry stores the installed instance.</p>
 */
public final class TactileLifecycleDispatcher
        implements Application.ActivityLifecycleCallbacks,
                   ComponentCallbacks2,
                   DefaultLifecycleObserver {

    private static final String TAG = "TactileLifecycle";
    private static final String REGISTRY_KEY = "lifecycle";
    private static final String META_DATA_VERBOSE_LOGGING =
            "dk.jaltator.android.lifecycle.VERBOSE_LOGGING";

    private static volatile boolean verboseLogging = false;

    private final CopyOnWriteArrayList<TactileLifecycleListener> listeners =
            new CopyOnWriteArrayList<>();
    /** Last intent signature seen (onNewIntent or the activity's launch intent) per
     *  Activity. Activity.getIntent() can keep returning the same intent across
     *  resumes, so each resume's signature is compared against this to tell a real
     *  new intent from a resume of the same intent. Weak-keyed + synchronized so a
     *  destroyed activity's record doesn't leak; the entry is cleared on destroy. */
    private final Map<Activity, String> lastIntentSignatures =
            Collections.synchronizedMap(new WeakHashMap<Activity, String>());
    /** Tracks the most recently created or resumed Activity. Weak-wrapped so a
     *  destroyed Activity never leaks through. Thread-safe via the volatile field. */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private TactileLifecycleDispatcher() {}

    /**
     * Installs the dispatcher on the application. Idempotent — returns the
     * already-installed instance on subsequent calls. Skips work on non-main
     * processes. Registers a {@link DefaultLifecycleObserver} on
     * {@link ProcessLifecycleOwner#get()} so {@code onAppForegrounded} fires on
     * process-level transitions (not per-Activity).
     *
     * @param context Any Context; application context is resolved internally.
     * @return The dispatcher instance.
     */
    @NonNull
    public static TactileLifecycleDispatcher install(@NonNull Context context) {
        // Only a main-process install is stored. On a non-main process every call builds a fresh,
        // unattached dispatcher and resolves verbose logging again.
        Object existing = TactileAndroidRegistry.get(REGISTRY_KEY);
        if (existing instanceof TactileLifecycleDispatcher) {
            return (TactileLifecycleDispatcher) existing;
        }

        // Resolve verbose logging once at install: meta-data first, FLAG_DEBUGGABLE fallback.
        verboseLogging = resolveVerboseLoggingDefault(context);

        // Created before the process check so non-main callers still receive an instance. That
        // instance gets no callbacks and is never registered.
        TactileLifecycleDispatcher dispatcher = new TactileLifecycleDispatcher();
        if (!ProcessUtil.isMainProcess(context)) {
            logD("install skipped (non-main process)");
            return dispatcher;
        }

        // The application context must be an Application for this cast to hold.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(dispatcher);
        app.registerComponentCallbacks(dispatcher);
        // LifecycleRegistry requires addObserver on the main thread. If the app is already
        // started, onStart is replayed to the new observer right away, so onAppForegrounded can
        // fire during install.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(dispatcher);

        TactileAndroidRegistry.register(REGISTRY_KEY, dispatcher);
        logD("install ok — dispatcher@" + Integer.toHexString(System.identityHashCode(dispatcher))
                + " package=" + context.getPackageName());
        return dispatcher;
    }

    /**
     * Overrides the verbose-logging default resolved at install.
     *
     * @param enabled true → {@code Log.d(TAG, ...)} fires for every callback.
     */
    public static void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public void addListener(@NonNull TactileLifecycleListener listener) {
        // addIfAbsent compares with equals, so a listener added twice is called once. Iteration
        // works on a snapshot, so a listener may remove itself mid-dispatch without an exception.
        listeners.addIfAbsent(listener);
        logD("addListener " + listener.getClass().getName() + " (count=" + listeners.size() + ")");
    }

    public void removeListener(@NonNull TactileLifecycleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the most recently created or resumed Activity, or null if there is
     * none (before the first Activity, or after it was destroyed or collected).
     */
    public Activity currentActivity() {
        return currentActivity.get();
    }

    /**
     * Dispatches {@code intent} to registered listeners. Called for an explicit
     * new intent, and from {@link #onActivityResumed(Activity)} when
     * {@code getIntent()} reports a change.
     */
    public void dispatchNewIntent(@NonNull Intent intent) {
        // logD also checks the flag; this guard avoids building describe(), which reads the
        // extras, when logging is off.
        if (verboseLogging) logD("onNewIntent " + describe(intent));
        // Record the signature for the current activity so the next resume with
        // the same intent isn't read as another new intent.
        Activity activity = currentActivity.get();
        // The signature is recorded against the current activity, which may not be the one the
        // intent is for. With no current activity nothing is recorded.
        if (activity != null) lastIntentSignatures.put(activity, signature(intent));
        for (TactileLifecycleListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle state) {
        currentActivity = new WeakReference<>(activity);
        // Record the launch intent as the baseline so the upcoming onActivityResumed
        // (which fires right after created for the same launch intent) doesn't misread
        // it as a new intent.
        Intent launchIntent = activity.getIntent();
        // A null launch intent is stored as the "null" signature.
        lastIntentSignatures.put(activity, signature(launchIntent));
        if (verboseLogging) {
            logD("onActivityCreated " + name(activity)
                    + (state != null ? " (restored)" : "")
                    + " intent=" + describe(launchIntent));
        }
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity, state);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        logD("onActivityStarted " + name(activity));
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Compare the current intent against the last recorded signature for this
        // activity — if they differ, a new intent has arrived.
        Intent intent = activity.getIntent();
        String newSig = signature(intent);
        // An activity with no recorded baseline (e.g. created before install) only records here. A
        // null prevSig never counts as a new intent.
        String prevSig = lastIntentSignatures.put(activity, newSig);
        // Example: launched with VIEW and data x, then the intent is changed to data y. On the
        // next resume the signatures differ, so it is dispatched once. A later resume with y
        // matches and is not dispatched.
        boolean newIntent = prevSig != null && !prevSig.equals(newSig);
        // A changed intent that is null or carries nothing is not dispatched.
        boolean suppressed = newIntent && (intent == null || isBlank(intent));
        if (verboseLogging) logD("onActivityResumed " + name(activity)
                + (newIntent ? (suppressed ? " [NEW INTENT suppressed — blank]" : " [NEW INTENT]") : "")
                + " intent=" + describe(intent));
        if (newIntent && !suppressed) {
            // Listeners get onNewIntent before onActivityResumed for the same resume.
            dispatchNewIntent(intent);
        }
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        logD("onActivityPaused " + name(activity));
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        logD("onActivityStopped " + name(activity));
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {
        logD("onActivitySaveInstanceState " + name(activity));
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        logD("onActivityDestroyed " + name(activity));
        // Listeners run before the record and the current-activity reference are cleared, so
        // currentActivity() can still return this activity inside their callback.
        for (TactileLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
        // Drop the per-activity intent-signature record right away; the weak-keyed
        // map would only purge it lazily after the Activity is collected.
        lastIntentSignatures.remove(activity);
        // The reference is cleared only if this activity is still the current one. After clearing,
        // currentActivity() returns null until another activity is created or resumed, even if
        // other activities remain alive.
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        logD("onConfigurationChanged orientation=" + newConfig.orientation
                + " uiMode=" + newConfig.uiMode);
        for (TactileLifecycleListener listener : listeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        // Map to the equivalent COMPLETE trim level.
        logD("onLowMemory (mapped to TRIM_MEMORY_COMPLETE)");
        for (TactileLifecycleListener listener : listeners) {
            // Listeners see low memory only as onTrimMemory(TRIM_MEMORY_COMPLETE).
            listener.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        logD("onTrimMemory level=" + level);
        for (TactileLifecycleListener listener : listeners) {
            listener.onTrimMemory(level);
        }
    }

    // DefaultLifecycleObserver: fires on process-level foreground/background transition
    // (NOT per-Activity).
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // ProcessLifecycleOwner sends onStart when the first activity starts. It sends onStop only
        // after a short delay once the last one stops, so a rotation does not produce
        // background/foreground events.
        logD("onAppForegrounded (process-level)");
        for (TactileLifecycleListener listener : listeners) {
            listener.onAppForegrounded();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        logD("onAppBackgrounded (process-level)");
        for (TactileLifecycleListener listener : listeners) {
            listener.onAppBackgrounded();
        }
    }

    // === Verbose logging resolution ===

    private static boolean resolveVerboseLoggingDefault(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return resolveVerboseLoggingDefault(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be looked up, verbose logging stays off.
            return false;
        }
    }

    /**
     * Resolution order: meta-data override → {@code FLAG_DEBUGGABLE} of the
     * application.
     */
    static boolean resolveVerboseLoggingDefault(ApplicationInfo appInfo) {
        // containsKey lets an explicit false override a debuggable build. A value that is not
        // stored as a boolean reads as false.
        if (appInfo.metaData != null && appInfo.metaData.containsKey(META_DATA_VERBOSE_LOGGING)) {
            return appInfo.metaData.getBoolean(META_DATA_VERBOSE_LOGGING);
        }
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void logD(String message) {
        if (verboseLogging) Log.d(TAG, message);
    }

    private static String name(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(a));
    }

    // Verbose-logging helpers: surface Intent action + data URI + extras.
    // Defensive — Bundle reads can throw on an unmarshallable view; never let
    // logging take down the dispatcher.
    private static String describe(Intent intent) {
        if (intent == null) return "null";
        return intent.getAction() + " data=" + intent.getDataString() + describeExtras(intent);
    }

    private static String describeExtras(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null || extras.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(" extras={");
            boolean first = true;
            for (String key : extras.keySet()) {
                if (!first) sb.append(",");
                first = false;
                Object v = extras.get(key);
                String vs = v == null ? "null" : v.toString();
                // Long values are cut to 77 characters plus "...", so each logged value is at most
                // 80 characters.
                if (vs.length() > 80) vs = vs.substring(0, 77) + "...";
                sb.append(key).append("=").append(vs);
            }
            sb.append("}");
            return sb.toString();
        } catch (RuntimeException e) {
            return " extras=<unreadable>";
        }
    }

    // True when the intent carries nothing a new-intent dispatch can act on:
    // no action, no data, no categories, and no extras.
    private static boolean isBlank(Intent intent) {
        if (intent.getAction() != null || intent.getDataString() != null) return false;
        // A category alone is enough to make the intent count as carrying something.
        if (intent.getCategories() != null && !intent.getCategories().isEmpty()) return false;
        try {
            Bundle extras = intent.getExtras();
            return extras == null || extras.isEmpty();
        } catch (RuntimeException e) {
            // Unreadable extras are treated as blank.
            return true;
        }
    }

    /** Count of tracked per-activity intent signatures. Visible to tests. */
    int trackedIntentSignatureCountForTests() {
        return lastIntentSignatures.size();
    }

    /**
     * Stable signature for an intent — action + data + categories + sorted
     * extras. Two intents with identical signatures are treated as the
     * same arrival; a different signature means a new intent arrived.
     *
     * <p>A null intent gets the distinct sentinel {@code "null"}.</p>
     */
    private static String signature(Intent intent) {
        if (intent == null) return "null";
        StringBuilder sb = new StringBuilder();
        // A null action or data appends the text "null". Example: VIEW with no data and no extras
        // gives "android.intent.action.VIEW|null".
        sb.append(intent.getAction()).append("|").append(intent.getDataString());
        if (intent.getCategories() != null) {
            for (String c : intent.getCategories()) sb.append("|c:").append(c);
        }
        sb.append(extrasSignature(intent));
        return sb.toString();
    }

    private static String extrasSignature(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // No extras and an empty Bundle both add nothing, so they give the same signature.
            if (extras == null) return "";
            StringBuilder sb = new StringBuilder();
            // Sort keys so two intents with the same extras in different
            // insertion order produce identical signatures.
            List<String> keys = new ArrayList<>(extras.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                Object v = extras.get(key);
                // Values are compared through toString(), so two values count as equal exactly
                // when their string forms match.
                sb.append("|").append(key).append("=").append(v == null ? "null" : v.toString());
            }
            return sb.toString();
        } catch (RuntimeException e) {
            // Unreadable extras: fall back to a stable sentinel so different
            // signatures still distinguish via the other components above.
            return "|<extras-unreadable>";
        }
    }
}
