// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is served only from
// Google's repository: just the members that the app overrides. It never receives tokens itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
