/*
 * Wraps NotificationManagerCompat and a push service for the plugin: channels, cancelling, status
 * reporting, and an authorization flow that ends in a RequestAuthorizationCallback. A flag
 * persisted in NotificationPrefs decides whether requestAuthorization may prompt through
 * PermissionRequestCoordinator or only reports the current state. The coordinator clears this flag
 * only when it reports the request as resolved. Every authorization path ends in
 * requestDeviceToken. It does nothing without a callback, reports false with a null token when not
 * granted, and otherwise reports true with the token once the push service returns one.
 */
package dk.jaltator.notifications.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import dk.jaltator.notifications.PermissionRequestCoordinator;
import dk.jaltator.notifications.PushNotificationServiceFactory;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;
import dk.jaltator.notifications.pushnotifications.RequestTokenCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsClient {

    // Request code used to send permission request
    public static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1001;
    private static final String TAG = "NotificationsService";

    private final Context context;
    private final PermissionRequestCoordinator permissionCoordinator;
    private final IPushNotificationService pushNotificationService;
    private RequestAuthorizationCallback callback;
    /**
     * Can be true only on API 33+, where it holds until a resolved permission result; on lower
     * levels it loads as false, so requestAuthorization never prompts there.
     */
    private boolean firstTimeRequest;

    public NotificationsClient(Context context, OnMessageReceivedListener listener, PermissionRequestCoordinator permissionCoordinator) {
        this.context = context;
        this.permissionCoordinator = permissionCoordinator;
        this.pushNotificationService = PushNotificationServiceFactory.createPushNotificationService(context, listener);
        this.firstTimeRequest = loadFirstTimeRequest(context);
    }

    private boolean loadFirstTimeRequest(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("firstTimeRequest", true);
        }
        else {
            return false;
        }
    }

    public void createNotificationChannel(String channelId, String channelName, String channelDescription, int channelImportance) {
        // Channels exist only from API 26, so below that both channel methods do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
            channel.setDescription(channelDescription);
            notificationManagerCompat.createNotificationChannel(channel);
        }
    }

    public void deleteNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            NotificationChannel channel = notificationManagerCompat.getNotificationChannel(channelId);
            // An unknown channel id is ignored instead of being passed to the delete call.
            if (channel != null) {
                notificationManagerCompat.deleteNotificationChannel(channelId);
            }
        }
    }

    /** Cancels every notification posted by this app. */
    public void cancelAllNotifications() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancelAll();
    }

    public void requestAuthorization(RequestAuthorizationCallback callback, Activity activity) {
        // The callback is stored because permission and token results arrive later; a second call
        // replaces the earlier caller's callback.
        this.callback = callback;
        if (!firstTimeRequest) {
            // Request device token and notify on the callback
            requestDeviceToken(areNotificationsEnabled());
        }
        else {
            this.requestAuthorization(activity);
        }
    }

    private void requestAuthorization(Activity activity) {
        // Reached only while firstTimeRequest is true, which loadFirstTimeRequest yields only on
        // API 33+, so the lower-level case does not arise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (this.areNotificationsEnabled()) {
                // Already enabled, so the prompt is skipped; firstTimeRequest stays true and the
                // next call checks again.
                requestDeviceToken(true);
            }
            else {
                permissionCoordinator.requestPermission(activity, new PermissionRequestCoordinator.ResultCallback() {
                    @Override
                    public void onPermissionResult(boolean granted, boolean resolved) {
                        NotificationsClient.this.onPermissionResult(granted, resolved);
                    }
                });
            }
        }
    }

    /** Permission callback. The one-time flag is cleared only once the request has resolved. */
    private void onPermissionResult(boolean granted, boolean resolved) {
        // An unresolved result keeps the flag, so a later call prompts again; the token request
        // still runs with the given grant.
        if (resolved) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
            firstTimeRequest = false;
            sharedPreferences.edit().putBoolean("firstTimeRequest", firstTimeRequest).apply();
        }
        requestDeviceToken(granted);
    }

    public NotificationSettings getNotificationSettings() {
        // Status codes: 0 = not yet asked, 1 = authorized, 2 = denied.
        // System-wide allow/deny, independent of any runtime permission state.
        int authorizationStatus = NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 2;
        // On API 33+ the POST_NOTIFICATIONS runtime permission decides; a denial before the first
        // request has resolved is reported as not yet asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For example, on a fresh API 33 install the check returns DENIED while
            // firstTimeRequest is true, so the status becomes 0; after a resolved denial the flag
            // is false and it stays 2.
            int status = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            int permissionStatus;
            if (status == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 1;
            }
            else if (status == PackageManager.PERMISSION_DENIED) {
                permissionStatus = 2;
            }
            else {
                permissionStatus = 0;
            }
            if (permissionStatus == 2 && firstTimeRequest) {
                permissionStatus = 0;
            }
            // On API 33+ the system-wide value computed above is overwritten, so a granted
            // permission reports 1 even when notifications are switched off for the app.
            authorizationStatus = permissionStatus;
        }
        Map<String, Boolean> channels = getChannelsStatus(context);
        return new NotificationSettings(authorizationStatus, channels);
    }

    public static Map<String, Boolean> getChannelsStatus(Context context) {
        Map<String, Boolean> channels = new HashMap<String, Boolean>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Keyed by channel id, with every channel returned by the manager included; below API
            // 26 the map stays empty.
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : notificationChannels) {
                int importance = channel.getImportance();
                // A blocked channel maps to false.
                boolean status = importance != NotificationManager.IMPORTANCE_NONE;

                // Add to the map
                channels.put(channel.getId(), status);
            }
        }
        return channels;
    }

    public boolean areNotificationsEnabled() {
        return areNotificationsEnabled(context);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // System-wide allow/deny.
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        boolean permissionGranted = true;
        // On API 33+, notifications also require the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            permissionGranted = status == PackageManager.PERMISSION_GRANTED;
        }

        // Both must hold; for example, on API 33 with the app toggle on but POST_NOTIFICATIONS
        // denied, the result is false.
        return notificationsEnabled && permissionGranted;
    }

    public void openNotificationSettings() {
        context.startActivity(buildNotificationSettingsIntent(context));
    }

    static Intent buildNotificationSettingsIntent(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // >= API 26
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        else {
            // Below API 26 the settings screen is addressed by the literal action plus package
            // name and uid extras.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // NEW_TASK is required because the plugin passes an application context, and starting an
        // activity from a non-activity context needs it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void requestDeviceToken(boolean granted) {
        Log.d(TAG, "requestDeviceToken");

        // Without a callback the result has nowhere to go, so the request is abandoned silently.
        if (this.callback == null) {
            Log.d(TAG, "Requesting device token, but callback is null");
            return;
        }

        if (!granted) {
            Log.d(TAG, "Requesting device token, but permission is not granted");
            this.callback.authorizationCallback(false, null);
            return;
        }
        // The token arrives asynchronously through the push service.
        this.pushNotificationService.requestToken(new RequestTokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                Log.d(TAG, "Received device token: " + token);
                // Reads callback at delivery time, so if requestAuthorization ran again meanwhile,
                // the newer callback receives this token.
                NotificationsClient.this.callback.authorizationCallback(true, token);
            }
        });
    }
}
