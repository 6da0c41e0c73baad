/*
 * Sends requests to an ops HTTPS server, decodes percentage readings from vehicle diagnostic
 * replies and tells engine-speed and vehicle-speed commands apart. opsHttpJson always answers with
 * a JSON string holding "ok" plus either a parsed "body", a raw "bodyText" or an "error" code. A
 * silhouette image it downloads is also kept on the activity as a data URL. decodePercentForPid
 * tries several byte positions and scalings of a reply to the given PID and keeps one value. The
 * activity's public fields hold polling and session state shared between threads.
 */
package com.galletix.obd;
import android.util.Base64;
import android.util.Log;
import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Each command string ends in a carriage return, which terminates the command line sent to the
     * adapter.
     */
    public static final String[] FUEL_PIDS = {"22B007\r", "22B004\r", "22B001\r"};

    public static final String[] DIAG_HEADERS_EXTRA = {
        "329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"
    };

    public static final String[][] TIRE_PIDS = {
        {"tire_fl", "220600\r"}, {"tire_fr", "220601\r"}, {"tire_rl", "220602\r"}, {"tire_rr", "220603\r"}
    };

    /**
     * Written by opsHttpJson whenever a silhouette image arrives, either as raw bytes or inside a
     * JSON wrapper. Volatile, so other threads see the latest data URL without taking stateLock.
     */
    public volatile String silhouetteDataUrl = "";
    public String[] pollCommands = null;
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    /**
     * These volatile flags and timestamps can be read from other threads without locking; the
     * non-volatile fields next to them get no such visibility guarantee.
     */
    public volatile long lastActivityTime = 0L;
    public volatile boolean sessionActive = false;
    public volatile boolean pollingPaused = false;
    public volatile String lastCommandSent = "";
    public int pollIndex = 0;
    public volatile boolean deepScanActive = false;
    public long lastSuccessTs = 0L;
    public long lastReadDuration = 0L;
    public final Object stateLock = new Object();
    public String pendingStatus = null;

    /**
     * Never throws: every early rejection, HTTP failure and caught exception is turned into a JSON
     * string whose "ok" is false and whose "error" is one of METHOD, PATH, NO_SERVER, HTTPS_ONLY,
     * BODY_TOO_LARGE, HTTP_<status> or NETWORK.
     */
    public static String opsHttpJson(MainActivity activity, String method, String path, String body, String authToken) {
        JSONObject out = new JSONObject();
        HttpURLConnection conn = null;
        try {
            // A null method defaults to GET; any verb other than GET or POST is refused before a
            // connection is opened.
            String verb = method != null ? method.trim().toUpperCase(Locale.US) : "GET";
            if (!"GET".equals(verb) && !"POST".equals(verb)) {
                out.put("ok", false);
                out.put("error", "METHOD");
                return out.toString();
            }
            if (!isAllowedOpsPath(path)) {
                out.put("ok", false);
                out.put("error", "PATH");
                return out.toString();
            }
            String base = activity.opsBaseUrl();
            if (base == null || base.isEmpty()) {
                out.put("ok", false);
                out.put("error", "NO_SERVER");
                return out.toString();
            }
            String url = base.replaceAll("/$", "") + path.trim();
            if (!url.toLowerCase(Locale.US).startsWith("https://")) {
                out.put("ok", false);
                out.put("error", "HTTPS_ONLY");
                return out.toString();
            }
            // The query string is dropped before the route is compared, so
            // "/api/v1/ops/session-capture?id=1" still gets the larger limit.
            String route = path.trim().split("\\?", 2)[0];
            // session captures may carry a much larger payload
            int maxBody;
            if ("POST".equals(verb) && "/api/v1/ops/session-capture".equals(route)) {
                maxBody = 2500000;
            } else {
                maxBody = 600000;
            }
            // The limit counts Java characters, not encoded bytes, so a body of multi-byte UTF-8
            // text can send more bytes than maxBody. A GET body is never checked because it is
            // never sent.
            if ("POST".equals(verb) && body != null && body.length() > maxBody) {
                out.put("ok", false);
                out.put("error", "BODY_TOO_LARGE");
                return out.toString();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The hostname verifier is replaced only when shouldPin accepts the URL; the HTTPS
            // check above means the cast normally succeeds.
            if (EcoSslPinVerifier.shouldPin(url)) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(EcoSslPinVerifier.pinnedHostnameVerifier());
                }
            }
            conn.setRequestMethod(verb);
            // Timeouts are in milliseconds, longer for POST so that large session captures have
            // time to upload and be answered.
            conn.setConnectTimeout("POST".equals(verb) ? 15000 : 12000);
            conn.setReadTimeout("POST".equals(verb) ? 45000 : 15000);
            boolean silhouetteFile = "GET".equals(verb)
                && "/api/v1/vehicle/silhouette/file".equals(path.trim().split("\\?", 2)[0]);
            if (silhouetteFile) {
                conn.setRequestProperty("Accept", "image/jpeg,image/png,*/*");
            } else {
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            // The Authorization header is left off entirely when no bearer token can be resolved.
            String bearer = activity.resolveOpsBearer(authToken);
            if (bearer != null && !bearer.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer ".concat(bearer));
            }
            if ("POST".equals(verb)) {
                conn.setDoOutput(true);
                // A null POST body is sent as "{}" so the server always receives a JSON object.
                byte[] payload = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            // getResponseCode sends the request. Non-2xx replies are read from the error stream,
            // which may be null, and that leaves the text empty.
            int code = conn.getResponseCode();
            InputStream in;
            if (code < 200 || code >= 300) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }

            if (silhouetteFile && code >= 200 && code < 300 && in != null) {
                // read the image at most 250000 bytes; larger or failed reads give no bytes
                byte[] fileBytes = null;
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int total = 0;
                    while (true) {
                        int read = in.read(chunk);
                        if (read <= 0) {
                            fileBytes = buffer.toByteArray();
                            break;
                        }
                        total += read;
                        if (total > 250000) {
                            break;
                        }
                        buffer.write(chunk, 0, read);
                    }
                } catch (Exception ignored) {
                    fileBytes = null;
                }

                String mime = detectImageMime(fileBytes);
                // The raw-image path needs a recognised MIME type and at least 32 bytes. It
                // returns at once with the base64 data both in the body and in silhouetteDataUrl.
                if (mime != null && fileBytes != null && fileBytes.length >= 32) {
                    String encoded = Base64.encodeToString(fileBytes, Base64.NO_WRAP);
                    activity.silhouetteDataUrl = "data:" + mime + ";base64," + encoded;
                    JSONObject fileBody = new JSONObject();
                    fileBody.put("ok", true);
                    fileBody.put("mime", mime);
                    fileBody.put("stored", true);
                    fileBody.put("bytes", fileBytes.length);
                    fileBody.put("data", encoded);
                    out.put("status", code);
                    out.put("body", fileBody);
                    out.put("ok", true);
                    Log.i("ECO_OBD",
                        "opsHttpJson GET silhouette file status=" + code + " bytes=" + fileBytes.length);
                    return out.toString();
                }
                // A reply that is not an image may be a JSON object. Its "ok" defaults to true
                // when absent, and the activity's data URL is only replaced when "data" is longer
                // than 80 characters and "mime" starts with "image/". A parse failure falls
                // through to the generic handling below.
                if (fileBytes != null && fileBytes.length >= 8) {
                    String json = new String(fileBytes, StandardCharsets.UTF_8).trim();
                    if (json.startsWith("{")) {
                        // the server may answer with a JSON wrapper holding base64 image data
                        try {
                            JSONObject jsonBody = new JSONObject(json);
                            out.put("status", code);
                            out.put("body", jsonBody);
                            boolean bodyOk = jsonBody.optBoolean("ok", true);
                            out.put("ok", bodyOk);
                            String data = jsonBody.optString("data", "");
                            String dataMime = jsonBody.optString("mime", "image/jpeg");
                            if (data.length() > 80 && dataMime.startsWith("image/")) {
                                activity.silhouetteDataUrl = "data:" + dataMime + ";base64," + data;
                            }
                            Log.i("ECO_OBD",
                                new StringBuilder("opsHttpJson GET silhouette json status=")
                                    .append(code).append(" ok=").append(bodyOk).toString());
                            return out.toString();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            String text;
            if (in != null) {
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks and the lines are joined with no separator, which
                // does not change the meaning of JSON text.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                text = builder.toString().trim();
            } else {
                text = "";
            }

            out.put("status", code);
            boolean httpOk = code >= 200 && code < 300;
            // Text that looks like JSON but fails to parse is kept as "bodyText" rather than
            // raising an error.
            if (text.startsWith("{")) {
                try {
                    out.put("body", new JSONObject(text));
                } catch (Exception e) {
                    out.put("bodyText", text);
                }
            } else if (text.startsWith("[")) {
                try {
                    out.put("body", new JSONArray(text));
                } catch (Exception e) {
                    out.put("bodyText", text);
                }
            } else if (!text.isEmpty()) {
                out.put("bodyText", text);
            }

            boolean bodyOk = true;
            // optJSONObject is null when the body is an array, so only an object body with an "ok"
            // key can turn a 2xx reply into a failure.
            if (out.has("body") && out.optJSONObject("body") != null && out.optJSONObject("body").has("ok")) {
                bodyOk = out.optJSONObject("body").optBoolean("ok", true);
            }
            // For example, status 200 with body {"ok":false} gives "ok" false but no "error" key,
            // since that key is only added for non-2xx statuses.
            out.put("ok", httpOk && bodyOk);
            if (!httpOk) {
                out.put("error", "HTTP_" + code);
            }
            // Only the route is logged, so the query parameters do not reach the log.
            Log.i("ECO_OBD",
                new StringBuilder().append("opsHttpJson ").append(verb).append(" ")
                    .append(path.split("\\?", 2)[0]).append(" status=").append(code)
                    .append(" ok=").append(out.optBoolean("ok")).toString());
            return out.toString();
        } catch (Exception e) {
            Log.w("ECO_OBD", "opsHttpJson failed path=" + path, e);
            try {
                out.put("ok", false);
                out.put("error", "NETWORK");
                out.put("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
            return out.toString();
        } finally {
            // Runs on every return after the connection is opened; the early rejections return
            // while conn is still null.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns null when resp or pid is null, when pid is shorter than four characters, or when no
     * "62"+pid reply with hex payload is found in the compacted response. Otherwise it returns the
     * isPlausiblePercent value closest to 50.
     */
    public static Double decodePercentForPid(String resp, String pid) {
        Double best = null;
        if (resp != null && pid != null && pid.length() >= 4) {
            Matcher matcher = Pattern.compile("62" + pid.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
                .matcher(normalizeCompact(resp));
            if (matcher.find()) {
                String payload = matcher.group(1);
                if (payload != null && payload.length() >= 2) {
                    String hex = payload.toUpperCase().replaceAll("[^0-9A-F]", "");
                    if (hex.length() >= 2) {
                        // Every tail runs to the end of hex, so the single-byte reading is always
                        // the last byte and the two-byte reading always the last two bytes. For
                        // hex "1234AB" the offsets are 2, 4 and 0, and each tail ends in "AB" and
                        // "34AB".
                        int[] offsets = {Math.max(0, hex.length() - 4), Math.max(0, hex.length() - 2), 0};
                        double bestDistance = 999.0;
                        // try several byte positions and scalings; keep the plausible value closest to 50
                        for (int k = 0; k < 3; k++) {
                            int offset = offsets[k];
                            if (offset < hex.length()) {
                                String tail = hex.substring(offset);
                                if (tail.length() >= 2) {
                                    // Single-byte scalings: raw 0x80 = 128 gives 64.0, 128.0 and
                                    // about 50.2. If all three pass isPlausiblePercent, 50.2 wins
                                    // with a distance of 0.2.
                                    double raw = Integer.parseInt(tail.substring(tail.length() - 2), 16);
                                    double[] candidates = {raw * 0.5, raw, raw / 2.55};
                                    for (int c = 0; c < 3; c++) {
                                        double value = candidates[c];
                                        if (isPlausiblePercent(value)) {
                                            double distance = Math.abs(value - 50.0);
                                            // The comparison is strict, so on equal distances the
                                            // value found first is kept, and repeated tails never
                                            // replace an earlier choice.
                                            if (best == null || distance < bestDistance) {
                                                best = value;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                                if (tail.length() >= 4) {
                                    double raw = Integer.parseInt(tail.substring(tail.length() - 4), 16);
                                    // Two-byte scalings: raw 0x01F4 = 500 gives 50.0, 5.0 and 2.5,
                                    // so 50.0 is chosen at distance zero if it is plausible.
                                    double[] candidates = {raw / 10.0, raw / 100.0, raw * 0.5 / 100.0};
                                    for (int c = 0; c < 3; c++) {
                                        double value = candidates[c];
                                        if (isPlausiblePercent(value)) {
                                            double distance = Math.abs(value - 50.0);
                                            if (best == null || distance < bestDistance) {
                                                best = value;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Carriage returns and surrounding spaces are removed and case is ignored, so "010c\r"
     * matches. A null command never matches.
     */
    public static boolean isRpmOrSpeedCommand(String cmd) {
        String normalized = "";
        if (cmd != null) {
            normalized = cmd.replace("\r", "").trim().toUpperCase(Locale.US);
        }
        return normalized.equals("010C") || normalized.equals("010D");
    }
}
