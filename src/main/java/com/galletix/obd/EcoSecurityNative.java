package com.galletix.obd;

/**
 * Security values of the share-PIN sign-in. The real app keeps them in native code; its default
 * API host stays hidden and is not reproduced here.
 */
public final class EcoSecurityNative {
    private EcoSecurityNative() {
    }

    // The default host is hidden: "" leaves callers with their own setting (the asset) or SERVER_NOT_CONFIGURED.
    public static String pinApiHostOrDefault() {
        return "";
    }

    /**
     * A server-issued session token must be a bearer token (RFC 6750 b64token) of 16 to 4096
     * characters; this also keeps the '|' separator of SHARE_AUTH_OK out of it.
     */
    public static boolean sessionTokenOk(String token) {
        return token != null && token.length() >= 16 && token.length() <= 4096
            && token.matches("[A-Za-z0-9._~+/-]+=*");
    }
}
