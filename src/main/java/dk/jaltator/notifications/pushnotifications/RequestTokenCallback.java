/*
 * Receives a device token, or null when the push service could not fetch one.
 */
package dk.jaltator.notifications.pushnotifications;

public interface RequestTokenCallback {
    void onTokenReceived(String token);
}
