package dk.jaltator.notifications.client;

/** Answer to requestAuthorization: whether notifications are allowed, and the device token if so. */
public interface RequestAuthorizationCallback {
    void authorizationCallback(boolean granted, String deviceToken);
}
