/*
 * Talks to an OBD adapter from the app's bridge activity through AT commands and diagnostic
 * requests, and reports every result to the web layer as colon-separated strings through notifyJS
 * and notifyBrakeMeta. It finds battery voltage through a chain of fallback plans, decides which
 * DIDs each ECU header may be asked for, listens for raw CAN frames on one ID, and opens
 * diagnostic sessions on brake-related ECUs. The battery source that worked last is kept in
 * activeHeader2 and activeService so the next run tries it first. A cursor in frameBuffer,
 * retryCount and retryCount2 lets repeated battery runs resume the candidate search where the last
 * run stopped. Long probes call pollRpmAndSpeed between steps while running3 is set, and each
 * probe ends by returning the adapter to its default ECU.
 */
package com.galletix.obd;

import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import common.util.CommandThreadFactory;
import common.util.TextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r", "22F40C\r", "22F412\r", "22F415\r", "22F4CA\r", "22FCA0\r",
        "22B004\r", "22B008\r", "22B006\r", "22B005\r", "22B003\r",
        "22F401\r", "22F402\r", "22F42F\r"
    };

    public static final String[] BRAKE_DIAG_DIDS = {
        "220100\r",
        "22B001\r",
        "22B002\r",
        "22F401\r",
        "22F402\r",
        "22F410\r",
    };

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService commandExecutor = 
        Executors.newSingleThreadExecutor(new CommandThreadFactory());

    public static final String[] allowedDids = {
        "0600", "0601", "0602", "0603", "C002", "C00A", "C00B", "C00C", "0610"
    };

    public String poolKey = "";
    public String[] pendingCommands = null;

    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    public Thread readerThread = null;

    /**
     * Gates yieldToLive, pulseDtcDash and pulseVinDash, which return at once while it is false;
     * volatile so a change made on another thread is seen.
     */
    public volatile boolean running2 = false;
    /**
     * While set, the battery and brake probes call pollRpmAndSpeed between their steps so live
     * values keep updating.
     */
    public volatile boolean running3 = false;
    /**
     * Header of the last battery source that gave a valid voltage; with activeService it picks
     * what plan 1 of runBatteryPlan retries, and plan 1 is skipped while either is empty.
     */
    public volatile String activeHeader2 = "";
    /**
     * Values set or matched here are "0142", the prefixes "1003+" and "220042", and "ATRV"; ATRV
     * makes plan 1 skip because that reading comes from the adapter rather than from a header.
     */
    public volatile String activeService = "";
    /**
     * Candidate header list for battery plan 3, built from buildEcuAddressSet the first time it is
     * needed and kept across calls; null means not yet built.
     */
    public ArrayList frameBuffer = null;
    /**
     * Index in frameBuffer of the next header plan 3 will try.
     */
    public int retryCount = 0;
    /**
     * Which read plan 3 uses: 0 readBatteryVoltage, 1 readBatteryExtended with true, 2
     * readBatteryExtended with false; reaching 3 means every method was tried on every header.
     */
    public int retryCount2 = 0;
    /**
     * Set when plan 3 has run out of header and method pairs or found no headers; while set, plan
     * 3 is skipped and the run goes straight to plans 4 and 5.
     */
    public boolean battExhausted = false;
    public int candidateStage = 0;
    public boolean flagD0 = false;
    public volatile String odoHeader = "";
    public volatile String customSession = "";
    public int feRetryIndex = 0;
    public boolean canEnabled = false;
    public volatile String currentProtocol = "";
    public final HashMap cacheByHeader = new HashMap();
    public int counter = 0;
    public volatile long lastPollTime = 0;
    /**
     * True only while runBrakeSession is exchanging commands; cleared on both the normal and the
     * thrown exit.
     */
    public volatile boolean busy2 = false;
    /**
     * Holds a wall-clock time in milliseconds rather than a duration: isLiveReady compares it with
     * currentTimeMillis, and zero means live polling is allowed at once.
     */
    public long elapsedMs = 0;

    public boolean cluFollowUp = false;
    public boolean awaitingReply = false;
    /**
     * Per-thread guard for yieldToLive; initialValue supplies FALSE so the first get on any thread
     * is not null.
     */
    public final ThreadLocal inCommand = new ThreadLocal() {
        @Override public Boolean initialValue() { return Boolean.FALSE; }
    };
    /**
     * Last run time used by pulseVinDash as a throttle; zero lets the first call through.
     */
    public long lastSpeechTime = 0;
    public final Object lock = new Object();

    public SpeechRecognizer speechRecognizer = null;
    public String pendingCommand = null;



    // ════════════════════════════════════════════════════════════════════════
    // ===== MAIN THREAD HANDLER =============================================
    // ════════════════════════════════════════════════════════════════════════

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Tries up to five plans in order, stops at the first that gives a voltage, and announces each
     * with BATT_PLAN:n and scores it with notifyPlanResult. Plan 1 reuses the remembered source, 2
     * asks 7E0 and then broadcasts 0142 on 7DF, 3 steps the saved candidate cursor at most twice
     * per call, 4 sweeps every header other than 7E0, and 5 asks the adapter through ATRV.
     */
    public final void runBatteryPlan() {
        notifyJS("BATT_PLAN:1");
        String voltage = null;
        // The service prefix picks the read method; any other remembered value leaves voltage null
        // and falls through to plan 2.
        if (activeHeader2 != null && !activeHeader2.isEmpty()
                && activeService != null && !activeService.isEmpty()
                && !"ATRV".equals(activeService)) {
            if ("0142".equals(activeService)) {
                voltage = readBatteryVoltage(activeHeader2);
            } else if (activeService.startsWith("1003+")) {
                voltage = readBatteryExtended(activeHeader2, true);
            } else if (activeService.startsWith("220042")) {
                voltage = readBatteryExtended(activeHeader2, false);
            }
        }
        notifyPlanResult("BATT", 1, voltage != null);
        if (voltage == null) {
            notifyJS("BATT_PLAN:2");
            voltage = readBatteryVoltage("7E0");
            if (voltage == null) {
                // Broadcast fallback: waits up to 3 s for "41 42", takes the bytes after 4142, and
                // remembers 7DF/0142 only when isValidVoltage accepts the parsed value, so plan 1
                // starts there on the next run.
                sendCommand("ATSH7DF\r", "OK", 1000L);
                String resp = sendCommand("0142\r", "41 42", 3000L);
                voltage = findResponseData(resp, "4142");
                Double v = parseVoltage(voltage);
                if (v != null && isValidVoltage(v)) {
                    double v2 = v;
                    activeHeader2 = "7DF";
                    activeService = "0142";
                    notifyJS("BATT_SRC:7DF/0142");
                    notifyJS("BATT_V:" + formatVoltageReading(v2, true, "7DF/0142"));
                } else {
                    notifyJS("BATT_TRY:7DF/0142→NO");
                    // A string that parsed to an invalid or null voltage must not count as
                    // success, so it is cleared here and the later plans still run.
                    voltage = null;
                }
            }
            notifyPlanResult("BATT", 2, voltage != null);
        }
        if (voltage == null && !battExhausted) {
            notifyJS("BATT_PLAN:3");
            int attempts = 0;
            // Walks the candidate ECUs, one header per call, cycling through three read methods
            while (attempts < 2 && voltage == null && !battExhausted) {
                // The list is built once and the cursor is reset only when it is built, so
                // successive calls continue the same walk instead of starting over.
                if (frameBuffer == null) {
                    frameBuffer = new ArrayList(buildEcuAddressSet());
                    retryCount = 0;
                    retryCount2 = 0;
                }
                if (!frameBuffer.isEmpty()) {
                    // With three headers the first call tries index 0 and 1 with method 0; the
                    // second tries index 2, wraps to retryCount 0 with retryCount2 1, then index 0
                    // with method 1; after nine tries over five calls retryCount2 reaches 3 and
                    // the plan is exhausted.
                    String header = (String) frameBuffer.get(retryCount);
                    if (retryCount2 == 0) {
                        voltage = readBatteryVoltage(header);
                    } else if (retryCount2 == 1) {
                        voltage = readBatteryExtended(header, true);
                    } else {
                        voltage = readBatteryExtended(header, false);
                    }
                    retryCount++;
                    if (retryCount >= frameBuffer.size()) {
                        retryCount = 0;
                        retryCount2++;
                        if (retryCount2 >= 3) {
                            battExhausted = true;
                            notifyJS("BATT_DONE:FAIL");
                        }
                    }
                } else {
                    // No candidate headers at all means nothing can ever succeed here, so the plan
                    // is marked exhausted at once.
                    battExhausted = true;
                    notifyJS("BATT_DONE:FAIL");
                }
                attempts++;
                if (running3) {
                    pollRpmAndSpeed();
                }
            }
            notifyPlanResult("BATT", 3, voltage != null);
            // Not exhausted yet, so plans 4 and 5 wait; BATT_PENDING asks the caller to run again
            // and resume the cursor, and the ECU session is reset before leaving.
            if (voltage == null && !battExhausted) {
                if (running3) pollRpmAndSpeed();
                resetEcuSession();
                notifyJS("BATT_PENDING");
                return;
            }
        }
        // Reached with a null voltage only when battExhausted is set, because a non-exhausted plan
        // 3 either succeeds or returns early.
        if (voltage == null) {
            notifyJS("BATT_PLAN:4");
            int tries = 0;
            Iterator it = buildEcuAddressSet().iterator();
            while (it.hasNext()) {
                String h = (String) it.next();
                // 7E0 is skipped because plan 2 already asked it.
                if (!"7E0".equalsIgnoreCase(h)) {
                    voltage = readBatteryVoltage(h);
                    if (running3) {
                        // tries counts only while running3 is set, so the poll runs after every
                        // second header tried (tries 1, 3, 5 and so on).
                        if (tries % 2 == 1) pollRpmAndSpeed();
                        tries++;
                    }
                    if (voltage != null) break;
                }
            }
            notifyPlanResult("BATT", 4, voltage != null);
        }
        if (voltage == null) {
            notifyJS("BATT_PLAN:5");
            String resp = sendCommand("ATRV\r", "V", 3000L);
            if (resp != null && !resp.isEmpty() && !resp.contains("ERROR")) {
                // Keeps only digits and dots, so a reply of "12.6V" becomes "12.6"; values outside
                // 9.0 to 16.0 are rejected, and a string such as "1.2.3" fails to parse and leaves
                // voltage null.
                String num = resp.replaceAll("[^0-9.]", "").trim();
                if (!num.isEmpty()) {
                    try {
                        double v = Double.parseDouble(num);
                        if (v >= 9.0 && v <= 16.0) {
                            activeService = "ATRV";
                            notifyJS("BATT_SRC:ATRV");
                            notifyJS("BATT_V:" + formatVoltageReading(v, false, "ATRV"));
                            voltage = num;
                        }
                    } catch (Exception e) { /* keep voltage null */ }
                }
            }
            notifyPlanResult("BATT", 5, voltage != null);
        }
        // Every run that does not return early ends with a poll and a session reset; failure is
        // reported as final only when plan 3 is exhausted.
        if (running3) pollRpmAndSpeed();
        resetEcuSession();
        if (voltage == null) {
            if (battExhausted) {
                notifyJS("BATT_DONE:FAIL");
            } else {
                notifyJS("BATT_PENDING");
            }
        }
    }

    // ── Yields one round of live polling on the calling thread.
    //     Guarded by inCommand so yields are never nested.
    public final void yieldToLive() {
        // Also skipped when less than 250 ms has passed since elapsedMs.
        if (!this.running2 || !isLiveReady()) return;
        if (Boolean.TRUE.equals(inCommand.get())) return;
        // The flag is set before any command, so a yield reached again on this thread from inside
        // sendCommand or pollRpmAndSpeed returns at the check above instead of nesting.
        inCommand.set(Boolean.TRUE);
        try {
            // Points the adapter back at header 7E0 with a short 80 ms wait before the live poll.
            sendCommand("ATSH7E0\r", "OK", 80L);
            pollRpmAndSpeed();
        } catch (Exception e) {
            Log.w("ECO_OBD", "live yield: " + e.getMessage());
        } finally {
            inCommand.set(Boolean.FALSE);
        }
    }

    /**
     * Whitelist check of whether a DID may be requested from a header; both are trimmed and
     * upper-cased with Locale.US, so " 7d1 " matches "7D1", and a null pid gives false.
     */
    public final boolean isSupportedPid(String header, String pid) {
        if (pid == null) return false;
        
        String cleanHeader = header.trim().toUpperCase(Locale.US);
        String cleanPid = pid.trim().toUpperCase(Locale.US);
        
        // Check KMHJ patterns first
        if (this.isKmhjVin() && (cleanHeader != null && cleanPid != null)) {
            String trimmedUpperPid = cleanPid.trim().toUpperCase(Locale.US);
            boolean inKmhjList = " BC05 BC06 C101 C104 C105 C108 2B00 2B01 2B06 2101 BC00 BC01 BC02 BC03 BC04 BC07 BC08 BC09 BC0A BC0B BC0C BC0D BC0E BC0F C100 C102 C103 C106 C107 C109 C10A C10B C10C C10D C10E C10F C110 C111 C112 C113 2B02 2B03 2B04 2B05 2B07 2B08 2B09 2B0A 2B0B 2B0C 2B0D 2B0E 2B0F 2B10 2B11 2B12 2B13 2B14 2B15 2B16 2100 2102 2103 2104 2105 2106 2107 2108 2109 210A 210B 210C 210D 210E 210F F400 F401 F402 F403 F404 F405 F406 F407 F408 F409 F40A F40B F40C F40D F40E F40F C114 C115 C116 C117 2B17 2B18 2B19 2B1A 2B1B ".indexOf(" " + trimmedUpperPid + " ") >= 0;
            
            if (inKmhjList) {
                if (trimmedUpperPid.startsWith("BC")) {
                    if ("770".equals(cleanHeader)) return true;
                } else if ("7D1".equals(cleanHeader)) {
                    return true;
                }
            }
        }
        
        // Check specific headers
        if ("7D1".equals(cleanHeader)) {
            if ("C101".equals(cleanPid) || "F186".equals(cleanPid) || "C104".equals(cleanPid) || 
                "C105".equals(cleanPid) || "0103".equals(cleanPid) || "0104".equals(cleanPid) ||
                "0105".equals(cleanPid) || "01A0".equals(cleanPid) || "01A1".equals(cleanPid) ||
                "F400".equals(cleanPid) || "F401".equals(cleanPid) || "2101".equals(cleanPid) ||
                "2102".equals(cleanPid) || "2B00".equals(cleanPid) || "2B02".equals(cleanPid) ||
                "F402".equals(cleanPid) || "F403".equals(cleanPid) || "F404".equals(cleanPid) ||
                "F410".equals(cleanPid) || "F411".equals(cleanPid) || "F412".equals(cleanPid) ||
                "F501".equals(cleanPid) || "F502".equals(cleanPid) || "F503".equals(cleanPid) ||
                "F504".equals(cleanPid) || "3001".equals(cleanPid) || "3002".equals(cleanPid) ||
                "D010".equals(cleanPid) || "D011".equals(cleanPid) || "6101".equals(cleanPid) ||
                "6102".equals(cleanPid)) {
                return true;
            }
        }
        
        // Besides its fixed IDs, 770 accepts anything isValidPidCode approves.
        if ("770".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "BC05".equals(cleanPid) || "BC06".equals(cleanPid) ||
                "BC07".equals(cleanPid) || "BC08".equals(cleanPid) || isValidPidCode(cleanPid)) {
                return true;
            }
        }
        
        // This list holds every 7E0 entry plus extra F3xx, F40x and 01xx codes.
        if ("7E1".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "01A0".equals(cleanPid) || "01A1".equals(cleanPid) ||
                "0104".equals(cleanPid) || "0105".equals(cleanPid) || "0106".equals(cleanPid) ||
                "019F".equals(cleanPid) || "F400".equals(cleanPid) || "F401".equals(cleanPid) ||
                "2B01".equals(cleanPid) || "F402".equals(cleanPid) || "F403".equals(cleanPid) ||
                "F404".equals(cleanPid) || "F3DC".equals(cleanPid) || "F3DD".equals(cleanPid) ||
                "F3F1".equals(cleanPid) || "F3F2".equals(cleanPid) || "F3DE".equals(cleanPid) ||
                "F3DF".equals(cleanPid) || "F3E0".equals(cleanPid) || "F3E1".equals(cleanPid) ||
                "F3E2".equals(cleanPid) || "F3E3".equals(cleanPid) || "F3E4".equals(cleanPid) ||
                "F3E5".equals(cleanPid) || "F3E6".equals(cleanPid) || "F3E7".equals(cleanPid) ||
                "F3E8".equals(cleanPid) || "F3E9".equals(cleanPid) || "010B".equals(cleanPid) ||
                "010A".equals(cleanPid) || "0101".equals(cleanPid) || "0102".equals(cleanPid) ||
                "011C".equals(cleanPid) || "F010".equals(cleanPid) || "F40D".equals(cleanPid) ||
                "2B11".equals(cleanPid) || "2B04".equals(cleanPid) || "2B05".equals(cleanPid) ||
                "2B02".equals(cleanPid) || "2B10".equals(cleanPid) || "2B03".equals(cleanPid) ||
                "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        if ("7E0".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "010B".equals(cleanPid) || "010A".equals(cleanPid) ||
                "0101".equals(cleanPid) || "0102".equals(cleanPid) || "011C".equals(cleanPid) ||
                "F010".equals(cleanPid) || "F40D".equals(cleanPid) || "2B11".equals(cleanPid) ||
                "2B04".equals(cleanPid) || "2B05".equals(cleanPid) || "2B02".equals(cleanPid) ||
                "2B10".equals(cleanPid) || "2B03".equals(cleanPid) || "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        if ("7A0".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "010B".equals(cleanPid) || "0101".equals(cleanPid) ||
                "0100".equals(cleanPid) || "0102".equals(cleanPid) || "F010".equals(cleanPid) ||
                isValidPidCode(cleanPid) || "2B11".equals(cleanPid) || "2B04".equals(cleanPid) ||
                "2B05".equals(cleanPid) || "2B02".equals(cleanPid) || "2B10".equals(cleanPid) ||
                "2B03".equals(cleanPid) || "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        // These two headers rely only on isValidPidCode.
        if ("7C6".equals(cleanHeader) || "7B3".equals(cleanHeader)) {
            if (isValidPidCode(cleanPid)) {
                return true;
            }
        }
        
        // Any header not handled above is refused.
        return false;
    }

    // Listens for raw CAN frames on one ID (ATCRA + monitor) and reports what was captured
    public final void runBrakeTest(String data) {
        // The first 15 characters are a command prefix; the rest reads "#ID#ms", so a suffix of
        // "#38D#600" listens on 38D for 600 ms.
        String payload = data.length() > 15 ? data.substring(15) : "";
        if (payload.startsWith("#")) payload = payload.substring(1);
        String[] parts = payload.split("#");
        String txId = "394";
        if (parts.length >= 1 && parts[0].length() > 0) {
            // Only IDs from the fixed list are used; anything else keeps the default 394.
            String t = parts[0].replaceAll("[^0-9A-F]", "").trim().toUpperCase(Locale.US);
            if ("394".equals(t) || "38D".equals(t) || "220".equals(t) ||
                "329".equals(t) || "4F0".equals(t) || "545".equals(t) ||
                "160".equals(t) || "161".equals(t) || "1A0".equals(t) ||
                "2B0".equals(t) || "43F".equals(t) || "4A0".equals(t)) txId = t;
        }
        int timeoutMs = 500;
        if (parts.length >= 2) {
            try { timeoutMs = Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); }
            catch (Exception ignored) {}
        }
        // The listen time is held between 400 and 700 ms: "900" becomes 700, and "abc" strips to
        // an empty string, fails to parse and keeps 500.
        if (timeoutMs < 400) timeoutMs = 400;
        if (timeoutMs > 700) timeoutMs = 700;
        if (running3) pollRpmAndSpeed();
        String raw = "";
        int nonzeroCount = 0;
        String result;
        try {
            // Turns on headers and spaces, allows long messages, sets the response timeout, turns
            // CAN auto-formatting off so raw frames come through, and sets the receive filter to
            // txId last, just before frames are collected.
            sendAndExpectOk(300, "ATSP6\r");
            sendAndExpectOk(200, "ATH1\r");
            sendAndExpectOk(200, "ATS1\r");
            sendAndExpectOk(200, "ATAL\r");
            sendAndExpectOk(200, "ATST96\r");
            sendAndExpectOk(200, "ATCAF0\r");
            sendAndExpectOk(200, "ATCRA" + txId + "\r");
            raw = collectFrames(timeoutMs);
            // parseCanFrames receives the limit 80 and the raw capture; any count above zero
            // counts as FRAMES.
            nonzeroCount = parseCanFrames(80, raw);
            result = nonzeroCount > 0 ? "FRAMES" : "EMPTY";
        } catch (Exception e) {
            // A failure during setup or capture still reaches the restore and report steps below.
            result = "BUSY";
        } catch (Throwable th) {
            try {
                sendAndExpectOk(200, "ATCRA\r");
                sendAndExpectOk(200, "ATCAF1\r");
                sendAndExpectOk(300, "ATSP6\r");
            } catch (Exception e) { /* ignore */ }
            notifyJS("BRAKE_LOG:1:CANID:" + txId + ":TIMEOUT:n=" + nonzeroCount + ":RAW=" + truncateText(240, raw));
            notifyBrakeMeta("ATCRA", txId, "-", "ATMA", txId, TextUtil.appendNumber(nonzeroCount, "TIMEOUT:N="), raw);
            if (running3) pollRpmAndSpeed();
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:1");
            throw th;
        }
        // Restore the adapter's default filter and protocol
        try {
            // ATCRA with no address clears the filter and ATCAF1 turns formatting back on;
            // failures here are ignored so the report is still sent.
            sendAndExpectOk(200, "ATCRA\r");
            sendAndExpectOk(200, "ATCAF1\r");
            sendAndExpectOk(300, "ATSP6\r");
        } catch (Exception e) { /* ignore */ }
        int count = nonzeroCount;
        String rawtrim = truncateText(240, raw);
        notifyJS("BRAKE_LOG:1:CANID:" + txId + ":" + result + ":n=" + count + ":RAW=" + rawtrim);
        // Reported as BUSY:N=, TIMEOUT:N=, FRAMES:N= or EMPTY:N= followed by the count, with the
        // raw capture cut to 240 characters in the BRAKE_LOG line.
        notifyBrakeMeta("ATCRA", txId, "-", "ATMA", txId,
            "BUSY".equals(result) ? TextUtil.appendNumber(count, "BUSY:N=") : result + ":N=" + count, raw);
        if (running3) pollRpmAndSpeed();
        resetToDefaultEcu();
        notifyJS("BRAKE_DONE:1");
    }

    public final boolean isLiveReady() {
        // With elapsedMs 1000, a time of 1200 gives false and 1250 gives true.
        if (elapsedMs == 0) return true;
        return System.currentTimeMillis() - elapsedMs >= 250;
    }

    // ── Runs one live dashboard poll while DTC reads are in progress
    public final void pulseDtcDash() {
        if (!this.running2) { return; }
        try {
            // Any failure is logged and swallowed so the DTC read that called this carries on.
            resetEcuSession();
            pollRpmAndSpeed();
        } catch (Exception e) {
            TextUtil.logFailure(e, new StringBuilder("dtc dash pulse: "), "ECO_OBD");
        }
    }

    // Opens a diagnostic session (service 10) on the given ECU and reports the response
    public final void runBrakeSession(String data) {
        // 13-character prefix, then "#header#subfunction"; the header must be three characters and
        // pass isKnownEcuHeader or 7D1 is used, and only 01 or 03 replace the default 03.
        String payload = data.length() > 13 ? data.substring(13) : "";
        if (payload.startsWith("#")) payload = payload.substring(1);
        String[] parts = payload.split("#");
        String ecuHeader = "7D1";
        if (parts.length >= 1 && parts[0].length() == 3 && isKnownEcuHeader(parts[0])) {
            ecuHeader = parts[0];
        }
        String subFunc = "03"; // default: extended session
        if (parts.length >= 2) {
            String sf = parts[1].replaceAll("[^0-9A-F]", "");
            if ("01".equals(sf) || "03".equals(sf)) subFunc = sf;
        }
        // With a KMHJ VIN, 7C6 and 7E6 are not asked at all; the probe is reported as SKIP and the
        // adapter reset.
        boolean isPrivileged = "7C6".equals(ecuHeader) || "7E6".equals(ecuHeader);
        if (isKmhjVin() && isPrivileged) {
            notifyJS(TextUtil.wrap("BRAKE_SESS:", ecuHeader, ":SKIP:CLU"));
            notifyBrakeMeta(ecuHeader, computeResponseAddress(ecuHeader), "DEFAULT", "10", 
                TextUtil.concat("10", subFunc), "SKIP", "");
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:2");
            return;
        }
        busy2 = true;
        String sessionType = "03".equals(subFunc) ? "EXT" : "DEFAULT";
        String type2 = "DEFAULT";
        String resp = "";
        String finalResp = "";
        try {
            // Automatic receive address, CAN formatting on, header set, then the session request
            // with a 400 ms wait and no expected text.
            sendCommand("ATAR\r", "OK", 150L);
            sendCommand("ATCAF1\r", "OK", 250L);
            sendCommand("ATSH" + ecuHeader + "\r", "OK", 250L);
            resp = sendCommand("10" + subFunc + "\r", "", 400L);
            // Spaces and line breaks are stripped and the text upper-cased, so "50 03" matches
            // "5003".
            finalResp = resp != null ? resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US) : "";
            // A positive reply to 10xx is 50xx; either 5001 or 5003 counts as success and is
            // labelled with the requested session type.
            if (finalResp.contains("50" + subFunc)
             || finalResp.contains("5003")
             || finalResp.contains("5001")) {
                type2 = sessionType;
            } else if (finalResp.contains("7F10")) {
                // Negative response: take the 7F10 marker and the code bytes after it
                int idx = finalResp.indexOf("7F10");
                String nrc = "7F10";
                // The 7F10 marker plus up to four more characters: a reply "7F1022" gives
                // "7F1022", longer tails are cut at eight characters, and fewer than six
                // characters leaves just "7F10".
                if (idx >= 0 && finalResp.length() >= idx + 6) {
                    nrc = finalResp.substring(idx, Math.min(finalResp.length(), idx + 8));
                }
                type2 = "NRC:" + nrc;
            } else if (finalResp.contains("NODATA") || finalResp.contains("UNABLE") || finalResp.isEmpty()) {
                type2 = "NODATA";
            } else {
                type2 = "OTHER";
            }
        } catch (Throwable th) {
            busy2 = false;
            notifyJS(TextUtil.wrap("BRAKE_SESS:", ecuHeader, ":TIMEOUT"));
            notifyBrakeMeta(ecuHeader, checkPidResponse(ecuHeader, resp), 
                sessionType, "10", TextUtil.concat("10", subFunc), "TIMEOUT", resp);
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:2");
            throw th;
        }
        busy2 = false;
        notifyJS("BRAKE_SESS:" + ecuHeader + ":" + type2);
        notifyBrakeMeta(ecuHeader, checkPidResponse(ecuHeader, resp), 
            sessionType, "10", TextUtil.concat("10", subFunc), type2, resp);
        resetToDefaultEcu();
        notifyJS("BRAKE_DONE:2");
    }

    // Polls RPM and speed for the dashboard at most every 2.8 s
    public final void pulseVinDash() {
        if (!this.running2) return;
        long now = System.currentTimeMillis();
        // With the last run at 10,000 ms, a call at 12,000 is skipped and one at 12,800 runs.
        if (now - lastSpeechTime < 2800) return;
        lastSpeechTime = now;
        try {
            // Only non-empty extracted values are sent as DATA lines; any failure is logged and
            // never thrown to the caller.
            resetEcuSession();
            // ── RPM (010C) ───────────────────────────────────────────────
            String rr = extractPidResponse(sendRequestForMode("010C\r", 900L));
            if (!rr.isEmpty()) notifyJS("DATA:" + rr);
            // ── Speed (010D) ─────────────────────────────────────────────
            String sr = extractPidResponse(sendRequestForMode("010D\r", 900L));
            if (!sr.isEmpty()) notifyJS("DATA:" + sr);
        } catch (Exception e) {
            TextUtil.logFailure(e, new StringBuilder("vin dash pulse: "), "ECO_OBD");
        }
    }


}
