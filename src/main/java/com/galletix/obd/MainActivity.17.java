/*
 * Runs one worker loop that drains commands queued from the JavaScript side and drives a Bluetooth
 * OBD adapter through a text protocol of AT commands and hex requests that end in a carriage
 * return. On each pass the loop either hands a double-underscore sentinel to its own handler, or
 * writes the request and waits until the reply buffer shows the ">" prompt, an error word, or a
 * timeout. While VIN reading, initialization or a DTC scan is active, commands come from another
 * source and RPM polls are slipped in between them. The VIN setup helper and the speed-source
 * reporter share this activity's status fields and its JS notification channel.
 */
package com.galletix.obd;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The worker loop, other threads and the UI all touch the state here; the volatile flags and the
 * lock objects carry the hand-offs between threads.
 */
public class MainActivity extends BridgeActivity {

    public static final String[] allowedDids = new String[] {
        "0600", "0601", "0602", "0603",
        "C002", "C00A", "C00B", "C00C",
        "0610"
    };
    public String[] pendingCommands = null;

    /**
     * A concurrent map, so several threads can read and write it without outside locking.
     */
    public final ConcurrentHashMap<String, String> responseCache =
        new ConcurrentHashMap<String, String>();

    /**
     * Each entry already ends in the carriage return that the send path would otherwise append.
     */
    public static final String[] BRAKE_DIAG_DIDS = new String[] {
        "220100\r", "22B001\r", "22B002\r", "22F401\r", "22F402\r", "22F410\r"
    };

    public boolean connected = false;
    public OutputStream btOutput = null;
    public Thread ioThread = null;
    /**
     * Keeps processCommandQueue looping; once this is false the loop leaves at its next check, and
     * an exception ends the loop only when this is false.
     */
    public volatile boolean running2 = false;
    public volatile boolean initializing = false;
    public volatile boolean vinBusy = false;
    public volatile boolean vinReady = false;
    /**
     * Any of these three flags switches processCommandQueue from the JS queue to
     * takeQueuedResponse and adds an 80 ms pause after each RPM or speed request.
     */
    public volatile boolean dtcScanActive = false;
    /**
     * Set for the whole run of each sentinel handler and cleared in a finally block, so it drops
     * even when the handler throws.
     */
    public volatile boolean commandBusy = false;

    public ArrayList frameBuffer = null;
    public int retryCount5 = 0;

    public volatile String adapterInfo = "";
    public volatile String currentProtocol = "";
    public volatile String dpfHead = "";
    public String fuelType = "";

    public volatile boolean bleConnected = false;

    public long elapsedMs = 0;
    /**
     * Raised right after a 010D (vehicle speed) request; the next non-RPM/speed command then goes
     * through replaceWithQueued, provided no RPM or speed request is still queued.
     */
    public boolean cluFollowUp = false;
    /**
     * Raised when the replacement chosen after a speed follow-up is a brake request; the next
     * eligible command then goes through nextCommand.
     */
    public boolean awaitingReply = false;

    /**
     * Each thread starts with false, so a value set on one thread never shows up on another.
     */
    public final ThreadLocal<Boolean> inCommand = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() { return false; }
    };

    public long lastSpeechTime = 0L;
    public long lastLiveStatusTime = 0L;
    /**
     * Guards lastSpeechText; every read and clear in the send wait loop takes this lock.
     */
    public final Object lock = new Object();

    /**
     * Serializes adapter traffic: sentinel handlers and raw sends each hold it for their whole
     * exchange, so replies to two requests cannot interleave.
     */
    public final Object commandLock = new Object();

    /** Adaptörden gelen ham cevap tamponu; gönderim döngüsü ">" ve hata cevaplarını burada arar. */
    public volatile String lastSpeechText = "";

    /**
     * The send loop clears this before writing and again when it sees it set, so each wait reacts
     * only to its own reply.
     */
    public volatile boolean adapterReady = false;

    /**
     * Guards commandQueue and commandPending together; the worker pops and reorders entries only
     * while holding it.
     */
    public final Object queueLock = new Object();
    public final java.util.ArrayDeque<String> commandQueue = new java.util.ArrayDeque<>();
    public volatile boolean commandPending = false;

    // ── Speech Recognition (Voice Command) ──────────────────────────────────
    public SpeechRecognizer speechRecognizer = null;
    public Intent speechIntent = null;
    public volatile boolean voiceListening = false;

    // ── Text-to-Speech (Voice Response) ──────────────────────────────────────
    public boolean ttsEnabled = false;
    public TextToSpeech tts = null;

    public volatile boolean barcodeBusy = false;

    public volatile boolean appResumed = false;
    public boolean bridgeAttached = false;
    public String vin = null;

    /**
     * Settings for one VIN attempt: the transmit header, the flow-control source, whether flow
     * control is set up at all, and a collection time.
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

    /** JS komut kuyruğunu işler: özel komutları yönlendirir, diğerlerini adaptöre yollar ve cevabı bekler. */
    public final void processCommandQueue() {
        // Exactly one command is chosen per pass, and an empty JS queue ends the loop instead of
        // waiting.
        while (running2) {
            String cmd;
            boolean usedFallback = false;
            // During VIN, init or DTC work the JS queue is left alone. If nothing is handed back
            // and live polling is not ready, the loop idles 40 ms; otherwise it falls back to an
            // RPM poll.
            if (vinBusy || initializing || dtcScanActive) {
                cmd = takeQueuedResponse();
                if (cmd == null && !isLiveReady()) {
                    sleepMillis(40);
                    continue;
                }
                if (cmd == null) {
                    enqueueWithPoll(null);
                    cmd = "010C\r";
                }
            } else {
                synchronized (queueLock) {
                    if (commandQueue.isEmpty()) { commandPending = false; break; }
                    cmd = commandQueue.removeFirst();
                    // After a speed request, a non-RPM command is swapped for the command
                    // replaceWithQueued picks. If an RPM or speed request is still waiting, the
                    // follow-up stays pending instead.
                    if (!isRpmOrSpeedRequest(cmd) && cluFollowUp) {
                        boolean hasRpm = false;
                        for (final String s : commandQueue) { if (isRpmOrSpeedRequest(s)) { hasRpm = true; break; } }
                        if (!hasRpm) {
                            usedFallback = true;
                            cmd = replaceWithQueued(cmd);
                            cluFollowUp = false;
                            if (isBrakeRequest(cmd)) awaitingReply = true;
                        }
                    }
                    // Second-stage follow-up after a brake pick; nextCommand may return null,
                    // which leaves usedFallback false and falls through to the RPM default below.
                    if (!usedFallback && !isRpmOrSpeedRequest(cmd) && awaitingReply) {
                        boolean hasCluster = false;
                        for (final String s : commandQueue) { if (isRpmOrSpeedRequest(s)) { hasCluster = true; break; } }
                        if (!hasCluster) {
                            cmd = nextCommand(cmd);
                            awaitingReply = false;
                            if (cmd != null) usedFallback = true;
                        }
                    }
                    // Ordinary commands can still be exchanged with another queued entry; RPM and
                    // speed requests and fallback picks keep their place.
                    if (cmd != null && !usedFallback && !isRpmOrSpeedRequest(cmd)) cmd = swapWithQueued(cmd);
                }
                // A null pick never reaches the adapter; enqueueWithPoll(null) is called and a
                // 010C (engine RPM) request is sent instead.
                if (cmd == null) {
                    enqueueWithPoll(null);
                    cmd = "010C\r";
                }
                // When live data is ready and no follow-up is pending, the chosen command goes
                // back through enqueueWithPoll and an RPM request is sent first, so RPM gets
                // refreshed between other requests.
                if (!usedFallback && !isRpmOrSpeedRequest(cmd) && isLiveReady() && !cluFollowUp && !awaitingReply) {
                    enqueueWithPoll(cmd);
                    cmd = "010C\r";
                }
            }

            try {
                // The sentinel checks use this stripped copy, while the raw send uses cmd with its
                // carriage return kept.
                String cmdOnly = cmd.replace("\r", "").trim();
                // CAN-monitor commands are dropped silently when isKmhjVin holds; this continue,
                // like every one below, skips the 80 ms pause at the end of the pass.
                if (isCanMonitorCommand(cmdOnly) && isKmhjVin()) { continue; }
                if (isSpecialCommand(cmdOnly)) {
                notifyJS("STATUS:CLUSTER_BLOCKED:" + cmdOnly);
                continue;
            }
            if ("__RESTORE_HDR__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) { resetEcuSession(); }
                notifyJS("STATUS:HDR_RESTORED");
                continue;
            }
            if ("__BATT__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { readBatteryVoltage(); } finally { commandBusy = false; }
                }
                continue;
            }
            // Prefix match made case-insensitive through toUpperCase; __RANGE_SKIP__ has its own
            // branch, which calls resetRangeState.
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__RANGE__")
                && !"__RANGE_SKIP__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleRangeCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__RANGE_SKIP__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { resetRangeState(); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__ODO__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { readOdometer(); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__TANK__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { runTankPlan(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__FUEL_CLU__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleFuelCluCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__FE__")) {
                synchronized (commandLock) { commandBusy = true; try { runDiagnosticPlan(cmdOnly); } finally { commandBusy = false; } }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__TRIP__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        handleTripRequest(cmdOnly);
                    } finally {
                        commandBusy = false;
                    }
                }
                continue;
            }
            if ("__CLU_BATCH__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { readClusterBatch(); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__SPEED__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        pollSpeed();
                    } finally { commandBusy = false; }
                }
                continue;
            }
            // The text after the first colon becomes fuelType: "__EMISSION__:diesel" gives
            // "diesel" and "__EMISSION__" gives "". Unlike the branches above, this prefix test is
            // case-sensitive.
            if (cmdOnly.startsWith("__EMISSION__")) {
                fuelType = cmdOnly.contains(":") ? cmdOnly.split(":", 2)[1].trim() : "";
                synchronized (commandLock) {
                    commandBusy = true;
                    try { pollEmissionData(); } finally { commandBusy = false; }
                }
                continue;
            }
            // regionMatches with ignoreCase compares only the given number of leading characters
            // and returns false when cmdOnly is shorter, so shorter text falls through to the raw
            // send.
            if (cmdOnly.regionMatches(true, 0, "__TPMS_ECU__", 0, 12)
                || cmdOnly.regionMatches(true, 0, "__TPMS_UDS22__", 0, 14)
                || cmdOnly.regionMatches(true, 0, "__TPMS_CANMON__", 0, 15)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleTpmsCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly.regionMatches(true, 0, "__TPMS__", 0, 8)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        handleTpmsMessage(cmdOnly);
                        pollTpms();
                    } finally {
                        commandBusy = false;
                    }
                }
                continue;
            }
            // All of these brake, cruise and auto-hold prefixes share one handler, which receives
            // the full command text.
            if (cmdOnly.regionMatches(true, 0, "__BRAKE_UDS22__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANID__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_SESS__", 0, 13)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANMON__", 0, 16)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANRAW__", 0, 16)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANSNAP__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANSNIFF__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_HYD_CAN2__", 0, 18)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_KWP__", 0, 13)
                || cmdOnly.regionMatches(true, 0, "__CRUISE_CAN__", 0, 14)
                || cmdOnly.regionMatches(true, 0, "__AUTOHOLD_CAN__", 0, 16)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly.regionMatches(true, 0, "__COOLANT_UDS22__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_CANMON__", 0, 18)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_KWP__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_0105__", 0, 16)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        // Locale.US keeps the upper-casing independent of the device language. The
                        // 0105, CANMON and KWP prefixes are tested first, and any other coolant
                        // match goes to handleCoolantUds.
                        String up = cmdOnly.trim().toUpperCase(java.util.Locale.US);
                        if (up.startsWith("__COOLANT_0105__")) readCoolantTemp();
                        else if (up.startsWith("__COOLANT_CANMON__")) readCoolantCan();
                        else if (up.startsWith("__COOLANT_KWP__")) handleCoolantKwp(cmdOnly);
                        else handleCoolantUds(cmdOnly);
                    } finally { commandBusy = false; }
                }
                continue;
            }

            // Komutu adaptöre gönder ve cevabı bekle.
            synchronized (commandLock) {
                // A carriage return is added only when missing, and mapPidToExtended may then
                // rewrite the request; the mapped text is what gets written and inspected below.
                String out = mapPidToExtended(cmd.endsWith("\r") ? cmd : (cmd + "\r"));
                // Once a VIN is known, 22F4 requests are preceded by an ATSH header change to the
                // value from resolveEcuAddress.
                if (vinReady && out.startsWith("22F4")) {
                    sendCommand("ATSH" + resolveEcuAddress() + "\r", "OK", 500L);
                }
                // Clearing the flag and the buffer before writing keeps a prompt left over from an
                // earlier exchange from ending this wait at once.
                adapterReady = false;
                synchronized (lock) { lastSpeechText = ""; }

                if (btOutput != null && running2) {
                    // ISO-8859-1 maps each character to exactly one byte. With no stream or a
                    // stopped loop nothing is written, but the wait below still runs until its
                    // timeout.
                    btOutput.write(out.getBytes("ISO-8859-1"));
                    btOutput.flush();
                }

                long startTime = System.currentTimeMillis();
                boolean isStdPid = cmdOnly.equalsIgnoreCase("010C") || cmdOnly.equalsIgnoreCase("010D");
                isStdPid = isStdPid || out.toUpperCase(Locale.US).contains("22F40C") || out.toUpperCase(Locale.US).contains("22F40D");
                boolean isRpm = cmdOnly.equalsIgnoreCase("010C") || out.toUpperCase(Locale.US).contains("22F40C");
                // Worked values: 010C or 22F40C waits 900 ms, 010D or 22F40D waits 1100 ms, and
                // anything else waits 2800 ms; a cmd starting with 09 (OBD-II mode 09) raises this
                // to 5000 ms.
                long timeout = isRpm ? 900 : (isStdPid ? 1100 : 2800);
                if (cmd.startsWith("09")) timeout = 5000;

                // The reply text is not parsed here; the loop only waits for the exchange to
                // finish.
                while (System.currentTimeMillis() - startTime < timeout) {
                    if (adapterReady) {
                        adapterReady = false;
                        synchronized (lock) { lastSpeechText = ""; }
                        break;
                    }
                    String st;
                    synchronized (lock) { st = lastSpeechText; }
                    // Spaces are removed before matching, so "NO DATA" matches NODATA.
                    String stU = st.replace(" ", "").toUpperCase();
                    if (st.contains(">")) { adapterReady = false; synchronized (lock) { lastSpeechText = ""; } break; }
                    // Error words end the wait but, unlike the prompt, leave the buffer uncleared.
                    if (stU.contains("NODATA") || stU.contains("ERROR") || stU.contains("UNABLE") || stU.contains("STOPPED")) break;
                    Thread.sleep(20);
                }
            }

            // ── Post-send flow control ─────────────────────────────────────────
            if ("010D".equalsIgnoreCase(cmdOnly) && running2) {
                // Set only after the send finishes without an exception, so the next pass runs the
                // speed follow-up logic.
                cluFollowUp = true;
            }

            } catch (Exception e) {
                // Any failure in the pass, including an interrupted sleep or a write error, is
                // logged, and the loop goes on unless running2 is already false.
                Log.e("ECO_OBD", "processJsCmdQueue error", e);
                if (!running2) break;
            }
            // Throttles RPM and speed polls while VIN, init or DTC work shares the adapter.
            if (isRpmOrSpeedRequest(cmd) && (vinBusy || initializing || dtcScanActive)) {
                sleepMillis(80);
            }
        }
        // The empty-queue break also lands here, so the flag is cleared on every exit.
        synchronized (queueLock) { commandPending = false; }
    }

    /** VIN okuması için başlığı ve akış kontrolünü ayarlar, ardından sessiz bekleme yapar. */
    public final void applyVinStrategy(final VinStrategy st) throws InterruptedException {
        // Turns header display and CAN auto-formatting on, then sets the transmit header from the
        // strategy; each step is sent with "OK" and a limit.
        sendCommand("ATH1\r", "OK", 1000L);
        sendCommand("ATCAF1\r", "OK", 1000L);
        sendCommand("ATSH" + st.txHeader + "\r", "OK", 1000L);
        // Flow control is configured only when requested and when a source header is given;
        // otherwise ATFCSM0 is sent.
        if (st.flowControl && st.fcSource != null) {
            sendCommand("ATFCSH" + st.fcSource + "\r", "OK", 1000L);
            sendCommand("ATFCSM1\r", "OK", 1000L);
            sendCommand("ATFCSD30A000\r", "OK", 1000L);
            // Header length picks the ATCEA form: a header longer than six characters gets plain
            // ATCEA, and a three-character one gets ATCEA7.
            sendCommand(st.txHeader.length() > 6 ? "ATCEA\r" : "ATCEA7\r", "OK", 500L);
        } else {
            sendCommand("ATFCSM0\r", "OK", 500L);
        }
        // The quiet time comes from getConfigInt under "vinPreQuietMs", with 400 passed; an
        // interrupt here propagates to the caller.
        Thread.sleep(getConfigInt(400, "vinPreQuietMs"));
    }

    /** SPD_SRC kanalıyla hız kaynağını JS'e bildirir. */
    public final String reportSpeedSource(final String source, final String mode, final boolean had1003,
                                          final String extra, final int value) {
        adapterInfo = source;
        // mode must be non-null, because it is stripped of carriage returns and trimmed without a
        // check.
        currentProtocol = (had1003 ? "1003+" : "") + mode.replace("\r", "").trim();
        dpfHead = extra != null ? extra : "";
        // Example: source "A", mode "X\r", had1003 true, extra null and value 42 send
        // "SPD_SRC:A/1003+X" and return "42". An empty extra also adds no trailing slash.
        notifyJS("SPD_SRC:" + source + "/" + currentProtocol + (extra != null && !extra.isEmpty() ? "/".concat(extra) : ""));
        return String.valueOf(value);
    }
}
