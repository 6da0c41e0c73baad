/*
 * Reads vehicle data over an ELM327-style adapter from a Capacitor bridge activity and reports
 * every step to the web layer as prefixed status strings through notifyJS. readVinLight pauses the
 * polling flag running3, sets initializing, and tries VIN requests on two ECU headers before
 * restoring adapter state. pollSpeed sends a learned speed request when adapterInfo and
 * currentProtocol are set; otherwise each call advances a scan of candidate ECUs and
 * BRAKE_DIAG_DIDS by one step. resolveValue and readFeValue perform single-header reads. The
 * volatile flags and header strings are shared with other threads.
 */
package com.galletix.obd;

import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    /**
     * pollSpeed uses index attemptIndex/2 into this array, so each request is tried twice: first
     * after a 1003 session, then without one. Its lookup key is characters 2 to 6, so "22B001"
     * gives "B001".
     */
    public static final String[] BRAKE_DIAG_DIDS = { "220100\r", "22B001\r", "22B002\r", "22F401\r", "22F402\r", "22F410\r" };

    /**
     * Pairs a wheel label with its read request; each request ends in a carriage return like the
     * other adapter commands.
     */
    public static final String[][] tirePidTable = { { "tire_fl", "220600\r" }, { "tire_fr", "220601\r" }, { "tire_rl", "220602\r" }, { "tire_rr", "220603\r" }, };

    public String[] commandSequence = null;

    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();

    public boolean started = false;

    /**
     * readVinLight does nothing while this is false and stops between steps once it turns false.
     */
    public volatile boolean running2 = false;

    /**
     * Cleared for the whole VIN read. It is set again afterwards if it was set before or
     * sessionOpen is true.
     */
    public volatile boolean running3 = false;

    public volatile boolean initializing = false;

    public volatile boolean sessionOpen = false;

    public volatile String lastResponse = "";

    public boolean scanActive = false;

    /**
     * When non-empty, resolveValue reads the odometer through this header instead of returning its
     * fallback.
     */
    public volatile String odoHeader = "";

    /**
     * A "1003+" or "1001+1003+" prefix makes resolveValue ask readOdometerB002 for a diagnostic
     * session.
     */
    public volatile String customSession = "";

    public boolean monitoring = false;

    public volatile boolean pollPaused = false;

    public int pollCounter = 0;

    public volatile String ecuHeader = "";

    public volatile String extHeader = "";

    public boolean feProbeDone = false;

    /**
     * Header used with currentProtocol; pollSpeed takes the learned-source path only when both are
     * non-empty.
     */
    public volatile String adapterInfo = "";

    /**
     * Learned speed request, optionally prefixed "1003+". For example, "1003+22B001" opens a 1003
     * session and then sends "22B001\r".
     */
    public volatile String currentProtocol = "";

    /**
     * Format name passed to parseByteValue; empty or "auto" skips that parse, and parseIntValue is
     * used instead.
     */
    public volatile String dpfHead = "";

    /**
     * Null until the first scan step builds it, so the list is built only once.
     */
    public ArrayList<String> candidateEcus = null;

    /**
     * Used as the index of the current ECU in candidateEcus during the speed scan.
     */
    public int errorCount = 0;

    /**
     * Step within one ECU, 0 to 11: the DID index is attemptIndex/2, and even values add a
     * session.
     */
    public int attemptIndex = 0;

    /**
     * Once true, no further scan steps run and every poll reports SPD_DONE:FAIL.
     */
    public boolean busy = false;

    public int retryCounter = 0;

    public int tickCounter = 0;

    public int sampleCounter = 0;

    public volatile boolean readingActive = false;

    public long lastActivityMs = 0L;

    public long lastRequestMs = 0L;

    public final Object lock = new Object();

    public SpeechRecognizer speechRecognizer = null;

    public Intent speechIntent = null;

    /**
     * Treated as complete only when exactly 17 characters long.
     */
    public String vin = null;

    public final boolean readVinLight(String reason) {
        if (!running2) {
            return false;
        }
        if (vin != null && vin.length() == 17) {
            return true;
        }
        // Kept so the finally block can restore polling only if it was active.
        boolean wasRunning = running3;
        initializing = true;
        running3 = false;
        notifyJS("STATUS:VIN_LIGHT_BEGIN=".concat(reason));
        notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT@" + reason + ";tx=7E1,7E0;cmd=F802x2,F1A0;bus=EXCL");
        try {
            sleepMillis(220);
            awaitVinQuiet();
            // Per-read adapter setup: headers on, CAN auto-formatting, long messages allowed, and
            // the longest response timeout.
            sendCommand("ATH1\r", "OK", 300L);
            sendCommand("ATCAF1\r", "OK", 350L);
            sendCommand("ATAL\r", "OK", 200L);
            sendCommand("ATSTFF\r", "OK", 300L);
            // 7E1 is tried before 7E0; the first header that yields a VIN wins.
            for (String ecu : new String[] { "7E1", "7E0" }) {
                if (!running2) {
                    return false;
                }
                if (vin != null && vin.length() == 17) {
                    return true;
                }
                // The request and flow-control headers both target this ECU. Flow-control data
                // 300000 is an ISO-TP clear-to-send with no block limit and no separation time.
                sendCommand("ATSH" + ecu + "\r", "OK", 400L);
                sendCommand("ATFCSH" + ecu + "\r", "OK", 350L);
                sendCommand("ATFCSM1\r", "OK", 250L);
                sendCommand("ATFCSD300000\r", "OK", 250L);
                // The session reply is only reported as OK or WEAK; the DID reads go ahead either
                // way.
                String sess = sendCommand("1003\r", "50", 1200L);
                sleepMillis(120);
                notifyJS("STATUS:DIAG=VIN_SESS:1003@" + ecu + ":" + (sess != null && sess.toUpperCase(Locale.US).contains("50") ? "OK" : "WEAK"));
                // Two attempts per ECU; the second waits for a quiet bus and reopens the session
                // first.
                for (int retry = 0; retry < 2; retry++) {
                    if (!running2) {
                        return false;
                    }
                    if (vin != null && vin.length() == 17) {
                        return true;
                    }
                    if (retry == 1) {
                        awaitVinQuiet();
                        sendCommand("ATFCSH" + ecu + "\r", "OK", 300L);
                        sendCommand("1003\r", "50", 900L);
                        sleepMillis(120);
                    }
                    long ts = System.currentTimeMillis();
                    String resp1 = sendCommandAndRead(3500, "22F802\r");
                    long dur = System.currentTimeMillis() - ts;
                    mergeEcuIds(resp1);
                    String compact = resp1 == null ? "" : normalizeCompact(resp1);
                    // A 7F22 negative reply with one of these codes retries once; on the second
                    // attempt it breaks out to the F1A0 fallback.
                    if (compact.contains("7F2231") || compact.contains("7F2211") || compact.contains("7F2233")) {
                        String snippet = compact.length() > 28 ? compact.substring(0, 28) : compact;
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:nrc:" + snippet);
                        if (retry == 0) {
                            continue;
                        }
                        break;
                    }
                    // An empty reply also just moves on, so two empty replies lead to the F1A0
                    // request.
                    if (resp1 == null || resp1.isEmpty()) {
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:empty");
                        continue;
                    }
                    if (isVinMissing(resp1)) {
                        notifyJS("STATUS:VIN_STUB_SKIP=22F802@" + ecu);
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:stub");
                        continue;
                    }
                    String respForHeader = resp1;
                    // A reply that holds a 62F802 start but no parsable value gets one re-read
                    // after flow control is set again. dur then spans both reads, because ts is
                    // not reset.
                    if (extractResponseValue(resp1) == null && hasSessionControlReply(compact) && compact.contains("62F802") && !hasEcuSessionReply(compact)) {
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:ff_only");
                        sendCommand("ATFCSH" + ecu + "\r", "OK", 300L);
                        sendCommand("ATFCSM1\r", "OK", 200L);
                        sleepMillis(40);
                        String resp2 = sendCommandAndRead(2800, "22F802\r");
                        mergeEcuIds(resp2);
                        respForHeader = resp2 != null && !resp2.isEmpty() ? resp2 : resp1;
                        compact = normalizeCompact(respForHeader);
                        dur = System.currentTimeMillis() - ts;
                    }
                    // updateVin runs even if the parse fails; success is judged only by
                    // extractResponseValue.
                    updateVin(respForHeader);
                    if (extractResponseValue(respForHeader) != null) {
                        setEcuHeader(ecu);
                        try {
                            sendRawVin(respForHeader.trim());
                        } catch (Exception ignored) {
                        }
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:ok17");
                        notifyJS("STATUS:VIN_LIGHT_OK=22F802@" + ecu);
                        return true;
                    }
                    String vinShort = compact.length() > 36 ? compact.substring(0, 36) : compact;
                    notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:noparse:" + vinShort);
                }
                // These continues move on to the next ECU; if vin has become complete, that ECU's
                // first check returns true.
                if (!running2) {
                    continue;
                }
                if (vin != null && vin.length() == 17) {
                    continue;
                }
                long ts2 = System.currentTimeMillis();
                // Fallback request F1A0, sent once per ECU after both F802 attempts.
                String resp2 = sendCommandAndRead(2500, "22F1A0\r");
                long dur2 = System.currentTimeMillis() - ts2;
                mergeEcuIds(resp2);
                if (resp2 != null && !resp2.isEmpty() && !isVinMissing(resp2)) {
                    updateVin(resp2);
                    if (extractResponseValue(resp2) != null) {
                        setEcuHeader(ecu);
                        try {
                            sendRawVin(resp2.trim());
                        } catch (Exception ignored) {
                        }
                        notifyJS("STATUS:DIAG=VIN_DID:22F1A0@" + ecu + ":" + dur2 + "ms:ok17");
                        notifyJS("STATUS:VIN_LIGHT_OK=22F1A0@" + ecu);
                        return true;
                    }
                }
                String s2 = resp2 == null ? "" : normalizeCompact(resp2);
                String vinShort2 = s2.length() > 36 ? s2.substring(0, 36) : s2;
                // The tail is labelled "nrc" when the compact reply contains a 7F22 negative
                // response, otherwise "noparse".
                notifyJS("STATUS:DIAG=VIN_DID:22F1A0@" + ecu + ":" + dur2 + "ms:" + (s2.contains("7F22") ? "nrc:" : "noparse:") + vinShort2);
            }
            notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_NO@" + reason);
        } catch (Exception e2) {
            Log.w("ECO_OBD", "dusen light VIN: " + e2.getMessage());
            notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_ERR@" + reason);
        } finally {
            initializing = false;
            try {
                initAdapter();
            } catch (Exception e5) {
            }
            notifyJS("STATUS:VIN_LIGHT_END=".concat(reason));
            if (wasRunning || sessionOpen) {
                running3 = true;
            }
        }
        // After a failed or interrupted read, the result still depends only on vin.
        return vin != null && vin.length() == 17;
    }
    public static final String[] WHITELIST_PIDS = { "C101", "C102", "C103", "C104", "2B06" };

    /**
     * Performs at most one request cycle per call, then calls resetEcuSession and reports SPD_KMH,
     * SPD_DONE:FAIL or SPD_PENDING.
     */
    public final void pollSpeed() {
        String kmhStr = null;
        if (adapterInfo != null && !adapterInfo.isEmpty() && currentProtocol != null && !currentProtocol.isEmpty()) {
            boolean useSession = currentProtocol.startsWith("1003+");
            // A "1003+" prefix is removed from the request and sets useSession, for example
            // "1003+22B001" becomes "22B001\r".
            String pid = useSession ? currentProtocol.substring(5) + "\r" : currentProtocol + "\r";
            sendCommand("ATSH" + adapterInfo + "\r", "OK", 1000);
            if (useSession) {
                sendCommand("1003\r", "OK", 1800);
                sleepMillis(100);
            }
            String pidClean = pid.replace("\r", "").trim();
            // The DID part of the request is used as the lookup key, for example "22B001" becomes
            // "B001"; requests shorter than 6 characters are used whole.
            String k1 = pidClean.length() >= 6 ? pidClean.substring(2, 6) : pidClean;
            k1 = k1.toUpperCase();
            String r = sendCommand(pid, "62", 2800);
            kmhStr = null;
            if (!dpfHead.isEmpty() && !"auto".equals(dpfHead)) {
                // Flag 2 is Pattern.CASE_INSENSITIVE. The hex data after "62"+key is decoded with
                // the dpfHead format, and parseIntValue is the fallback.
                java.util.regex.Matcher m = Pattern.compile("62" + k1 + "([0-9A-F]+)", 2).matcher(normalizeCompact(r));
                if (m.find()) {
                    Integer val = parseByteValue(m.group(1), dpfHead);
                    if (val != null) kmhStr = String.valueOf(val.intValue());
                }
            }
            if (kmhStr == null) {
                Integer val = parseIntValue(r, k1);
                kmhStr = val != null ? String.valueOf(val.intValue()) : null;
            }
        }
        if (kmhStr == null && !busy) {
            if (!busy) {
                // Four fixed headers come first, then headers derived from addresses in
                // lastResponse. LinkedHashSet keeps this order and drops duplicates.
                if (candidateEcus == null) {
                    LinkedHashSet cand = new LinkedHashSet<String>();
                    cand.add("7B3");
                    cand.add("7C6");
                    cand.add("7D4");
                    cand.add("7E0");
                    java.util.Iterator it = extractEcuAddresses(lastResponse).iterator();
                    while (it.hasNext()) { String h = (String) it.next(); String e = ecuHeaderFromReply(h); if (e != null) cand.add(e); }
                    candidateEcus = new ArrayList<String>(cand);
                    errorCount = 0;
                    attemptIndex = 0;
                }
                if (candidateEcus.isEmpty()) { busy = true; notifyJS("SPD_DONE:FAIL"); }
                else {
                    // Example: attemptIndex 5 gives di 2 ("22B002\r") with no session, because 5
                    // is odd.
                    String ecu = candidateEcus.get(errorCount);
                    int di = attemptIndex / 2;
                    boolean useSession = attemptIndex % 2 == 0;
                    if (di < BRAKE_DIAG_DIDS.length) {
                        String cmd = BRAKE_DIAG_DIDS[di];
                        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
                        if (useSession) { sendCommand("1003\r", "OK", 1800); sleepMillis(100); }
                        String clean = cmd.replace("\r", "").trim();
                        String key = clean.length() >= 6 ? clean.substring(2, 6) : clean;
                        key = key.toUpperCase();
                        String r = sendCommand(cmd, "62", 2800);
                        if ("2100".equals(key)) {
                            java.util.regex.Matcher m = Pattern.compile("62" + key + "([0-9A-F]+)", 2).matcher(normalizeCompact(r));
                            boolean done = false;
                            if (m.find()) { String data = m.group(1);
                                String[] fmts = { "d", "a", "ad", "be01", "le01" };
                                for (String fmt : fmts) { Integer val = parseByteValue(data, fmt); if (val != null) { kmhStr = reportSpeedSource(ecu, clean, useSession, fmt, val.intValue()); done = true; break; } }
                            }
                            if (!done) notifyJS("SPD_TRY:" + ecu + "/" + (useSession ? "1003+" : "") + clean + "\u2192NO");
                        } else {
                            // On a value, reportSpeedSource is called and its return becomes the
                            // reading reported below.
                            Integer val = parseIntValue(r, key);
                            if (val != null) { kmhStr = reportSpeedSource(ecu, clean, useSession, "auto", val.intValue()); }
                            else notifyJS("SPD_TRY:" + ecu + "/" + (useSession ? "1003+" : "") + clean + "\u2192NO");
                        }
                    }
                    attemptIndex++;
                    // After 12 steps the scan moves to the next ECU. Running past the last ECU
                    // sets busy, which ends the scan.
                    if (attemptIndex >= BRAKE_DIAG_DIDS.length * 2) {
                        errorCount++;
                        attemptIndex = 0;
                        if (errorCount >= candidateEcus.size()) { busy = true; notifyJS("SPD_DONE:FAIL"); }
                    }
                }
            }
        }
        // Runs on every poll, whether or not a request was sent.
        resetEcuSession();
        if (kmhStr != null && !kmhStr.isEmpty()) notifyJS("SPD_KMH:" + kmhStr);
        else if (busy) notifyJS("SPD_DONE:FAIL");
        else notifyJS("SPD_PENDING");
    }
    public String pendingCommand = null;

    /**
     * Builds one colon-separated BRAKE_META message. An empty or null rx is replaced by
     * checkPidResponse(tx, raw), and raw is shortened to 240 characters by truncateText.
     */
    public final void notifyBrakeMeta(String tx, String rx, String sessionControl, String service, String did, String result, String raw) {
        String payload = "BRAKE_META:TX=" + tx +
            ":RX=" + (rx == null || rx.isEmpty() ? checkPidResponse(tx, raw) : rx) +
            ":SESSION=" + sessionControl +
            ":SERVICE=" + service +
            ":DID=" + did +
            ":RESULT=" + result +
            ":RAW=" + truncateText(240, raw);
        notifyJS(payload);
    }

    /**
     * A null or empty odometer read falls back to the given value, as does an empty odoHeader.
     */
    public final String resolveValue(String fallback) {
        if (odoHeader != null && !odoHeader.isEmpty()) {
            boolean needsSession = customSession != null && (customSession.startsWith("1003+") || customSession.startsWith("1001+1003+"));
            String val = readOdometerB002(odoHeader, needsSession);
            if (val != null && !val.isEmpty()) return val;
        }
        return fallback;
    }

    /**
     * While running3 is set, no 1003 session is opened here, even when one is requested. A parsed
     * value is rounded to one decimal, for example 7.46 becomes 74.6 ×10, then 75, then 7.5. On
     * success, header and request are stored in ecuHeader and extHeader, for example
     * "1003+22F401". A security-access refusal reports FE_NRC:33 and returns null. Otherwise at
     * most 32 hex characters of unparsed data are reported before FE_TRY, and null is returned.
     */
    public final String readFeValue(String header, String did, boolean startSession) {
        if (this.running3) startSession = false;
        boolean withSession = startSession;
        sendCommand("ATSH" + header + "\r", "OK", 1000);
        if (withSession) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        String clean = did.replace("\r", "").trim();
        String key = clean.length() >= 6 ? clean.substring(2, 6) : clean;
        key = key.toUpperCase();
        String raw = readExtendedResponse(did, 3800);
        if (isSecurityAccessDenied(raw)) { notifyJS("FE_NRC:33/" + header + "/" + clean); return null; }
        Double val = parseFloatResponse(raw, key);
        if (val != null) {
            this.ecuHeader = header;
            this.extHeader = (withSession ? "1003+" : "") + clean;
            notifyJS("FE_SRC:" + header + "/" + extHeader);
            double rounded = (double) (Math.round(val.doubleValue() * 10.0d) / 10.0d);
            return String.valueOf(rounded);
        }
        java.util.regex.Matcher m = Pattern.compile("62" + key + "([0-9A-F]+)", 2).matcher(normalizeCompact(raw));
        if (m.find()) {
            String data = m.group(1);
            if (data.length() >= 4) notifyJS("FE_RAW:" + header + "/" + key + "/" + data.substring(0, Math.min(data.length(), 32)));
        }
        notifyJS("FE_TRY:" + header + "/" + (withSession ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

}
