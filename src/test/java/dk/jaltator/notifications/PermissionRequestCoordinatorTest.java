/*
 * These tests use a PermissionRequestCoordinator on the Robolectric application and record each
 * callback as "granted/attempted". One test shows that two requests made before any answer start
 * one relay activity and get the same answer. The other shows that waiting past the relay timeout
 * gives no answer once the relay activity has been set up, and that a later relay result still
 * gives one.
 */
package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One relay for joined requests, and no watchdog answer once the relay is up (JobsTest covers it firing). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestCoordinatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PermissionRequestCoordinator coordinator = new PermissionRequestCoordinator(app);
    private final List<String> answers = new ArrayList<>();

    private void request() {
        // Each answer is stored as, for example, "true/true", so the lists can be compared as
        // strings.
        coordinator.requestPermission(null, (granted, attempted) -> answers.add(granted + "/" + attempted));
    }

    @Test
    public void joinedRequestsShareOneRelayAndOneAnswer() {
        request();
        request();
        // This takes the relay intent from the first request off Robolectric's started-activity
        // queue.
        shadowOf(app).getNextStartedActivity();
        assertNull("one relay", shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(PermissionRelayActivity.class).setup();
        // Only this first result reaches the callbacks; the false that follows changes nothing in
        // the list.
        coordinator.onRelayResult(true);
        coordinator.onRelayResult(false);
        assertEquals(List.of("true/true", "true/true"), answers);
    }

    @Test
    public void watchdogStandsDownOnceRelayComesUp() {
        request();
        Robolectric.buildActivity(PermissionRelayActivity.class).setup();
        // This idles twice the launch timeout, which is long enough for the watchdog to fire if it
        // were still armed.
        Host.idle(Duration.ofMillis(2 * PermissionRequestCoordinator.RELAY_LAUNCH_TIMEOUT_MS));
        assertEquals(List.of(), answers);
        coordinator.onRelayResult(false);
        assertEquals(List.of("false/true"), answers);
    }
}
