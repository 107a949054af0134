/*
 * Bridges Android notification state to a Unity scene. Lifecycle callbacks from the dispatcher
 * update two static foreground flags. For the game host activity, they also move a tapped
 * notification from the launch intent or the payload store into the last-opened slot that
 * getLastNotificationOpened serialises. initialize must run before the methods that use
 * notificationsClient without a null check, such as requestAuthorization and the channel and
 * settings calls; clearAllNotifications tolerates it being absent. Authorization results and
 * foreground messages go as JSON to the NotificationsListener game object through UnityGateway.
 */
package dk.jaltator.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.jaltator.android.lifecycle.TactileLifecycleDispatcher;
import dk.jaltator.notifications.client.Notification;
import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.client.RequestAuthorizationCallback;
import dk.jaltator.notifications.utils.HtmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TactileNotificationsPlugin implements OnMessageReceivedListener, RequestAuthorizationCallback {
    private static final String TAG = "TactileNotifications";
    /**
     * Reuses NotificationTapIntents.EXTRA_PAYLOAD as the intent extra name, so both classes refer
     * to one key.
     */
    private static final String NOTIFICATION_KEY = NotificationTapIntents.EXTRA_PAYLOAD;
    private static final String GAME_OBJECT_NAME = "NotificationsListener";

    // Process-wide host lifecycle signals.
    private static volatile boolean isProcessForegrounded = false;
    /**
     * Static and volatile, so isInForeground reads one state across plugin instances and threads;
     * it needs both flags true, so a foregrounded process whose host activity has paused counts as
     * background.
     */
    private static volatile boolean hasResumedHostActivity = false;

    private final Context context;
    private final TactileNotificationsLifecycleListener lifecycleListener;
    private final NotificationPayloadStore payloadStore;
    private final PermissionRequestCoordinator permissionCoordinator;

    private TactileLifecycleDispatcher dispatcher;
    private NotificationsClient notificationsClient;
    /**
     * Set only by handleNotification and never reset to null here, so it keeps the last opened
     * notification until a newer one replaces it.
     */
    private Notification notification = null;

    public TactileNotificationsPlugin(Context context) {
        // Keeps the application context, so the plugin, store and coordinator hold no reference to
        // the activity that was passed in.
        this.context = context.getApplicationContext();
        this.lifecycleListener = new TactileNotificationsLifecycleListener(this);
        this.payloadStore = new NotificationPayloadStore(this.context);
        this.permissionCoordinator = new PermissionRequestCoordinator(this.context);
    }

    /** Holds the dispatcher for activity lookup and registers the lifecycle listener with it. */
    void attach(TactileLifecycleDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        dispatcher.addListener(lifecycleListener);
    }

    public static boolean isInForeground() {
        return isProcessForegrounded && hasResumedHostActivity;
    }

    void onAppForegrounded() {
        isProcessForegrounded = true;
    }

    void onAppBackgrounded() {
        isProcessForegrounded = false;
    }

    void onHostActivityCreated(Activity activity) {
        if (!isGameHostActivity(activity)) return;
        // Create and resume both run this; because consumption strips the extra, the resume pass
        // after create does not reopen the same intent payload, though it polls the store again.
        handleNotification(activity, activity.getIntent());
    }

    void onHostActivityResumed(Activity activity) {
        if (!isGameHostActivity(activity)) return;
        hasResumedHostActivity = true;
        handleNotification(activity, activity.getIntent());
    }

    void onHostActivityPaused(Activity activity) {
        if (!isGameHostActivity(activity)) return;
        hasResumedHostActivity = false;
    }

    void onHostNewIntent(Intent intent) {
        // Without an attached dispatcher the activity is null, so the extra is still removed but
        // the stripped intent is not written back with setIntent.
        handleNotification(dispatcher != null ? dispatcher.currentActivity() : null, intent);
    }

    // Only the current Unity activity counts as the game host; the permission relay activity never does.
    // When Unity has no current activity yet, any activity is accepted.
    private boolean isGameHostActivity(Activity activity) {
        if (activity instanceof PermissionRelayActivity) return false;
        Activity current = UnityGateway.getInstance().getCurrentActivity();
        // For example, before Unity binds an activity current is null and every non-relay activity
        // qualifies.
        return current == null || current == activity;
    }

    /**
     * Reconciles the activity's launch signal with the payload store: a notification carried by the intent is
     * consumed (intent extra removed), retained as last-opened and marked opened; otherwise the next tapped
     * payload from the store, if any, becomes the last-opened notification.
     */
    private void handleNotification(Activity activity, Intent intent) {
        if (hasNotification(intent)) {
            Notification consumed = consumeIntentNotification(activity, intent);
            // A present but unparseable extra yields null here, and the method falls through to
            // the store instead of returning.
            if (consumed != null) {
                notification = consumed;
                payloadStore.markOpened(consumed.id);
                return;
            }
        }
        // A null result means nothing was tapped, and the previously opened notification stays in
        // place.
        String tapped = payloadStore.consumeTappedPayload(NotificationPayloadStore.activeAndroidIds(context));
        if (tapped != null) {
            Notification parsed = parseNotification(tapped);
            if (parsed != null) notification = parsed;
        }
    }

    /** Consumes the notification payload from the activity intent, or returns null. Tolerant of malformed input. */
    private Notification consumeIntentNotification(Activity activity, Intent intent) {
        String raw = intent.getStringExtra(NOTIFICATION_KEY);
        // The extra is removed before parsing, so a malformed payload is dropped and not retried
        // on the next resume.
        intent.removeExtra(NOTIFICATION_KEY);
        // Writing the stripped intent back makes later getIntent calls, such as on resume, see no
        // payload.
        if (activity != null) activity.setIntent(intent);
        return parseNotification(raw);
    }

    private static Notification parseNotification(String raw) {
        if (raw == null) return null;
        try {
            Notification parsed = Notification.from(HtmlUtils.fromHtml(raw));
            // A payload without an id is rejected, which sends handleNotification on to the store.
            if (parsed == null || parsed.id == null) return null;
            // Flags the notification as opened in its data map; when data is null the flag is
            // skipped and the notification is still returned.
            if (parsed.data != null) parsed.data.put("wasOpened", "true");
            return parsed;
        } catch (Exception e) {
            // Any exception from HTML decoding or parsing is logged and turned into null rather
            // than propagated.
            Log.w(TAG, "Dropping unparseable notification payload: " + e);
            return null;
        }
    }

    private static boolean hasNotification(Intent intent) {
        return intent != null && intent.hasExtra(NOTIFICATION_KEY);
    }

    public void initialize() {
        notificationsClient = new NotificationsClient(context, this, permissionCoordinator);
    }

    public void requestAuthorization() {
        // The activity may be null when neither Unity nor the dispatcher has one; it is passed
        // through as is.
        notificationsClient.requestAuthorization(this, resolveHostActivity());
    }

    /**
     * Resolves the host activity for permission dispatch: Unity's current activity, falling back to the
     * dispatcher-tracked activity. null when neither is available.
     */
    private Activity resolveHostActivity() {
        Activity unityActivity = UnityGateway.getInstance().getCurrentActivity();
        if (unityActivity != null) return unityActivity;
        return dispatcher != null ? dispatcher.currentActivity() : null;
    }

    @Override
    public void authorizationCallback(boolean granted, String deviceToken) {
        Map<String, Object> result = new HashMap<>();
        result.put("granted", granted);
        result.put("deviceToken", deviceToken);
        JSONObject jsonObject = new JSONObject(result);
        UnityGateway.getInstance().sendMessage(GAME_OBJECT_NAME, "AuthorizationResult", jsonObject.toString());
    }

    public String getLastNotificationOpened() {
        if (notification == null) {
            return null;
        }
        return notification.toJson();
    }

    public void createNotificationChannel(String channelId, String channelName, String channelDescription, int channelImportance) {
        notificationsClient.createNotificationChannel(channelId, channelName, channelDescription, channelImportance);
    }

    public void deleteNotificationChannel(String channelId) {
        notificationsClient.deleteNotificationChannel(channelId);
    }

    public void openNotificationSettings() {
        notificationsClient.openNotificationSettings();
    }

    public boolean areNotificationsEnabled() {
        return notificationsClient.areNotificationsEnabled();
    }

    @Override
    public void onMessageReceived(Notification notification) {
        // While the host is not in the foreground the message is dropped and not queued.
        if (notification == null || !isInForeground()) return;
        String msgString = notification.toJson();
        UnityGateway.getInstance().sendMessage(GAME_OBJECT_NAME, "NotificationReceived", msgString);
    }

    public String getNotificationSettings() {
        return notificationsClient.getNotificationSettings().toJson();
    }

    /** Cancels all notifications this app owns and sweeps pending payloads to dismissed. */
    public void clearAllNotifications() {
        if (notificationsClient != null) {
            notificationsClient.cancelAllNotifications();
        }
        // The store is swept even when initialize has not run and no client exists.
        payloadStore.sweepPendingToDismissed();
    }
}
