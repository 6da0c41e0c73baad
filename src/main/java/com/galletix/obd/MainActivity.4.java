/*
 * Decodes text replies from an OBD adapter into temperatures, voltages and PID payloads, and holds
 * the session state that background runners and the Capacitor bridge share. The static parsers
 * reduce a reply to hex, find a marker such as "62" plus a PID, a "61" marker or a header token,
 * then try byte layouts in a fixed order and keep the first or best one that passes a range check.
 * The starter methods launch MainActivityActionRunner threads by action number, and bgPollStarted,
 * sessionOpen and running2 decide whether polling may start. Location permission requests are
 * gated by btPermissionPending and gpsDialogShowing, so the GPS dialog is never requested while
 * either flag is set.
 */
package com.galletix.obd;

import android.content.Intent;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.util.Log;
import app.ocr.support.ErrorLogger;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.PermissionHelper;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BridgeActivity {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Pairs an ECU header with its payload string. Nulls become empty strings, so readers never
     * see null; parseEcuResponses uses "" as the header when the reply names none.
     */
    public static final class PidMapEcu {
        final String ecu;
        final String payload;
        public PidMapEcu(String e, String p) {
            this.ecu = e != null ? e : "";
            this.payload = p != null ? p : "";
        }
    }
    /**
     * Each entry already ends in a carriage return. The same code can appear in several arrays:
     * 22F412 and 22F401 are in this one, EXTENDED_PIDS_ALT and ADDITIONAL_PIDS.
     */
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r",
        "22F40C\r",
        "22F412\r",
        "22F415\r",
        "22F4CA\r",
        "22FCA0\r",
        "22B004\r",
        "22B008\r",
        "22B006\r",
        "22B005\r",
        "22B003\r",
        "22F401\r",
        "22F402\r",
        "22F42F\r",
    };

    public static final String[] EXTENDED_PIDS_ALT = {
        "22B002\r",
        "22E002\r",
        "22E003\r",
        "22A001\r",
        "22F412\r",
        "22F410\r",
        "22F401\r",
    };

    public static final String[] FUEL_PIDS = {
        "22B007\r",
        "22B004\r",
        "22B001\r",
    };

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
        "22F402\r",
    };
    // State
    public String poolKey = "";
    public String[] pendingCommands = null;

    /**
     * Raw-typed, so callers must cast the keys and values they read back.
     */
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    // True while the fine location permission dialog is outstanding.
    public boolean gpsDialogShowing = false;
    /** True while a Bluetooth permission request is outstanding; the GPS dialog waits for it. */
    public boolean btPermissionPending = false;

    public long connectStartMillis = 0L;

    public Thread readerThread = null;
    /**
     * Read by startPollingIfIdle; polling only starts while this is true.
     */
    public volatile boolean running2 = false;

    public long lastCommandMillis = 0L;
    public String lastNotifyMsg = "";
    public final Object frameLock = new Object();

    /**
     * While true, startPollingIfIdle does not start the polling thread.
     */
    public volatile boolean sessionOpen = false;

    // Guards against starting the polling thread more than once.
    public volatile boolean bgPollStarted = false;

    public volatile String lastResponse = "";

    public int retryCount4 = 0;

    public int errorCount = 0;

    public boolean busy = false;

    /**
     * A plain HashMap, unlike responseCache, so it has no built-in handling of concurrent access.
     */
    public final HashMap cacheByHeader = new HashMap();
    public ArrayList ecuList = null;
    public int counter = 0;
    public int emissionPidIndex = 0;

    public volatile boolean stopRequested = false;

    public long lastSpeechTime = 0L;
    public SpeechRecognizer speechRecognizer = null;

    public final Object locationLock = new Object();

    /**
     * Needs a PID of at least 4 characters and a "62"+PID match in the normalized reply, then
     * reads the hex run after it. Example with data "00FA": the single-byte reading is 250, tenths
     * give 25.0 and hundredths give 2.5. If all three pass isPlausibleTemperature, 25.0 wins
     * because it is nearest 25. A tie keeps the earlier reading, because the comparison is strict.
     */
    public static Double parseTemperature(String resp, String pid) {
        if (resp == null || pid == null || pid.length() < 4) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("62" + pid.toUpperCase() + "([0-9A-F]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(normalizeCompact(resp));
        if (!m.find()) return null;
        
        String data = m.group(1);
        if (data == null || data.length() < 2) return null;
        
        data = data.toUpperCase().replaceAll("[^0-9A-F]", "");
        
        if (data.length() < 2) return null;
        
        // Several encodings are tried; the one closest to 25 degrees wins.
        Double bestValue = null;
        
        // Interp 1: single byte
        if (data.length() >= 2) {
            // Uses the last byte of the run, not the first, so trailing data decides the
            // single-byte reading.
            int b1 = Integer.parseInt(data.substring(data.length() - 2), 16);
            if (isPlausibleTemperature(b1)) {
                bestValue = (double) b1;
            }
        }
        
        // Interp 2: 16-bit value in tenths of a degree
        if (data.length() >= 4) {
            int v16 = Integer.parseInt(data.substring(data.length() - 4), 16);
            double temp = v16 / 10.0;
            if (isPlausibleTemperature(temp)) {
                if (bestValue == null || Math.abs(temp - 25.0) < Math.abs(bestValue - 25.0)) {
                    bestValue = temp;
                }
            }
        }
        
        // Interp 3: 16-bit value in hundredths of a degree
        if (data.length() >= 4) {
            int v16 = Integer.parseInt(data.substring(data.length() - 4), 16);
            double temp2 = v16 / 100.0;
            if (isPlausibleTemperature(temp2)) {
                if (bestValue == null || Math.abs(temp2 - 25.0) < Math.abs(bestValue - 25.0)) {
                    bestValue = temp2;
                }
            }
        }
        
        return bestValue;
    }

    /**
     * Expects hex digits only; any other character makes parseInt throw. An all-zero string of 4
     * or 5 digits still returns 0.0, but any other string shorter than 6 digits returns null.
     */
    public static Double decodeVoltageHex(String hex) {
        // Handle empty/null
        if (hex == null || hex.length() < 4) return null;

        // All zeros reads as 0 V
        if (hex.matches("0+")) return 0.0;

        if (hex.length() < 6) return null;

        // First interpretation: last 4 hex digits in tenths of a volt
        int last4 = Integer.parseInt(hex.substring(hex.length() - 4), 16);
        if (last4 == 0) return 0.0;
        if (last4 >= 10 && last4 <= 9990) {
            double volts = last4 / 10.0;
            // Only zeros before the last 4 digits: reject values above 15 V
            if (hex.substring(0, Math.max(0, hex.length() - 4)).replace("0", "").isEmpty() && volts > 15.0) {
                return null;
            }
            if (volts >= 0.0 && volts <= 999.0) return volts;
        }

        // Second interpretation: last 6 hex digits in tenths of a volt
        double volts6 = Long.parseLong(hex.substring(hex.length() - 6), 16) / 10.0;
        if (volts6 >= 0.0 && volts6 <= 999.0) return volts6;

        return null;
    }

    /**
     * Sets bgPollStarted before the thread starts, so later calls return early. Nothing here
     * clears the flag, so polling starts at most once unless other code resets it.
     */
    public static void startPollingIfIdle(MainActivity activity) {
        if (!activity.bgPollStarted && !activity.sessionOpen && activity.running2) {
            activity.bgPollStarted = true;
            new Thread(new MainActivityActionRunner(activity, 2)).start();
        }
    }

    /**
     * Returns {value, source}. Header "329" is tried first: parseTemperatureResponse's scaling is
     * preferred, with byte 1 minus 40 as the fallback. Then the other headers are scanned over
     * their first three bytes, with raw - 40 required to fall within 10..115. The source tag names
     * the header and byte, e.g. raw 0x5A at byte 1 of "545" gives {"50", "545b1"}.
     */
    public static String[] findFirstEcuValue(String resp) {
        int[] bytes = parseDataBytes(resp, "329");
        if (bytes != null && bytes.length >= 2) {
            Integer v = parseTemperatureResponse(resp);
            if (v == null) {
                int raw = bytes[1];
                // Bytes 0xFE and 0xFF are treated as no reading rather than as 214 or 215.
                v = (raw < 0xFE) ? (raw - 40) : null;
                if (v != null && (v < -20 || v > 125)) v = null;
            }
            if (v != null) return new String[]{String.valueOf(v), "329"};
        }
        for (String hdr : DIAG_HEADERS_EXTRA) {
            if ("329".equals(hdr)) continue;
            int[] b = parseDataBytes(resp, hdr);
            if (b == null) continue;
            int maxB = Math.min(b.length, 3);
            for (int i = 0; i < maxB; i++) {
                int raw = b[i];
                Integer v = (raw < 0xFE) ? (raw - 40) : null;
                if (v != null && v >= 10 && v <= 115)
                    return new String[]{String.valueOf(v), hdr + "b" + i};
            }
        }
        return null;
    }

    /**
     * Scans line by line and returns the first line that yields a value in range. Blank, "OK" and
     * STOPPED lines are skipped. Tokens are split on whitespace or colons, and the header counts
     * whether it is written "329" or "0329".
     */
    public static Integer parseTemperatureResponse(String resp) {
        if (resp == null) return null;
        for (String line : resp.split("[\\r\\n]+")) {
            line = line.trim().toUpperCase(Locale.US);
            if (line.isEmpty() || line.equals("OK") || line.contains("STOPPED")) continue;
            String[] tok = line.split("[\\s:]+");
            int hdrIdx = -1;
            for (int i = 0; i < tok.length; i++) {
                String h = tok[i].replaceAll("[^0-9A-F]", "");
                if ("329".equals(h) || "0329".equals(h)) { hdrIdx = i; break; }
            }
            java.util.List<Integer> vals = new java.util.ArrayList<>();
            if (hdrIdx >= 0) {
                // Skip an optional length byte after the header
                int start = hdrIdx + 1;
                if (start < tok.length) {
                    String tcr2 = tok[start].replaceAll("[^0-9A-F]", "");
                    // A single-digit token, "08" or "8" right after the header is treated as a
                    // length and skipped. Example "329 08 12 5A": vals = [0x12, 0x5A].
                    if (tcr2.length() == 1 || "08".equals(tcr2) || "8".equals(tcr2)) start = hdrIdx + 2;
                }
                for (int i = start; i < tok.length; i++) {
                    String t = tok[i].replaceAll("[^0-9A-F]", "");
                    if (t.length() == 2) {
                        try { vals.add(Integer.parseInt(t, 16)); } catch (Exception ignore) {}
                    } else if (t.length() > 2 && t.length() % 2 == 0) {
                        for (int p = 0; p + 2 <= t.length(); p += 2)
                            try { vals.add(Integer.parseInt(t.substring(p, p + 2), 16)); } catch (Exception ignore) {}
                    }
                }
            } else {
                // Header run together with the data: read the value byte from the compact hex.
                String p = line.replaceAll("[^0-9A-F]", "");
                // Needs at least 9 hex digits from the header start. When the digit right after
                // "329" is 8, the value is read from digits 7-8 counted from the header start,
                // otherwise from digits 5-6. Example "32980012AB" gives "2A".
                int idx = p.indexOf("329");
                if (idx < 0 || p.length() < idx + 9) continue;
                String tcr = p.substring(idx + 3, idx + 4);
                String tvStr = "8".equals(tcr) && p.length() >= idx + 9
                    ? p.substring(idx + 7, idx + 9)
                    : p.substring(idx + 5, idx + 7);
                if (tvStr.length() != 2) continue;
                // The leading 0 is a placeholder so the value sits at index 1, as it does on the
                // tokenized path.
                try { vals.add(0); vals.add(Integer.parseInt(tvStr, 16)); } catch (Exception e) { continue; }
            }
            // The temperature is taken from the second byte after the header.
            if (vals.size() < 2) continue;
            int tA = vals.get(1);
            if (tA >= 0xFE) continue;
            // Example: tA = 0x5A = 90 gives 90 * 0.75 - 48 = 19.5, and Math.round makes that 20.
            // Results outside -20..125 skip to the next line.
            int tempInt = (int) Math.round(tA * 0.75 - 48);
            if (tempInt < -20 || tempInt > 125) continue;
            return tempInt;
        }
        return null;
    }

    public static boolean isPlausibleLoad(double percent) {
        return percent >= 0.0 && percent <= 100.0;
    }

    /**
     * The inclusive 3.0-25.0 V band is wider than isNormalBatteryVoltage's 9.0-15.5 V.
     */
    public static boolean isValidLowVoltage(double volts) {
        return volts >= 3.0 && volts <= 25.0;
    }

    public static boolean isNormalBatteryVoltage(double volts) {
        return volts >= 9.0 && volts <= 15.5;
    }

    /**
     * The length check applies to the raw string before normalization. Replies starting "D800"
     * with at most 8 digits return null. Longer ones are first decoded without the "D800" prefix,
     * e.g. "D800000090" gives "000090" and 14.4 V, and then decoded whole if that fails.
     */
    public static Double parseVoltageResponse(String resp) {
        if (resp == null || resp.length() < 4) return null;

        // Normalize
        String hex = resp.toUpperCase().replaceAll("[^0-9A-F]", "");
        if (hex.isEmpty()) return null;

        // All zeros reads as 0 V
        if (hex.matches("0+")){ return 0.0 ;}

        if (hex.startsWith("D800") && hex.length() <= 8) {
            return null;
        }

        if (hex.startsWith("D800") && hex.length() > 8) {
            Double fallback = decodeVoltageHex(hex.substring(4));
            if (fallback != null) {
                return fallback;
            }
        }

        return decodeVoltageHex(hex);
    }

    /**
     * Same match as parseTemperature, but without the PID length check, and it returns the whole
     * trailing hex run in uppercase. Returns null when nothing matches.
     */
    public static String extractDataBytes(String resp, String pid) {
        if (resp == null || pid == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("62" + pid.toUpperCase() + "([0-9A-F]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(normalizeCompact(resp));
        return m.find() ? m.group(1).toUpperCase() : null;
    }

    /**
     * Accepts "18DA" plus 4 hex digits, or 3 characters starting with '7' whose second character
     * is hex but not 'F'. Examples: "7E8" and "18daf110" pass (input is uppercased first); "7F1",
     * "7G0" and "18DAF11" fail.
     */
    public static boolean isValidEcuHeader(String hdr) {
        if (hdr == null) return false;
        String value = hdr.toUpperCase(Locale.US);
        if (value.length() == 8 && value.startsWith("18DA")) {
            return value.matches("[0-9A-F]{8}");
        }
        if (value.length() == 3 && value.charAt(0) == '7' && value.charAt(1) != 'F') {
            for (int i = 1; i < 3; i++) {
                char c = value.charAt(i);
                if ((c < '0' || c > '9') && (c < 'A' || c > 'F')) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns "" rather than null. The patterns are tried in order: after a 7E8-7EF header, marker
     * plus exactly 4 digits at the end of the hex run; marker plus 8 digits after a header; marker
     * not preceded by hex with 8 digits; then marker with an isolated 4 digits. The greedy run
     * after the header means the last fitting marker after it wins.
     */
    public static String findResponseData(String resp, String marker) {
        if (resp == null || marker == null) return "";
        String p = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase().replace("STOPPED", "");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "7E[89ABCDEF][0-9A-F]*" + marker + "([0-9A-F]{4})(?![0-9A-F])"
        ).matcher(p);
        if (m.find()) return marker + m.group(1);
        m = java.util.regex.Pattern.compile(
            "7E[89ABCDEF][0-9A-F]*" + marker + "([0-9A-F]{8})"
        ).matcher(p);
        if (m.find()) return marker + m.group(1);
        m = java.util.regex.Pattern.compile("(?<![0-9A-F])" + marker + "([0-9A-F]{8})").matcher(p);
        if (m.find()) return marker + m.group(1);
        m = java.util.regex.Pattern.compile("(?<![0-9A-F])" + marker + "([0-9A-F]{4})(?![0-9A-F])").matcher(p);
        if (m.find()) return marker + m.group(1);
        // Fall back to the first occurrence not preceded by a hex digit.
        int rawIdx = -1;
        // Steps past each hit by the marker length. The first hit at the start, or after a
        // character that is not hex, is used.
        for (int i = p.indexOf(marker); i >= 0; i = p.indexOf(marker, i + marker.length())) {
            if (i == 0) { rawIdx = i; break; }
            char prev = p.charAt(i - 1);
            if ((prev < '0' || prev > '9') && (prev < 'A' || prev > 'F')) { rawIdx = i; break; }
        }
        if (rawIdx < 0) return "";
        String result = p.substring(rawIdx);
        // "4142" needs 4 digits after the marker and other markers need 8, but the cut is always
        // at 8 digits. When fewer digits follow, the remaining text is returned untrimmed.
        int needed = marker.length() + ("4142".equals(marker) ? 4 : 8);
        if (result.length() >= needed) {
            int endPos = marker.length() + 8;
            return result.substring(0, Math.min(result.length(), endPos));
        }
        return result;
    }

    /**
     * Reads bytes from the cleaned hex, then passes the chosen value through toByteValue. Example
     * "1A2B3C4D": "d" gives 0x4D, "a" 0x1A, "ad" 0x1A4D, "be01" 0x1A2B, and "le01" swaps the first
     * two bytes to 0x2B1A. An unknown format or too few bytes gives null.
     */
    public static Integer parseByteValue(String raw, String format) {
        if (raw == null || format == null || raw.length() < 2) return null;
        String clean = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        int len = clean.length() / 2;
        if ("d".equals(format) && len >= 4) {
            return toByteValue(Integer.parseInt(clean.substring(6, 8), 16));
        }
        if ("a".equals(format) && len >= 1) {
            return toByteValue(Integer.parseInt(clean.substring(0, 2), 16));
        }
        if ("ad".equals(format) && len >= 4) {
            int a = Integer.parseInt(clean.substring(0, 2), 16);
            int d = Integer.parseInt(clean.substring(6, 8), 16);
            return toByteValue((a << 8) | d);
        }
        if ("be01".equals(format) && len >= 2) {
            return toByteValue(Integer.parseInt(clean.substring(0, 4), 16));
        }
        if ("le01".equals(format) && len >= 2) {
            String le = clean.substring(2, 4) + clean.substring(0, 2);
            return toByteValue(Integer.parseInt(le, 16));
        }
        return null;
    }

    /**
     * Runs action 5 as a daemon thread, so it does not keep the JVM alive. It overwrites any
     * earlier readerThread reference without stopping that thread.
     */
    public static void startReaderThread(MainActivity activity) {
        activity.readerThread = new Thread(new MainActivityActionRunner(activity, 5));
        activity.readerThread.setDaemon(true);
        activity.readerThread.start();
    }

    /**
     * API 26 and above use startForegroundService, older versions startService. A failure is
     * logged under the tag ECO_OBD and not rethrown.
     */
    public static void startConnectionService(MainActivity activity) {
        try {
            Intent intent = new Intent(activity, ObdConnectionService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(intent);
                return;
            }
            activity.startService(intent);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ObdConnectionService start: "), "ECO_OBD");
        }
    }

    public static void startLocationUpdates(MainActivity activity) {
        activity.startNativeLocationUpdates();
    }

    public static void stopLocationUpdates(MainActivity activity) {
        activity.stopNativeLocationUpdates();
    }

    /**
     * Matches a run of Hangul syllables, Latin letters or digits directly followed by the suffix.
     * The suffix is pasted into the pattern unescaped, so any regex metacharacters in it take
     * effect.
     */
    public static String findSuffixedToken(String text, String suffix) {
        if (text == null || text.isEmpty()) return null;
        java.util.regex.Pattern pat = java.util.regex.Pattern.compile(
            "([\uAC00-\uD7A3A-Za-z0-9]+" + suffix + ")\\b");
        java.util.regex.Matcher m = pat.matcher(text);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * Returns one entry per distinct 7E8-7EF header, in first-seen order. Only the first payload
     * per header is kept, and it needs 8 hex digits after the marker; an optional "01".."08" may
     * sit between header and marker. If no header matches, findResponseData's result is used with
     * an empty header. The result is never null.
     */
    public static ArrayList parseEcuResponses(String resp, String marker) {
        ArrayList out = new ArrayList();
        if (resp == null || marker == null) return out;
        String p = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US)
                .replace("STOPPED", "");
        java.util.LinkedHashMap found = new java.util.LinkedHashMap();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(7E[89ABCDEF])(?:0[1-8])?" + marker + "([0-9A-F]{8})").matcher(p);
        while (m.find()) {
            String ecu = m.group(1);
            if (!found.containsKey(ecu)) found.put(ecu, marker + m.group(2));
        }
        if (found.isEmpty()) {
            String single = findResponseData(resp, marker);
            if (single != null && !single.isEmpty()) found.put("", single);
        }
        for (java.util.Map.Entry en : (Set<java.util.Map.Entry>) found.entrySet())
            out.add(new PidMapEcu((String) en.getKey(), (String) en.getValue()));
        return out;
    }

    /**
     * "329" comes first; findFirstEcuValue handles it on its own and skips it in its loop.
     */
    public static final String[] DIAG_HEADERS_EXTRA = {
        "329",
        "545",
        "5A0",
        "4F0",
        "4F1",
        "382",
        "2B0",
        "43F",
        "4A0",
        "593",
    };

    /**
     * The PID must not be null. Only uppercase hex survives cleaning, and a PID of 4 or more
     * digits keeps its last two, e.g. "2101" gives marker "6101". A 3-digit PID returns null.
     * Example byte 0x5A = 90 gives 50, and results outside -40..125 give null.
     */
    public static Integer parseMode61Value(String resp, String pid) {
        if (resp == null) return null;
        String p = pid.replaceAll("[^0-9A-F]", "");
        if (p.length() >= 4) p = p.substring(p.length() - 2);
        if (p.length() != 2) return null;
        String t = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        String marker = "61" + p;
        int idx = t.indexOf(marker);
        if (idx < 0) return null;
        String tail = t.substring(idx + marker.length()).replaceAll("[^0-9A-F]", "");
        if (tail.length() < 2) return null;
        try {
            int raw = Integer.parseInt(tail.substring(0, 2), 16);
            if (raw < 0xFE) {
                int temp = raw - 40;
                if (temp >= -40 && temp <= 125) return temp;
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    public static String extractPidResponse(String resp) {
        if (resp == null || resp.isEmpty()) return "";
        String clean = normalizeCompact(resp);
        // Table order sets priority: the first "62F4xx" prefix found is rewritten to its paired
        // code, e.g. "62F40C1AF8" becomes "410C1AF8".
        String[][] pids = {
            {"62F40C", "410C"}, {"62F40D", "410D"}, {"62F42F", "412F"},
            {"62F442", "4142"}, {"62F404", "4104"}, {"62F411", "4111"},
            {"62F405", "4105"}, {"62F40F", "410F"}, {"62F40B", "410B"}
        };
        String result = null;
        for (String[] pid : pids) {
            int idx = clean.indexOf(pid[0]);
            if (idx >= 0) {
                // Cuts the data at the first character that is not hex.
                String data = clean.substring(idx + pid[0].length()).replaceAll("[^0-9A-F].*$", "");
                int minLen = ("4142".equals(pid[1]) || "410D".equals(pid[1]) || "4104".equals(pid[1])
                    || "412F".equals(pid[1]) || "4111".equals(pid[1]) || "4105".equals(pid[1])
                    || "410F".equals(pid[1]) || "410B".equals(pid[1])) ? 2 : 4;
                // When data is shorter than 4 digits, minLen drops to its length, so in effect
                // every entry needs at least 2 digits. The output keeps at most 8 data digits.
                if (data.length() < minLen) minLen = Math.min(4, data.length());
                if (data.length() >= 2 && data.length() >= minLen) {
                    result = pid[1] + data.substring(0, Math.min(data.length(), 8));
                    break;
                }
            }
        }
        if (result != null && !result.isEmpty()) return result;
        // Otherwise keep the last raw line that carries a known mode 01 reply.
        for (String l : resp.split("[\r\n]+")) {
            l = l.trim();
            if (l.length() < 5 || l.length() > 72) continue;
            String u = l.toUpperCase().replace(" ", "");
            if (u.contains("410C") || u.contains("410D") || u.contains("4142") || u.contains("412F")
                || u.contains("4105") || u.contains("4104") || u.contains("410B") || u.contains("410F"))
                result = l;
        }
        return result != null ? result : "";
    }

    /**
     * Checks in order: permission already granted, a Bluetooth request pending, a GPS dialog
     * already showing. Each case notifies the page and returns. After PERM_WAIT is sent the same
     * checks run again; only when all still pass is gpsDialogShowing set and the dialog requested.
     */
    public static void requestLocationPermission(MainActivity activity) {
        if (activity.hasLocationPermission()) {
            activity.deliverNavLocationPermissionGranted();
            return;
        }
        // Defer the GPS dialog while the Bluetooth permission request is still pending.
        if (activity.btPermissionPending) {
            Log.d("ECO_OBD", "GPS location dialog deferred ??BT nearby dialog in flight");
            activity.notifyJS("GPS_FIX:PERM_DEFER:BT");
            return;
        }
        if (activity.gpsDialogShowing) {
            Log.d("ECO_OBD", "GPS perm already in flight ??skip duplicate dialog");
            activity.notifyJS("GPS_FIX:PERM_WAIT");
            return;
        }
        activity.notifyJS("GPS_FIX:PERM_WAIT");
        if (activity.hasLocationPermission()) {
            // Only the granted path clears gpsDialogShowing here; any other reset happens outside
            // this method.
            activity.gpsDialogShowing = false;
            activity.deliverNavLocationPermissionGranted();
            return;
        }
        if (activity.btPermissionPending) {
            activity.notifyJS("GPS_FIX:PERM_DEFER:BT");
            return;
        }
        if (activity.gpsDialogShowing) return;
        activity.gpsDialogShowing = true;
        // Request code 1004 identifies this request, so any result handling must match on it.
        PermissionHelper.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1004);
    }

}
