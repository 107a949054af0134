package dk.jaltator.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaltator.notifications.analytics.AnalyticsService;
import dk.jaltator.notifications.client.Notification;
import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.images.ImageDownloader;
import dk.jaltator.notifications.logging.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Service class that handles push notifications received by Firebase Cloud Messaging (FCM).
 *
 * <p>This class extends {@link FirebaseMessagingService} and customizes the behavior for handling
 * incoming FCM messages in the Tactile Notifications plugin. It performs the following tasks:
 * <ul>
 *   <li>Handles incoming push notifications.</li>
 *   <li>Downloads and processes notification images (if available).</li>
 *   <li>Displays custom notifications.</li>
 *   <li>Provides an interface for listeners to receive notification messages.</li>
 * </ul>
 */
public class TactileFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    // Identifier for the notification channel used for generic notifications.
    // This can be any arbitrary text.
    private static final String CHANNEL_ID = "default_channel";
    private static final String CHANNEL_NAME = "Default Channel"; // Human-readable channel name
    private static final String CHANNEL_DESCRIPTION = "Generic notifications"; // Description of the notification channel

    private AnalyticsService analyticsService = new AnalyticsService(); // Service to handle analytics related to notifications

    /**
     * Static, so registrations last for the process and span service instances; a listener equal
     * to one already added is kept once.
     */
    private static final Set<OnMessageReceivedListener> listeners = new HashSet<>();

    /**
     * Static method to add a listener that will be notified when a message is received.
     *
     * @param listener The listener to be added.
     */
    public static void addMessageReceivedListener(OnMessageReceivedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any message is handled, so CHANNEL_ID exists when notify is called.
        createNotificationChannel(); // Ensure the notification channel is created.
    }

    /**
     * Called when a message is received from FCM.
     *
     * @param remoteMessage The message sent by FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages carrying this data key are dropped before logging, listeners, analytics or
        // display.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            Logger.debug("Received AppsFlyer uninstall tracking notification - silently ignoring");
            return;
        }

        // Log message details for debugging purposes
        Logger.debug("--- Notification Received ---"
                + "\nFrom: " + remoteMessage.getFrom()
                + "\nMessage ID: " + remoteMessage.getMessageId()
                + "\nMessage Type: " + remoteMessage.getMessageType()
                + "\nTo: " + remoteMessage.getTo()
                + "\nCollapse Key: " + remoteMessage.getCollapseKey()
                + "\nSent Time: " + remoteMessage.getSentTime()
                + "\nTTL: " + remoteMessage.getTtl()
                + "\nData: " + remoteMessage.getData()
                + "\n---------------------------------");

        // Only the "notification" data field is read; without it nothing is shown.
        String payload = remoteMessage.getData().get("notification");
        if (payload != null) {
            Notification notification = Notification.from(payload);

            // Foreground delivery goes to listeners only: no analytics event and no status-bar
            // notification.
            if (TactileNotificationsPlugin.isInForeground()) {
                // Send to listener if app is in foreground
                for (OnMessageReceivedListener listener : listeners) {
                    listener.onMessageReceived(notification);
                }
            } else {
                // Send analytics event if app is in background
                analyticsService.sendEvent(getApplicationContext(),
                        "ANDROID",
                        notification.id,
                        notification.installId,
                        new AnalyticsService.AnalyticsCallback() {
                            @Override
                            public void onSuccess() {
                                Logger.debug("Analytics request successful");
                            }

                            @Override
                            public void onFailure() {
                                Logger.error("Analytics request failed", null);
                            }
                        });

                // Handle image download if an image URL is provided
                if (notification.containsImageUrl()) {
                    ImageDownloader imageDownloader = new ImageDownloader();
                    imageDownloader.downloadImage(getApplicationContext(), notification.getImageUrl(),
                            new ImageDownloader.ImageDownloadCallback() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    showNotification(notification, payload, bitmap);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Logger.error("Failed to download image", e);
                                    showNotification(notification, payload, null);
                                }
                            });
                } else {
                    showNotification(notification, payload, null);
                }
            }

        } else {
            Logger.debug("No notification data found. You might want to check the data payload you are sending.");
        }

    }

    /**
     * Creates the notification channel (required for Android 8.0 and above).
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26; below that the builder priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel with specified name and importance
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.canShowBadge();
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel); // Register the channel
            }
        }
    }

    /**
     * Displays the notification with an optional image.
     *
     * @param notification The notification object containing notification data.
     * @param payload The payload string for the notification.
     * @param bitmap The optional image bitmap to display in the notification.
     */
    private void showNotification(Notification notification, String payload, Bitmap bitmap) {
        // Check notification permission for Android 13+
        // On API 33 and later without POST_NOTIFICATIONS, nothing is stored or posted; below 33 no
        // check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Allocate the payload store entry first: its Android id keys the content and delete intents.
        NotificationPayloadStore payloadStore = new NotificationPayloadStore(this);
        int androidNotificationId = payloadStore.nextAndroidNotificationId();
        // Stored before posting so a tap or swipe can find the entry. Keyed by notification.id, so
        // two messages with the same id share one entry while getting distinct Android ids.
        payloadStore.putPending(notification.id, androidNotificationId, payload, System.currentTimeMillis());

        PendingIntent contentIntent = NotificationTapIntents.contentIntent(
                this,
                androidNotificationId,
                payload
        );
        // The delete intent carries only the payload id; the content intent carries the full
        // payload JSON.
        PendingIntent deleteIntent = NotificationTapIntents.deleteIntent(this, androidNotificationId, notification.id);

        // Resolve the small icon by name (0 if missing) and fall back to the app icon.
        int smallIcon = getIdentifier(this, "drawable", "notification_icon_small");
        if (smallIcon == 0) {
            smallIcon = getApplicationInfo().icon;
            Log.w(TAG, "notification_icon_small drawable not found; falling back to applicationInfo.icon. Ship a notification_icon_small drawable for proper status-bar rendering.");
        }

        // Auto-cancel removes the entry from the shade on tap, which is what lets
        // consumeTappedPayload find the tapped one by its absence. The full-screen intent reuses
        // the content intent and its payload.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(contentIntent, true);

        if (notification.title != null) {
            notificationBuilder.setContentTitle(notification.title);
        }

        if (notification.body != null) {
            notificationBuilder.setContentText(notification.body);
        }

        if (notification.header != null) {
            notificationBuilder.setSubText(notification.header);
        }

        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null);
            notificationBuilder.setStyle(bigPictureStyle);
            notificationBuilder.setLargeIcon(bitmap);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The same id is stored as androidId, which consumeTappedPayload matches against the
        // active ids.
        notificationManager.notify(androidNotificationId, notificationBuilder.build());
    }

    /**
     * Helper method to resolve resource identifiers (e.g., drawables).
     *
     * @param context The context used to resolve the resource.
     * @param resourceType The type of resource (e.g., "drawable").
     * @param resourceName The name of the resource.
     * @return The resource ID, or 0 if not found.
     */
    private static int getIdentifier(Context context, String resourceType, String resourceName) {
        String packageName = context.getPackageName();
        // A fully qualified name, so the type and package arguments are null; 0 when no such
        // resource exists.
        return context.getResources().getIdentifier(packageName + ":" + resourceType + "/" + resourceName, null, null);
    }
}
