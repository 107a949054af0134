package dk.jaltator.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import dk.jaltator.android.lifecycle.TactileAndroidRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Android's and the Unity engine's part in a run under Robolectric: starts the app as Android does, launches
 * the game, answers the permission dialog, delivers pushes, taps and swipes, and records what reaches Unity.
 */
public final class Host {
    public static final String AUTHORITY = "dk.jaltator.beebrilliantblast.androidx-startup";

    public final Application app = RuntimeEnvironment.getApplication();
    final List<String> unityMessages = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;
    private boolean gameStarted;
    private boolean gameResumed;

    /**
     * Clears what App Startup and the plug-in keep in statics from an earlier test in this JVM, then starts
     * InitializationProvider, as Android does before any activity. Returns the registry's "notifications".
     */
    public TactileNotificationsPlugin start() throws Exception {
        setStatic(AppInitializer.class, "sInstance", null);
        Method reset = TactileAndroidRegistry.class.getDeclaredMethod("resetForTests");
        reset.setAccessible(true);
        reset.invoke(null);
        ((Collection<?>) getStatic(TactileFirebaseMessagingService.class, "listeners")).clear();
        setStatic(TactileNotificationsPlugin.class, "isProcessForegrounded", false);
        setStatic(TactileNotificationsPlugin.class, "hasResumedHostActivity", false);
        setStatic(PermissionRequestCoordinator.class, "active", null);
        UnityPlayer.currentActivity = null;
        UnityGateway.setInstanceForTests(new UnityGateway() {
            @Override
            protected void deliver(String gameObjectName, String methodName, String parameter) {
                unityMessages.add(gameObjectName + "." + methodName + " " + parameter);
                super.deliver(gameObjectName, methodName, parameter);
            }
        });
        Robolectric.setupContentProvider(InitializationProvider.class, AUTHORITY);
        return (TactileNotificationsPlugin) TactileAndroidRegistry.get(TactileNotificationsInitializer.REGISTRY_KEY);
    }

    /** The launcher starts the game activity with {@code intent} (the launch intent when null). */
    public UnityPlayerActivity launchGame(Intent intent) {
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        game = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        gameStarted = gameResumed = true;
        return game.get();
    }

    /** The game leaves the screen; ProcessLifecycleOwner reports the background after its delay. */
    public void backgroundGame() {
        if (gameResumed) game.pause();
        if (gameStarted) game.stop();
        gameStarted = gameResumed = false;
        idle(Duration.ofSeconds(1));
    }

    /** Brings the running game back with {@code intent}, as Android does for a CLEAR_TOP | SINGLE_TOP launch. */
    void bringBackGame(Intent intent) {
        if (gameResumed) game.pause();
        game.newIntent(intent);
        if (!gameStarted) game.restart();
        game.resume();
        gameStarted = gameResumed = true;
    }

    /** The relay activity that the plug-in started comes up, and the user answers its dialog. */
    void answerPermissionDialog(boolean grant) {
        Intent relayIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<PermissionRelayActivity> controller =
                Robolectric.buildActivity(PermissionRelayActivity.class, relayIntent).setup();
        PermissionRelayActivity relay = controller.get();
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        relay.onRequestPermissionsResult(shadowOf(relay).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {answer});
        // The relay has finished: Android takes it down, and the dialog it started is gone.
        controller.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        idle(Duration.ZERO);
    }

    /** Firebase Cloud Messaging delivers a message with {@code payload} as its "notification" field. */
    void push(String payload) {
        push("notification", payload);
    }

    /** Firebase Cloud Messaging delivers a message whose data holds {@code key}. */
    void push(String key, String value) {
        RemoteMessage message = new RemoteMessage.Builder("device").setMessageId("m-" + System.nanoTime())
                .addData(key, value).build();
        Robolectric.setupService(TactileFirebaseMessagingService.class).onMessageReceived(message);
        idle(Duration.ZERO);
    }

    /** The app's analytics backend setting, application meta-data in the manifest. */
    String analyticsUrl() throws PackageManager.NameNotFoundException {
        return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("dk.jaltator.notifications.ANALYTICS_URL");
    }

    NotificationManager notificationManager() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The newest notification in the shade (ids increase), or null. */
    StatusBarNotification latest() {
        StatusBarNotification latest = null;
        for (StatusBarNotification shown : notificationManager().getActiveNotifications()) {
            if (latest == null || shown.getId() > latest.getId()) latest = shown;
        }
        return latest;
    }

    /** The user taps the newest notification: it leaves the shade, and its content intent starts the game. */
    Intent tapLatest() throws Exception {
        StatusBarNotification tapped = latest();
        notificationManager().cancel(tapped.getId());
        tapped.getNotification().contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user swipes the newest notification away: it leaves the shade and its delete intent is sent. */
    void swipeLatest() throws Exception {
        StatusBarNotification swiped = latest();
        notificationManager().cancel(swiped.getId());
        // Android delivers the delete intent to the receiver that the manifest declares for it.
        Intent deleted = shadowOf(swiped.getNotification().deleteIntent).getSavedIntent();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(deleted, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, deleted);
        }
    }

    /** Takes the game down at the end of a test, so that ProcessLifecycleOwner's counts start from nothing. */
    public void finish() {
        if (game != null) backgroundGame();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until {@code done} holds, while work on other threads goes on. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
