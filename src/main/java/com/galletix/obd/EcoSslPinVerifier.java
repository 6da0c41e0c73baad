package com.galletix.obd;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Hostname verification with public-key pins for the app's HTTPS API calls (share-PIN sign-in
 * and ops uploads). The certificate itself is still checked by the platform's trust store.
 */
public final class EcoSslPinVerifier {
    /**
     * SHA-256 pins (base64) of the production API keys. The real app keeps them hidden like its
     * default host; none are set here, so only the platform's hostname check applies.
     */
    private static final String[] PINS = {};

    private EcoSslPinVerifier() {
    }

    // HTTPS hosts outside loopback and the private ranges (the development hosts) are pinned.
    public static boolean shouldPin(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("https://")
            && !MainActivity.isPrivateHost(url);
    }

    /**
     * Accepts a host only when the platform's hostname verifier does and, with pins set, when a
     * certificate of the peer chain carries one of the pinned public keys.
     */
    public static HostnameVerifier pinnedHostnameVerifier() {
        final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        return (host, session) -> {
            if (!platform.verify(host, session)) return false;
            if (PINS.length == 0) return true;
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                for (Certificate cert : session.getPeerCertificates()) {
                    String pin = Base64.encodeToString(
                        sha256.digest(cert.getPublicKey().getEncoded()), Base64.NO_WRAP);
                    for (String p : PINS) {
                        if (p.equals(pin)) return true;
                    }
                }
            } catch (Exception e) {
                Log.w("ECO_OBD", "pin check: " + e.getMessage());
            }
            return false;
        };
    }
}
