package dk.jaltator.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Persists the payloads of notifications shown in the status bar, so that a tap can later be matched
 * back to its payload.
 *
 * <p>Each entry stores the raw payload JSON keyed by the notification's id, together with the
 * Android notification id, a creation timestamp, and a state:
 * <ul>
 *   <li>{@code pending} - delivered, fate of its status-bar entry still unknown;</li>
 *   <li>{@code opened} - resolved as the tapped notification;</li>
 *   <li>{@code dismissed} - swiped away by the user, or resolved as not tapped.</li>
 * </ul>
 * Entries older than {@link #MAX_ENTRY_AGE_MS} are pruned whenever a new entry is stored.
 */
public class NotificationPayloadStore {

    private static final String TAG = "TactileNotifications";
    private static final String PREFS_NAME = "TactileNotificationPayloads";
    private static final String NEXT_ID_KEY = "nextAndroidNotificationId";
    private static final String ENTRY_PREFIX = "payload_";
    private static final String FIELD_PAYLOAD = "payload";
    private static final String FIELD_ANDROID_ID = "androidId";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String STATE_PENDING = "pending";
    private static final String STATE_OPENED = "opened";
    private static final String STATE_DISMISSED = "dismissed";

    /** Upper bound on how long a payload is kept before pruning (seven days). */
    static final long MAX_ENTRY_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Static so that every store instance, including the short-lived ones made per message or
     * broadcast, synchronizes on one monitor; an instance lock would not serialize them.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    public NotificationPayloadStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Next Android notification id, increasing from 1001. */
    public int nextAndroidNotificationId() {
        synchronized (LOCK) {
            // The counter defaults to 1000 when unset, so the first id returned is 1001. commit()
            // writes synchronously, so the new value is stored before the id is handed out.
            int next = prefs.getInt(NEXT_ID_KEY, 1000) + 1;
            prefs.edit().putInt(NEXT_ID_KEY, next).commit();
            return next;
        }
    }

    /**
     * Does nothing for a null id or payload. An existing entry with the same payload id is
     * overwritten and reset to pending.
     */
    public void putPending(String payloadId, int androidNotificationId, String payloadJson, long timestamp) {
        if (payloadId == null || payloadJson == null) {
            return;
        }
        synchronized (LOCK) {
            try {
                JSONObject entry = new JSONObject();
                entry.put(FIELD_PAYLOAD, payloadJson);
                entry.put(FIELD_ANDROID_ID, androidNotificationId);
                entry.put(FIELD_STATE, STATE_PENDING);
                entry.put(FIELD_TIMESTAMP, timestamp);
                prefs.edit().putString(ENTRY_PREFIX + payloadId, entry.toString()).apply();
            } catch (Exception e) {
                Log.w(TAG, "Failed to persist notification payload: " + e);
            }
            // The cutoff is relative to the new entry's timestamp, e.g. 1,000,000,000,000 minus
            // 604,800,000 removes entries stamped before 999,395,200,000, in any state. This runs
            // even when the put above failed.
            pruneOlderThan(timestamp - MAX_ENTRY_AGE_MS);
        }
    }

    /** Transition from a swipe-dismiss broadcast. */
    public void markDismissed(String payloadId) {
        synchronized (LOCK) {
            transition(payloadId, STATE_DISMISSED);
        }
    }

    /** Transition from the content intent being consumed. */
    public void markOpened(String payloadId) {
        synchronized (LOCK) {
            transition(payloadId, STATE_OPENED);
        }
    }

    /** Flips every pending entry to dismissed. */
    public void sweepPendingToDismissed() {
        synchronized (LOCK) {
            for (Map.Entry<String, JSONObject> entry : entries().entrySet()) {
                // Only pending entries change; opened and dismissed entries keep their state.
                if (STATE_PENDING.equals(entry.getValue().optString(FIELD_STATE))) {
                    transition(entry.getKey(), STATE_DISMISSED);
                }
            }
        }
    }

    /**
     * Consumes the tap: every pending entry whose Android id is no longer in {@code activeIds} was
     * removed from the shade, and the most recent such entry is the tapped notification - unless a
     * dismiss broadcast beat this tap to the store, in which case the dismissal wins. All pending
     * candidates are transitioned (tapped -> opened, other removed -> dismissed); returns the tapped
     * one's payload JSON, or null if none.
     */
    public String consumeTappedPayload(Set<Integer> activeIds) {
        synchronized (LOCK) {
            Map<String, JSONObject> candidates = new HashMap<>();
            String newestId = null;
            JSONObject newest = null;
            for (Map.Entry<String, JSONObject> entry : entries().entrySet()) {
                JSONObject entryJson = entry.getValue();
                // Entries already marked dismissed by the receiver are skipped here, which is how
                // a swipe that reached the store first wins over the tap.
                boolean removed = STATE_PENDING.equals(entryJson.optString(FIELD_STATE))
                        && !activeIds.contains(entryJson.optInt(FIELD_ANDROID_ID));
                if (!removed) {
                    continue;
                }
                candidates.put(entry.getKey(), entryJson);
                // With equal timestamps the winner is whichever entry the HashMap yields first.
                if (newest == null || entryJson.optLong(FIELD_TIMESTAMP) > newest.optLong(FIELD_TIMESTAMP)) {
                    newestId = entry.getKey();
                    newest = entryJson;
                }
            }
            // Nothing pending has left the shade, so no entry changes state.
            if (newest == null) {
                return null;
            }
            // All removed candidates are resolved together, so a later call cannot pick an older
            // one of them as the tap.
            for (String id : candidates.keySet()) {
                transition(id, id.equals(newestId) ? STATE_OPENED : STATE_DISMISSED);
            }
            // Null when the entry has no payload field.
            return newest.optString(FIELD_PAYLOAD, null);
        }
    }

    /** Android ids of all notifications currently shown in the shade. */
    public static Set<Integer> activeAndroidIds(Context context) {
        // Empty when the service is unavailable or the read throws; callers then treat every
        // pending entry as removed from the shade.
        Set<Integer> ids = new HashSet<>();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return ids;
        }
        try {
            StatusBarNotification[] active = notificationManager.getActiveNotifications();
            for (StatusBarNotification sbn : active) {
                ids.add(sbn.getId());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read active notifications: " + e);
        }
        return ids;
    }

    /**
     * Caller must hold LOCK. A missing entry, e.g. one already pruned, is not recreated; any
     * existing state is overwritten.
     */
    private void transition(String payloadId, String state) {
        String key = ENTRY_PREFIX + payloadId;
        String json = prefs.getString(key, null);
        if (json == null) {
            return;
        }
        try {
            JSONObject entryJson = new JSONObject(json);
            entryJson.put(FIELD_STATE, state);
            prefs.edit().putString(key, entryJson.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Failed to update payload state: " + e);
        }
    }

    /**
     * Keys come back without the prefix. Non-string values and unparseable JSON are skipped but
     * stay in the preferences.
     */
    private Map<String, JSONObject> entries() {
        Map<String, JSONObject> entries = new HashMap<>();
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            if (!stored.getKey().startsWith(ENTRY_PREFIX) || !(stored.getValue() instanceof String)) {
                continue;
            }
            try {
                entries.put(stored.getKey().substring(ENTRY_PREFIX.length()),
                        new JSONObject((String) stored.getValue()));
            } catch (Exception e) {
                Log.w(TAG, "Dropping unreadable payload entry: " + e);
            }
        }
        return entries;
    }

    /**
     * Caller must hold LOCK. Entries without a timestamp read as 0, so they are removed whenever
     * the cutoff is positive.
     */
    private void pruneOlderThan(long cutoffTimestamp) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, JSONObject> entry : entries().entrySet()) {
            if (entry.getValue().optLong(FIELD_TIMESTAMP) < cutoffTimestamp) {
                editor.remove(ENTRY_PREFIX + entry.getKey());
            }
        }
        editor.apply();
    }
}
