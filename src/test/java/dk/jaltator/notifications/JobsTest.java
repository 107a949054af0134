/*
 * Drives TactileNotificationsPlugin end to end through Host. The tests cover App Startup
 * registration, the permission flow and its watchdog, pushes in the foreground and background,
 * taps and swipes, channels, settings and clearing. Each test starts from Host.start's reset and
 * ends with host.finish, so ProcessLifecycleOwner and the plug-in's statics do not carry over
 * between tests. Results are read from the messages that reach Unity, the notification shade, the
 * payload store, the analytics backend and the activities that get started.
 */
package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;

import backend.AnalyticsBackend;

import dk.jaltator.android.lifecycle.TactileAndroidRegistry;
import dk.jaltator.android.lifecycle.TactileLifecycleDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The plug-in's jobs, each started as Android, Firebase or the game's scripts start it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The body holds an HTML entity, so tests can tell the raw text shown in the shade (&amp;)
     * from the decoded text the game gets (&). data.level checks the nested map.
     */
    private static final String PAYLOAD = "{\"id\":\"n-1\",\"installId\":\"i-1\",\"title\":\"Lives full\","
            + "\"body\":\"Come &amp; play\",\"header\":\"Bee\",\"data\":{\"level\":\"12\"}}";

    private final Host host = new Host();
    private TactileNotificationsPlugin plugin;

    @Before
    public void start() throws Exception {
        // Host.start returns whatever the registry holds under the plug-in's key; on the main
        // process the tests expect it to be non-null.
        plugin = host.start();
    }

    @After
    public void finish() {
        // Taking the game down here keeps ProcessLifecycleOwner's counts from leaking into the
        // next test.
        host.finish();
    }

    private void grantPermission() {
        // Tests that skip this run without the permission granted, which
        // pushInBackgroundWithoutPermissionPostsNothing relies on.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String payload(String id) {
        // "n-1" appears only in the id field, so payload("n-2") changes just the id.
        return PAYLOAD.replace("n-1", id);
    }

    @Test
    public void startupRegistersDispatcherAndAttachedPlugin() throws Exception {
        assertTrue(TactileAndroidRegistry.get("lifecycle") instanceof TactileLifecycleDispatcher);
        assertNotNull(plugin);
        host.launchGame(null);
        // Startup attached the plug-in before any activity existed, so it sees the game resume
        // without initialize() being called.
        assertTrue("attached plug-in sees the game resume", TactileNotificationsPlugin.isInForeground());
    }

    @Test
    public void startupOnNonMainProcessInstallsNothing() throws Exception {
        Class<?> processUtil = Class.forName("dk.jaltator.android.lifecycle.ProcessUtil");
        // A process name with ":worker" after the package name marks a secondary process; there,
        // startup installs neither the plug-in nor the dispatcher.
        Host.setStatic(processUtil, "processNameOverrideForTests", host.app.getPackageName() + ":worker");
        try {
            assertNull(host.start());
            assertNull(TactileAndroidRegistry.get("lifecycle"));
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests seeing the
            // secondary process.
            Host.setStatic(processUtil, "processNameOverrideForTests", null);
        }
    }

    @Test
    public void authorizationGrantedAnswersWithDeviceToken() throws Exception {
        host.launchGame(null);
        plugin.initialize();
        plugin.requestAuthorization();
        // Host brings up the relay activity the plug-in started and answers the dialog for the
        // user.
        host.answerPermissionDialog(true);
        // Exactly one AuthorizationResult reaches NotificationsListener. Its parameter, after the
        // first space, is JSON holding granted and deviceToken.
        assertEquals(1, host.unityMessages.size());
        String message = host.unityMessages.get(0);
        assertTrue(message, message.startsWith("NotificationsListener.AuthorizationResult "));
        JSONObject result = new JSONObject(message.substring(message.indexOf(' ') + 1));
        assertTrue(result.getBoolean("granted"));
        // A granted permission comes with a non-empty device token.
        assertFalse(result.getString("deviceToken").isEmpty());
    }

    @Test
    public void authorizationDeniedIsAskedOnce() throws Exception {
        host.launchGame(null);
        plugin.initialize();
        plugin.requestAuthorization();
        host.answerPermissionDialog(false);
        // A second request after a denial starts no relay activity, but Unity still gets an
        // answer. That makes two messages, both with granted false.
        plugin.requestAuthorization();
        // Runs any answer posted to the main looper before the checks.
        Host.idle(Duration.ZERO);
        assertNull("no second prompt", shadowOf(host.app).getNextStartedActivity());
        assertEquals(2, host.unityMessages.size());
        for (String message : host.unityMessages) {
            assertTrue(message, message.contains("\"granted\":false"));
        }
    }

    @Test
    public void authorizationWatchdogAnswersWhenRelayNeverComesUp() throws Exception {
        host.launchGame(null);
        plugin.initialize();
        plugin.requestAuthorization();
        // Nothing brings the relay up. Once RELAY_LAUNCH_TIMEOUT_MS has passed, the watchdog
        // answers with a denial so the game is not left waiting.
        Host.idle(Duration.ofMillis(PermissionRequestCoordinator.RELAY_LAUNCH_TIMEOUT_MS));
        assertEquals(1, host.unityMessages.size());
        assertTrue(host.unityMessages.get(0).contains("\"granted\":false"));
    }

    @Test
    public void authorizationAlreadyEnabledDoesNotPrompt() throws Exception {
        grantPermission();
        host.launchGame(null);
        plugin.initialize();
        plugin.requestAuthorization();
        Host.idle(Duration.ZERO);
        // When the permission is already held, no relay starts and the answer is granted true.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.unityMessages.get(0).contains("\"granted\":true"));
    }

    @Test
    public void pushWhilePlayingGoesToTheGameOnly() throws Exception {
        grantPermission();
        host.launchGame(null);
        plugin.initialize();
        // With the game playing, a push with a notification field goes to the game as
        // NotificationReceived. Pushes with the af-uinstall-tracking key or an unrelated key add
        // nothing.
        host.push(PAYLOAD);
        host.push("af-uinstall-tracking", "1");
        host.push("other", "1");
        assertEquals(1, host.unityMessages.size());
        String message = host.unityMessages.get(0);
        assertTrue(message, message.startsWith("NotificationsListener.NotificationReceived "));
        assertEquals("n-1", new JSONObject(message.substring(message.indexOf(' ') + 1)).getString("id"));
        // Nothing is posted to the shade while the game is playing.
        assertNull(host.latest());
    }

    @Test
    public void pushInBackgroundIsShownStoredAndReported() throws Exception {
        grantPermission();
        // The backend is reached at the manifest's analytics URL, and try-with-resources closes it
        // even when an assertion fails.
        try (AnalyticsBackend backend = new AnalyticsBackend(host.analyticsUrl())) {
            // No game has been launched, so the push is handled as a background push.
            host.push(PAYLOAD);
            // AnalyticsService posts the event from its own thread, so the test reads it from the
            // backend instead of checking right after the push.
            JSONObject event = new JSONObject(backend.nextEvent(5000));
            assertEquals("ANDROID", event.getString("platform"));
            assertEquals("n-1", event.getString("notificationId"));
            assertEquals("i-1", event.getString("installId"));
        }
        Notification shown = host.latest().getNotification();
        // Background notifications use default_channel. Title, body and header become the title,
        // text and sub-text extras, with the body's entity left as it was sent.
        assertEquals("default_channel", shown.getChannelId());
        assertEquals("Lives full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come &amp; play", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bee", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The first notification gets id 1001; the next gets 1002, as the image test relies on.
        assertEquals(1001, host.latest().getId());
        // Given an empty set of ids, the store returns the stored entry, here exactly the payload
        // that was received.
        assertEquals(PAYLOAD, new NotificationPayloadStore(host.app).consumeTappedPayload(Collections.<Integer>emptySet()));
        // Background pushes send nothing to Unity.
        assertTrue(host.unityMessages.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushInBackgroundWithImageShowsBigPictureAndFallsBackToPlain() throws Exception {
        grantPermission();
        File image = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8x8 PNG written to a temporary file and reached through a file: URI.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File broken = File.createTempFile("broken", ".png");
        // Three bytes that do not decode as an image.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});

        // Inserts imageUrl as the first key of the payload object.
        host.push(payload("n-1").replace("{\"id\"", "{\"imageUrl\":\"" + image.toURI() + "\",\"id\""));
        // The image loads on ImageDownloader's thread, so the test polls until the notification
        // appears instead of idling once.
        Host.idleUntil(() -> host.latest() != null);
        Bundle extras = host.latest().getNotification().extras;
        // A decoded image gives a big-picture notification with EXTRA_PICTURE set.
        assertNotNull("big picture", extras.getParcelable(Notification.EXTRA_PICTURE));

        host.push(payload("n-2").replace("{\"id\"", "{\"imageUrl\":\"" + broken.toURI() + "\",\"id\""));
        // Waits for id 1002, because the first notification is still in the shade and would
        // satisfy a plain non-null check.
        Host.idleUntil(() -> host.latest().getId() == 1002);
        extras = host.latest().getNotification().extras;
        assertEquals("Lives full", extras.getString(Notification.EXTRA_TITLE));
        // When the image fails to decode, the notification is still posted, as plain text without
        // a picture.
        assertNull("plain", extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushInBackgroundWithoutPermissionPostsNothing() throws Exception {
        host.push(PAYLOAD);
        assertNull(host.latest());
        // Without the permission, nothing is shown and nothing is stored for a later tap.
        assertNull(new NotificationPayloadStore(host.app).consumeTappedPayload(Collections.<Integer>emptySet()));
    }

    @Test
    public void tapLaunchesGameWithOpenedNotification() throws Exception {
        grantPermission();
        host.push(PAYLOAD);
        // tapLatest returns the activity intent that the content PendingIntent started; launching
        // with it lets the game see the tap.
        host.launchGame(host.tapLatest());
        JSONObject opened = new JSONObject(plugin.getLastNotificationOpened());
        assertEquals("n-1", opened.getString("id"));
        // The opened body has its HTML entity decoded, unlike the text shown in the shade.
        assertEquals("Come & play", opened.getString("body"));
        // The plug-in adds wasOpened "true" to data, next to the payload's own keys.
        assertEquals("true", opened.getJSONObject("data").getString("wasOpened"));
        assertEquals("12", opened.getJSONObject("data").getString("level"));
        // Opening consumes the stored entry, so it is not reported a second time.
        assertNull("entry opened", new NotificationPayloadStore(host.app).consumeTappedPayload(Collections.<Integer>emptySet()));
    }

    @Test
    public void intentsReusedUnderTheSameAndroidIdCarryTheNewPayload() throws Exception {
        NotificationTapIntents.contentIntent(host.app, 1001, payload("n-1"));
        // Two intents built for Android id 1001: sending the second starts an activity with n-2's
        // payload, not the payload from the first call.
        NotificationTapIntents.contentIntent(host.app, 1001, payload("n-2")).send();
        assertEquals(payload("n-2"), shadowOf(host.app).getNextStartedActivity()
                .getStringExtra(NotificationTapIntents.EXTRA_PAYLOAD));
        // The same rule holds for delete intents and their payload-id extra.
        NotificationTapIntents.deleteIntent(host.app, 1001, "n-1");
        assertEquals("n-2", shadowOf(NotificationTapIntents.deleteIntent(host.app, 1001, "n-2")).getSavedIntent()
                .getStringExtra(NotificationDismissReceiver.EXTRA_PAYLOAD_ID));
    }

    @Test
    public void tapBringsBackRunningGameWithNewIntent() throws Exception {
        grantPermission();
        host.launchGame(null);
        plugin.initialize();
        host.backgroundGame();
        host.push(PAYLOAD);
        // Taken from the intent alone: the notification is still in the shade.
        host.bringBackGame(shadowOf(host.latest().getNotification().contentIntent).getSavedIntent());
        // bringBackGame delivers the intent through newIntent, and the opened id comes from that
        // intent's extra.
        assertEquals("n-1", new JSONObject(plugin.getLastNotificationOpened()).getString("id"));
    }

    @Test
    public void tapWithLostExtraIsFoundByAbsenceFromShadeAndMalformedIsIgnored() throws Exception {
        grantPermission();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // A launch whose payload extra is not JSON is ignored and reports no opened notification.
        host.launchGame(new Intent(launch).putExtra(NotificationTapIntents.EXTRA_PAYLOAD, "{not json"));
        assertNull(plugin.getLastNotificationOpened());

        host.backgroundGame();
        host.push(payload("n-1"));
        host.push(payload("n-2"));
        // n-2 is tapped and leaves the shade, but its intent is dropped: the game comes back with
        // the plain launch intent.
        host.tapLatest();
        host.bringBackGame(launch);
        // Without the extra, the tap is found because n-2's stored entry no longer has a
        // notification in the shade, while n-1 is still shown.
        assertEquals("n-2", new JSONObject(plugin.getLastNotificationOpened()).getString("id"));
    }

    @Test
    public void swipeDismissesSoLaterTapCheckSkipsIt() throws Exception {
        grantPermission();
        host.push(PAYLOAD);
        // The swipe removes the notification from the shade just as a tap does, but its delete
        // intent reaches the dismiss receiver, so the later launch reports nothing opened.
        host.swipeLatest();
        host.launchGame(null);
        assertNull(plugin.getLastNotificationOpened());
    }

    @Test
    public void channelsAreCreatedUpdatedAndDeleted() throws Exception {
        plugin.initialize();
        NotificationManager manager = host.notificationManager();
        plugin.createNotificationChannel("events", "Events", "Game events", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel channel = manager.getNotificationChannel("events");
        assertEquals("Events", channel.getName().toString());
        assertEquals("Game events", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // Creating an existing channel id again updates its name.
        plugin.createNotificationChannel("events", "Live events", "Game events", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("Live events", manager.getNotificationChannel("events").getName().toString());

        // Deleting an unknown channel id does not throw.
        plugin.deleteNotificationChannel("unknown");
        plugin.deleteNotificationChannel("events");
        assertNull(manager.getNotificationChannel("events"));
    }

    @Test
    public void settingsReportStatusAndChannels() throws Exception {
        host.launchGame(null);
        plugin.initialize();
        plugin.createNotificationChannel("events", "Events", "", NotificationManager.IMPORTANCE_DEFAULT);
        plugin.createNotificationChannel("muted", "Muted", "", NotificationManager.IMPORTANCE_NONE);
        // The permission is not granted yet, so notifications are reported as disabled.
        assertFalse(plugin.areNotificationsEnabled());
        JSONObject settings = new JSONObject(plugin.getNotificationSettings());
        assertEquals("not yet asked", 0, settings.getInt("authorizationStatus"));
        assertTrue(settings.getJSONObject("channels").getBoolean("events"));
        // A channel with IMPORTANCE_NONE reports false; the channel with default importance
        // reports true.
        assertFalse(settings.getJSONObject("channels").getBoolean("muted"));

        plugin.requestAuthorization();
        host.answerPermissionDialog(false);
        // After a denial, the status becomes 2.
        assertEquals("denied", 2, new JSONObject(plugin.getNotificationSettings()).getInt("authorizationStatus"));

        grantPermission();
        assertTrue(plugin.areNotificationsEnabled());
        // Granting later switches the status to 1, which shows the status is read again on each
        // call.
        assertEquals("authorized", 1, new JSONObject(plugin.getNotificationSettings()).getInt("authorizationStatus"));
    }

    @Test
    public void openSettingsStartsAppNotificationSettings() throws Exception {
        plugin.initialize();
        // Opens the system notification settings page for this package.
        plugin.openNotificationSettings();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(host.app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void clearCancelsNotificationsAndSweepsPayloads() throws Exception {
        grantPermission();
        host.push(payload("n-1"));
        // Clearing before initialize() still removes the stored payloads.
        plugin.clearAllNotifications();
        NotificationPayloadStore store = new NotificationPayloadStore(host.app);
        assertNull("swept before initialize()", store.consumeTappedPayload(Collections.<Integer>emptySet()));
        plugin.initialize();
        host.push(payload("n-2"));
        // After initialize(), clearing also removes the n-2 notification from the shade.
        plugin.clearAllNotifications();
        assertNull(host.latest());
        host.launchGame(null);
        assertNull("swept entries are not taken for taps", plugin.getLastNotificationOpened());
    }
}
