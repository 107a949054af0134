/*
 * These tests check NotificationPayloadStore against Robolectric's application context: the
 * Android notification ids it hands out, the payload that consumeTappedPayload picks, the states
 * set by markDismissed, markOpened and sweepPendingToDismissed, and the pruning of old entries.
 * consumeTappedPayload is given the set of notification ids still showing. An entry that is no
 * longer in that set counts as removed, and the newest removed pending entry is taken as the tap.
 */
package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules: ids, states, pruning by age, and which removed entry a tap takes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPayloadStoreTest {
    /**
     * The times are fixed, so entry order and age are exact and never depend on the wall clock.
     */
    private static final long NOW = 1_000_000_000_000L;
    /**
     * No id is still showing, so every pending entry counts as removed.
     */
    private static final Set<Integer> NONE_SHOWN = Collections.emptySet();

    private final NotificationPayloadStore store = new NotificationPayloadStore(RuntimeEnvironment.getApplication());

    @Test
    public void androidIdsStartAt1001AndIncrease() {
        assertEquals(1001, store.nextAndroidNotificationId());
        // A second store on the same application goes on from 1002, so the counter outlives the
        // store object.
        assertEquals(1002, new NotificationPayloadStore(RuntimeEnvironment.getApplication()).nextAndroidNotificationId());
    }

    @Test
    public void newestRemovedPendingEntryIsTheTapAndTheOthersAreResolved() {
        store.putPending("old", 1001, "old-payload", NOW);
        store.putPending("new", 1002, "new-payload", NOW + 1);
        store.putPending("shown", 1003, "shown-payload", NOW + 2);
        // Ids 1001 and 1002 are gone from the shown set; the newer of the two (NOW + 1) wins.
        assertEquals("new-payload", store.consumeTappedPayload(Collections.singleton(1003)));
        assertNull("the older removed one was dismissed", store.consumeTappedPayload(Collections.singleton(1003)));
        // Once 1003 is no longer shown, its pending entry is the tap.
        assertEquals("shown-payload", store.consumeTappedPayload(NONE_SHOWN));
    }

    @Test
    public void swipeWinsOverTapAndOpenedOrDismissedStayOutOfSweeps() {
        store.putPending("swiped", 1001, "swiped-payload", NOW + 1);
        store.putPending("older", 1002, "older-payload", NOW);
        store.markDismissed("swiped");
        // "swiped" is newer, but once it is marked dismissed it is never the tap.
        assertEquals("older-payload", store.consumeTappedPayload(NONE_SHOWN));

        store.putPending("opened", 1003, "opened-payload", NOW);
        store.markOpened("opened");
        store.putPending("pending", 1004, "pending-payload", NOW);
        store.sweepPendingToDismissed();
        // The sweep marked "pending" dismissed and "opened" was already opened, so nothing is left
        // to take.
        assertNull(store.consumeTappedPayload(NONE_SHOWN));
        store.putPending("again", 1005, "again-payload", NOW);
        store.putPending(null, 1006, "no-id", NOW + 5);
        // The entry put with a null id is newest, yet "again" is returned.
        assertEquals("again-payload", store.consumeTappedPayload(NONE_SHOWN));
    }

    @Test
    public void entriesOlderThanSevenDaysArePrunedOnPut() {
        // Age is judged against the time given to putPending; at the put at NOW this entry is past
        // the limit by 1 ms.
        store.putPending("week-old", 1001, "week-old-payload", NOW - NotificationPayloadStore.MAX_ENTRY_AGE_MS - 1);
        store.putPending("day-old", 1002, "day-old-payload", NOW - 24L * 60 * 60 * 1000);
        store.putPending("new", 1003, "new-payload", NOW);
        // With 1002 still showing, 1003 is the newest removed entry.
        assertEquals("new-payload", store.consumeTappedPayload(Collections.singleton(1002)));
        assertEquals("day-old-payload", store.consumeTappedPayload(NONE_SHOWN));
        assertNull(store.consumeTappedPayload(NONE_SHOWN));
    }
}
