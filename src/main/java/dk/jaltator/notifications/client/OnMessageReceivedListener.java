package dk.jaltator.notifications.client;

/** Receives the push notifications that arrive while the game is in the foreground. */
public interface OnMessageReceivedListener {
    void onMessageReceived(Notification notification);
}
