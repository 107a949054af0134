/*
 * A single Robolectric test runs one start-to-finish pass. It starts the host and a local
 * analytics backend, lets the game initialize the plugin and get notification permission, makes a
 * channel, sends a push while the game is in the background, then taps the notification and brings
 * the game back. It prints what each side saw rather than asserting on it.
 */
package dk.jaltator.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import backend.AnalyticsBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Android's and the Unity engine's part, and the game's scripts' calls, printed.
 * Named so that a plain {@code mvn test} does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Try-with-resources stops the backend's HTTP server when the run ends, even on failure.
        try (AnalyticsBackend backend = new AnalyticsBackend(host.analyticsUrl())) {
            TactileNotificationsPlugin plugin = host.start();
            host.launchGame(null);

            plugin.initialize();
            plugin.requestAuthorization();
            // The permission dialog is answered as granted before the channel is made.
            host.answerPermissionDialog(true);
            plugin.createNotificationChannel("events", "Events", "Game events", NotificationManager.IMPORTANCE_DEFAULT);

            host.backgroundGame();
            // The payload carries an id, an install id, the texts shown and a data map.
            host.push("{\"id\":\"n-1\",\"installId\":\"install-7\",\"title\":\"Your lives are full\","
                    + "\"body\":\"Come back &amp; play!\",\"header\":\"Bee Brilliant Blast\",\"data\":{\"level\":\"12\"}}");
            // This waits up to 5 seconds for the analytics event; if none came, it prints null.
            System.out.println("analytics backend got: " + backend.nextEvent(5000));
            Bundle shown = host.latest().getNotification().extras;
            System.out.println("status bar: " + shown.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.getString(Notification.EXTRA_TEXT) + " / " + shown.getString(Notification.EXTRA_SUB_TEXT));

            Intent tap = host.tapLatest();
            // The tap intent is handed back to the game, and only then are the last opened
            // notification and the settings read.
            host.bringBackGame(tap);
            System.out.println("getLastNotificationOpened() = " + plugin.getLastNotificationOpened());
            System.out.println("getNotificationSettings() = " + plugin.getNotificationSettings());
            for (String message : host.unityMessages) {
                System.out.println("UnitySendMessage " + message);
            }
        }
    }
}
