package dk.jaltator.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dk.jaltator.notifications.client.NotificationsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequences runtime notification-permission prompts through {@link PermissionRelayActivity}.
 *
 * <p>At most one relay is in flight: requests arriving while one is pending only queue their
 * callback, and all queued callbacks receive the same result. If the relay does not come up within
 * {@link #RELAY_LAUNCH_TIMEOUT_MS}, a watchdog closes the request with the live enabled state.
 */
public class PermissionRequestCoordinator {

    private static final String TAG = "TactileNotifications";

    /** How long the relay may take to be created before the request is closed by the watchdog. */
    static final long RELAY_LAUNCH_TIMEOUT_MS = 5_000;

    public interface ResultCallback {
        /**
         * @param granted whether notifications are permitted
         * @param attempted true when the relay answered; false when the relay never came up and
         *        the result is the current enabled state
         */
        void onPermissionResult(boolean granted, boolean attempted);
    }

    // The coordinator whose request the relay answers; read by the relay on the main thread.
    private static volatile PermissionRequestCoordinator active;

    private final Context context;
    private final Handler handler;
    private final Runnable watchdog;

    // All state below is guarded by `synchronized (this)`.
    private final List<ResultCallback> pendingCallbacks = new ArrayList<>();
    private boolean pending = false;
    private boolean relayCreated = false;

    public PermissionRequestCoordinator(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        // One Runnable instance, so removeCallbacks cancels exactly the posted watchdog.
        watchdog = new Runnable() {
            @Override
            public void run() {
                onWatchdogFired();
            }
        };
    }

    static PermissionRequestCoordinator activeCoordinator() {
        return active;
    }

    /**
     * @param activity the activity to launch the relay from, or null to launch it from the
     *        application context
     */
    public void requestPermission(Activity activity, ResultCallback callback) {
        synchronized (this) {
            // Queued before the pending check, so a joining caller gets the in-flight request's
            // result.
            pendingCallbacks.add(callback);
            if (pending) {
                return; // Joins the request already in flight
            }
            pending = true;
            relayCreated = false;
            // A newer coordinator overwrites this field; the relay then reports only to that one.
            active = this;
        }
        // Launched outside the lock.
        launchViaRelay(activity);
    }

    private void launchViaRelay(Activity activity) {
        Context launchContext = (activity != null) ? activity : context;
        Intent relay = new Intent(launchContext, PermissionRelayActivity.class);
        if (activity == null) {
            // Starting from a non-activity context requires a new task.
            relay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A failed launch is only logged; the watchdog posted below still closes the request after
        // five seconds.
        try {
            launchContext.startActivity(relay);
        } catch (Exception e) {
            Log.w(TAG, "Failed to launch permission relay: " + e);
        }

        handler.postDelayed(watchdog, RELAY_LAUNCH_TIMEOUT_MS);
    }

    void onRelayCreated() {
        synchronized (this) {
            relayCreated = true;
        }
        // Only cancels the watchdog; the request stays pending until the relay reports.
        handler.removeCallbacks(watchdog);
    }

    void onRelayResult(boolean granted) {
        finalizeResult(granted, true);
    }

    private void onWatchdogFired() {
        synchronized (this) {
            // Once the relay is up its result decides, so the watchdog stands down.
            if (!pending || relayCreated) {
                return;
            }
        }
        finalizeResult(NotificationsClient.areNotificationsEnabled(context), false);
    }

    private void finalizeResult(boolean granted, boolean attempted) {
        List<ResultCallback> callbacks;
        synchronized (this) {
            // Makes delivery happen once: whichever of relay and watchdog arrives second returns
            // here.
            if (!pending) {
                return; // Already resolved
            }
            pending = false;
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            // Cleared only if it still points here, so a newer coordinator's request stays
            // reachable.
            if (active == this) {
                active = null;
            }
        }
        handler.removeCallbacks(watchdog);
        // Callbacks run outside the lock, so they may call requestPermission again without
        // deadlocking.
        for (ResultCallback closure : callbacks) {
            closure.onPermissionResult(granted, attempted);
        }
    }
}
