/*
 * Runs TactileLifecycleDispatcher under Robolectric after Host.start has installed it in
 * TactileAndroidRegistry as "lifecycle". A listener records each forwarded callback as a string in
 * calls, and the tests compare that list with the expected order. The tests cover ordinary
 * activity and app callbacks, new-intent detection on resume, the verbose-logging default, and the
 * registry's rules for replacing and rejecting entries.
 */
package dk.jaltator.android.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import dk.jaltator.notifications.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The dispatcher's callbacks and new-intent rules, the verbose-logging setting, and the service registry. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * Host.start resets the registry and App Startup statics and then starts
     * InitializationProvider, so each test gets a fresh dispatcher.
     */
    private final Host host = new Host();
    /**
     * One entry per callback: the callback's name, plus the data URI for a new intent and the
     * level for a trim.
     */
    private final List<String> calls = new ArrayList<>();
    private TactileLifecycleDispatcher dispatcher;

    @Before
    public void start() throws Exception {
        host.start();
        // The cast fails if anything other than a dispatcher is registered under "lifecycle".
        dispatcher = (TactileLifecycleDispatcher) TactileAndroidRegistry.get("lifecycle");
        // The listener is added before any activity exists, so "created" is the first entry the
        // tests see.
        dispatcher.addListener(new TactileLifecycleListener() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { calls.add("created"); }
            @Override public void onActivityStarted(Activity activity) { calls.add("started"); }
            @Override public void onActivityResumed(Activity activity) { calls.add("resumed"); }
            @Override public void onActivityPaused(Activity activity) { calls.add("paused"); }
            @Override public void onActivityStopped(Activity activity) { calls.add("stopped"); }
            @Override public void onActivityDestroyed(Activity activity) { calls.add("destroyed"); }
            @Override public void onNewIntent(Intent intent) { calls.add("newIntent " + intent.getDataString()); }
            @Override public void onConfigurationChanged(Configuration config) { calls.add("configuration"); }
            @Override public void onTrimMemory(int level) { calls.add("trim " + level); }
            @Override public void onAppForegrounded() { calls.add("foreground"); }
            @Override public void onAppBackgrounded() { calls.add("background"); }
        });
    }

    @Test
    public void appCallbacksReachListeners() {
        // setup() runs create, start and resume; the foreground report arrives between "started"
        // and "resumed".
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The resumed game is tracked as the current activity.
        assertSame(game.get(), dispatcher.currentActivity());
        game.pause();
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"))).resume();
        // A pause and resume with the same intent adds only "paused" and "resumed", with no new
        // intent.
        game.pause().resume();
        Application app = host.app;
        app.onConfigurationChanged(new Configuration());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // onLowMemory reaches listeners as a trim at TRIM_MEMORY_COMPLETE, as the expected list
        // shows.
        app.onLowMemory();
        game.pause().stop();
        // The stop alone does not produce "background"; it appears only after this idle, once
        // ProcessLifecycleOwner's delay has passed.
        Host.idle(Duration.ofSeconds(1));
        game.destroy();
        assertEquals(List.of("created", "started", "foreground", "resumed", "paused",
                "newIntent game://level/3", "resumed", "paused", "resumed", "configuration",
                "trim " + ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, "trim " + ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
                "paused", "stopped", "background", "destroyed"), calls);
        // After destroy, the dispatcher keeps neither a current activity nor any intent signature.
        assertNull(dispatcher.currentActivity());
        assertEquals(0, dispatcher.trackedIntentSignatureCountForTests());
    }

    @Test
    public void newIntentOnResumeOnlyWhenChangedAndNotBlank() {
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://a"))).get();
        // Callbacks are called directly on the dispatcher here, not through an activity
        // controller, so the test fixes their exact order.
        dispatcher.onActivityCreated(activity, null);
        // The first resume after create reports no new intent, because the launch intent counts as
        // already seen.
        dispatcher.onActivityResumed(activity);
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://a")));
        // A new Intent object with the same data URI is not reported, so intents are compared by
        // content, not by identity.
        dispatcher.onActivityResumed(activity);
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://b")));
        dispatcher.onActivityResumed(activity);
        // Nothing has changed since the last resume, so there is no repeat report.
        dispatcher.onActivityResumed(activity);
        activity.setIntent(new Intent());
        // A blank intent with no action and no data is not reported as new.
        dispatcher.onActivityResumed(activity);
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://c")));
        dispatcher.onActivityCreated(activity, new Bundle());
        dispatcher.onActivityResumed(activity);
        assertEquals(List.of("created", "resumed", "resumed", "newIntent game://b", "resumed", "resumed",
                "resumed", "created", "resumed"), calls);
    }

    @Test
    public void verboseLoggingFromMetaDataElseDebuggableFlag() {
        ApplicationInfo info = new ApplicationInfo();
        // No debuggable flag and no meta-data gives false.
        assertFalse(TactileLifecycleDispatcher.resolveVerboseLoggingDefault(info));
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag alone gives true.
        assertTrue(TactileLifecycleDispatcher.resolveVerboseLoggingDefault(info));
        info.metaData = new Bundle();
        info.metaData.putBoolean("dk.jaltator.android.lifecycle.VERBOSE_LOGGING", false);
        // The meta-data value overrides the flag: false even though the app is debuggable.
        assertFalse(TactileLifecycleDispatcher.resolveVerboseLoggingDefault(info));
        info.flags = 0;
        info.metaData.putBoolean("dk.jaltator.android.lifecycle.VERBOSE_LOGGING", true);
        // The meta-data value also gives true without the flag.
        assertTrue(TactileLifecycleDispatcher.resolveVerboseLoggingDefault(info));
    }

    @Test
    public void registryLastWriterWinsAndRefusesBadEntries() {
        Object first = new Object();
        Object second = new Object();
        TactileAndroidRegistry.register("service", first);
        // Registering the same object again under the same key logs no warning.
        TactileAndroidRegistry.register("service", first);
        assertTrue(ShadowLog.getLogsForTag("TactileLifecycle").stream().noneMatch(log -> log.type == Log.WARN));
        // Replacing the entry with a different object succeeds, and a warning is logged under the
        // TactileLifecycle tag.
        TactileAndroidRegistry.register("service", second);
        assertSame(second, TactileAndroidRegistry.get("service"));
        assertTrue(ShadowLog.getLogsForTag("TactileLifecycle").stream().anyMatch(log -> log.type == Log.WARN));
        assertNull(TactileAndroidRegistry.get("unknown"));
        // An unknown key and a null key both read as null rather than throwing.
        assertNull(TactileAndroidRegistry.get(null));
        // An empty key, a null key and a null value are each rejected with
        // IllegalArgumentException, and the earlier entry survives every rejection.
        for (Object[] bad : new Object[][] {{"", first}, {null, first}, {"service", null}}) {
            try {
                TactileAndroidRegistry.register((String) bad[0], bad[1]);
                // fail throws AssertionError, which this catch does not handle, so a bad entry
                // that gets accepted fails the test.
                fail("registered " + bad[0] + " -> " + bad[1]);
            } catch (IllegalArgumentException expected) {
                assertSame(second, TactileAndroidRegistry.get("service"));
            }
        }
    }
}
