/*
 * Probes a vehicle's diagnostic units through an ELM327-style adapter and reports results to the
 * web layer, and also hosts speech input, map routing and app-settings helpers. Each read sets a
 * target header with ATSH, optionally switches to the extended session with 1003, then sends a UDS
 * ReadDataByIdentifier request (22 plus a DID) and looks for the 62 plus DID positive reply. A
 * header and command that produced a value are stored in shared volatile fields, and
 * saveCacheToPrefs is called after range and tank hits. Every attempt, hit or miss is reported as
 * a prefixed string through notifyJS.
 */
package com.galletix.obd;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;
import com.getcapacitor.BridgeActivity;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most fields are public and volatile because adapter reads may run off the UI thread while the
 * web bridge reads the same state.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Starts at 7E0, and resolveEcuAddress replaces it with the first usable address found in
     * lastResponse.
     */
    public volatile String  activeHeader = "7E0";
    /**
     * Read by isHeaderAllowed, where a true value rejects addresses that isSpecialHeader matches.
     */
    public volatile boolean bleConnected      = false;

    /**
     * Read by isHeaderAllowed, where a true value rejects addresses that isKnownEcuHeader matches.
     */
    public volatile boolean busy2            = false;
    public boolean inVinRound       = false;

    public static final String[] clusterHeaders  = { "7C6", "7B3" };
    public static final String[] HEADERS_PRIMARY = { "7C6", "7B3" };
    public static final String[] dataPids = {
        "2101", "2100", "2102", "2103",
        "2104", "2105", "2110"
    };
    /**
     * Holds the trip command that last succeeded, with a "1003+" prefix when the extended session
     * was needed, as written by tryTripRead.
     */
    public volatile String cluBuffer = "";

    public volatile boolean batchRunning = false;

    // ══ 탱크 잔량 ══
    public volatile String  tankHeader     = "";
    /**
     * Tank command that last succeeded, stored the same way as cluBuffer so applySessionPrefix can
     * replay the session switch.
     */
    public volatile String  lastResponse2  = "";
    /**
     * Reference value for tryTankRead, which picks the decoded candidate closest to it and rejects
     * results more than 12 away, unless it is zero or negative.
     */
    public int     batchCount     = 0;

    public volatile String extHeader = "";

    /**
     * Every entry already ends in a carriage return, so these strings can be passed to the adapter
     * as they are.
     */
    public static final String[] ADDITIONAL_PIDS = {
        "22F411\r",
        "22F412\r",
        "22F40A\r",
        "22B005\r",
        "22B006\r",
        "22E001\r",
        "22A002\r",
        "22F401\r",
        "22F410\r",
        "22F402\r"
    };

    public static final String[] EXTENDED_PIDS_BASE = {
        "22B00A\r", "22B009\r", "22B00B\r"
    };

    public volatile String currentProtocol   = "";
    public volatile String dpfHead           = "";
    public int     emissionRotation = 0;
    public volatile String activeHeader3     = "";

    public String fuelType = "";
    /**
     * Raw-typed map; any key and value type can be stored, so callers must cast when they read.
     */
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();

    public Thread readerThread = null;
    /**
     * Text scanned by resolveEcuAddress and hasMultipleEcus for reply addresses.
     */
    public volatile String lastResponse = "";
    public volatile String rangeHeader  = "";

    public volatile String rangeDid       = "";
    /**
     * When true, the range and tank reads ignore the ext flag and never send 1003. tryTripRead
     * does the same only when batchRunning is false.
     */
    public volatile boolean running3      = false;
    /**
     * Raises the cap on VIN collection time in readVinUds from 8000 to 12000 ms.
     */
    public volatile boolean extendedMode  = false;
    public String[] pendingCommands  = null;
    public volatile Exception lastError       = null;
    public BroadcastReceiver batteryReceiver    = null;
    public BroadcastReceiver bluetoothReceiver  = null;
    public long lastActivityTime = 0L;
    public long lastSpeechTime  = 0L;
    public volatile String odoHeader      = "";
    public SpeechRecognizer speechRecognizer = null;
    public Intent speechIntent           = null;
    public volatile String adapterVersion = "";

    /**
     * Immutable settings for one VIN attempt: transmit header, flow-control source, a flow-control
     * switch and a collection time in ms. readVinUds hands it to applyVinStrategy and uses
     * txHeader in its log line.
     */
    public static final class VinStrategy {
        final String txHeader;
        final String fcSource;
        final boolean flowControl;
        final int collectMs;

        public VinStrategy(String txHeader, String fcSource, boolean flowControl, int collectMs) {
            this.txHeader = txHeader;
            this.fcSource = fcSource;
            this.flowControl = flowControl;
            this.collectMs = collectMs;
        }
    }

    /**
     * Tries every header against every command for the given standard and stops at the first
     * non-empty value from tryRangeRead. The cost is headers × commands adapter round trips, for
     * example 5 × 12 = 60 in the default case. The extended session is never requested here.
     */
    public final String scanRangeStandard(String std) {
        notifyJS("RANGE_STD:" + std);
        String[] headers;
        String[] cmds;

        // The standard name is compared case-insensitively, so "j1939" selects this list. Null or
        // any unknown name falls through to the default lists.
        if ("J1939".equalsIgnoreCase(std)) {
            headers = new String[]{ "7E0","7E8", "7C6", "7B3" };
            cmds    = new String[]{
                "22F42F\r", "22F004\r", "22F005\r", "22B004\r", "22B008\r", "22F4CA\r"
            };
        } else if ("GB17691".equalsIgnoreCase(std)) {
            headers = new String[]{ "7E0", "7E8", "7DF", "7C6", "7B3" };
            cmds    = new String[]{
                "22F42F\r", "22F401\r", "22F005\r", "22F004\r",
                "22F010\r", "22F412\r", "22B004\r", "22B008\r", "22F4CA\r", "22FCA0\r"
            };
        } else {
            // 그 외 표준
            headers = new String[]{ "7E0", "7DF", "7E8", "7C6", "7B3" };
            cmds    = new String[]{
                "22F40D\r", "22F40C\r", "22F410\r", "22F412\r", "22F415\r",
                "22F42F\r", "22F401\r", "22F4CA\r", "22FCA0\r", "22B004\r",
                "22B008\r", "22B006\r"
            };
        }

        // Headers form the outer loop, so all commands run on one header before the next header is
        // tried.
        for (String h : headers) {
            for (String c : cmds) {
                String v = tryRangeRead(h, c, false);
                if (v != null && !v.isEmpty()) return v;
            }
        }

        // Reached only when every pair failed; the caller gets null, not an empty string.
        notifyJS("RANGE_STD_FAIL:" + std);
        return null;
    }

    /**
     * Opens this app's system details page by passing a package URI built from getPackageName. Any
     * exception from building or starting the intent shows a different toast.
     */
    public final void openAppSettings() {
        try {
            Intent i = new Intent(
                android.provider.Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
            Toast.makeText(this, "\u6c85\ub6b0\ube33 ???\uafa9\ud282 ???\ub349\uc29c", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "?\u317c\uc819 ??????ECO ???\uafa9\ud282 ?\ub349\uc29c", Toast.LENGTH_LONG).show();
        }
    }

    // ─── ECU 주소 계산 (7E0~7EF)
    public final String resolveEcuAddress() {
        // Only uppercase 7E0 to 7EF is taken as it is; a lowercase header such as "7e0" falls
        // through to parsing lastResponse.
        String h = activeHeader;
        if (h != null && h.matches("7E[0-9A-F]")) return h;
        // Candidates are visited in extraction order, and the first one that ecuHeaderFromReply
        // maps to a non-null header is cached in activeHeader. If none maps, 7E0 is returned
        // without changing the field.
        Iterator it = extractEcuAddresses(lastResponse).iterator();
        while (it.hasNext()) {
            String hdr = ecuHeaderFromReply((String) it.next());
            if (hdr != null) {
                activeHeader = hdr;
                return hdr;
            }
        }
        return "7E0";
    }

    // ─── 단일 응답으로 레인지 추출 ────────────────────
    public final String tryRangeRead(String header, String cmd, boolean ext) {
        // Headers that isModuleHeader accepts are skipped before any command is sent.
        if (isModuleHeader(header)) return null;
        if (running3) {
            ext = false;
        }
        sendCommand("ATSH" + header + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMs(100);
        }

        // Derives the DID from the request: "22F42F\r" becomes clean "22F42F" and did "F42F". A
        // command shorter than 6 characters is used whole.
        String clean = cmd.replace("\r", "").trim();
        String did = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        // A security-access denial is reported as an NRC 33 gateway block, and the fallbacks are
        // skipped.
        if (isSecurityAccessDenied(raw)) {
            notifyJS("RANGE_NRC:33/" + header + "/" + clean);
            notifyJS("STATUS:SGW_GATEWAY_BLOCK");
            return null;
        }
        // On success the header, command and candidate are recorded and the cache is saved before
        // the value is returned as a decimal string.
        Integer range = parseIntegerWithFallback(raw, did);
        if (range != null) {
            rangeHeader = header;
            setPendingCommand(clean, ext);
            addCandidate(header);
            notifyJS(
                "RANGE_SRC:" + header + "/" + rangeDid);
            saveCacheToPrefs();
            return String.valueOf(range);
        }

        // Diagnostic path: if the reply contains 62 plus the DID but gave no value, up to 56 hex
        // characters starting at that marker are sent to the web layer for inspection.
        if (raw != null && did != null && did.length() >= 4) {
            String compact = normalizeCompact(raw).toUpperCase();
            String marker = "62" + did.toUpperCase();
            if (compact.contains(marker)) {
                String hex = compact.replaceAll("[^0-9A-F]", "");
                int idx = hex.indexOf(marker);
                if (idx >= 0) {
                    String sample = hex.substring(idx);
                    if (sample.length() > 56) {
                        sample = sample.substring(0, 56);
                    }
                    notifyJS("RANGE_RAW:" + header + "/"
                        + did + "/" + sample);
                }
            }
        }

        // Reports the miss with the session prefix so the attempt can be told apart from a
        // default-session try.
        notifyJS("RANGE_TRY:" + header + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    // ══════════════════════════════════════════════════
    // 세션 준비
    // ══════════════════════════════════════════════════
    public final void prepareSession(String ecu) {
        // Order matters: the header is set first, then the default session (1001) and then the
        // extended session (1003), with short pauses after each session switch.
        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
        sendCommand("1001\r", "OK", 1500);
        sleepMs(80);
        sendCommand("1003\r", "OK", 1800);
        sleepMs(120);
    }

    /**
     * Reads at most 512 bytes in a single read call, so a longer asset is cut. A missing or
     * unreadable asset leaves the host empty.
     */
    public final String loadPinApiHost() {
        String h = "";
        try {
            InputStream in = getAssets().open("share-pin-api-base.txt");
            byte[] buf = new byte[512];
            int n = in.read(buf);
            in.close();
            if (n > 0) {
                h = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) { }
        // The asset value is used only if it is non-empty and isPrivateHost accepts it; otherwise
        // the value from EcoSecurityNative.pinApiHostOrDefault is returned.
        if (!h.isEmpty() && isPrivateHost(h)) return h;
        return EcoSecurityNative.pinApiHostOrDefault();
    }

    /**
     * Decodes a tank value from a DID reply by trying several widths of the data bytes. Each
     * decoding passes only if isPlausibleRangeInt accepts it, and batchCount decides between the
     * candidates. The result is accepted when batchCount is unset or the value lies within 12 of
     * it.
     */
    public final String tryTankRead(String hdr, String cmd, boolean ext) {
        if (running3) ext = false;
        sendCommand("ATSH" + hdr + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMs(100);
        }
        String clean   = cmd.replace("\r", "").trim();
        String cmdPart = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        Integer liters = null;
        if (raw != null && cmdPart != null && cmdPart.length() >= 4) {
            String response = normalizeCompact(raw).toUpperCase();
            Matcher m = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
                Pattern.CASE_INSENSITIVE).matcher(response);
            if (m.find()) {
                String data = m.group(1);
                if (data != null && data.length() >= 2) {
                    data = data.toUpperCase().replaceAll("[^0-9A-F]", "");
                    if (data.length() < 2) liters = null;
                    else {
                        if (data.length() >= 2) {
                            // First byte alone, for example 0x2D gives 45.
                            int single = Integer.parseInt(data.substring(0, 2), 16);
                            if (isPlausibleRangeInt(single)) liters = single;
                        }
                        if (data.length() >= 4) {
                            // A plausible 16-bit value replaces the single-byte value without any
                            // comparison.
                            int u16 = Integer.parseInt(data.substring(0, 4), 16);
                            if (isPlausibleRangeInt(u16)) liters = u16;
                            // Scaled by a tenth and rounded; for example u16 0x0190 = 400 gives
                            // 40. It replaces the current value only if none is set or, when
                            // batchCount > 0, it is closer to batchCount.
                            int scaled = Math.round(u16 / 10f);
                            if (isPlausibleRangeInt(scaled)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(scaled - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = scaled;
                                }
                            }
                            // Uses the last four hex digits; for four-digit data this is the same
                            // as u16.
                            int tail4 = Integer.parseInt(data.substring(data.length() - 4), 16);
                            if (isPlausibleRangeInt(tail4)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(tail4 - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = tail4;
                                }
                            }
                        }
                        if (data.length() >= 6) {
                            // Last six hex digits divided by 10 and rounded, so 0x0003E8 = 1000
                            // gives 100. It uses the same closest-to-batchCount rule.
                            int u24 = Math.round(Long.parseLong(data.substring(
                                data.length() - 6), 16) / 10f);
                            if (isPlausibleRangeInt(u24)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(u24 - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = u24;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (liters != null && isPlausibleRangeInt(liters)) {
            // Example: with batchCount 45, 40 passes (difference 5) and 60 fails (difference 15)
            // and falls through to the branches below.
            if (batchCount <= 0 || Math.abs(liters - batchCount) <= 12) {
                tankHeader = hdr;
                lastResponse2 = (ext ? "1003+" : "") + clean;
                notifyJS("TANK_SRC:" + hdr + "/"
                    + lastResponse2);
                saveCacheToPrefs();
                return String.valueOf(liters);
            }
        }
        // A value rejected by the delta check but accepted by isPlausibleLoad is reported as a
        // cluster fuel value with one decimal, and the method returns null.
        if (liters != null && isPlausibleLoad(liters)) {
            notifyJS("FUEL_CLU_L:"
                + String.format(Locale.US, "%.1f", (double) liters));
            notifyJS("TANK_TRY:" + hdr + "/" + cmdPart + "?\ubb43EMAIN_L");
            return null;
        }
        if (liters != null && isPlausibleRangeInt(liters)) {
            notifyJS("TANK_WARN:VIN_DELTA:"
                + liters + "/" + batchCount);
        }
        // Builds the raw dump from the reply without forcing uppercase; the case-insensitive
        // pattern still matches lowercase hex.
        Matcher dm = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE).matcher(normalizeCompact(raw));
        if (dm.find()) {
            String dataStr = dm.group(1);
            if (dataStr.length() >= 4) {
                notifyJS("TANK_RAW:" + hdr + "/"
                    + cmdPart + "/"
                    + dataStr.substring(0, Math.min(dataStr.length(), 32)));
            }
        }
        notifyJS("TANK_TRY:" + hdr + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    public final boolean isDieselVehicle() {
        // Matches "DIESEL" in any case, or either of two fixed non-Latin markers compared as they
        // are. Null fuelType gives false.
        return fuelType != null && (
            fuelType.toUpperCase().contains("DIESEL")
            || fuelType.contains("?\ubdbf\uc82e")
            || fuelType.contains("\u5bc3\uc38c\uc440")
        );
    }

    public final void openRouteInMap(
        double fromLat, double fromLng,
        double toLat, double toLng,
        String fromName, String toName
    ) {
        // Any NaN coordinate stops the method with a toast before any intent is built.
        if (Double.isNaN(fromLat) || Double.isNaN(fromLng)
            || Double.isNaN(toLat) || Double.isNaN(toLng)) {
            Toast.makeText(this,
                "\u7570\uc495\ucefb\uca0c?\uafa9\uac11 \u91ab\ub6b0\ubab4\u5a9b\u0080 ?\ub181\ub4bf?\ub348\ub58e",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank or missing names are replaced with fixed defaults before they are URI-encoded into
        // the route link.
        String fn = trimOrDefault(fromName, "\u7570\uc495\ucefb\uf9de\u0080");
        String tn = trimOrDefault(toName, "?\uafa9\uac11\uf9de\u0080");

        String naverUrl = "nmap://route/car?slat=" + fromLat + "&slng=" + fromLng
            + "&dlat=" + toLat + "&dlng=" + toLng
            + "&sname=" + Uri.encode(fn) + "&dname=" + Uri.encode(tn);
        Intent naver = new Intent(Intent.ACTION_VIEW, Uri.parse(naverUrl));
        naver.setPackage("com.nhn.android.nmap");
        if (launchMapIntent(naver)) return;
        if (isPackageInstalled("com.nhn.android.nmap")
            && launchMapIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(naverUrl)))) {
            return;
        }

        // The second app receives only coordinates; the names are not part of this link.
        String kakaoUrl = "kakaomap://route?sp=" + fromLat + "," + fromLng
            + "&ep=" + toLat + "," + toLng;
        Intent kakao = new Intent(Intent.ACTION_VIEW, Uri.parse(kakaoUrl));
        kakao.setPackage("net.daum.android.map");
        if (launchMapIntent(kakao)) return;
        if (isPackageInstalled("net.daum.android.map")
            && launchMapIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(kakaoUrl)))) {
            return;
        }

        // Reached only when all four launch attempts failed.
        Toast.makeText(this, "네이버지도 또는 카카오맵 앱이 필요합니다",
            Toast.LENGTH_SHORT).show();
    }

    public final String parseTripProfile(String cmd) {
        // Expected form is "__TRIP__@hdr;did[;EXT]|hdr;did...#rest". The prefix check ignores
        // case, and a command shorter than 12 characters is rejected.
        if (cmd.length() < 12 || !cmd.toUpperCase(Locale.US).startsWith("__TRIP__@")) {
            return null;
        }
        // Text after the first '#' is dropped. A '#' at index 0 cannot occur once the prefix
        // matched.
        int hash = cmd.indexOf('#');
        String profile = hash > 0
            ? cmd.substring("__TRIP__@".length(), hash).trim()
            : cmd.substring("__TRIP__@".length()).trim();
        if (profile.isEmpty()) return null;
        notifyJS("TRIP_PROFILE:"
            + profile.substring(0, Math.min(profile.length(), 64)));
        // Example: "7E0;F40D;EXT|7C6;22B004" tries 7E0 with "22F40D\r" in the extended session,
        // then 7C6 with "22B004\r". Chunks with fewer than two fields are skipped, and the first
        // non-empty value wins.
        for (String chunk : profile.split("\\|")) {
            String part = chunk.trim();
            if (part.isEmpty()) continue;
            String[] seg = part.split(";");
            if (seg.length < 2) continue;
            String hdr = seg[0].trim().toUpperCase();
            String c = seg[1].trim().toUpperCase();
            if (!c.startsWith("22")) c = "22" + c;
            if (!c.endsWith("\r")) c = c + "\r";
            boolean ext = seg.length >= 3 && "EXT".equalsIgnoreCase(seg[2].trim());
            String val = tryTripRead(hdr, c, ext);
            if (val != null && !val.isEmpty()) return val;
        }
        return null;
    }

    public final boolean hasMultipleEcus() {
        // True when 7E8 and 7E9 both appear, or 7E9 and 7EE both appear, in lastResponse. Null
        // counts as empty.
        String up = lastResponse == null ? "" : lastResponse.toUpperCase(Locale.US);
        return (up.contains("7E8") && up.contains("7E9"))
            || (up.contains("7E9") && up.contains("7EE"));
    }

    public final String tryTripRead(String ecu, String cmd, boolean ext) {
        if (isModuleHeader(ecu)) return null;
        // The running3 override applies only while batchRunning is false. batchRunning then takes
        // this call's ext, so the flag carries from one tryTripRead call to the next.
        if (running3 && !batchRunning) ext = false;
        batchRunning = ext;
        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMs(100);
        }
        String clean   = cmd.replace("\r", "").trim();
        String cmdPart = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        // A parsed trip is rounded to two decimals, for example 12.345 → round(1234.5) = 1235 →
        // 12.35. The header and the prefixed command are recorded for later replay.
        Double trip = parseDoubleValue(raw, cmdPart);
        if (trip != null) {
            activeHeader3 = ecu;
            cluBuffer     = (ext ? "1003+" : "") + clean;
            notifyJS("TRIP_SRC:" + ecu + "/"
                + cluBuffer);
            return String.valueOf(Math.round(trip * 100) / 100.0);
        }
        // On a miss, up to 32 characters of reply data after 62 plus the DID are reported when at
        // least 4 are present.
        Matcher dm = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE).matcher(normalizeCompact(raw));
        if (dm.find()) {
            String dataStr = dm.group(1);
            if (dataStr.length() >= 4) {
                notifyJS("TRIP_RAW:" + ecu + "/"
                    + cmdPart + "/"
                    + dataStr.substring(0, Math.min(dataStr.length(), 32)));
            }
        }
        notifyJS("TRIP_TRY:" + ecu + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    public final boolean sendAndExpectOk(int timeout, String cmd) {
        // Success needs OK in the reply and neither ERROR nor UNABLE, compared after removing
        // spaces and uppercasing. A null reply gives false.
        String response = sendCommand(cmd, "OK", timeout);
        if (response == null) return false;
        String normalized = response.replace(" ", "").toUpperCase(Locale.US);
        return normalized.contains("OK")
            && !normalized.contains("ERROR")
            && !normalized.contains("UNABLE");
    }

    public final boolean isHeaderAllowed(String header) {
        // Accepts only an ATSH command. Spaces, CR and LF are removed and the first three address
        // characters are checked, so "atsh 7c6\r" gives "7C6".
        if (header == null) return false;
        String t = header.toUpperCase(Locale.US).replace(" ", "")
            .replace("\r", "").replace("\n", "");
        if (!t.startsWith("ATSH")) return false;
        String addr = t.substring("ATSH".length());
        if (addr.length() < 3) return false;
        addr = addr.substring(0, 3);
        // The bleConnected and busy2 exclusions are checked before the final isModuleHeader
        // decision.
        if (bleConnected && isSpecialHeader(addr)) return false;
        if (busy2 && isKnownEcuHeader(addr)) return false;
        return isModuleHeader(addr);
    }

    /**
     * Reads the VIN through UDS with up to three requests and keeps the longest reply text.
     * awaitVinQuiet and applyVinStrategy run first so the adapter is set up before 22F190 is sent.
     */
    public final String readVinUds(VinStrategy strategy, boolean extended) {
        try {
            awaitVinQuiet();
            applyVinStrategy(strategy);
            // Collection time is the configured vinCollectMs (15000 if absent), capped at 8000 or
            // 12000 ms. For example, a configured 15000 with extendedMode false gives 8000.
            int baseMs = Math.min(getConfigInt(15000, "vinCollectMs"),
                extendedMode ? 12000 : 8000);
            if (extended) {
                sendCommand("1003\r", "50", 2200);
                sleepMs(150);
            }
            String out = sendCommandAndRead(baseMs, "22F190\r");
            String check = out.replace(" ", "").replace("\r", "").replace("\n", "")
                .toUpperCase();
            // If F190 gave no VIN reply, F1A0 is tried for at most 9000 ms. The retry replaces the
            // first reply only if it is longer.
            if (!hasVinResponse(check) || !check.contains("62F190")) {
                String retry = sendCommandAndRead(
                    Math.min(baseMs, 9000),
                    "22F1A0\r");
                if (retry.length() > out.length()) out = retry;
                check = out.replace(" ", "").replace("\r", "").replace("\n", "")
                    .toUpperCase();
            }
            // Last resort in the extended case is the OBD service 09 PID 02 request, collected for
            // baseMs + 2000, at most 14000 ms. With baseMs 8000 that is 10000 ms.
            if (extended && !hasVinResponse(check)) {
                int tryMs = Math.min(baseMs + 2000, 14000);
                String retry = sendCommandAndRead(tryMs, "0902\r");
                if (retry.length() > out.length()) out = retry;
            }
            return out.trim();
        } catch (Exception e) {
            Log.w("ECO_OBD", "UDS F190 " + strategy.txHeader + ": " + e.getMessage());
            return "";
        }
    }

    public final void ensureSpeechRecognizer() {
        // Safe to call repeatedly; each of the two objects is created only if it is still null.
        if (speechRecognizer != null && speechIntent != null) return;
        try {
            if (speechRecognizer == null) {
                // The listener only forwards status and results to the web layer as prefixed
                // strings; it does not start listening itself.
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(
                    new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle p) {
                        notifyJS("STATUS:listening");
                    }
                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float rms) {
                    }

                    @Override
                    public void onBufferReceived(byte[] b) {
                    }
                    @Override
                    public void onEndOfSpeech() {
                        notifyJS("STATUS:processing");
                    }
                    @Override
                    public void onError(int err) {
                        String msg = "인식 오류";
                        // Four error codes get specific messages; any other code keeps the generic
                        // one. Every error is followed by a status update.
                        switch (err) {
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                msg = "말소리를 인식하지 못했어요";
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                msg = "말이 없었어요 다시 눌러주세요";
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                msg = "마이크 권한을 허용해주세요";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                msg = "인터넷 연결을 확인해주세요";
                                break;
                        }
                        notifyJS("ON_VOICE_ERROR:" + msg);
                        notifyJS("STATUS:등록");
                    }
                    @Override
                    public void onResults(Bundle r) {
                        // Only the first candidate is sent; a missing or empty list sends an empty
                        // result after the prefix.
                        ArrayList<String> opt = r.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                        String best = opt != null && !opt.isEmpty()
                            ? opt.get(0) : "";
                        notifyJS("ON_VOICE_END:" + best);
                    }
                    @Override
                    public void onPartialResults(Bundle r) {
                    }
                    @Override
                    public void onEvent(int t, Bundle p) {
                    }
                });
            }
            // Requests free-form Korean recognition with no partial results and one result, which
            // matches onPartialResults being empty.
            if (speechIntent == null) {
                speechIntent = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
                speechIntent.putExtra(
                    RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "ensureSpeechRecognizer", e);
        }
    }

    // ══════════════════════════════════════════════════
    // 세션 접두사 처리
    // ══════════════════════════════════════════════════
    public final void applySessionPrefix(String resp) {
        // Replays the session switches saved as a command prefix by the tank and trip reads.
        // "1001+1003+" sends 1001 then 1003, "1003+" sends only 1003, and any other text sends
        // nothing.
        if (resp == null) return;
        if (resp.startsWith("1001+1003+")) {
            sendCommand("1001\r", "OK", 1500);
            sleepMs(80);
            sendCommand("1003\r", "OK", 1800);
            sleepMs(100);
        } else if (resp.startsWith("1003+")) {
            sendCommand("1003\r", "OK", 1800);
            sleepMs(100);
        }
    }
}
