package com.velteren.app;

import android.content.Context;

/** Reads the device credential that the app's device registration keeps in private storage. */
public final class VelteRenSecureStorage {
    private static final String PREFS_NAME = "velteren_secure";
    private static final String PREF_DEVICE_CREDENTIAL = "device_credential";

    private VelteRenSecureStorage() {
    }

    public static String getCredential(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_DEVICE_CREDENTIAL, null);
    }
}
