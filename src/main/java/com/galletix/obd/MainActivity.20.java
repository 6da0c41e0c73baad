/*
 * Turns text commands from the web layer into diagnostic steps on the vehicle adapter and reports
 * every outcome back as notifyJS strings. handleCommand matches an upper-cased prefix. Most brake
 * and CAN prefixes are answered at once with a SKIP log, a reset to the default ECU and a
 * BRAKE_DONE marker. __BRAKE_HYD_CAN2__ probes two buses, and __BRAKE_UDS22__ runs one
 * allow-listed service 22 read. The UDS read holds busy2 while it talks to the adapter and
 * restores adapter settings in its finally block. notifyComboStoppedOnce keeps knownEcuIds as a
 * seen-set, so each header and DID stop is reported once.
 */
package com.galletix.obd;

import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import com.getcapacitor.BridgeActivity;

import app.support.BackPressCallback;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BridgeActivity {

    public BackPressCallback backPressCallback;

    public String poolKey = "";
    public String[] pendingCommands = null;
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    public boolean btPermissionPending = false;
    public volatile boolean running3 = false;
    public volatile String rangeHeader = "";
    public volatile String rangeDid = "";
    public ArrayList responseLines = null;
    public int retryCount3 = 0;
    public boolean flagD0 = false;
    public volatile String odoHeader = "";
    public volatile String customSession = "";
    public boolean odoDone = false;
    public volatile String activeHeader3 = "";
    public boolean canEnabled = false;

    public volatile String currentProtocol = "";
    /**
     * Insertion-ordered set of combo keys that have already been reported by
     * notifyComboStoppedOnce.
     */
    public final LinkedHashSet knownEcuIds = new LinkedHashSet();
    /**
     * True only while a UDS read is exchanging commands with the adapter; the finally block clears
     * it on every exit from that exchange.
     */
    public volatile boolean busy2 = false;
    /**
     * The C101 UDS path sets this to true, and the code here never sets it back to false.
     */
    public volatile boolean stopRequested = false;
    public long elapsedMs = 0;
    public boolean cluFollowUp = false;
    public boolean awaitingReply = false;
    /**
     * Each thread sees FALSE until it stores its own value.
     */
    public final ThreadLocal inCommand = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    public long lastSpeechTime = 0;
    public final Object lock = new Object();
    public SpeechRecognizer speechRecognizer = null;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile int connectionGeneration = 0;

    /**
     * Common allow list checked for every module, and the only module-specific list when the
     * request names the ABS alias.
     */
    public static final String[] WHITELIST_PIDS = {"C101", "C102", "C103", "C104", "2B06"};
    /**
     * Each entry is a complete service 22 request, ending in the carriage return the adapter needs
     * to execute a line.
     */
    public static final String[] BRAKE_DIAG_DIDS = {
            "220100\r",
            "22B001\r",
            "22B002\r",
            "22F401\r",
            "22F402\r",
            "22F410\r"
    };

    /**
     * Picks the first matching prefix and returns. Apart from __CRUISE_CAN__, each branch ends by
     * sending a BRAKE_DONE marker with its channel number, so the JS side can close the request.
     */
    public final void handleCommand(String rawCommand) {
        try {
            // Trimming and upper-casing make prefix matching case-insensitive. They also mean
            // payload hex is already upper-case, which suits the later [^0-9A-F] filters.
            String rawUpper = rawCommand.trim().toUpperCase(Locale.US);

            if (rawUpper.startsWith("__BRAKE_CANID__")) {
                runBrakeCanId(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__BRAKE_SESS__")) {
                runBrakeSession(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__CRUISE_CAN__")) {
                // Returns with no notification at all, so no BRAKE_DONE marker is sent for this
                // prefix.
                return;
            }

            if (rawUpper.startsWith("__AUTOHOLD_CAN__")) {
                runAutoholdCan(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__BRAKE_CANSNAP__")) {
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANSNIFF__")) {
                notifyJS("BRAKE_DIAG:[경고등우회] CAN ATMA 생략 · 7D1 C101 유지");
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_HYD_CAN2__")) {
                // Speed and rpm are polled before the probes and again after the protocol is
                // restored, but only while running3 is set.
                if (running3) pollRpmAndSpeed();
                int hs = 0;
                int ms;
                try {
                    hs = probeBrakeHs();
                    ms = probeBrakeMs();
                } catch (Exception e) {
                    try {
                        // Restore failures are swallowed so that the log and the DONE marker still
                        // go out.
                        sendAndExpectOk(300, "ATSP6\r");
                        sendAndExpectOk(200, "ATCAF1\r");
                    } catch (Exception ex) { }
                    if (running3) pollRpmAndSpeed();
                    notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=0:MS=0");
                    resetToDefaultEcu();
                    notifyJS("BRAKE_DONE:1");
                    return;
                } catch (Throwable t) {
                    try {
                        sendAndExpectOk(300, "ATSP6\r");
                        sendAndExpectOk(200, "ATCAF1\r");
                    } catch (Exception ex) { }
                    if (running3) pollRpmAndSpeed();
                    notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=" + hs + ":MS=0");
                    resetToDefaultEcu();
                    notifyJS("BRAKE_DONE:1");
                    throw t;
                }
                try {
                    sendAndExpectOk(300, "ATSP6\r");  // CAN500으로 원상복구
                    sendAndExpectOk(200, "ATCAF1\r");
                } catch (Exception ex) { }
                if (running3) pollRpmAndSpeed();
                notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=" + hs + ":MS=" + ms);
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANRAW__")) {
                // Drops the 16-character prefix, so "__BRAKE_CANRAW__#MS2#100" gives "#MS2#100",
                // which splits into ["MS2","100"].
                String pay = rawUpper.length() > 16 ? rawUpper.substring(16) : "";
                // 인자는 형식만 확인하고 CAN 청취는 하지 않음
                if (pay.startsWith("#")) {
                    String inner = pay.substring(1);
                    String[] parts = inner.split("#");
                    if (parts.length >= 1 && parts[0].length() > 0) {
                        // Parsed numbers are thrown away, so malformed arguments never change the
                        // reply.
                        String ecu = parts[0].replaceAll("[^0-9A-Z]", "");
                        if (ecu.startsWith("MS")) {
                            if (parts.length >= 2) {
                                try { Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                            }
                        } else if (ecu.equals("HS")) {
                            if (parts.length >= 2) {
                                try { Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                            }
                        } else {
                            try { Integer.parseInt(ecu.replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                        }
                    }
                }
                notifyJS("BRAKE_DIAG:[경고등우회] CAN ATMA 생략 · 7D1 C101 유지");
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANMON__")) {
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_KWP__")) {
                notifyJS("BRAKE_LOG:3:KWP:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:3");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_UDS22__")) {
                // Drops the 15-character prefix. For "__BRAKE_UDS22__#ABS#C101", pay becomes
                // "ABS#C101", module becomes "ABS" and did becomes "C101".
                String pay = rawUpper.length() > 15 ? rawUpper.substring(15) : "";
                if (pay.startsWith("#")) pay = pay.substring(1);
                String module;
                String did;
                int sep = pay.indexOf('#');
                String defMod = "UDS";
                if (sep >= 0) {
                    module = pay.substring(0, sep).replaceAll("[^0-9A-Z]", "");
                    did = pay.substring(sep + 1);
                    String[] knownMods = {"ABS", "UDS"};
                    boolean is2Ch = false;
                    for (String mk : knownMods) {
                        if (mk.equals(module)) { is2Ch = true; break; }
                    }
                    // A named alias is kept as defMod for reporting, and the request itself is
                    // sent to header 7D1.
                    if (is2Ch) {
                        defMod = module;
                        module = "7D1";
                    } else if (module.length() == 3) {
                        if (!isKnownEcuHeader(module)) {
                            String pidX = did.replaceAll("[^0-9A-F]", "");
                            if (pidX.length() > 4) pidX = pidX.substring(0, 4);
                            notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pidX + ":REJECT:TX");
                            notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pidX + ":REJECT:TX");
                            notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                        }
                    } else {
                        module = "7D1";
                    }
                } else {
                    module = "7D1";
                    did = pay;
                }
                did = did.replaceAll("[^0-9A-F]", "");
                // Keeps the first four hex characters, so did "C101FF" gives "C101". A shorter did
                // fails the length-4 check below and is rejected.
                String pid = did.length() > 4 ? did.substring(0, 4) : did;
                // 허용 판정: 모듈별 목록 → 공통 목록 → 형식 검사 순
                boolean onWl = false;
                if (isKnownEcuHeader(module)) {
                    if (pid != null && pid.length() == 4) {
                        // ABS requests check WHITELIST_PIDS first. Every other module checks
                        // extendedPidList first.
                        String[] bodyAllow = "ABS".equals(defMod) ? WHITELIST_PIDS : extendedPidList;
                        for (String w : bodyAllow) {
                            if (w.equals(pid)) { onWl = true; break; }
                        }
                        if (!onWl) {
                            for (String w : WHITELIST_PIDS) {
                                if (w.equals(pid)) { onWl = true; break; }
                            }
                        }
                        if (!onWl && isValidPidCode(pid)) onWl = true;
                    }
                }
                // A pid is rejected when no list or format check allows it. It is also rejected
                // when isKnownUdsService recognises "22"+pid, even if a list allowed it.
                if (!onWl || isKnownUdsService("22" + pid)) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":REJECT:WHITELIST");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":REJECT:WHITELIST");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // Skips module 7D1 when the pid is unsupported, always skips 7D4 and 7B0, and on a
                // KMHJ VIN skips 7E1, 7A0 and 7E0 when the pid is unsupported.
                if (("7D1".equals(module) && !isSupportedPid(module, pid)) || "7D4".equals(module) || "7B0".equals(module) || ((isKmhjVin()) && ("7E1".equals(module) || "7A0".equals(module) || "7E0".equals(module)) && !isSupportedPid(module, pid))) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":SKIP:WARNLAMP_BYPASS");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":SKIP:WARNLAMP_BYPASS");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // C103 is answered as STATIC without sending anything to the adapter.
                if ("C103".equals(pid)) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":STATIC:RAW=");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":STATIC");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // Set before the try so that the finally block always clears it.
                busy2 = true;
                // C101 uses shorter timeouts and turns headers off with ATH0, and passes
                // "C101PAY39" to sendCommand as the expected token instead of an empty one.
                boolean udsCan = "C101".equals(pid);
                try {
                    if (udsCan) {
                        sendCommand("ATCAF1\r", "OK", 150); sendCommand("ATCFC1\r", "OK", 120);
                        sendCommand("ATAL\r", "OK", 80); if (!stopRequested) stopRequested = true; sendCommand("ATH0\r", "OK", 80);
                    } else {
                        sendCommand("ATCAF1\r", "OK", 250); sendCommand("ATAR\r", "OK", 150);
                    }
                    long btSh = udsCan ? 150 : 250;
                    sendCommand("ATSH" + module + "\r", "OK", btSh);
                    String raw = sendCommand("22" + pid + "\r", udsCan ? "C101PAY39" : "", udsCan ? 400 : 500);
                    // Spaces and line breaks are stripped so that markers such as 7F22 or 62C101
                    // still match when the adapter splits or spaces its output.
                    String hx = raw == null ? "" : raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
                    String rawLog = truncateText(1200, raw);
                    String payOnly = readHexResponse(raw, pid);
                    String logPfx = "BRAKE_LOG:2:UDS:" + module + ":" + pid + ":";
                    String ecuName = resolveEcuName(module, raw);
                    if (hx.contains("7F22")) {
                        int nrcAt = hx.indexOf("7F22");
                        // Takes up to 8 characters from the marker. For hx "...7F2231", nrc is
                        // "7F2231" and nrcCode is "31", which maps to NRC31. With fewer than two
                        // characters after the marker, nrc stays "7F22" and the result becomes
                        // "NRC:7F22".
                        String nrc = nrcAt >= 0 && hx.length() >= nrcAt + 6
                                ? hx.substring(nrcAt, Math.min(hx.length(), nrcAt + 8)) : "7F22";
                        String nrcCode = nrc.length() >= 6 ? nrc.substring(4, 6) : "";
                        String nrcr = "31".equals(nrcCode) ? "NRC31"
                                : "33".equals(nrcCode) ? "NRC33"
                                : "7E".equals(nrcCode) ? "NRC7E" : "NRC:" + nrc;
                        notifyJS(logPfx + "NRC:" + nrc + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":NRC:" + nrc + ":RAW=" + rawLog);
                        wDid(module, ecuName, "DEFAULT", "22", pid, nrcr, rawLog);
                        return;
                    }
                    if (hx.contains("NODATA") || hx.contains("UNABLE") || hx.contains("ERROR") || hx.isEmpty()) {
                        // An empty reply is stored as TIMEOUT and adapter error text as NODATA,
                        // although JS receives NODATA in both cases.
                        String noData = hx.isEmpty() ? "TIMEOUT" : "NODATA";
                        notifyJS(logPfx + "NODATA:RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":NODATA:RAW=" + rawLog);
                        wDid(module, ecuName, "DEFAULT", "22", pid, noData, rawLog);
                        return;
                    }
                    String missing = findMissingField(raw);
                    boolean multi = hasMulti(raw);
                    // 완전 응답: 누락 없이 62+DID 양성응답, 또는 누락 목록이 비고 페이로드가 있음
                    boolean complete = (missing == null && hx.contains("62" + pid))
                            || (missing != null && missing.isEmpty() && !payOnly.isEmpty());
                    if (udsCan) {
                        // For C101 the earlier verdict is replaced. The reply is complete only
                        // when the payload passes isValidPayload and the raw text contains the '>'
                        // prompt; any listed missing field makes it incomplete.
                        if (missing == null || missing.isEmpty()) {
                            if (payOnly.isEmpty()) payOnly = extractPidData(raw, pid);
                            complete = isValidPayload(payOnly) && raw != null && raw.contains(">");
                        } else {
                            complete = false;
                        }
                    }
                    if (!complete && multi && !udsCan) {
                        // Multi-frame replies that are not C101 report the missing fields, or SN
                        // when no list was returned.
                        String missTok = (missing == null || missing.isEmpty()) ? "SN" : missing;
                        notifyJS("BRAKE_INCOMPLETE:" + module + ":" + pid + ":MISS=" + missTok + ":RAW=" + rawLog);
                        notifyJS(logPfx + "INCOMPLETE:MISS=" + missTok + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":INCOMPLETE:MISS=" + missTok + ":RAW=" + rawLog);
                        wDid(module, ecuName, "DEFAULT", "22", pid, "INCOMPLETE:MISS=" + missTok, rawLog);
                        return;
                    }
                    // A C101 reply that is not complete always ends here. Other incomplete replies
                    // end here only when there is neither a 62+pid marker nor a payload, and
                    // otherwise go on to POS.
                    if (!complete && (udsCan || !hx.contains("62" + pid) && payOnly.isEmpty())) {
                        notifyJS("BRAKE_INCOMPLETE:" + module + ":" + pid + ":RAW=" + rawLog);
                        notifyJS(logPfx + "OTHER:RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OTHER:RAW=" + rawLog);
                        wDid(module, ecuName, "DEFAULT", "22", pid, "OTHER", rawLog);
                        return;
                    }
                    // Only non-C101 reads are turned into a number. When the payload is empty,
                    // extractPidData is used as a fallback unless it returns a negative token.
                    Double pos = udsCan ? null : parseSensorValue(raw, pid);
                    String pds = payOnly;
                    if (pds.isEmpty()) {
                        String ep = extractPidData(raw, pid);
                        if (!isNegativeToken(ep)) pds = ep;
                    }
                    // Left empty when there is no payload, so the PAY field is simply left out of
                    // the messages.
                    String sl = pds.isEmpty() ? "" : ":PAY=" + pds;
                    notifyJS("BRAKE_POS:" + module + ":" + pid + sl + ":RAW=" + rawLog);
                    if (pos != null) {
                        notifyJS(logPfx + "OK:" + String.format(Locale.US, "%.1f", pos) + sl + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OK:" + String.format(Locale.US, "%.1f", pos) + sl + ":RAW=" + rawLog);
                    } else {
                        notifyJS(logPfx + "OKRAW" + sl + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OKRAW" + sl + ":RAW=" + rawLog);
                    }
                    wDid(module, ecuName, "DEFAULT", "22", pid, "POS", sl + ":RAW=" + rawLog);
                } finally {
                    // This block also runs after the NRC, NODATA and INCOMPLETE returns. C101
                    // restores the timeout, auto-formatting, headers-off and header 7E0 itself;
                    // other pids use resetToDefaultEcu. BRAKE_DONE:2 is sent once per read.
                    busy2 = false;
                    if (udsCan) {
                        sendCommand("ATST96\r", "OK", 50); sendCommand("ATCAF1\r", "OK", 50);
                        sendCommand("ATH0\r", "OK", 50);
                        sendCommand("ATSH7E0\r", "OK", 80);
                    } else {
                        resetToDefaultEcu();
                    }
                    notifyJS("BRAKE_DONE:2");
                }
                return;
            }
        } catch (Throwable thrown) {
            // Every throwable leaves as an unchecked throw through sneakyThrow, including the
            // rethrown probe errors.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the key with comboKey. An empty key is never recorded or reported. The first call for
     * a key adds it to knownEcuIds and logs the stop, and later calls with the same header and DID
     * do nothing.
     */
    public final void notifyComboStoppedOnce(String header, String did, String reason) {
        String key = comboKey(header, did);
        if (!key.isEmpty()) {
            if (!knownEcuIds.contains(key)) {
                knownEcuIds.add(key);
                notifyJS("TPMS_LOG:2:UDS:" + header + ":" + did + ":" + reason
                        + ":이 조합만 중단 (DID번호사냥금지)");
            }
        }
    }

}
