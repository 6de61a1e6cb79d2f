/*
 * Stand-in for Firebase's messaging service, whose messages come from Google's push service,
 * which doesn't run here. Whoever plays Google's part hands a RemoteMessage to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null binder, whereas the real service returns its own binder.
        return null;
    }
}
