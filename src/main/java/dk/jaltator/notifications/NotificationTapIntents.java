package dk.jaltator.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Builds the {@link PendingIntent}s for status-bar notifications: the content intent that opens the
 * app (carrying the payload as an extra) and the delete intent that reports swipe-dismissals.
 * Both are immutable, one-shot, keyed by the Android notification id and updated on a repost.
 */
public final class NotificationTapIntents {
    public static final String EXTRA_PAYLOAD = "dk.jaltator.notifications.PAYLOAD";

    private static final String TAG = "TactileNotifications";

    private NotificationTapIntents() {}

    /**
     * Builds the tap intent for {@code payloadJson}, or {@code null} if the package has no
     * launcher activity.
     */
    public static PendingIntent contentIntent(Context context, int androidId, String payloadJson) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            Log.w(TAG, "No launcher activity found; notification will have no tap action.");
            return null;
        }
        // With CLEAR_TOP and SINGLE_TOP, a running launcher activity receives the tap through
        // onNewIntent instead of a new instance being stacked.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra(EXTRA_PAYLOAD, payloadJson);
        // The Android id is the request code so each notification gets its own PendingIntent; a
        // repost under the same id gets the existing one, and UPDATE_CURRENT gives it the new payload.
        return PendingIntent.getActivity(
                context,
                androidId,
                launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** Swipe-dismiss reporter for the payload entry; intent extra identifies it. */
    public static PendingIntent deleteIntent(Context context, int androidId, String payloadId) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra(NotificationDismissReceiver.EXTRA_PAYLOAD_ID, payloadId);
        // Keyed by the same Android id as the content intent, for the same reason.
        return PendingIntent.getBroadcast(
                context,
                androidId,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
