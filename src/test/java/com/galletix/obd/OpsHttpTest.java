/*
 * Sends ops calls from the bridge to a local HTTPS ApiServer and reads each JSON answer that the
 * page callback receives. ops() remembers how many messages came before the call and waits for a
 * new one starting with "{". It returns the status, ok, error and body fields that the tests
 * check. The server is shared by the class: it starts once, the JVM is made to trust it, and
 * noServerIsANetworkError restarts it after stopping it. The tests also cover which methods, paths
 * and body sizes the app refuses before sending, and how the Authorization header is chosen.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import apiserver.ApiServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * Ops calls against the HTTPS stand-in; answers come back through the page's callback. The
 * JDK's own TLS talks to the stand-in, so Robolectric's Conscrypt provider is left out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpsHttpTest extends AppTestBase {

    /**
     * One server for the whole class; startServer and stopServer bracket all the tests.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start(AppStart.API_PORT);
        // The JDK's TLS is used here, so the JVM must accept the server's certificate.
        ApiServer.trustInThisJvm();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Calls opsHttpJson with the page's message handler as callback and returns its answer. */
    private JSONObject ops(String method, String path, String body, String token) throws Exception {
        int seen = messages().size();
        bridge.opsHttpJson("onAndroidMessage", method, path, body, token);
        // lastIndexOf at or after the count before the call means the answer is new, even if an
        // equal answer arrived earlier.
        return new JSONObject(awaitMessage(m -> m.startsWith("{") && messages().lastIndexOf(m) >= seen, 60000));
    }

    @Test
    public void postIsStoredAndSilhouetteComesBack() throws Exception {
        // An empty page token, with no stored session, sends no Authorization header.
        JSONObject post = ops("POST", "/api/v1/ops/trip-log", "{\"km\":12.5}", "");
        assertEquals(200, post.getInt("status"));
        assertTrue(post.getBoolean("ok") && post.getJSONObject("body").getInt("id") > 0);
        assertEquals("{\"km\":12.5}", server.last("/api/v1/ops/trip-log").body());
        assertNull(server.last("/api/v1/ops/trip-log").authorization());
        JSONObject shot = ops("GET", "/api/v1/vehicle/silhouette/file", null, "");
        assertEquals("image/png", shot.getJSONObject("body").getString("mime"));
        // The bridge keeps the last silhouette and returns it as a data URL built from the
        // answer's mime and data.
        assertEquals("data:image/png;base64," + shot.getJSONObject("body").getString("data"), bridge.takeSilhouetteDataUrl());
        // A path outside the allowed ops set is refused with PATH.
        assertEquals("PATH", ops("GET", "/api/share-pin/request", null, "").getString("error"));
    }

    @Test
    public void refusedCallsGetTheCodesOwnErrors() throws Exception {
        // These errors come from the app without a request, unlike the server's HTTP_405 below.
        assertEquals("METHOD", ops("PUT", "/api/health", "{}", "").getString("error"));
        // A path that climbs out with ".." is refused even though it starts with an ops prefix.
        assertEquals("PATH", ops("GET", "/api/v1/ops/../../share-pin/verify", null, "").getString("error"));
        String big = "{\"d\":\"" + "x".repeat(600000) + "\"}";
        // The same 600000-character body is too large for trip-log but accepted for
        // session-capture, so the limit depends on the path.
        assertEquals("BODY_TOO_LARGE", ops("POST", "/api/v1/ops/trip-log", big, "").getString("error"));
        assertEquals(200, ops("POST", "/api/v1/ops/session-capture?id=1", big, "").getInt("status"));
        // A refusal from the server gives ok false and error "HTTP_" plus the status, and the
        // server's own JSON body is passed along.
        JSONObject refused = ops("POST", "/api/v1/vehicle/silhouette/file", "{}", "");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("HTTP_405", refused.getString("error"));
        assertEquals("METHOD", refused.getJSONObject("body").getString("error"));
    }

    @Test
    public void bearerComesFromTheStoredSessionWhenThePagesTokenIsShort() throws Exception {
        // The stored session token is 32 characters. The page's "short" token is replaced by it,
        // while the longer page token is trimmed and sent as it is.
        String stored = "0123456789abcdef0123456789abcdef";
        activity.getSharedPreferences("eco_share_auth", Context.MODE_PRIVATE).edit()
            .putString("session_token_01012345678", stored).commit();
        ops("POST", "/api/v1/address/book", "{}", "short");
        assertEquals("Bearer " + stored, server.last("/api/v1/address/book").authorization());
        String own = "page-token-abcdefghijklmnopqrstuvwxyz";
        ops("GET", "/api/health", null, " " + own + " ");
        assertEquals("Bearer " + own, server.last("/api/health").authorization());
    }

    @Test
    public void sessionShotIsPackedIntoTheCaptureUpload() throws Exception {
        // An id with no capture reads as an empty string.
        assertEquals("", bridge.readSessionShotBase64("7"));
        // Robolectric's WebView takes no frame from layout (its provider is a stub): give it the
        // size a phone screen lays out.
        android.webkit.WebView page = activity.getBridge().getWebView();
        page.setRight(360);
        page.setBottom(640);
        // The capture is asynchronous: PENDING comes back at once, and the page later gets
        // SESSION_SHOT:OK with the id.
        assertEquals("PENDING", bridge.captureSessionShotAsync("2"));
        awaitMessage("SESSION_SHOT:OK|2", 20000);
        String b64 = bridge.readSessionShotBase64("2");
        byte[] jpeg = Base64.decode(b64, Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        int seen = messages().size();
        // Packing puts shot 2 in as photo2, keeps vin, and drops the page's shot1 field, as the
        // assertions below check.
        bridge.opsHttpJsonSessionPack("onAndroidMessage", "{\"vin\":\"KMHXX00XXXX000000\",\"shot1\":\"old\"}", "2", "");
        JSONObject answer = new JSONObject(awaitMessage(m -> m.startsWith("{") && messages().lastIndexOf(m) >= seen, 60000));
        assertTrue(answer.getBoolean("ok"));
        JSONObject sent = new JSONObject(server.last("/api/v1/ops/session-capture").body());
        assertEquals(b64, sent.getString("photo2"));
        assertEquals("KMHXX00XXXX000000", sent.getString("vin"));
        assertFalse(sent.has("shot1"));
        // After deletion, reading the same id is empty again.
        assertTrue(bridge.deleteSessionShotFiles("2"));
        assertEquals("", bridge.readSessionShotBase64("2"));
    }

    @Test
    public void noServerIsANetworkError() throws Exception {
        server.stop();
        try {
            JSONObject down = ops("GET", "/api/health", null, "");
            assertFalse(down.getBoolean("ok"));
            assertEquals("NETWORK", down.getString("error"));
        } finally {
            // Restarted in finally, so the tests after this one still have a server, even when an
            // assertion fails.
            server = ApiServer.start(AppStart.API_PORT);
        }
    }
}
