// Stand-in for the Firebase Cloud Messaging client's service (com.google.firebase.messaging), whose server
// can't be reached from here: an Android service whose onMessageReceived hook the host calls with a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message that arrives. */
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
