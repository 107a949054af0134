package dk.jaltator.notifications.pushnotifications;

/** The push service that delivers notifications to this device and names it with a token. */
public interface IPushNotificationService {
    void requestToken(RequestTokenCallback callback);
}
