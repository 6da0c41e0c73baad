/*
 * Connects JavaScript code to a Bluetooth OBD adapter. readLoop collects adapter bytes up to the
 * '>' prompt, drops echoes and status lines, and sends each reply to notifyJS, voltage handling or
 * diagnostic handling according to the mode flags. Static helpers sort hex replies into VIN
 * replies, DID reads, ISO-TP frames and negative replies, and they pull data out of them. Most of
 * them first strip everything but hex digits and then search for service markers. The mode flags
 * are volatile, so the loop sees changes made by other threads at its next reply. Smaller helpers
 * post JSON over HTTPS, hash text, detect image types and decode QR codes.
 */
package com.galletix.obd;

import android.graphics.Bitmap;
import android.location.LocationManager;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import app.ocr.support.CommandThreadFactory;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.SupportUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    // ── SPP UUID: standard SerialPortService UUID
    public static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Each row pairs a tire key with the adapter command to send. Every command already ends in
     * the carriage return that ends an ELM327 command line.
     */
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"},
    };

    // Single background thread for command execution
    public final ExecutorService commandExecutor =
        Executors.newSingleThreadExecutor(new CommandThreadFactory());
    public String[] pendingCommands = null;

    public String memberName = "";
    // ── In-memory response cache
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    /**
     * deliverNavLocationPermissionGranted clears this flag when it reports the permission result.
     */
    public boolean gpsDialogShowing = false;
    public long connectStartMillis = 0L;

    /**
     * readLoop reads from this stream. It must be set before the loop starts, because a null
     * stream throws inside the loop and the loop then ends through its error path.
     */
    public InputStream         btInput        = null;
    public Thread              readerThread   = null;
    /**
     * readLoop runs only while this is true. The loop clears it itself when a read fails while
     * initializing, vinBusy and appResumed are all false.
     */
    public volatile boolean    running2       = false; // main reader loop
    public volatile boolean    running3       = false;
    /**
     * initializing, vinBusy and cancelled together decide whether readLoop holds a partial data
     * line across prompts. initializing and vinBusy also send replies to handleDiagnosticResponse
     * and keep a read failure from being reported as a lost connection.
     */
    public volatile boolean    initializing   = false;
    public volatile boolean    vinBusy      = false;
    public volatile boolean    cancelled    = false;
    public volatile boolean    initialized  = false;
    /**
     * When commandMode, initializing, vinBusy and initialized are all false, readLoop forwards
     * every reply. When only commandMode is set, it forwards only mode 01 PID replies.
     */
    public volatile boolean    commandMode  = false;
    public int errorCount = 0;

    public volatile String rangeDid = "";
    public ArrayList responseLines  = null;

    public int     retryCount3      = 0;
    public int     candidateStage3  = 0;
    public boolean flagD0           = false;
    public ArrayList odoCandidates  = null;
    public int     feQueueIndex     = 0;

    // ── polling ──
    public ArrayList cluQueue  = null;
    public int counter  = 0;
    public int retryCount2 = 0;

    public volatile long   lastPollTime = 0L;
    public long elapsedMs = 0L;
    public long lastSpeechTime = 0L;

    // ── Response accumulation (shared between threads) ─
    public final Object lock = new Object();
    // Writes guarded by lock.
    public volatile String lastSpeechText   = "";
    /**
     * readLoop sets this to true after it consumes a full reply ending in the prompt. It sets it
     * to false while it holds a partial VIN data line for more frames.
     */
    public volatile boolean adapterReady    = false;

    public SpeechRecognizer speechRecognizer = null;

    public String pendingCommand = null;

    /**
     * While this is true, a read failure in readLoop is only logged. It is not reported as a lost
     * connection.
     */
    public volatile boolean appResumed = false;

    /**
     * Null counts as an empty command and returns false. For example, "canmon 7e8\r" normalizes to
     * "CANMON 7E8" and matches on the CANMON keyword.
     */
    public static boolean isCanMonitorCommand(String str) {
        // Normalize: strip \r, trim, uppercase.
        String upper = str != null ? str.replace("\r", "").trim().toUpperCase(java.util.Locale.US) : "";
        return upper.contains("CANRAW") ||
               upper.contains("__BRAKE_CAN") ||
               upper.contains("CANMON") ||
               upper.contains("CANSNIFF") ||
               upper.contains("HYD_CAN") ||
               upper.contains("__CRUISE_CAN") ||
               upper.contains("__AUTOHOLD_CAN");
    }

    /**
     * A reply must first pass hasVinResponse. It is then accepted by any one of three tests: the
     * header plus first-frame plus second-frame test, a DID marker test, or a mode 09 fallback.
     */
    public static boolean isVinResponse(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) return false;
        // The reply is cleaned before the marker search because adapter replies separate bytes
        // with spaces and line breaks. Marker searches would miss them otherwise.
        String clean = hexStr.replace(" ", "").replace("\r", "")
                             .replace("\n", "").toUpperCase();
        if (!hasVinResponse(clean)) return false;
        // All three groups must match. Each group accepts either a 7E8 or 7E9 style address or one
        // of the fixed byte sequences listed.
        boolean hasHeader = hasSessionControlReply(clean) || clean.contains("490201");
        boolean hasFirstFrame = clean.contains("7E821") || clean.contains("7E921") || clean.contains("4A433831424753");
        boolean hasSecondFrame = clean.contains("7E822") || clean.contains("7E922") || clean.contains("55333939323437") || clean.contains("533393323437");
        if (hasHeader && hasFirstFrame && hasSecondFrame) return true;
        // The four DID blocks follow the same rule. Text after the marker is taken from the ISO-TP
        // payload when the marker occurs there. 34 hex digits, or 17 bytes, with alphanumeric
        // content is enough only for payload text. parseVin may still accept text taken from the
        // raw line.
        if (clean.contains("62F190")) {
            String pl = isoTpPayloadOf(clean);
            String src = pl.contains("62F190") ? pl : clean;
            String after = src.substring(src.indexOf("62F190") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F190") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F1A0")) {
            String pl = isoTpPayloadOf(clean);
            String src = pl.contains("62F1A0") ? pl : clean;
            String after = src.substring(src.indexOf("62F1A0") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F1A0") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F18C")) {
            String pl = isoTpPayloadOf(clean);
            String src = pl.contains("62F18C") ? pl : clean;
            String after = src.substring(src.indexOf("62F18C") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F18C") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F802")) {
            String pl = isoTpPayloadOf(clean);
            String src = pl.contains("62F802") ? pl : clean;
            String after = src.substring(src.indexOf("62F802") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F802") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        // For the mode 09 fallback, at least 28 hex digits (14 bytes) must follow 490201.
        // Otherwise the method returns false.
        int idx = clean.indexOf("490201");
        if (idx < 0) return false;
        String after = clean.substring(idx + 6).replaceAll("[^0-9A-F]", "");
        if (after.length() >= 28 && containsAlphanumeric(after)) return true;
        return false;
    }

    /**
     * Returns the hex digits after "62" plus the four-digit PID. It returns "" on bad input or
     * when the marker is absent. For example, "62 C1 01 12 34 5" with "C101" gives "1234".
     */
    public static String extractPidData(String payload, String pidHex) {
        if (payload == null || pidHex == null || pidHex.length() != 4) return "";
        String hex = stripFrameLabels(payload)
            .replace(" ", "").replace("\r", "").replace("\n", "")
            .toUpperCase(java.util.Locale.US).replaceAll("[^0-9A-F]", "");
        String marker = "62" + pidHex;
        int idx = hex.indexOf(marker);
        if (idx < 0) return "";
        String data = hex.substring(idx + marker.length());
        // An odd trailing nibble is dropped so that the result always holds whole bytes.
        if (data.length() % 2 == 1) data = data.substring(0, data.length() - 1);
        return data;
    }

    /**
     * Formats to one decimal place. For example, 12.46 with invalid false gives "12.5:ATRV". With
     * invalid true, the ":ATRV" suffix is replaced by SupportUtils.concat(":ECU:", ecuSource).
     */
    public static String formatVoltageReading(double voltage, boolean invalid, String ecuSource) {
        return String.format(java.util.Locale.US, "%.1f", voltage)
            + (invalid ? SupportUtils.concat(":ECU:", ecuSource) : ":ATRV");
    }

    /**
     * Marks a line as a diagnostic data fragment that is not yet complete. Anything that already
     * yields a value or passes isVinResponse is rejected first. readLoop uses this test to decide
     * whether to hold a partial line.
     */
    public static boolean isDataLine(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) return false;
        String clean = hexStr.replace(" ", "").replace("\r", "")
                             .replace("\n", "").toUpperCase();
        if (extractResponseValue(clean) != null) return false;
        if (isVinResponse(clean)) return false;
        boolean engine = hasSessionControlReply(clean);
        boolean ecu    = hasEcuSessionReply(clean);
        boolean diag   = clean.contains("62F802") || clean.contains("62F190")
                      || clean.contains("62F18C")
                      || clean.contains("62F1A0")
                      || clean.contains("490201");
        if (engine && diag) return true;
        if (diag && clean.contains(":")) return true;
        // This condition comes down to a session-control reply being present without an ECU
        // session reply.
        if ((!hasVinResponse(clean) || (engine && !ecu)) && engine && !ecu) return true;
        return false;
    }

    // True for null input, ISO-TP style frames from 7xx addresses, or "AAAAAAAA" filler.
    public static boolean isEmptyOrNegativeResponse(String hexStr) {
        if (hexStr == null) return true;
        String clean = hexStr.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        // A 7xx address followed by a frame byte of 10, 21, 22 or 23 matches. For example, "7E8 10
        // 14 62" cleans to "7E8101462" and returns true.
        if (clean.matches(".*7[0-9A-E][0-9A-F](10|21|22|23).*")) return true;
        if (clean.contains("AAAAAAAA")) return true;
        return false;
    }

    // Lowercase hex SHA-256 of the UTF-8 text; null hashes as empty, "" on failure.
    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints two digits even for a negative byte, so (byte)0xAB becomes "ab". A
                // successful result is therefore always 64 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects text already stripped of spaces, because the checks look for "NODATA" written
     * without a space. A reply is valid if it yields a value, or if it passes both isVinResponse
     * and hasVinResponse.
     */
    public static boolean isValidResponse(String responseClean) {
        if (responseClean == null || responseClean.isEmpty()) return false;
        if (responseClean.contains("NODATA") || responseClean.contains("UNABLE")) return false;
        if (isEngineResponse(responseClean)) return false;
        return extractResponseValue(responseClean) != null
            || (isVinResponse(responseClean) && hasVinResponse(responseClean));
    }

    /**
     * Adds 8 to a three-digit hex address. For example, "7E0" becomes 0x7E8, giving "7E8". "FFF"
     * gives "1007", which checkPidResponse then rejects because it is not three characters.
     */
    public static String computeResponseAddress(String address) {
        if (address == null || address.length() != 3) return "?";
        try {
            return String.format(Locale.US, "%03X", Integer.parseInt(address, 16) + 8);
        } catch (Exception e) {
            return "?";
        }
    }

    // Posts JSON over HTTPS only; pinned hosts get the pinned hostname verifier.
    public static JSONObject postJson(JSONObject json, String urlStr, String bearerToken) {
        HttpURLConnection conn = null;
        try {
            // A null URL or null JSON throws inside the try block. The catch block then logs and
            // returns null, so callers only ever get null or a parsed object.
            if (!urlStr.toLowerCase(Locale.US).startsWith("https://")) {
                Log.w("ECO_OBD", "sharePinHttpPost blocked non-HTTPS in production: " + urlStr);
                return null;
            }
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            if (com.galletix.obd.EcoSslPinVerifier.shouldPin(urlStr)
                    && conn instanceof javax.net.ssl.HttpsURLConnection) {
                ((javax.net.ssl.HttpsURLConnection) conn)
                    .setHostnameVerifier(
                        com.galletix.obd.EcoSslPinVerifier.pinnedHostnameVerifier());
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            byte[] body = json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // A non-2xx reply is read from the error stream. A JSON error body is therefore still
            // parsed and returned, so callers must check its content rather than treat non-null as
            // success.
            InputStream is = (code >= 200 && code < 300)
                ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. This keeps JSON intact, but line breaks inside
            // string values are lost.
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            String responseText = sb.toString().trim();
            if (responseText.isEmpty()) return null;
            return new JSONObject(responseText);
        } catch (Exception e) {
            Log.w("ECO_OBD", "sharePinHttpPost " + urlStr, e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns GPS_PROVIDER only when GPS is enabled. Any exception from the check, and any other
     * provider state, gives null.
     */
    private String chooseLocationProvider(LocationManager lm) {
        if (lm == null) return null;
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        } catch (Exception ignored) {}
        // GPS only: no network provider fallback.
        return null;
    }

    /**
     * Returns the expected response address if it appears in the reply. For example, "7E0" with
     * "7E8 06 41 00 ..." gives "7E8". Otherwise it returns "NONE" when the reply contains NODATA,
     * and "?" in all other cases.
     */
    public static String checkPidResponse(String num, String res) {
        String resp = computeResponseAddress(num);
        String h = (res == null) ? "" : res.replace(" ", "").toUpperCase(Locale.US);
        if (resp.length() == 3 && h.contains(resp)) return resp;
        return h.contains("NODATA") ? "NONE" : "?";
    }

    /**
     * Must be called on an Activity that is live. The follow-up action is posted with code 1 to
     * the UI thread.
     */
    private void deliverNavLocationPermissionGranted() {
        gpsDialogShowing = false;
        notifyJS("GPS_FIX:PERM_OK");
        runOnUiThread(new MainActivityActionRunner(this, 1));
    }

    /**
     * Reports each listed CAN id at most once, in order of first detection across lines and then
     * in array order. An id counts if its three digits appear anywhere in the cleaned line. For
     * example, lines "0220 11" and "0160" give "220,160".
     */
    public static String extractCanIds(String hex) {
        if (hex == null) return "";
        java.util.Set seen = new java.util.LinkedHashSet();
        String[] lines = hex.split("[\\r\\n]+");
        for (String line : lines) {
            String clean = line.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
            String[] ids = {"160","220","2A0","386","394","38D","4F1","541","153","200","329","316","545","5A0","4F0","382","2B0","43F","4A0","593"};
            for (String id : ids) {
                if (clean.contains(id) || clean.contains("0" + id)) seen.add(id);
            }
        }
        if (seen.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Object s : seen) { if (sb.length()>0) sb.append(','); sb.append((String)s); }
        return sb.toString();
    }

    /**
     * idxRef[0] is an in/out cursor into lines. Reading stops at maxBytes, at the end of the list,
     * or at a line accepted by isValidEcuHeader, which is left unconsumed. Lines that do not parse
     * are skipped without being counted. & 0xFF keeps only the low byte, so "1A2" adds 0xA2.
     */
    public static int readHexBytes(ArrayList lines, int[] idxRef, ArrayList tgt, int maxBytes) {
        int read = 0;
        while (read < maxBytes && idxRef[0] < lines.size()) {
            String line = (String) lines.get(idxRef[0]);
            if (isValidEcuHeader(line)) break;
            try {
                tgt.add(Integer.parseInt(line, 16) & 0xFF);
                read++;
            } catch (Exception e) {
            }
            idxRef[0]++;
        }
        return read;
    }

    /**
     * s must not be null, because isEmpty is called on it first. Checks run in a fixed order: VIN
     * data with 4902, then the 62F18C or 62F802 DIDs without F190, then known ECU markers, and
     * finally the 4902 test against isEngineResponse and isDataLine.
     */
    public static boolean isDiagnosticResponse(String s) {
        if (s.isEmpty()) return false;
        String clean = s.replace(" ", "").replace("\r", "")
                       .replace("\n", "").toUpperCase();
        // '4902' together with VIN data counts as a diagnostic response.
        if (clean.contains("4902")) {
            if (isVinResponse(clean) || hasVinResponse(clean)) return true;
        }
        // 62F18C/62F802 without F190/4902 count only when a value can be extracted.
        if (clean.contains("62F18C") || clean.contains("62F802")) {
            if (!clean.contains("62F190") && !clean.contains("4902")) {
                if (extractResponseValue(clean) != null) return true;
                return false;
            }
        }
        if (clean.contains("62F190") || clean.contains("4B4D4A") || containsKnownEcuId(clean)) return true;
        if (!clean.contains("4902")) return false;
        if (!isEngineResponse(clean)) return !isDataLine(clean);
        return true;
    }

    // Checks JPEG FF D8 FF or PNG 89 50 4E 47 magic bytes.
    public static String detectImageMimeType(byte[] header) {
        // At least 8 bytes are required, although only the first three or four are compared.
        if (header == null || header.length < 8) return null;
        if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8
                && (header[2] & 0xFF) == 0xFF) return "image/jpeg";
        // Only 0x89 needs & 0xFF, because it is negative as a signed byte. 0x50, 0x4E and 0x47
        // compare correctly as plain bytes.
        if ((header[0] & 0xFF) == 0x89 && header[1] == 0x50
                && header[2] == 0x4E && header[3] == 0x47) return "image/png";
        return null;
    }

    // Returns decoded text, or null if no QR/barcode is found.
    public static String decodeQrCode(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w < 8 || h < 8) return null;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        com.google.zxing.MultiFormatReader reader =
            new com.google.zxing.MultiFormatReader();
        try {
            com.google.zxing.LuminanceSource source =
                new com.google.zxing.RGBLuminanceSource(w, h, pixels);
            com.google.zxing.BinaryBitmap bitmap =
                new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(source));
            com.google.zxing.Result result = reader.decode(bitmap);
            return result != null ? result.getText() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Reads adapter output until the '>' prompt and dispatches each complete response.
    public static void readLoop(MainActivity activity) {
        byte[] buffer = new byte[512];
        StringBuilder sb = new StringBuilder();
        // Thread.interrupted() clears the interrupt flag when it checks it.
        while (activity.running2 && !Thread.interrupted()) {
            try {
                int read = activity.btInput.read(buffer);
                // A read count of zero or less is skipped, and the read is tried again.
                if (read <= 0) continue;
                // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged
                // before the hex checks.
                sb.append(new String(buffer, 0, read, "ISO-8859-1"));
                synchronized (activity.lock) {
                    activity.lastSpeechText = sb.toString();
                }
                // Bytes keep collecting in sb until the '>' prompt arrives. A reply split over
                // several reads is handled as one reply.
                if (!sb.toString().contains(">")) continue;
                String raw = sb.toString().trim();
                String clean = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                // During VIN init a partial data line is kept (without the prompt) for further frames.
                boolean keepPartial = activity.initializing && activity.vinBusy && !activity.cancelled
                        && isDataLine(clean);
                if (keepPartial) {
                    int promptIdx = raw.lastIndexOf('>');
                    String body = promptIdx >= 0 ? raw.substring(0, promptIdx).trim() : raw;
                    sb.setLength(0);
                    if (!body.isEmpty()) {
                        sb.append(body);
                        sb.append('\n');
                    }
                    synchronized (activity.lock) {
                        activity.lastSpeechText = sb.toString();
                    }
                    activity.adapterReady = false;
                } else {
                    sb.setLength(0);
                    activity.adapterReady = true;
                    synchronized (activity.lock) {
                        activity.lastSpeechText = raw;
                    }
                }
                // A prompt with no content has nothing to dispatch.
                if (raw.equals(">")) continue;
                if (keepPartial) {
                    clean = sb.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                }
                // Dots are removed so that status text such as "SEARCHING..." compares equal to
                // "SEARCHING". For example, "OK\r\r>" becomes "OK" and is dropped.
                String stripped = clean.replace(">", "").replace(".", "");
                if (stripped.contains("ELM327") || stripped.equals("OK") || stripped.equals("?")
                        || stripped.equals("NODATA") || stripped.equals("SEARCHING") || stripped.equals("STOPPED")
                        || stripped.startsWith("ATI") || stripped.startsWith("ATZ") || stripped.startsWith("ATE0")
                        || stripped.matches("^AT[A-Z0-9]+OK$")) {
                    continue;
                }
                // A voltage reply such as "12.4V>" matches the first pattern. handleVoltageReading
                // receives "12.4".
                if (clean.matches("^[0-9.]+V.*") || clean.matches(".*[0-9.]+V$")) {
                    activity.handleVoltageReading(clean.replaceAll("[^0-9.]", "").trim());
                    continue;
                }
                // In plain mode every reply is forwarded. The normalized form is used when one
                // exists, otherwise the raw text if it is no longer than 200 characters.
                if (!activity.commandMode && !activity.initializing && !activity.vinBusy && !activity.initialized) {
                    String data = normalizeResponse(raw);
                    if (!data.isEmpty()) {
                        activity.notifyJS("DATA:" + data);
                        continue;
                    }
                    if (raw.length() <= 200) {
                        activity.notifyJS("DATA:" + raw);
                    }
                    continue;
                }
                // In command mode only mode 01 replies are forwarded: a 41 followed by at least
                // three hex digits. Everything else is silently dropped.
                if (!activity.initializing && !activity.vinBusy && !activity.initialized) {
                    if (!clean.contains("410C") && !clean.contains("410D") && !clean.contains("4104")
                            && !clean.contains("412F") && !clean.contains("4142") && !clean.contains("410F")
                            && !clean.contains("410B") && !clean.matches(".*41[0-9A-F]{2}[0-9A-F].*")) {
                        continue;
                    }
                    String data = normalizeResponse(raw);
                    if (!data.isEmpty()) {
                        activity.notifyJS("DATA:" + data);
                    }
                    continue;
                }
                // During init, VIN reads or after initialization, diagnostic replies go to
                // handleDiagnosticResponse with the raw text. Other replies fall through to the
                // normalized DATA path.
                if (isDiagnosticResponse(clean)) {
                    activity.handleDiagnosticResponse(raw.trim());
                    continue;
                }
                String data = normalizeResponse(raw);
                if (!data.isEmpty()) {
                    activity.notifyJS("DATA:" + data);
                }
            } catch (Exception e) {
                // Any exception ends the loop through the break below. A connection loss is
                // reported and handleDisconnect is called only outside resume, init and VIN reads.
                // Otherwise the error is just logged.
                if (activity.running2 && !Thread.interrupted()) {
                    if (!activity.appResumed && !activity.vinBusy && !activity.initializing) {
                        Log.e("ECO_OBD", "read error: " + e.getMessage());
                        activity.notifyJS("ERROR:connection-lost");
                        activity.running2 = false;
                        activity.handleDisconnect();
                    } else {
                        SupportUtils.logError(e, new StringBuilder("read pause during init/vin: "), "ECO_OBD");
                    }
                }
                break;
            }
        }
    }

    // Hex of the C101 DID data with trailing 0xAA padding removed (at least 33 bytes kept).
    public static String extractDidC101Hex(String response) {
        String negative = findNegativeResponse(response);
        if (!isFatalNegativeResponse(negative)) {
            byte[] data = extractDidBytes(parseResponseBytes(response), "C101");
            if (data != null && data.length >= 33) {
                int length = data.length;
                while (length > 33 && (data[length - 1] & 0xFF) == 0xAA) {
                    length--;
                }
                if (length >= 33) {
                    StringBuilder sb = new StringBuilder(length * 2);
                    for (int i = 0; i < length; i++) {
                        sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
                    }
                    return sb.toString();
                }
            }
            if (negative == null) {
                return extractPidData(response, "C101");
            }
        }
        return "";
    }

    // Detects ISO-TP first/consecutive frames from 7xx response addresses.
    public static boolean hasIsoTpFrames(String response) {
        if (response == null) return false;
        String upper = stripFrameLabels(response).toUpperCase(Locale.US);
        if (upper.matches("(?s).*\\b7[0-9A-E][0-9A-F]\\s+(10|21|22|23|00)\\b.*")) return true;
        String hex = upper.replaceAll("[^0-9A-F]", "");
        if (hex.matches(".*7[0-9A-E][0-9A-F](10|21)[0-9A-F]{2}62.*")) return true;
        return hex.matches(".*7[0-9A-E][0-9A-F]10[0-9A-F]{4}.*") && hex.matches(".*7[0-9A-E][0-9A-F]21.*");
    }

    /**
     * An interrupt ends the sleep early and is ignored, so the thread's interrupt status stays
     * cleared afterward.
     */
    public static void sleepMillis(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

}
