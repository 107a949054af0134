package dk.jaltator.notifications;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Single chokepoint for UnityPlayer access. Production code reads the current activity and posts messages
 * to the Unity scene through this gateway. Tests may replace the instance with a subclass.
 */
public class UnityGateway {

    private static final String TAG = "TactileNotifications";

    /**
     * volatile so an instance swapped by tests is seen by every thread.
     */
    private static volatile UnityGateway instance = new UnityGateway();

    /** Handler dispatching UnitySendMessage onto the main thread. Initialised lazily on the first off-UI send. */
    private volatile Handler mainThreadHandler;

    public static UnityGateway getInstance() {
        return instance;
    }

    static void setInstanceForTests(UnityGateway gateway) {
        instance = gateway;
    }

    /**
     * Returns the activity Unity is currently bound to, or null when UnityPlayer is unavailable or has no
     * current activity. Catches Throwable so a missing UnityPlayer degrades to null instead of crashing.
     */
    public Activity getCurrentActivity() {
        try {
            // Reading the static field loads UnityPlayer, which can throw an Error when Unity is
            // absent; Throwable covers errors as well as exceptions.
            return UnityPlayer.currentActivity;
        } catch (Throwable t) {
            Log.w(TAG, "UnityPlayer unavailable: " + t);
            return null;
        }
    }

    /**
     * Sends a message to the Unity scene. Callers may run off the UI thread; in that case the send is
     * posted onto the Android main looper.
     */
    public void sendMessage(final String gameObjectName, final String methodName, final String parameter) {
        // On the main thread the send is synchronous. From other threads it is queued, so it runs
        // after the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(gameObjectName, methodName, parameter);
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                deliver(gameObjectName, methodName, parameter);
            }
        });
    }

    /** Forwards to UnityPlayer.UnitySendMessage. Overridable so tests can record the send without loading Unity. */
    protected void deliver(String gameObjectName, String methodName, String parameter) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter);
        } catch (Throwable t) {
            // A failed send is only logged, and the message is lost.
            Log.w(TAG, "UnitySendMessage failed: " + t);
        }
    }

    private Handler mainHandler() {
        if (mainThreadHandler == null) {
            // Bound to the main looper whatever the calling thread, so the lazily built handler
            // always posts to the UI thread.
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return mainThreadHandler;
    }
}
