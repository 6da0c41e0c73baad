/*
 * Finds an answering ECU and its OBD protocol through an AT-command adapter, using a tiered
 * fallback: fast CAN, then the configured protocol order, then an adapter reset, then truck timing
 * with a UDS link search. It also reads the VIN by cycling transmit and flow-control header pairs
 * with UDS and mode 09 requests, plus small helpers that reset sessions, filter replies, check
 * packages and resume the WebView. The volatile flags running2 and cancelled are polled between
 * steps so another thread can stop a long scan. Progress is reported to the JavaScript side as
 * STATUS and VIN_TRY strings through notifyJS.
 */
package com.galletix.obd;

import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * Public fields are shared between the UI thread and the worker threads that run these scans, so
 * the flags those threads poll are volatile.
 */
public class MainActivity extends BridgeActivity {
    public volatile String lastSpeechText = "";
    public long lastSpeechTime = 0L;
    /**
     * Guards lastSpeechText; the session resets below clear it only while holding this lock.
     */
    public final Object lock = new Object();

    public String[] pendingCommands = null;

    public volatile boolean adapterReady = false;

    public volatile boolean cancelled = false;

    public volatile boolean extendedMode = false;

    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();

    public long elapsedMs = 0L;

    public Thread readerThread = null;
    /**
     * Checked before each detection stage and target; once it is false, detectEcu and findUdsLink
     * return an empty string at the next check.
     */
    public volatile boolean running2 = false;

    public int errorCount2 = 0;

    /**
     * Scales the VIN timeouts: level 1 selects the short fast-help budgets, and each level above 1
     * adds 5500 ms to the configured collect time before clamping.
     */
    public volatile int retryLevel = 1;

    public SpeechRecognizer speechRecognizer = null;

    public BroadcastReceiver bluetoothReceiver = null;

    public String vin = null;

    public volatile String lastResponse = "";

    /**
     * Set by the fast findUdsLink path; resetEcuSession then switches straight to the ECU header
     * and skips the functional 7DF step.
     */
    public volatile boolean vinReady = false;

    public long lastActivityTime = 0L;

    public volatile JSONObject config = null;

    public ArrayList candidateEcus = null;

    public volatile String lastTestedProtocol = "";

    /**
     * Immutable bundle handed to applyVinStrategy. readVinDualEcu builds it with the same address
     * as transmit and flow-control header, flow control on, and baseTimeout as the collect time.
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

    // ECU Detection and Configuration Methods

    /**
     * Multi-stage ECU detection:
     * 1. Try the CAN protocols fast, then the configured protocol order
     * 2. If that fails: reset the adapter with ATD/ATWS and retry CAN
     * 3. If that fails: truck mode with ATAT2/ATSTFF, UDS link and automatic protocol
     * Returns the ECU response, or an empty string when no ECU answered.
     */
    public final String detectEcu() {
        notifyJS("STATUS:ECU_CHECK");
        int cpuTimeout = getConfigInt(5000, "ecuPollTimeoutMs");
        int cpuDelay = getConfigInt(400, "protocolDelayMs");
        // Fast CAN scan with half the configured timeouts
        int fastTimeout = Math.min(2200, Math.max(1400, cpuTimeout / 2));
        int fastDelay = Math.min(220, Math.max(100, cpuDelay / 2));
        // Only the two CAN protocols get this quick pass; the first non-empty reply ends
        // detection.
        for (String p : new String[]{"ATSP6\r", "ATSP7\r"}) {
            if (!running2) return "";
            String v = detectEcuProtocol(p, true, fastTimeout, fastDelay);
            if (!v.isEmpty()) {
                Log.d("ECO_OBD", "ECU OK fast via " + p.trim());
                notifyJS("STATUS:ECU_OK=" + p.trim());
                return v;
            }
        }

        // A missing key, a missing config or an unreadable value all fall back to true, so CAN is
        // tried early unless the config explicitly says false.
        boolean canFirst;
        try {
            if (config != null && config.has("canFirst")) {
                canFirst = config.getBoolean("canFirst");
            } else {
                canFirst = true;
            }
        } catch (Exception e) {
            canFirst = true;
        }
        // Both orders start with automatic selection (ATSP0) and differ only in whether CAN 6/7
        // come before or after 5/3/4.
        String[] protocols = canFirst
                ? new String[]{"ATSP0\r", "ATSP6\r", "ATSP7\r", "ATSP5\r", "ATSP3\r", "ATSP4\r"}
                : new String[]{"ATSP0\r", "ATSP5\r", "ATSP3\r", "ATSP4\r", "ATSP6\r", "ATSP7\r"};
        for (String p : protocols) {
            if (!running2) return "";
            // The second argument is false only for the automatic ATSP0 entry and true for every
            // fixed protocol.
            String v = detectEcuProtocol(p, !"ATSP0\r".equals(p), cpuTimeout, cpuDelay);
            if (!v.isEmpty()) {
                Log.d("ECO_OBD", "ECU OK via " + p.trim());
                notifyJS("STATUS:ECU_OK=" + p.trim());
                return v;
            }
        }
        if (!running2) return "";

        // Adapter reset, then retry CAN
        notifyJS("STATUS:ECU_RESET");
        // ATD and ATWS return the adapter to its defaults, so echo, linefeeds, spaces, long
        // messages, headers, adaptive timing and timeout must be set again before CAN is retried.
        sendCommand("ATD\r", "OK", 900);
        sleepMillis(120);
        sendCommand("ATWS\r", "ELM", 1600);
        sleepMillis(180);
        sendCommand("ATE0\r", "OK", 400);
        sendCommand("ATL0\r", "OK", 350);
        sendCommand("ATS0\r", "OK", 350);
        sendCommand("ATAL\r", "OK", 300);
        sendCommand("ATH1\r", "OK", 350);
        sendCommand("ATAT1\r", "OK", 350);
        sendCommand("ATST" + getConfigString("62") + "\r", "OK", 350);
        // The post-reset retry keeps the full timeout but uses a fixed 180 ms delay in place of
        // the configured one.
        String sp6 = detectEcuProtocol("ATSP6\r", true, cpuTimeout, 180);
        if (!sp6.isEmpty()) {
            notifyJS("STATUS:ECU_OK=ATSP6_RESET");
            return sp6;
        }
        String sp7 = detectEcuProtocol("ATSP7\r", true, cpuTimeout, 180);
        if (!sp7.isEmpty()) {
            notifyJS("STATUS:ECU_OK=ATSP7_RESET");
            return sp7;
        }
        if (!running2) return "";

        // Truck mode: longer timeouts and maximum receive timer
        notifyJS("STATUS:ECU_TRUCK");
        // Example: 5000 × 2 = 10000, capped at 8000 ms; a 2000 ms config gives 4000, raised to the
        // 4500 ms floor.
        int truckTimeout = Math.max(4500, Math.min(8000, cpuTimeout * 2));
        sendCommand("ATAT2\r", "OK", 400);
        sendCommand("ATSTFF\r", "OK", 400);
        sendCommand("ATAL\r", "OK", 350);
        sendCommand("ATH1\r", "OK", 350);
        sendCommand("ATCAF1\r", "OK", 800);
        for (String p : new String[]{"ATSP6\r", "ATSP7\r", "ATSP5\r", "ATSP3\r"}) {
            if (!running2) return "";
            String v = detectEcuProtocol(p, true, truckTimeout, 320);
            if (!v.isEmpty()) {
                notifyJS("STATUS:ECU_OK=TRUCK_" + p.trim());
                return v;
            }
        }
        if (!running2) return "";

        // The UDS link search runs on CAN protocol 6 with truck timing applied again after the
        // protocol switch.
        sendCommand("ATSP6\r", "OK", 1500);
        sleepMillis(200);
        sendCommand("ATAT2\r", "OK", 350);
        sendCommand("ATSTFF\r", "OK", 350);
        String uds = findUdsLink(truckTimeout, true);
        if (uds != null && !uds.isEmpty()) {
            notifyJS("STATUS:ECU_OK=TRUCK_UDS");
            return uds;
        }

        sendCommand("ATSP0\r", "OK", 1500);
        sleepMillis(300);
        String auto = detectEcuProtocol(null, true, truckTimeout, 200);
        if (auto != null && !auto.isEmpty()) {
            notifyJS("STATUS:ECU_OK=TRUCK_SP0");
            return auto;
        }
        // Before reporting failure, normal adaptive timing and the configured timeout are
        // restored, so the adapter does not stay in truck mode. Callers must treat "" as no ECU
        // found.
        sendCommand("ATAT1\r", "OK", 350);
        sendCommand("ATST" + getConfigString("62") + "\r", "OK", 350);
        return "";
    }

    public final String findUdsLink(long totalTimeout, boolean fast) {
        // Per-request timeout clamp. The fast path uses 900..1600 ms, so the 8000 ms truck budget
        // gives 1600; the slow path uses 1800..4200 ms.
        long perCmd = fast ? Math.max(900, Math.min(1600, totalTimeout)) : Math.max(1800, Math.min(4200, totalTimeout));
        notifyJS("STATUS:ECU_UDS_LINK");
        // Set as soon as the fast path starts, before any reply is seen.
        if (fast) vinReady = true;
        sendCommand("ATCAF1\r", "OK", fast ? 400 : 600);
        sendCommand("ATAL\r", "OK", fast ? 250 : 350);
        // The fast path probes two targets with one DID. The slow path probes three targets with
        // three DIDs and also tries mode 09.
        String[] targets = fast ? new String[]{"7E1", "7E0"} : new String[]{"7E0", "7E1", "7E9"};
        String[] vinDids = fast ? new String[]{"22F802"} : new String[]{"22F802", "22F190", "22F18C"};
        String fallback = "";

        for (String ecu : targets) {
            if (!running2) return "";
            sendCommand("ATSH" + ecu + "\r", "OK", fast ? 400 : 600);
            if (fast) {
                // Only the fast path configures manual flow control, addressed to the same header
                // as the request.
                sendCommand("ATFCSH" + ecu + "\r", "OK", 300);
                sendCommand("ATFCSM1\r", "OK", 200);
                sendCommand("ATFCSD300000\r", "OK", 200);
            }
            // UDS extended diagnostic session request (10 03); the positive reply starts with 50.
            sendCommand("1003\r", "50", Math.min(fast ? 900 : 1200, perCmd));
            sleepMillis(40);

            for (String did : vinDids) {
                notifyJS("STATUS:DIAG=LINK_DID:" + did + "@" + ecu);
                // ReadDataByIdentifier (22 + DID), whose positive reply starts with 62.
                String resp = sendCommand(did + "\r", "62", perCmd);
                // Every reply updates the ECU id set and the VIN store before the hit test, so a
                // VIN can be captured even when this DID does not count as a hit.
                mergeEcuIds(resp);
                updateVin(resp);
                String value = extractResponseValue(resp);
                if (value != null) {
                    // A reply seen from 7E9 is mapped to request header 7E1, since on 11-bit OBD
                    // CAN the reply address is the request address plus 8.
                    setEcuHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    try { sendRawVin(resp.trim()); } catch (Exception ignored) {}
                    notifyJS("STATUS:ECU_LINK=" + did + "@" + ecu);
                    return resp;
                }
                // Any supported 62 reply is kept as fallback, with or without recognised DID data
                if (isSupportedResponse(resp)) {
                    // Compact uppercase form, so the positive-reply fragments below can be found
                    // with plain indexOf.
                    String cleaned = normalizeCompact(resp);
                    boolean vehicleDataInBuffer = false;

                    // Positive-reply prefixes (62 + DID) whose following bytes count as real
                    // vehicle data.
                    String[] dataFrags = {"62F190", "62F18C", "62F802", "62F1A0"};
                    for (String frag : dataFrags) {
                        int idx = cleaned.indexOf(frag);
                        if (idx < 0) continue;
                        String rest = cleaned.substring(idx + frag.length());
                        // Cuts the tail at the first non-hex character. Example: "1A2B>…" keeps
                        // "1A2B", which passes the check below; "0000" is rejected as all zeros.
                        rest = rest.replaceAll("[^0-9A-F].*$", "");
                        if (rest.length() >= 4 && !rest.matches("0+")) {
                            vehicleDataInBuffer = true;
                            break;
                        }
                    }
                    if (!vehicleDataInBuffer) {
                        // When no DID fragment carries data, replies to F40C or F40D still count
                        // as vehicle data.
                        vehicleDataInBuffer = cleaned.contains("62F40C") || cleaned.contains("62F40D");
                    }

                    if (vehicleDataInBuffer || isSupportedResponse(resp)) {
                        // Only the first qualifying reply is kept as the fallback, but the header
                        // follows the latest ECU that gave one.
                        if (fallback.isEmpty()) fallback = resp;
                        setEcuHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    }
                }
            }

            if (!fast) {
                // The slow path also asks mode 09 PID 02 (VIN), whose reply starts with 49; a
                // supported reply ends the search immediately.
                String r0902 = sendCommand("0902\r", "49", Math.min(perCmd, 2500));
                if (isSupportedResponse(r0902)) {
                    setEcuHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    notifyJS("STATUS:ECU_LINK=0902@" + ecu);
                    updateVin(r0902);
                    return r0902;
                }
            } else if (vin != null && vin.length() == 17) {
                break;
            }
        }

        // Both branches return the fallback and differ only in the reported status, which tells
        // whether a full 17-character VIN was obtained from it.
        if (!fallback.isEmpty()) {
            updateVin(fallback);
            if (vin != null && vin.length() == 17) {
                notifyJS("STATUS:ECU_LINK=VIN_HAVE");
                return fallback;
            }
            notifyJS("STATUS:ECU_LINK=UDS_WEAK");
            return fallback;
        }
        // On a total miss, the request header is set back to 7E0 before returning "".
        sendCommand("ATSH7E0\r", "OK", fast ? 350 : 500);
        return "";
    }

    /**
     * Restores normal adaptive timing and the configured timeout. It does nothing once running2 is
     * false, and command errors are swallowed so it can run on any exit path.
     */
    public final void resetKeepAlive() {
        if (!running2) return;
        try {
            sendCommand("ATAT1\r", "OK", 350);
            sendCommand("ATST" + getConfigString("96") + "\r", "OK", 350);
        } catch (Exception ignored) {}
    }

    /**
     * The first argument is sent as the request header (ATSH). The second, when non-empty, becomes
     * the manual flow-control header; without it the adapter's automatic flow control is used. It
     * returns "" for module headers or on any exception, so callers only have to check for empty.
     */
    public final String readVinFrom(int timeoutMs, String rxHeader, String flowHeader) {
        // Module headers are not queried here
        if (isModuleHeader(rxHeader)) {
            return "";
        }
        try {
            sendCommand("ATSH" + rxHeader + "\r", "OK", 1000);
            if (flowHeader != null && !flowHeader.isEmpty()) {
                sendCommand("ATFCSH" + flowHeader + "\r", "OK", 1000);
                sendCommand("ATFCSM1\r", "OK", 1000);
                sendCommand("ATFCSD30A000\r", "OK", 1000);
                sendCommand("ATCEA7\r", "OK", 500);
            } else {
                // ATFCSM0: adapter sends flow control automatically
                sendCommand("ATFCSM0\r", "OK", 500);
            }

            // Short pause so the header and flow-control changes settle before frames are
            // collected.
            sleepMillis(300);
            String vinResp = readVinFrames(timeoutMs);

            return vinResp != null ? vinResp.trim() : "";
        } catch (Exception e) {
            Log.e("ECO_OBD", "VIN " + rxHeader + "/" + flowHeader + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Re-targets the resolved ECU address with CAN auto-formatting on.
     */
    public final void resetEcuSession() {
        String highEcu = resolveEcuAddress();

        sendCommand("ATCAF1\r", "OK", 600);
        // Once the UDS link is up, go straight to the ECU header;
        // otherwise pass through the functional 7DF header first.
        if (vinReady) {
            sendCommand("ATSH" + highEcu + "\r", "OK", 800);
        } else {
            sendCommand("ATSH7DF\r", "OK", 800);
            sendCommand("ATSH" + highEcu + "\r", "OK", 800);
        }

        // Clear active ECU session to enable new session
        adapterReady = false;
        // Resets session state so the next exchange starts fresh; lastSpeechText is cleared under
        // lock to match the other writers.
        synchronized (lock) {
            lastSpeechText = "";
        }

        // Small pause after header change
        sleepMillis(120);
    }

    /**
     * Tries VIN sources in a fixed order: an optional 7EE ECU, then per-ECU UDS F190, mode 09,
     * F18C and F802, then mode 09 header pairs. Each result is merged through chooseVin, and the
     * first merge that hasDataResponse accepts is stored and returned. Deadline and cancel are
     * checked between steps, and whatever was collected is returned.
     */
    public final String readVinDualEcu() {
        String fallback = "";
        notifyJS("VIN_PHASE:DUAL_ECU");
        lastActivityTime = 0;
        sendVinHeartbeat("DUAL_ECU");

        boolean fastHelp = retryLevel <= 1;
        // The deadline is 14 s at retry level 1 and 50 s from level 2 on.
        long deadline = System.currentTimeMillis() + (retryLevel >= 2 ? 50000L : 14000L);

        // Collection timeout grows with the retry level
        int baseTimeout = fastHelp
            ? Math.max(4500, Math.min(6500, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500))
            : Math.max(8000, Math.min(12000, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500));
        // Example with the default 15000 ms: at level 1 the base clamps to 6500 and frame-only
        // reads use 2200; at level 2, 20500 clamps to 12000 and frame-only reads use min(12000,
        // 9000) = 9000.
        int frameOnly = fastHelp ? 2200 : Math.min(baseTimeout, 9000);

        try {

            extendedMode = true;

            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);

            pulseVinDash();

            // Try 7EE first when it showed up in the last response
            String lastLower = lastResponse != null ? lastResponse.toUpperCase(Locale.US) : "";
            // The 7EE attempt runs only on retries, only before the deadline and without a cancel,
            // and only when the last raw response contained 7EE.
            boolean ecm7ee = !fastHelp && lastLower.contains("7EE") && System.currentTimeMillis() <= deadline && !cancelled;
            if (ecm7ee) {
                sendVinHeartbeat("DUAL_7EE");
                configureEcuHeaders("7EE", "7EE");
                sendCommand("1003\r", "50", 2800);
                sleepMillis(180);
                String ecm = readVinFrom(baseTimeout, "7EE", "7EE");
                // chooseVin merges the new read into the running fallback; success is judged on
                // the merged value, not the single read.
                fallback = chooseVin(fallback, ecm);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_7EE→OK");
                    return fallback.trim();
                }
                ecm = sendCommandAndRead(baseTimeout, "22F190\r");
                fallback = chooseVin(fallback, ecm);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_7EE→OK");
                    return fallback.trim();
                }
                pulseVinDash();
                sleepMillis(120);
            }

            // UDS VIN DID first (fast path)
            String[] udsEcus = {"7E8", "7E9", "7E0"};
            for (String ecu : udsEcus) {
                if (cancelled || System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendVinHeartbeat("DUAL_ECU");
                applyVinStrategy(new VinStrategy(ecu, ecu, true, baseTimeout));
                sendCommand("1003\r", "50", fastHelp ? 1800 : 2800);
                sleepMillis(fastHelp ? 100 : 180);
                String uds = sendCommandAndRead(baseTimeout, "22F190\r");
                fallback = chooseVin(fallback, uds);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_UDS→OK");
                    return fallback.trim();
                }
                // Spaces and line breaks are stripped so isValidResponse sees compact hex. The
                // SOFT status is only a report and does not end the loop.
                String udsNorm = uds.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(udsNorm)) {
                    notifyJS("VIN_TRY:DUO_UDS→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                if (System.currentTimeMillis() <= deadline && !cancelled) {
                    // Mode 09 read timeout example: fast-help gives min(6500, 5500) = 5500 ms;
                    // otherwise min(12000, 10000) = 10000 ms.
                    String mode09 = readVinFrom(Math.min(baseTimeout, fastHelp ? 5500 : 10000), ecu, ecu);
                    fallback = chooseVin(fallback, mode09);
                    if (hasDataResponse(fallback)) {
                        updateVin(fallback);
                        notifyJS("VIN_TRY:DUO_0902→OK");
                        return fallback.trim();
                    }
                }
                pulseVinDash();
                if (System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendCommand("1003\r", "50", fastHelp ? 1200 : 2200);
                sleepMillis(fastHelp ? 60 : 120);
                // F18C and F802 use the shorter frame-only timeout, each after a fresh
                // extended-session request.
                String u18c = sendCommandAndRead(frameOnly, "22F18C\r");
                fallback = chooseVin(fallback, u18c);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_F18C→OK");
                    return fallback.trim();
                }
                if (isValidResponse(u18c.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())) {
                    notifyJS("VIN_TRY:DUO_F18C→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                String u802 = sendCommandAndRead(frameOnly, "22F802\r");
                fallback = chooseVin(fallback, u802);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_F802→OK");
                    return fallback.trim();
                }
                if (isValidResponse(u802.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())) {
                    notifyJS("VIN_TRY:DUO_F802→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                pulseVinDash();
            }

            // Mode 09 VIN over header / flow-control pairs for 7E8 and 7E9
            String[][] duoMode09 = {
                {"7E8", "7E8"},
                {"7E0", "7E8"},
                {"7DF", "7E8"},
                {"7E9", "7E9"},
                {"7E0", "7E9"},
                {"7DF", "7E9"}
            };
            // Each pair is request header then flow-control header; 7DF is the functional
            // broadcast header, tried last for each reply address.
            for (String[] pair : duoMode09) {
                if (cancelled || System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendVinHeartbeat("DUAL_0902");
                String response = readVinFrom(Math.min(baseTimeout, fastHelp ? 5000 : 10000), pair[0], pair[1]);
                fallback = chooseVin(fallback, response);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_0902→OK");
                    return fallback.trim();
                }
                pulseVinDash();
                sleepMillis(fastHelp ? 80 : 200);
            }

            // All attempts failed - return best-effort
            notifyJS("VIN_TRY:DUO→NO");
            // Best-effort result, possibly "", after every source has been tried or the deadline
            // or cancel cut the loop.
            return fallback.trim();
        } catch (Exception e) {
            Log.e("ECO_OBD", "VIN dual ECU early: " + e.getMessage());
            notifyJS("VIN_TRY:DUO→ERR");
            // Any exception still returns the partial fallback collected so far.
            return fallback.trim();
        }
    }

    /**
     * Returns to the default 7E0 request header with auto-formatting on and clears the same
     * session state as resetEcuSession.
     */
    public final void resetToDefaultEcu() {
        sendCommand("ATCAF1\r", "OK", 400);
        sendCommand("ATSH7E0\r", "OK", 400);

        adapterReady = false;
        synchronized (lock) {
            lastSpeechText = "";
        }

        sleepMillis(120);
    }

    /**
     * Scans nine request/flow-control header pairs with a longer collect window. The first reply
     * that isValidResponse accepts is returned; otherwise the longest raw reply is returned.
     */
    public final String readVinScan() {
        notifyJS("VIN_TRY:E6/승합KMJ");
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);

            // Example: at level 1 with the default, 15000 + 0 + 2000 = 17000 ms; at level 2, 22500
            // is capped to 22000 ms.
            int vinScanTimeout = Math.min(22000, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500 + 2000);
            extendedMode = true;

            String fallback = "";
            String[][] pairs = {
                {"7E9", "7E9"},
                {"7E8", "7E8"},
                {"7E0", "7E9"},
                {"7E0", "7E8"},
                {"7DF", "7E9"},
                {"7DF", "7E8"},
                {"7E4", "7EC"},
                {"7E1", "7E9"},
                {"7E2", "7EA"}
            };

            for (String[] p : pairs) {
                // Per pair: set the headers, send an RPM request (01 0C, expecting "41 0C"), open
                // the extended session, then collect frames.
                sendCommand("ATSH" + p[0] + "\r", "OK", 1000);
                if (p[1] != null) {
                    sendCommand("ATFCSH" + p[1] + "\r", "OK", 1000);
                    sendCommand("ATFCSM1\r", "OK", 1000);
                    sendCommand("ATFCSD30A000\r", "OK", 1000);
                    sendCommand("ATCEA7\r", "OK", 500);
                } else {
                    sendCommand("ATFCSM0\r", "OK", 500);
                }
                sendCommand("010C\r", "41 0C", 2000);
                sleepMillis(200);
                sendCommand("1003\r", "50", 2200);
                sleepMillis(150);
                String response = readVinFrames(vinScanTimeout);

                // The longest raw reply is kept, so the fallback is the most complete data seen
                // even if none validated.
                if (response.length() > fallback.length()) fallback = response;

                String norm = response.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(norm)) {
                    notifyJS("VIN_TRY:E6→OK");
                    // extendedMode is cleared on every exit path of this method, including the
                    // error path.
                    extendedMode = false;
                    return response.trim();
                }
                sleepMillis(300);
            }

            extendedMode = false;

            notifyJS("VIN_TRY:E6→NO");
            return fallback.trim();
        } catch (Exception e) {
            extendedMode = false;

            Log.e("ECO_OBD", "VIN van KMJ: " + e.getMessage());
            notifyJS("VIN_TRY:E6→ERR");
            // Unlike the normal exit, an exception returns "" and discards the longest reply
            // collected so far.
            return "";
        }
    }

    /**
     * Returns false for an empty name or when the package manager throws NameNotFoundException; a
     * null name throws before the lookup.
     */
    public final boolean isPackageInstalled(String pkg) {
        if (pkg.isEmpty()) return false;
        try {
            getPackageManager().getPackageInfo(pkg, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes the bridge WebView visible and restarts its lifecycle and timers. It does nothing when
     * no WebView exists and only logs failures.
     */
    public final void resumeWebView() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
            webView.resumeTimers();
        } catch (Exception e) {
            Log.e("ECO_OBD", "resumeWebViewForForeground: " + e.getMessage());
        }
    }

    /**
     * Applies an adapter receive-address filter (ATCRA); a null header or one shorter than 3
     * characters leaves the filter unchanged.
     */
    public final void setReceiveFilter(String header) {
        if (header != null && header.length() >= 3) {
            sendCommand("ATCRA" + header + "\r", "OK", 600);
        }
    }

}
