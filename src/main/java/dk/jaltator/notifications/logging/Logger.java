/*
 * Writes debug and error messages to Android's log under one fixed tag.
 */
package dk.jaltator.notifications.logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "TactileNotifications";

    private Logger() {}

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
