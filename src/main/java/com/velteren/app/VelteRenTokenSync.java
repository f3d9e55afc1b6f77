/*
 * Sends a device's push token to a refresh endpoint in the background. sync checks the token and
 * hands the work to one shared single-thread executor, so requests run one at a time in the order
 * they were submitted. performSync reads an installation id from private preferences and a
 * credential from VelteRenSecureStorage. It stops quietly if either is absent or malformed,
 * otherwise it POSTs both with the token as JSON and logs the outcome by HTTP status. Nothing is
 * returned or retried, so results show up only in the log.
 */
package com.velteren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class VelteRenTokenSync {
    private static final String TAG = "VelteRenTokenSync";
    private static final String PREFS_NAME = "velteren_device";
    private static final String PREF_INSTALLATION_ID = "installation_id";
    private static final String REFRESH_URL = "https://fitness-app.example/wp-json/app-notificaciones/v1/refresh-token";
    /**
     * Shared by all calls, so a sync queued while another is running waits until that one
     * finishes.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private VelteRenTokenSync() {
    }

    public static void sync(Context context, String token) {
        if (context == null || token == null || token.trim().isEmpty()) {
            Log.w(TAG, "Token FCM no disponible");
            return;
        }

        // The application context is captured instead of the caller's, so the queued task holds no
        // reference to a short-lived component.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> performSync(appContext, token));
    }

    private static void performSync(Context context, String token) {
        HttpURLConnection connection = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String installationId = preferences.getString(PREF_INSTALLATION_ID, null);

            if (installationId == null || installationId.trim().isEmpty()) {
                Log.i(TAG, "Dispositivo sin identificador de instalación");
                return;
            }
            String credential = VelteRenSecureStorage.getCredential(context);
            // Only a string of exactly 64 hexadecimal characters passes. For example, a
            // 63-character value, or one containing 'g', ends the sync here.
            if (credential == null || !credential.matches("[a-fA-F0-9]{64}")) {
                Log.i(TAG, "Dispositivo sin credencial de renovación");
                return;
            }

            JSONObject payload = new JSONObject();
            payload.put("installation_id", installationId);
            payload.put("device_credential", credential);
            payload.put("fcm_token", token);

            // If the JVM system property velteren.refresh_url is set, it replaces the built-in
            // endpoint.
            connection = (HttpURLConnection) new URL(System.getProperty("velteren.refresh_url", REFRESH_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            // A 3xx reply is not followed, so it falls through to the generic status branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] encodedPayload = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encodedPayload);
                output.flush();
            }

            int statusCode = connection.getResponseCode();
            // Error bodies come from getErrorStream, which can return null, so the null check
            // below leaves responseText empty in that case.
            InputStream responseStream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = "";
            if (responseStream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(responseStream, StandardCharsets.UTF_8))) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The lines are joined without separators, so line breaks are dropped.
                        builder.append(line);
                    }
                    responseText = builder.toString();
                }
            }

            if (statusCode >= 200 && statusCode < 300) {
                // A 2xx body that is empty or not JSON throws here, and the catch below logs it as
                // an error instead of the warning branch running.
                JSONObject response = new JSONObject(responseText);
                if (response.optBoolean("success", false)) {
                    Log.i(TAG, "Token FCM sincronizado correctamente");
                } else {
                    Log.w(TAG, "El servidor no confirmó la sincronización");
                }
            } else if (statusCode == 403) {
                Log.w(TAG, "Dispositivo no autorizado o vinculación inactiva");
            } else if (statusCode == 429) {
                Log.w(TAG, "Límite temporal de solicitudes alcanzado");
            } else {
                Log.w(TAG, "No se pudo sincronizar. HTTP " + statusCode);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Error durante la sincronización FCM", exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
