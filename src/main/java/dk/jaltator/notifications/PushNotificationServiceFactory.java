/*
 * Builds the push service the plug-in uses. It registers the caller's listener with
 * TactileFirebaseMessagingService for pushes that arrive in the foreground, and returns an
 * IPushNotificationService whose requestToken asks Firebase Cloud Messaging for this device's
 * token and passes the answer to the callback.
 */
package dk.jaltator.notifications;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.logging.Logger;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;
import dk.jaltator.notifications.pushnotifications.RequestTokenCallback;

/** Creates the push service: Firebase Cloud Messaging, which delivers through TactileFirebaseMessagingService. */
public final class PushNotificationServiceFactory {
    private PushNotificationServiceFactory() {}

    public static IPushNotificationService createPushNotificationService(Context context, OnMessageReceivedListener listener) {
        // Pushes that arrive while the game is in the foreground go to this listener.
        TactileFirebaseMessagingService.addMessageReceivedListener(listener);
        return new IPushNotificationService() {
            @Override
            public void requestToken(final RequestTokenCallback callback) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch is logged with its cause before the callback runs.
                        if (!task.isSuccessful()) {
                            Logger.error("Fetching the device token failed", task.getException());
                        }
                        // The callback runs whether the fetch succeeds or fails. A failure passes
                        // null instead of a token, so callers must treat null as having no token.
                        callback.onTokenReceived(task.isSuccessful() ? task.getResult() : null);
                    }
                });
            }
        };
    }
}
