// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a plain Service whose push callbacks whoever drives it calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each push message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when pending messages were dropped on the server. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
