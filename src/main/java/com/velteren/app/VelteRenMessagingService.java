package com.velteren.app;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Receives each new FCM token and hands it to the site. */
public class VelteRenMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        VelteRenTokenSync.sync(this, token);
    }
}
