package dk.jaltator.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives swipe-dismiss from the notification shade and records the payload as dismissed. Tap/swipe
 * races are resolved by {@link NotificationPayloadStore#consumeTappedPayload}, not here.
 */
public final class NotificationDismissReceiver extends BroadcastReceiver {
    public static final String EXTRA_PAYLOAD_ID = "dk.jaltator.notifications.PAYLOAD_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a missing payload id leaves nothing to match in the store, so the
        // broadcast is ignored without any change.
        String payloadId = intent != null ? intent.getStringExtra(EXTRA_PAYLOAD_ID) : null;
        if (payloadId == null) {
            return;
        }
        new NotificationPayloadStore(context).markDismissed(payloadId);
    }
}
