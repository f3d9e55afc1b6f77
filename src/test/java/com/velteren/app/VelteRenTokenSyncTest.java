/*
 * Drives the token sync end to end against a local HTTP server, asserting both the JSON request
 * body and the single log line that each outcome produces. Before each test, the server is
 * started, the `velteren.refresh_url` system property is pointed at it, and an installation id and
 * credential are stored in preferences. Each test then triggers a sync and reads the resulting log
 * line with awaitLog, which also clears the log for the next check.
 */
package com.velteren.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VelteRenTokenSyncTest {
    /**
     * Sixteen hex characters repeated four times give a 64-character credential.
     */
    private static final String CREDENTIAL = "0123456789abcdef".repeat(4);

    /**
     * The server handler runs on the server's own thread, so the shared fields are thread-safe or
     * volatile for the test thread to read.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private volatile String contentType;
    private volatile int status;
    private volatile String answer;
    private HttpServer server;
    private Context context;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Tests must set answer and status before triggering a sync, because a null answer
            // would make the handler throw.
            byte[] bytes = answer.getBytes(UTF_8);
            // A redirect that were followed would come back here again and again.
            exchange.getResponseHeaders().set("Location", "/");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("velteren.refresh_url", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/wp-json/app-notificaciones/v1/refresh-token");
        context = RuntimeEnvironment.getApplication();
        store("velteren_device", "installation_id", "installation-1");
        store("velteren_secure", "device_credential", CREDENTIAL);
    }

    @After
    public void stopSite() {
        // The property is cleared so no later test inherits this server's URL.
        System.clearProperty("velteren.refresh_url");
        server.stop(0);
    }

    @Test
    public void newTokenHandedToTheServiceReachesTheSite() throws Exception {
        status = 200;
        answer = "{\"success\":true}";
        // The service is built through its lifecycle and then given a token, as the messaging
        // platform would do.
        Robolectric.setupService(VelteRenMessagingService.class).onNewToken("token-1");

        assertEquals("Token FCM sincronizado correctamente", awaitLog());
        assertEquals(1, bodies.size());
        JSONObject sent = new JSONObject(bodies.get(0));
        assertEquals("installation-1", sent.getString("installation_id"));
        assertEquals(CREDENTIAL, sent.getString("device_credential"));
        assertEquals("token-1", sent.getString("fcm_token"));
        assertTrue(contentType.startsWith("application/json"));
    }

    @Test
    public void eachAnswerOfTheSiteEndsInItsOwnLogLine() throws Exception {
        assertEquals("El servidor no confirmó la sincronización", syncAnswered(200, "{\"success\":false}"));
        assertEquals("Dispositivo no autorizado o vinculación inactiva", syncAnswered(403, "{}"));
        assertEquals("Límite temporal de solicitudes alcanzado", syncAnswered(429, "{}"));
        assertEquals("No se pudo sincronizar. HTTP 302", syncAnswered(302, "{}"));
        assertEquals("Error durante la sincronización FCM", syncAnswered(200, "<html>"));
        // Five bodies mean one request per sync, so the 302 with a Location header was not
        // followed.
        assertEquals(5, bodies.size());
    }

    @Test
    public void nothingIsSentWithoutTokenInstallationIdOrValidCredential() throws Exception {
        VelteRenTokenSync.sync(context, " ");
        assertEquals("Token FCM no disponible", awaitLog());

        // Dropping the first character and appending 'g' keeps 64 characters but adds a non-hex
        // one, which must be rejected.
        store("velteren_secure", "device_credential", CREDENTIAL.substring(1) + "g");
        assertEquals("Dispositivo sin credencial de renovación", syncAnswered(200, "{}"));

        // Storing null removes the key, and the bad credential is still stored, so this expects
        // the missing id to be reported instead.
        store("velteren_device", "installation_id", null);
        assertEquals("Dispositivo sin identificador de instalación", syncAnswered(200, "{}"));
        // None of the three rejected cases may reach the server.
        assertTrue(bodies.isEmpty());
    }

    private String syncAnswered(int status, String answer) throws InterruptedException {
        this.status = status;
        this.answer = answer;
        VelteRenTokenSync.sync(context, "token-1");
        return awaitLog();
    }

    private String awaitLog() throws InterruptedException {
        // If no line appears within 20 seconds, the get(0) below throws and fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag("VelteRenTokenSync").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        String message = ShadowLog.getLogsForTag("VelteRenTokenSync").get(0).msg;
        ShadowLog.clear();
        return message;
    }

    private void store(String file, String key, String value) {
        // commit writes synchronously, so the values are present before the next sync reads them.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
