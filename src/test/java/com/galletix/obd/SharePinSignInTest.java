/*
 * Tests share-PIN sign-in through the bridge and through MainActivity's server calls, against a
 * local ApiServer that knows one registered phone. The server hands out a PIN pool and an SMS PIN.
 * The app stores the pending pool, checks a PIN against it or against the server, and keeps the
 * session in the "eco_share_auth" preferences. Logout and session checks then use that session.
 * The server is shared by the class and is restarted and re-registered after the test that stops
 * it. The last test plays an SMS consent broadcast through to the page.
 */
package com.galletix.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import apiserver.ApiServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Share-PIN sign-in against the HTTPS stand-in on the asset's host (https://127.0.0.1:18443).
 * The JDK's own TLS talks to the stand-in, so Robolectric's Conscrypt provider is left out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SharePinSignInTest extends AppTestBase {

    /**
     * The only phone registered on the server, under the name "Tester".
     */
    private static final String PHONE = "01012345678";
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start(AppStart.API_PORT);
        ApiServer.trustInThisJvm();
        // A fresh server knows no phones, so each start is followed by this registration.
        server.registerPhone(PHONE, "Tester");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Waits for an exact message, since prefix matches would mix up the REQ_ERR and ERR codes.
     */
    private String awaitExact(String message) {
        return awaitMessage(m -> m.equals(message), 8000);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("eco_share_auth", Context.MODE_PRIVATE);
    }

    /** Stores a signed-in session the way verifySharePin does. */
    private void storeSession(String token) {
        // session_<phone> holds the device's Android id, and session_token_<phone> holds the
        // token.
        prefs().edit().putString("session_" + PHONE, activity.getAndroidId())
            .putString("session_token_" + PHONE, token).commit();
    }

    @Test
    public void requestFromTheAssetHostIsRefusedAsLan() {
        assertEquals("https://127.0.0.1:18443", bridge.getPinApiBase());
        int asked = server.received().size();
        bridge.requestSharePin(PHONE, "code-1");
        // A request with a code sent to the loopback asset host is refused as MOBILE_DATA_LAN
        // before anything is sent: the server's count is unchanged.
        awaitExact("SHARE_AUTH_REQ_ERR:MOBILE_DATA_LAN");
        assertEquals(asked, server.received().size());
        // A number that is too short is refused before the code is checked, and a valid number
        // without a code is refused as MISSING_VERIFY_CODE.
        bridge.requestSharePin("010-1234");
        awaitExact("SHARE_AUTH_REQ_ERR:INVALID_PHONE");
        bridge.requestSharePin(PHONE);
        awaitExact("SHARE_AUTH_REQ_ERR:MISSING_VERIFY_CODE");
    }

    @Test
    public void poolFromTheServerSignsInWithItsPinOnly() {
        assertEquals("NOT_REGISTERED", activity.fetchSharePinFromServer("01099998888", "p0", "code-1").errorCode);
        MainActivity.SharePinServerResult srv = activity.fetchSharePinFromServer(PHONE, "p1", "code-1");
        assertArrayEquals(server.pinPool(PHONE).toArray(), srv.pool);
        // The expected key number and the SMS PIN are joined with the name as "Tester|K001|<pin>".
        assertEquals("Tester|K001|" + server.smsPin(PHONE), srv.memberName + "|" + srv.keyNo + "|" + srv.smsPin);
        // What requestSharePin does with the server's answer.
        activity.storePendingPool(PHONE, srv.pool, "p1");
        // An empty PIN is INVALID_PIN and a wrong one is WRONG_PIN. The server's SMS PIN succeeds,
        // is stored as the session token, and clears the pending expiry to 0.
        bridge.verifySharePin("", PHONE);
        awaitExact("SHARE_AUTH_ERR:INVALID_PIN");
        bridge.verifySharePin("9999999", PHONE);
        awaitExact("SHARE_AUTH_ERR:WRONG_PIN");
        String pin = server.smsPin(PHONE);
        bridge.verifySharePin(pin, PHONE);
        awaitExact("SHARE_AUTH_OK:" + PHONE + "|" + pin + "||");
        assertEquals(pin, prefs().getString("session_token_" + PHONE, ""));
        assertEquals(0L, prefs().getLong("pending_exp_" + PHONE, 0L));
    }

    @Test
    public void serverSessionIsCheckedUsedForOpsAndLoggedOut() {
        activity.fetchSharePinFromServer(PHONE, "p2", "code-1");
        assertEquals("WRONG_PIN", activity.verifySharePinOnServer(PHONE, "9999999", "p2").errorCode);
        MainActivity.SharePinVerifyResult v = activity.verifySharePinOnServer(PHONE, server.smsPin(PHONE), "p2");
        assertTrue(v.ok);
        // The server's session token passes the same check the app applies to tokens.
        assertTrue(EcoSecurityNative.sessionTokenOk(v.sessionToken));
        storeSession(v.sessionToken);
        // A stored session token takes the place of the page's short "tok" as the ops bearer.
        assertEquals(v.sessionToken, activity.resolveOpsBearer("tok"));
        assertTrue(bridge.checkShareSession(PHONE));
        bridge.logoutSharePin(PHONE);
        awaitExact("SHARE_AUTH_LOGOUT");
        // Logout sends the stored token as a bearer, the server drops the session, and the check
        // then fails.
        assertEquals("Bearer " + v.sessionToken, server.last("/api/share-pin/logout").authorization());
        assertTrue(server.sessions().isEmpty());
        assertFalse(bridge.checkShareSession(PHONE));
    }

    @Test
    public void unknownSessionIsRefusedAndNoServerDefersTheCheck() {
        storeSession("0123456789abcdef0123456789abcdef");
        // A token the server does not know is refused.
        assertFalse(bridge.checkShareSession(PHONE));
        server.stop();
        try {
            // With no server, the check passes instead of failing, and logout still clears the
            // stored token.
            assertTrue(bridge.checkShareSession(PHONE));
            bridge.logoutSharePin(PHONE);
            awaitExact("SHARE_AUTH_LOGOUT");
            assertEquals("", prefs().getString("session_token_" + PHONE, ""));
        } finally {
            server = ApiServer.start(AppStart.API_PORT);
            server.registerPhone(PHONE, "Tester");
        }
    }

    @Test
    public void smsCodeReachesThePage() {
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_SMS_CONSENT");
        activity.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent),
            "com.google.android.gms.auth.api.phone.permission.SEND");
        // The broadcast is only delivered when the main looper runs, and then the consent screen
        // is started with request 4242.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4242, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "[Galletix] PIN 482913 (10 min)"));
        // Only the six-digit PIN from the SMS text reaches the page.
        awaitExact("SHARE_PIN_SMS:482913");
    }
}
