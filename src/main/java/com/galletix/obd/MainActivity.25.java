/*
 * Runs the adapter-side work behind the bridge activity. A range request tries ordered read plans
 * until one returns a value, then polls a fixed request list to choose the best source. Bus-fault
 * recovery cycles protocols until a 0100 poll answers, VIN reading walks header and receiver
 * pairs, and raw CAN dumps become per-frame messages. All results and progress leave only as
 * strings passed to notifyJS. The volatile flags (running2, running3, initializing, vinBusy,
 * cancelled) are read across threads and decide which paths may run, while commandQueue and
 * commandPending are changed together under queueLock.
 */
package com.galletix.obd;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import app.ocr.support.ActivityTask;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.StringLogUtils;
import com.galletix.obd.WebViewTask;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Poll list used once a range value is known. Each entry is a ready-to-send request ending in
     * a carriage return. Characters 2 to 6 form the key that maps a parsed value to g4ca, gcca,
     * gb04, gb08 or gb03; entries with other keys only take part in the maximum.
     */
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r", "22F40C\r", "22F412\r", "22F415\r",
        "22F4CA\r", "22FCA0\r", "22B004\r", "22B008\r", "22B006\r", "22B005\r", "22B003\r",
        "22F401\r", "22F402\r", "22F42F\r"
    };
    public String[] pendingEcuResult = null;
    public String activeDeviceName = "";
    public final java.util.concurrent.ConcurrentHashMap<String, String> responseCache = new java.util.concurrent.ConcurrentHashMap<>();
    public boolean sessionReady = false;
    /**
     * Timestamp of the last recoverWebViewSurface run that was not skipped, used to throttle it to
     * one run per 700 ms.
     */
    public volatile long lastAckMillis = 0L;
    public volatile boolean running2 = false;
    public volatile boolean running3 = false;
    public volatile boolean initializing = false;
    public volatile boolean vinBusy = false;
    public volatile boolean vinReady = false;
    public volatile boolean cancelled = false;
    public volatile boolean connectingEcu = false;
    /**
     * rangeHeader and rangeDid remember where a range value came from. rangeDid may start with
     * "1003+" or "1001+1003+" to mark session switches, and resetRangeState clears both fields.
     */
    public volatile String rangeHeader = "";
    public volatile String rangeDid = "";
    /**
     * Candidate list for nextRangeCommand. resetRangeState fills it from getRequestCanIds on first
     * use, together with retryCount3 and candidateStage.
     */
    public ArrayList<String> responseLines = null;
    public int retryCount3 = 0;
    public int candidateStage = 0;
    public boolean rangeCandidatesExhausted = false;
    public volatile String odoHeader = "";
    public boolean odoDone = false;
    public volatile String adapterInfo = "";
    public int emissionRotation = 0;
    public boolean awaitingReply = false;
    public boolean cluFollowUp = false;
    /**
     * Per-thread flag that starts as FALSE in every thread, so one thread setting it is never seen
     * by another.
     */
    public final ThreadLocal<Boolean> inCommand = new ThreadLocal<Boolean>() {
        @Override public Boolean initialValue() { return Boolean.FALSE; }
    };
    public long obdLastActiveMillis = 0L;
    public final Object lock = new Object();
    /**
     * Guards commandQueue and commandPending as a pair; recoverFromBusFault clears both inside one
     * synchronized block.
     */
    public final Object queueLock = new Object();
    public final ArrayDeque commandQueue = new ArrayDeque<>();
    public volatile boolean commandPending = false;
    public SpeechRecognizer speechRecognizer = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs plans in a fixed order and stops at the first non-empty value. The order is explicit
     * profiles after "__RANGE__@", then standard plans named after '#', then the remembered
     * rangeHeader/rangeDid, then fixed scans on 7C6 and 7B3. Each plan sends RANGE_PLAN:n before
     * it runs and notifyPlanResult after it. The standard plans announce their names but report
     * results as 8, 9 and 10.
     */
    public final void handleRangeCommand(String cmd) {

        boolean isQuick = cmd.toUpperCase().contains("#QUICK");
        if (isQuick) {
            // The marker is removed so the later '#' plan parsing does not treat QUICK as a plan
            // name.
            cmd = cmd.replace("#QUICK", "").replace("#quick", "");
        }
        String foundRange = null;

        if (cmd != null && cmd.toUpperCase().startsWith("__RANGE__@")) {
            notifyJS("RANGE_PLAN:0");
            if (cmd.length() >= 12 && cmd.toUpperCase().startsWith("__RANGE__@")) {
                // Example: "__RANGE__@7E0;1234|7E4;5678;EXT" tries header 7E0 with "221234\r"
                // without extended mode, then 7E4 with "225678\r" and isExt true. Entries with
                // fewer than two fields are skipped.
                String profileStr = cmd.substring("__RANGE__@".length()).trim();
                if (!profileStr.isEmpty()) {
                    notifyJS("RANGE_PROFILE:" + profileStr);
                    String[] profiles = profileStr.split("\\|");
                    for (String entry : profiles) {
                        if (entry == null) continue;
                        entry = entry.trim();
                        if (entry.isEmpty()) continue;
                        String[] parts = entry.split(";");
                        if (parts.length < 2) continue;
                        String header = parts[0].trim().toUpperCase();
                        String did    = parts[1].trim().toUpperCase();
                        if (!did.startsWith("22")) did = "22" + did;
                        if (!did.endsWith("\r"))   did = did + "\r";
                        boolean isExt = parts.length >= 3 && "EXT".equalsIgnoreCase(parts[2].trim());
                        String result = tryRangeRead(header, did, isExt);
                        if (result != null && !result.isEmpty()) {
                            foundRange = result;
                            break;
                        }
                    }
                }
            }
            notifyPlanResult("RANGE", 0, foundRange != null && !foundRange.isEmpty());
        }

        if ((foundRange == null || foundRange.isEmpty())
                && cmd != null && cmd.contains("#")) {
            // Everything after the first '#' is a ';'-separated plan list. For example,
            // "#J1979;GB" runs J1979 first and runs GB17691 only if J1979 returned nothing.
            // Unknown keys are ignored.
            int hashIdx = cmd.indexOf('#');
            if (hashIdx >= 0) {
                String plans = cmd.substring(hashIdx + 1).trim();
                if (!plans.isEmpty()) {
                    String[] planArr = plans.split(";");
                    for (String p : planArr) {
                        String planKey = p.trim().toUpperCase();
                        if (planKey.isEmpty()) continue;
                        if (foundRange != null && !foundRange.isEmpty()) break;
                        if ("J1979".equals(planKey) || "STD".equals(planKey)) {
                            notifyJS("RANGE_PLAN:8");
                            foundRange = scanRangeStandard("J1979");
                            notifyPlanResult("RANGE", 8, foundRange != null && !foundRange.isEmpty());
                        } else if ("J1939".equals(planKey)) {
                            notifyJS("RANGE_PLAN:J1939");
                            foundRange = scanRangeStandard("J1939");
                            notifyPlanResult("RANGE", 9, foundRange != null && !foundRange.isEmpty());
                        } else if ("GB17691".equals(planKey) || "GB".equals(planKey)) {
                            notifyJS("RANGE_PLAN:GB17691");
                            foundRange = scanRangeStandard("GB17691");
                            notifyPlanResult("RANGE", 10, foundRange != null && !foundRange.isEmpty());
                        }
                    }
                }
            }
        }

        if (foundRange == null || foundRange.isEmpty()) {
            notifyJS("RANGE_PLAN:1");
            if (rangeHeader != null && !rangeHeader.isEmpty() && rangeDid != null && !rangeDid.isEmpty()) {
                // The rangeDid prefix chooses the session handling. With running3 set, prefixed
                // DIDs are read without the extended flag. Without a two-phase prefix, "1003+"
                // passes isExtSession. A two-phase DID with running3 clear goes through
                // prepareSession and then a direct read with a 3800 ms timeout.
                boolean isTwoPhase = rangeDid.startsWith("1001+1003+");
                boolean isExtSession = isTwoPhase || rangeDid.startsWith("1003+");
                String ridCmd = stripCanPrefix(rangeDid) + "\r";
                if (running3 && (isTwoPhase || isExtSession)) {
                    foundRange = tryRangeRead(rangeHeader, ridCmd, false);
                } else if (!isTwoPhase) {
                    foundRange = tryRangeRead(rangeHeader, ridCmd, isExtSession);
                } else {
                    prepareSession(rangeHeader);
                    // ridKey is characters 2 to 6, so "22F4CA\r" gives "F4CA", the key
                    // parseIntegerWithFallback matches against.
                    String ridKey = ridCmd.length() >= 6
                            ? ridCmd.substring(2, 6).toUpperCase()
                            : ridCmd.toUpperCase();
                    Integer fastVal = parseIntegerWithFallback(readExtendedResponse(ridCmd, 3800), ridKey);
                    foundRange = (fastVal != null) ? String.valueOf(fastVal) : null;
                }
            }
            notifyPlanResult("RANGE", 1, foundRange != null && !foundRange.isEmpty());
        }

        // ── #QUICK — мгновенный возврат ──────────────
        if (isQuick && foundRange != null && !foundRange.isEmpty()) {
            resetEcuSession();
            notifyJS("RANGE_KM:" + foundRange);
            return;
        }
        if (isQuick) {
            resetEcuSession();
            notifyJS("RANGE_DONE:FAIL");
            return;
        }

        String odoValue = null;

        if (foundRange == null || foundRange.isEmpty()) {
            // When running3 is set, six fixed DIDs are tried on header 7C6, then
            // queryMode22Commands, then a single nextRangeCommand. Otherwise the code calls
            // queryMode22Commands, then makes up to 12 nextRangeCommand calls while the result
            // stays null and candidates remain, then falls back to header 7B3 as plan 4.
            if (running3) {
                notifyJS("RANGE_PLAN:2");
                final String[] fastDids = {"22F4CA","22FCA0","22B004","22B008","22B006","22B003"};
                for (String did : fastDids) {
                    if (foundRange != null && !foundRange.isEmpty()) break;
                    foundRange = tryRangeRead("7C6", did + "\r", false);
                }
                if (foundRange == null || foundRange.isEmpty())
                    foundRange = queryMode22Commands("7C6");
                notifyPlanResult("RANGE", 2, foundRange != null && !foundRange.isEmpty());
                if (foundRange == null || foundRange.isEmpty()) {
                    notifyJS("RANGE_PLAN:3");
                    if (!rangeCandidatesExhausted) {
                        foundRange = nextRangeCommand();
                    }
                    notifyPlanResult("RANGE", 3, foundRange != null && !foundRange.isEmpty());
                }
            } else {
                notifyJS("RANGE_PLAN:2");
                foundRange = queryMode22Commands("7C6");
                notifyPlanResult("RANGE", 2, foundRange != null && !foundRange.isEmpty());
                if (foundRange == null || foundRange.isEmpty()) {
                    notifyJS("RANGE_PLAN:3");
                    if (!rangeCandidatesExhausted) {
                        for (int i = 0; i < 12 && foundRange == null && !rangeCandidatesExhausted; i++)
                            foundRange = nextRangeCommand();
                    }
                    notifyPlanResult("RANGE", 3, foundRange != null && !foundRange.isEmpty());
                }
                if (foundRange == null || foundRange.isEmpty()) {
                    notifyJS("RANGE_PLAN:4");
                    foundRange = queryMode22Commands("7B3");
                    notifyPlanResult("RANGE", 4, foundRange != null && !foundRange.isEmpty());
                }
            }
        }

        // Plan 5 runs only when a value was found and rangeHeader is known. foundRange must be a
        // decimal integer here, or parseInt throws NumberFormatException.
        if (foundRange != null && !foundRange.isEmpty()
                && rangeHeader != null && !rangeHeader.isEmpty()) {
            notifyJS("RANGE_PLAN:5");
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                int rangeVal = Integer.parseInt(foundRange);
                String[] pollPids = PID_REQUEST_COMMANDS;
                Integer g4ca=null, gcca=null, gb04=null, gb08=null, gb03=null;
                // The session prefix is applied again after ATSH so the polls below run in the
                // same session the value came from.
                boolean usedModeSwitch = rangeDid != null &&
                        (rangeDid.startsWith("1003+") || rangeDid.startsWith("1001+1003+"));
                sendCommand("ATSH" + rangeHeader + "\r", "OK", 1000);
                if (usedModeSwitch) applySessionPrefix(rangeDid);

                // Every request is read with a 3800 ms timeout. rangeVal tracks the maximum of all
                // parsed values, including keys that fill no slot.
                for (String pid2 : pollPids) {
                    String rawDid = pid2.replace("\r", "").trim();
                    String dKey = rawDid.length() >= 6 ? rawDid.substring(2, 6) : rawDid;
                    dKey = dKey.toUpperCase();
                    String r = readExtendedResponse(pid2, 3800);
                    Integer v = parseIntegerWithFallback(r, dKey);
                    if (v != null) {
                        if ("F4CA".equals(dKey)) g4ca = v;
                        else if ("FCA0".equals(dKey)) gcca = v;
                        else if ("B004".equals(dKey)) gb04 = v;
                        else if ("B008".equals(dKey)) gb08 = v;
                        else if ("B003".equals(dKey)) gb03 = v;
                        if (v > rangeVal) rangeVal = v;
                    }
                }
                // Priority is F4CA, then FCA0, then B004, then B008, then B003, then the running
                // maximum. Example: gcca=410, gb04=395 and g4ca null give best 410 and selDid
                // "22FCA0\r". If nothing parses, best stays the original found value.
                Integer best = (g4ca != null) ? g4ca : (gcca != null) ? gcca : null;
                if (best == null) best = (gb04 != null) ? gb04 : (gb08 != null) ? gb08 : null;
                if (best == null) best = gb03;
                if (best == null) best = rangeVal;

                String selDid = "22F4CA\r";
                if (g4ca == null) {
                    if (gcca != null) selDid = "22FCA0\r";
                    else if (gb04 != null) selDid = "22B004\r";
                    else if (gb08 != null) selDid = "22B008\r";
                    else if (gb03 != null) selDid = "22B003\r";
                    else if (rangeDid != null && !rangeDid.isEmpty())
                        selDid = rangeDid.replace("1003+", "") + "\r";
                }
                // Hands over the chosen request and whether a session switch was used for it.
                setPendingCommand(selDid, usedModeSwitch);
                notifyJS("RANGE_SRC:" + rangeHeader + "/" + rangeDid);
                foundRange = String.valueOf(best);
            }
            notifyPlanResult("RANGE", 5, true);

            // The odometer is read on rangeHeader only when no odoHeader is known, and odoDone is
            // reset first.
            if (odoHeader == null || odoHeader.isEmpty()) {
                odoDone  = false;
                odoValue = queryModeWithFallbacks(rangeHeader);
                if (odoValue != null) {
                    odoValue = resolveValue(odoValue);
                }
            }
        }

        // Every non-quick path resets the session before any final notification.
        resetEcuSession();

        if (foundRange != null && !foundRange.isEmpty())
            notifyJS("RANGE_KM:" + foundRange);
        if (odoValue != null && !odoValue.isEmpty())
            notifyJS("ODO_KM:" + odoValue);

        // With no value, RANGE_DONE:FAIL is sent only once candidates are exhausted. Otherwise
        // RANGE_PENDING leaves room for another request.
        if (foundRange == null || foundRange.isEmpty()) {
            boolean rangeExhausted = rangeCandidatesExhausted;
            if (rangeExhausted) {
                notifyJS("RANGE_DONE:FAIL");
            } else {
                notifyJS("RANGE_PENDING");
            }
        }
    }

    /**
     * Scans each line for 3-digit hex IDs, reads an optional one-digit length, then collects up to
     * that many bytes and emits a CAN_RAW message with the ID, byte count and bytes. Frames with
     * fewer than 4 bytes are dropped. The target is raised to at least 80 (10 becomes 80, 120
     * stays 120). The method returns how many frames it emitted and stops as soon as it reaches
     * the target.
     */
    public final int parseCanFrames(int minFrames, String response) {
        int target = minFrames < 80 ? 80 : minFrames;
        int found  = 0;
        for (String line : response.split("[\\r\\n]+")) {
            line = line.trim().toUpperCase(Locale.US);
            if (line.isEmpty() || line.equals("OK")
                    || line.contains("STOPPED") || line.contains("SEARCHING")) continue;

            String[] tok = line.split("[\\s:]+");
            for (int i = 0; i < tok.length; i++) {
                String idHex = tok[i].replaceAll("[^0-9A-F]", "");
                // A 4-digit ID with a leading zero is shortened, so "07E8" becomes "7E8".
                if (idHex.length() == 4 && idHex.startsWith("0")) idHex = idHex.substring(1);
                if (idHex.length() != 3) continue;

                // Длина данных из ELM-заголовка (однозначный токен сразу после ID)
                int fixedLen = 8;
                if (i + 1 < tok.length) {
                    String lenStr = tok[i + 1].replaceAll("[^0-9A-F]", "");
                    // Only a single decimal digit from 0 to 8 counts as a length, and the index
                    // then skips it. In "7E8 8 10 14 ...", fixedLen becomes 8. Any other token
                    // leaves the default of 8.
                    if (lenStr.length() == 1) {
                        try {
                            int l = Integer.parseInt(lenStr, 10);
                            if (l >= 0 && l <= 8) { fixedLen = l; i++; }
                        } catch (Exception ignored) {}
                    }
                }
                if (fixedLen < 1 || fixedLen > 8) fixedLen = 8;

                StringBuilder dataHex = new StringBuilder();
                int byteCount = 0;
                for (int j = i + 1; j < tok.length && byteCount < fixedLen; j++) {
                    String chunk = tok[j].replaceAll("[^0-9A-F]", "");
                    // A 2-digit token is one byte. Longer tokens are split into pairs and a
                    // trailing odd nibble is dropped, so "1014490" gives 10 14 49.
                    // Single-character tokens are ignored.
                    if (chunk.length() == 2) {
                        dataHex.append(chunk).append(' ');
                        byteCount++;
                    } else if (chunk.length() > 2) {
                        int k = 0;
                        while (k + 1 < chunk.length() && byteCount < fixedLen) {
                            dataHex.append(chunk, k, k + 2).append(' ');
                            byteCount++;
                            k += 2;
                        }
                    }
                }
                if (byteCount < 4) continue;

                notifyJS("CAN_RAW " + idHex + " " + byteCount + " " + dataHex.toString().trim());
                found++;
                if (found >= target) return found;
            }
        }
        return found;
    }

    /**
     * Does nothing while a VIN read or initialization is active. Otherwise it drops queued
     * commands and pending-reply flags, then tries ATSP6, ATSP7 and ATSP0 in order. For each
     * protocol it polls 0100 on 7DF, then 0100 on 7E0, then 010C, and calls findUdsLink when the
     * reply is negative. The first supported reply goes to connectEcu and the method returns true;
     * if none comes, the timing settings are restored.
     */
    public final boolean recoverFromBusFault() {
        if (vinBusy || initializing) {
            Log.d("ECO_OBD", "ECU recover skip \u2014 VIN active");
            return false;
        }
        notifyJS("STATUS:BUS_FAULT");
        synchronized (queueLock) {
            commandQueue.clear();
            commandPending = false;
        }
        awaitingReply = false;
        cluFollowUp = false;

        // The poll timeout is at least 4500 ms and the step delay at most 500 ms. For example, a
        // configured 3000 gives 4500, and a protocolDelayMs of 800 gives 500.
        final int pollTimeoutMs = Math.max(getConfigInt(5000, "ecuPollTimeoutMs"), 4500);
        final int protoStepMs = Math.min(500, getConfigInt(400, "protocolDelayMs"));

        sendCommand("ATAT2\r", "OK", 350);
        sendCommand("ATSTFF\r", "OK", 350);

        for (String proto : new String[]{"ATSP6\r", "ATSP7\r", "ATSP0\r"}) {
            // Checked before each protocol so that a stop, a VIN read or initialization ends
            // recovery early. That exit returns without restoring ATAT1.
            if (!running2 || vinBusy || initializing) return false;
            sendCommand(proto, "OK", 1500);
            sleepMillis(protoStepMs);
            sendCommand("ATCAF1\r", "OK", 800);
            sendCommand("ATSH7DF\r", "OK", 800);
            String resp = sendCommand("0100\r", "41 00", pollTimeoutMs);
            if (!isSupportedResponse(resp)) {
                if (isNegativeResponse(resp)) {
                    // A negative reply on 7DF is only reported; the physical 7E0 request is still
                    // tried.
                    notifyJS("STATUS:ECU_CAN_LIVE");
                }
                sendCommand("ATSH7E0\r", "OK", 800);
                resp = sendCommand("0100\r", "41 00", pollTimeoutMs);
            }
            if (!isSupportedResponse(resp)) {
                resp = sendCommand("010C\r", "41 0C", pollTimeoutMs);
            }
            if (!isSupportedResponse(resp) && isNegativeResponse(resp)) {
                resp = findUdsLink(pollTimeoutMs, vinReady);
            }
            if (isSupportedResponse(resp)) {
                // connectingEcu covers connectEcu only and is cleared in finally even if
                // connectEcu throws.
                connectingEcu = true;
                try {
                    connectEcu(resp);
                } finally {
                    connectingEcu = false;
                }
                return true;
            }
        }
        sendCommand("ATAT1\r", "OK", 350);
        sendCommand("ATST" + getConfigString("62") + "\r", "OK", 350);
        return false;
    }

    /**
     * Enables headers and CAF1, then tries each header/receiver pair through readVinFrom. The
     * first partial that hasDataResponse accepts is passed to updateVin and returned. Otherwise
     * the longest partial seen is returned trimmed. Any exception is logged and gives "".
     */
    public final String readVin() {
        try {
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);
            sendCommand("ATST96\r", "OK", 500);
            // Waits half of vinCollectMs, but never less than 8000 ms. The default 15000 gives
            // 8000, and 20000 gives 10000.
            int vinWaitMs = Math.max(8000, getConfigInt(15000, "vinCollectMs") / 2);

            String[][] vinCandidates;
            // Both lists hold the same pairs; with several ECUs the 7E9 pairs come first,
            // otherwise 7E8 pairs lead.
            if (hasMultipleEcus()) {
                vinCandidates = new String[][]{
                        {"7E9","7E9"},{"7E0","7E9"},{"7DF","7E9"},
                        {"7E8","7E8"},{"7E0","7E8"},{"7DF","7E8"},
                        {"7E1","7E9"},{"7E9","7E1"},{"7E2","7E8"},{"7E2","7EA"},{"7E3","7EB"},
                        {"7E6","7E6"},{"7E6","7EA"}
                };
            } else {
                vinCandidates = new String[][]{
                        {"7E8","7E8"},{"7E9","7E9"},{"7E0","7E8"},{"7E0","7E9"},{"7DF","7E9"},{"7DF","7E8"},
                        {"7E1","7E9"},{"7E9","7E1"},{"7E2","7E8"},{"7E2","7EA"},{"7E3","7EB"},
                        {"7E6","7E6"},{"7E6","7EA"}
                };
            }

            String bestPartial = "";
            for (String[] sender : vinCandidates) {
                String partial = readVinFrom(vinWaitMs, sender[0], sender[1]);
                if (partial.length() > bestPartial.length()) bestPartial = partial;
                if (hasDataResponse(partial)) {
                    updateVin(partial);
                    return partial;
                }
                String clean = partial.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                // A failed candidate may produce a status message, and the loop pauses 400 ms
                // before trying the next pair.
                if (isEngineResponse(clean)) { notifyJS("STATUS:VIN_ZERO"); }
                else if (!cancelled && initializing && isDataLine(clean)) { notifyJS("VIN_PARTIAL:ISO-TP"); }
                sleepMillis(400);
            }
            return bestPartial.trim();

        } catch (Exception e) {
            StringLogUtils.logException(e, new StringBuilder("Car Scanner VIN path: "), "ECO_OBD");
            return "";
        }
    }

    /**
     * Clears the remembered source and the exhausted flag so the next range request discovers it
     * again. The first call copies getRequestCanIds into responseLines and sets candidateStage to
     * 2. Later calls raise candidateStage to at least 2 only while retryCount3 is below the list
     * size. The method ends with resetEcuSession.
     */
    public final void resetRangeState() {
        rangeHeader = "";
        rangeDid = "";
        rangeCandidatesExhausted = false;
        if (responseLines == null) {
            responseLines = new ArrayList<>(getRequestCanIds());
            retryCount3 = 0;
            candidateStage = 2;
        } else if (retryCount3 < responseLines.size()) {
            candidateStage = Math.max(candidateStage, 2);
        }
        resetEcuSession();
    }

    /**
     * Reports each distinct 3-digit ID once, taking up to 8 two-digit tokens after it on the same
     * line. An ID needs at least 2 bytes to be reported, and the method stops after 12 IDs. An ID
     * with too few bytes is not marked as seen, so a later line can still report it. LinkedHashSet
     * keeps first-seen order.
     */
    public final void reportBrakeDiag(String lines) {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (String line : lines.split("[\\r\\n]+")) {
            line = line.trim().toUpperCase(Locale.US);
            String[] tok = line.split("[\\s:]+");
            for (int i = 0; i < tok.length; i++) {
                String idHex = tok[i].replaceAll("[^0-9A-F]", "");
                if (idHex.length() == 4 && idHex.startsWith("0")) idHex = idHex.substring(1);
                if (idHex.length() != 3 || seen.contains(idHex)) continue;
                StringBuilder data = new StringBuilder();
                int n = 0;
                for (int j = i + 1; j < tok.length && n < 8; j++) {
                    String d = tok[j].replaceAll("[^0-9A-F]", "");
                    if (d.length() == 2) {
                        if (data.length() > 0) data.append(' ');
                        data.append(d);
                        n++;
                    }
                }
                if (n >= 2) {
                    seen.add(idHex);
                    notifyJS("BRAKE_DIAG:CAN ID=" + idHex + " DATA=" + data);
                    if (seen.size() >= 12) return;
                }
            }
        }
    }

    /**
     * Calls within 700 ms of the last accepted run return at once. An accepted run posts an
     * ActivityTask wrapping the WebView to the main looper immediately and a
     * MainActivityActionRunner after 280 ms. Exceptions are logged, not thrown.
     */
    public final void recoverWebViewSurface() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastAckMillis < 700) return;
            lastAckMillis = now;
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            final WebViewTask ref = new WebViewTask(10, wv);
            mainHandler.post(new ActivityTask(4, this, ref));
            mainHandler.postDelayed(new MainActivityActionRunner(this, 9), 280);
        } catch (Exception e) {
            StringLogUtils.logException(e, new StringBuilder("recoverWebViewSurface: "), "ECO_OBD");
        }
    }

}
