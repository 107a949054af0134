package dk.jaltator.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import dk.jaltator.notifications.client.NotificationsClient;

/**
 * Activity that hosts the runtime notification-permission dialog on behalf of
 * {@link PermissionRequestCoordinator}: it shows the dialog, reports the result back to the
 * coordinator, and finishes.
 */
public final class PermissionRelayActivity extends Activity {

    /**
     * Lets the result callback ignore answers to other permission requests.
     */
    private static final int REQUEST_CODE = NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the static field, so a relay created after the request was resolved finds
        // null.
        PermissionRequestCoordinator coordinator = PermissionRequestCoordinator.activeCoordinator();
        if (coordinator == null) {
            // Nothing awaits a result.
            finishWithoutAnimation();
            return;
        }

        // Disarms the coordinator's watchdog; the relay is up.
        coordinator.onRelayCreated();

        // Only on first creation; after recreation the pending dialog's result still arrives, so
        // asking again would show a second prompt.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // An empty result array, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        PermissionRequestCoordinator coordinator = PermissionRequestCoordinator.activeCoordinator();
        if (coordinator != null) {
            coordinator.onRelayResult(granted);
        }
        finishWithoutAnimation();
    }

    // Finishes with no exit transition.
    private void finishWithoutAnimation() {
        finish();
        // Called right after finish() to suppress the exit transition.
        overridePendingTransition(0, 0);
    }
}
