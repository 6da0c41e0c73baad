/*
 * Runs an OBD adapter session inside a Capacitor bridge activity. It sends ELM327-style AT and
 * diagnostic commands to find a live ECU answer, maps the supported mode 01 PID ranges, reads the
 * VIN through mode 09 or UDS ReadDataByIdentifier requests, and reports every step to the web
 * layer as prefixed strings through notifyJS. detectEcuProtocol yields a link response; onEcuLink
 * takes such a response, resets all per-vehicle scan state, restores cached cluster sources,
 * builds the PID map, probes the VIN and starts polling. Received text passes between threads
 * through rxBuffer under rxLock. running2 and connectionGeneration let background work such as
 * runVinProbe stop once the connection is gone or replaced.
 */
package com.galletix.obd;
import android.content.SharedPreferences;
import android.location.Location;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import galletix.util.StringConcat;
import galletix.util.UiRunnable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    /**
     * Mode 22 requests that already end in the carriage return the adapter needs, unlike
     * WHITELIST_PIDS, which hold bare identifiers without a terminator.
     */
    public static final String[] EXTENDED_PIDS_WIDE = {"22B00A\r", "22B009\r", "22B00B\r", "22F401\r", "22F402\r"};
    public static final String[] WHITELIST_PIDS = {"C101", "C102", "C103", "C104", "2B06"};
    public String[] pendingCommands = null;
    public final ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();
    public long lastCommandMs = 0L;
    public Thread workerThread = null;
    public volatile long lastRxMs = 0L;
    /**
     * Checked by runVinProbe and by the VIN probe loop in onEcuLink before each step, so clearing
     * it stops those sequences at their next check.
     */
    public volatile boolean running2 = false;
    public volatile boolean pollActive = false;
    public volatile boolean vinBusy = false;
    /**
     * Set when the ECU refuses mode 01 (7F 01 11) or answers only with UDS data. Once set,
     * onEcuLink reports an empty PID map and defers the VIN probe, and runVinProbe uses the light
     * INIT read instead of the boosted one.
     */
    public volatile boolean mode01Off = false;
    /**
     * Ends the collectVinResponse loop at its next iteration.
     */
    public volatile boolean readCancelled = false;
    /**
     * When true, collectVinResponse caps its window at 7000 ms and polls every 35 ms instead of 50
     * ms.
     */
    public volatile boolean fastVinPoll = false;
    /**
     * Upper-cased to form the key prefix in the eco_clu_cache preferences; when empty, no cached
     * sources are restored.
     */
    public volatile String clusterId = "";
    public volatile boolean ecuLinked = false;
    /**
     * Link response stored by onEcuLink (never null there) and parsed again for a VIN by
     * runVinProbe.
     */
    public volatile String lastResponse = "";
    /**
     * Each scan group (primary, range, odo, secondary, tank, tertiary, extra) holds a header, a
     * DID, a candidate list, a cursor, a step and a done flag. onEcuLink resets every group
     * together on each new link, so a new field added to a group must also be reset there.
     */
    public volatile String primaryHeader = "";
    public volatile String primaryDid = "";
    public ArrayList primaryCandidates = null;
    public int primaryIndex = 0;
    public int primaryStep = 0;
    public boolean primaryDone = false;
    public volatile String rangeHeader = "";
    public volatile String rangeDid = "";
    public ArrayList rangeCandidates = null;
    public int rangeIndex = 0;
    public int rangeStep = 0;
    public boolean rangeDone = false;
    public volatile String odoHeader = "";
    public volatile String odoDid = "";
    public ArrayList odoCandidates = null;
    public int odoIndex = 0;
    public int odoStep = 0;
    public boolean odoDone = false;
    public volatile String secondaryHeader = "";
    public volatile String secondaryDid = "";
    public ArrayList secondaryCandidates = null;
    public int secondaryIndex = 0;
    public int secondaryStep = 0;
    public boolean secondaryDone = false;
    public volatile String tankHeader = "";
    public volatile String tankDid = "";
    public ArrayList tankCandidates = null;
    public int tankIndex = 0;
    public int tankStep = 0;
    public boolean tankDone = false;
    public int tankRetries = 0;
    public volatile String tertiaryHeader = "";
    public volatile String tertiaryDid = "";
    public ArrayList tertiaryCandidates = null;
    public int tertiaryIndex = 0;
    public int tertiaryStep = 0;
    public boolean tertiaryDone = false;
    public volatile String extraHeader = "";
    public volatile String extraDid = "";
    public volatile String extraValue = "";
    public ArrayList extraCandidates = null;
    public int extraIndex = 0;
    public int extraStep = 0;
    public boolean extraDone = false;
    /**
     * PID scan and DID queue state, cleared in onEcuLink together with the scan groups above.
     */
    public final HashMap pidScanResults = new HashMap<>();
    public ArrayList pidScanQueue = null;
    public int pidScanIndex = 0;
    public int pidScanStep = 0;
    public int pidScanRound = 0;
    public boolean pidScanDone = false;
    public int pidScanCount = 0;
    public String pidScanLast = "";
    public final HashMap didMap = new HashMap<>();
    public ArrayList didQueue = null;
    public boolean didQueueDone = false;
    public int didQueueIndex = 0;
    public final LinkedHashSet seenHeaders = new LinkedHashSet<>();
    public long lastPollMs = 0L;
    /**
     * Guards the read-and-clear of rxBuffer, so text appended by another thread is not lost
     * between reading the buffer and emptying it.
     */
    public final Object rxLock = new Object();
    public volatile String rxBuffer = "";
    public volatile boolean rxCapture = false;
    public SpeechRecognizer speechRecognizer = null;
    public String speechResult = null;
    /**
     * runVinProbe runs only when its generation argument equals this value, so a probe started for
     * an earlier connection does nothing.
     */
    public volatile int connectionGeneration = 0;
    /**
     * Treated as complete only at exactly 17 characters; shorter values still count as missing in
     * runVinProbe and onEcuLink.
     */
    public String vin = null;

    /**
     * Pairs a responding ECU id with its raw payload. Nulls become empty strings, so the PID map
     * loop can test payload.isEmpty().
     */
    public static final class PidMapEcu {
        final String ecu;
        final String payload;

        public PidMapEcu(String ecu, String payload) {
            this.ecu = ecu == null ? "" : ecu;
            this.payload = payload == null ? "" : payload;
        }
    }

    /**
     * Static VIN step for one connection. It first reparses lastResponse through updateVin. With
     * mode 01 off it tries the light INIT read. Otherwise it starts requestVin2 and blocks while
     * vinBusy is set. Each success path emits VIN_STR and VIN_HAVE and calls extendQuietPeriod.
     * Any exception ends the probe silently.
     */
    public static void runVinProbe(MainActivity activity, int generation) {
        try {
            if (activity.running2 && generation == activity.connectionGeneration) {
                activity.updateVin(activity.lastResponse);
                String knownVin = activity.vin;
                if (knownVin != null && knownVin.length() == 17) {
                    activity.notifyJS("VIN_STR:" + activity.vin);
                    activity.notifyJS("STATUS:VIN_HAVE");
                    activity.notifyJS("STATUS:DIAG=PHASE:VIN_HAVE;boost=OFF");
                    activity.extendQuietPeriod();
                    return;
                }
                // With mode 01 refused, the boosted read is never attempted; if the light read
                // fails, the web layer is told manual VIN entry is allowed.
                if (activity.mode01Off) {
                    activity.notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_INIT");
                    if (activity.readVinLight("INIT")) {
                        String lightVin = activity.vin;
                        if (lightVin != null && lightVin.length() == 17) {
                            activity.notifyJS("VIN_STR:" + activity.vin);
                            activity.notifyJS("STATUS:VIN_HAVE");
                            activity.extendQuietPeriod();
                            return;
                        }
                    }
                    activity.notifyJS("STATUS:VIN_BOOST_SKIP=MODE01_OFF");
                    activity.notifyJS("STATUS:VIN_MANUAL_ALLOW=MODE01_OFF");
                    activity.notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_FAIL;manual=ON;matrix=OFF");
                    return;
                }
                activity.notifyJS("STATUS:DIAG=PHASE:VIN_BOOST_GO;mode01=ON");
                // The wait below runs only while vinBusy is true, so it returns at once if the
                // flag is already clear.
                activity.requestVin2();
                // Wait up to 240 x 500 ms while the boosted VIN read is running
                for (int tick = 0; tick < 240 && activity.vinBusy; tick++) {
                    sleepMillis(500);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Finds "18DA" or "18DB" followed by five hex digits in the compacted, upper-cased text and
     * keeps first-seen order without duplicates. For example, compact text "18DAF11062" yields
     * "18DAF1106". Null or empty input gives an empty set.
     */
    public static LinkedHashSet extractRequestIds(String value) {
        LinkedHashSet result = new LinkedHashSet<>();
        if (value != null && !value.isEmpty()) {
            Matcher matcher = Pattern.compile("18D[AB][0-9A-F]{5}").matcher(normalizeCompact(value).toUpperCase(Locale.US));
            while (matcher.find()) {
                result.add(matcher.group());
            }
        }
        return result;
    }

    public static void relayNotify(MainActivity activity, String message) {
        activity.notifyJS(message);
    }

    /**
     * Finds 7E8–7EF response ids and keeps only the first three characters of each four-character
     * match. For example, "7E8 06 41 00" compacts to "7E806..." and yields "7E8". Matching happens
     * before toUpperCase, so only upper-case hex in the compacted text is found.
     */
    public static LinkedHashSet extractEcuAddresses(String value) {
        LinkedHashSet result = new LinkedHashSet<>();
        if (value != null && !value.isEmpty()) {
            Matcher matcher = Pattern.compile("7E[89ABCDEF][0-9A-F]").matcher(normalizeCompact(value));
            while (matcher.find()) {
                String match = matcher.group();
                if (match.length() >= 3) {
                    result.add(match.substring(0, 3).toUpperCase());
                }
            }
        }
        return result;
    }

    /**
     * Forwards a location fix with the flag fixed to true.
     */
    public static void onLocationFix(MainActivity activity, Location location) {
        activity.notifyNavLocationFix(location, true);
    }

    /**
     * Strips every character that is not an upper-case hex digit, then reads byte pairs. It keeps
     * ASCII letters and digits and stops after 17 characters or at the first other byte. For
     * example, "57 30 4C ..." gives "W0L...". The result is returned only when it is exactly 17
     * characters and isValidVin accepts it, otherwise null. Lower-case hex digits are discarded by
     * the first step.
     */
    public static String parseVin(String data) {
        if (data != null) {
            String hexChars = data.replaceAll("[^0-9A-F]", "");
            StringBuilder builder = new StringBuilder();
            int index = 0;
            while (index + 1 < hexChars.length() && builder.length() < 17) {
                int next = index + 2;
                try {
                    int charCode = Integer.parseInt(hexChars.substring(index, next), 16);
                    // 65–90 are ASCII 'A'–'Z' and 48–57 are '0'–'9'.
                    if (charCode >= 65 && charCode <= 90 || charCode >= 48 && charCode <= 57) {
                        builder.append((char) charCode);
                    } else if (charCode != 170 && charCode != 0) {
                        // Padding bytes 0xAA and 0x00 are skipped; anything else ends the VIN
                        break;
                    }
                    index = next;
                    continue;
                } catch (Exception e) {}
                break;
            }
            String result = builder.toString();
            if (result.length() == 17 && isValidVin(result)) {
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Stops capture and empties rxBuffer under the lock before the quiet sleep (vinPreQuietMs,
     * default 400 ms), so leftover text from earlier commands is not read as part of the next VIN
     * answer.
     */
    public final void awaitVinQuiet() {
        rxCapture = false;
        synchronized (rxLock) {
            rxBuffer = "";
        }
        sleepMillis(getConfigInt(400, "vinPreQuietMs"));
    }

    /**
     * Hands a VIN response to the web layer after updateVin has parsed it. A stub that
     * isVinMissing flags and that has no extractable value is only reported as skipped. Up to 160
     * characters are sent as one VIN_RAW message, longer text as numbered VIN_RAW_P parts.
     */
    public final void sendRawVin(String vinStr) {
        if (vinStr != null && !vinStr.isEmpty()) {
            String clean = vinStr.trim();
            if (isVinMissing(clean) && extractResponseValue(clean) == null) {
                notifyJS("STATUS:VIN_STUB_SKIP=RAW");
                return;
            }
            updateVin(clean);
            if (clean.length() <= 160) {
                notifyJS("VIN_RAW:".concat(clean));
                return;
            }
            // Long payloads are sent in 160-character chunks
            int chunks = (clean.length() + 159) / 160;
            int chunkIdx = 0;
            while (chunkIdx < chunks) {
                int start = chunkIdx * 160;
                int end = Math.min(clean.length(), start + 160);
                chunkIdx++;
                // Part numbers are 1-based. For 350 characters, chunks = (350 + 159) / 160 = 3,
                // giving 1/3, 2/3 and 3/3 over ranges 0–160, 160–320 and 320–350.
                String chunk = "VIN_RAW_P:" + chunkIdx + "/" + chunks + ":" + clean.substring(start, end);
                if (chunk == null) {
                    continue;
                }
                // Parts are posted through runOnUiThread, while the single-message path calls
                // notifyJS directly.
                runOnUiThread(new UiRunnable(this, chunk, 1));
            }
        }
    }

    /**
     * Only the secondary group has its own reset helper; onEcuLink resets the other groups inline.
     */
    public final void resetSecondaryScan() {
        secondaryCandidates = null;
        secondaryIndex = 0;
        secondaryStep = 0;
        secondaryDone = false;
        secondaryHeader = "";
        secondaryDid = "";
    }

    /**
     * Tries to get a live ECU answer. It sends an optional protocol command with a settle delay
     * (at least 120 ms) and optional CAN auto formatting. It then asks mode 01 PID 00 on the 7DF
     * functional header, then on 7E0 physical, then PID 0C, each with a timeout of at least 1500
     * ms. The result is a supported response, a UDS link from findUdsLink, a real or synthetic
     * refusal when mode 01 is refused, or "" when nothing worked.
     */
    public final String detectEcuProtocol(String protocolCmd, boolean forceCaf, int timeoutMs, int settleMs) {
        long timeout = Math.max(1500, timeoutMs);
        int settle = Math.max(120, settleMs);
        if (protocolCmd != null && !protocolCmd.isEmpty()) {
            // ATSP0 is reported as protocol auto-detection; any other command is reported as a
            // forced CAN protocol.
            if ("ATSP0\r".equals(protocolCmd)) {
                notifyJS("STATUS:PROTO_DETECT");
            } else {
                notifyJS("STATUS:CAN_FORCE");
            }
            sendCommand(protocolCmd, "OK", 1500L);
            sleepMillis(settle);
        }
        if (forceCaf) {
            sendCommand("ATCAF1\r", "OK", 800L);
        }
        sendCommand("ATSH7DF\r", "OK", 800L);
        String functional = sendCommand("0100\r", "41 00", timeout);
        if (isSupportedResponse(functional)) {
            return functional;
        }
        // A negative reply is only reported here; detection continues with the next attempt.
        boolean negative = isNegativeResponse(functional);
        if (negative) {
            sendLiveStatus();
        }
        if (functional != null) {
            String upper = functional.toUpperCase();
            // On bus or CAN error text the adapter returns to automatic protocol selection and
            // waits 250 ms before the physical-header attempt.
            if (upper.contains("BUSERROR") || upper.contains("BUS ERROR") || upper.contains("BUSINIT") || upper.contains("BUS INIT")
                    || upper.contains("CANERROR") || upper.contains("CAN ERROR")) {
                sendCommand("ATSP0\r", "OK", 1200L);
                sleepMillis(250);
            }
        }
        // 7F 01 11: the ECU rejects mode 01 (service not supported)
        boolean mode01Refused = normalizeCompact(functional).contains("7F0111");
        // A mode 01 refusal framed as coming from 7E8. It is returned when no real negative reply
        // exists, so callers still see a refusal.
        String synthetic = "7E8037F0111";
        long udsTimeout = 2200L;
        // A refusal on the functional header skips the physical and PID 0C attempts and goes
        // straight to the UDS link search, capped at 2200 ms.
        if (mode01Refused) {
            mode01Off = true;
            sendLiveStatus();
            String link = findUdsLink(Math.min(timeout, 2200L), true);
            if (link != null && !link.isEmpty()) {
                return link;
            }
            notifyJS("STATUS:ECU_LINK=CAN_LIVE");
            // A real negative reply is kept if there is one; only a missing or non-negative reply
            // is replaced by the synthetic refusal.
            if (functional == null || !isNegativeResponse(functional)) {
                functional = "7E8037F0111";
            }
            mergeEcuIds(functional);
            return functional;
        }
        sendCommand("ATSH7E0\r", "OK", 800L);
        String physical = sendCommand("0100\r", "41 00", timeout);
        if (isSupportedResponse(physical)) {
            return physical;
        }
        if (isNegativeResponse(physical)) {
            sendLiveStatus();
            if (normalizeCompact(physical).contains("7F0111")) {
                mode01Off = true;
                String link = findUdsLink(Math.min(timeout, 2200L), true);
                if (link != null && !link.isEmpty()) {
                    return link;
                }
                notifyJS("STATUS:ECU_LINK=CAN_LIVE");
                mergeEcuIds(physical);
                return physical;
            }
            // A negative reply other than 7F 01 11 still marks the attempt negative, so the UDS
            // search below runs even if PID 0C also fails.
            negative = true;
        }
        String rpm = sendCommand("010C\r", "41 0C", timeout);
        if (isSupportedResponse(rpm)) {
            notifyJS("STATUS:ECU_LINK=010C");
            return rpm;
        }
        if (normalizeCompact(rpm).contains("7F0111")) {
            mode01Off = true;
            sendLiveStatus();
            negative = true;
        }
        // The search timeout is min(timeout, 2200) when only UDS is possible, otherwise
        // min(timeout, 4200). For example, timeout 3000 gives 2200 or 3000. If no link is found
        // and UDS is not the only option, the method falls through to "".
        if (negative || isNegativeResponse(rpm)) {
            boolean udsOnly = mode01Off || normalizeCompact(rpm).contains("7F0111");
            String link = findUdsLink(Math.min(timeout, !udsOnly ? 4200L : udsTimeout), udsOnly);
            if (link != null && !link.isEmpty()) {
                return link;
            }
            if (udsOnly) {
                mode01Off = true;
                notifyJS("STATUS:ECU_LINK=CAN_LIVE");
                if (rpm != null && isNegativeResponse(rpm)) {
                    synthetic = rpm;
                }
                mergeEcuIds(synthetic);
                return synthetic;
            }
        }
        return "";
    }

    /**
     * Moves rxBuffer into builder in a polling loop until the read completes, is rejected, a VIN
     * answer is found, readCancelled is set, input stays idle, or the window ends. The window is
     * max(400, min(timeoutMs, fastVinPoll ? 7000 : timeoutMs)): with fastVinPoll, 9000 becomes
     * 7000, and 200 is always raised to 400.
     */
    public final void collectVinResponse(int timeoutMs, StringBuilder builder) {
        long start = System.currentTimeMillis();
        int length = builder.length();
        int max = Math.max(400, Math.min(timeoutMs, fastVinPoll ? 7000 : timeoutMs));
        long lastGrowth = start;
        while (System.currentTimeMillis() - start < max && !readCancelled) {
            synchronized (rxLock) {
                if (!rxBuffer.isEmpty()) {
                    builder.append(rxBuffer);
                    rxBuffer = "";
                }
            }
            if (builder.length() != length) {
                length = builder.length();
                lastGrowth = System.currentTimeMillis();
            }
            String compact = builder.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            // The early stop needs either a mode 09 VIN answer (490201) that is no longer pending
            // and carries a payload, or a 62F18C, 62F802 or 62F190 answer from which
            // extractResponseValue can take a value.
            if (isReadComplete(compact) || isReadRejected(compact) || (!isResponsePending(compact) && compact.contains("490201") && hasVinPayload(compact)
                    || (compact.contains("62F18C") || compact.contains("62F802") || compact.contains("62F190")) && extractResponseValue(compact) != null)) {
                break;
            }
            // When nothing new has arrived for 400 ms, and at least 400 ms have passed since the
            // start, onReadIdle is called and the method returns with whatever was collected.
            if (System.currentTimeMillis() - lastGrowth >= 400L && System.currentTimeMillis() - start >= 400L) {
                onReadIdle();
                return;
            }
            boolean hasUdsVin = compact.contains("62F18C");
            int pause = 50;
            // While a DID answer is still pending, the loop keeps waiting and skips the value
            // check below.
            if ((hasUdsVin || compact.contains("62F802") || compact.contains("62F190")) && isResponsePending(compact)) {
                if (fastVinPoll) {
                    pause = 35;
                }
                sleepMillis(pause);
                continue;
            }
            if ((compact.contains("62F18C") || compact.contains("62F802") || compact.contains("62F190")) && extractResponseValue(compact) != null) {
                break;
            }
            if (fastVinPoll) {
                pause = 35;
            }
            sleepMillis(pause);
        }
    }

    /**
     * Handles a link response. It marks the ECU linked, decides mode01Off, picks the first ECU
     * header that has a request header, and resets every scan group. It then restores cached
     * cluster sources, builds the PID map (or reports an empty one), probes the VIN and starts
     * polling. ECU:CONNECTED is sent before polling when mode 01 is off and a full VIN is already
     * known, otherwise after it.
     */
    public final void onEcuLink(String response) {
        ecuLinked = true;
        lastResponse = response != null ? response : "";
        String compact = normalizeCompact(response);
        String lastPrefix = "4100";
        // Mode 01 counts as off when there is no 4100 answer and the response is negative or
        // contains any UDS 62F answer; the 62F check already covers 62F190 and 62F18C.
        if (!compact.contains("4100")
                && (isNegativeResponse(response) || normalizeCompact(response).contains("62F190") || normalizeCompact(response).contains("62F18C") || normalizeCompact(response).contains("62F"))) {
            mode01Off = true;
            notifyJS("STATUS:ECU_MODE01_OFF");
        }
        Iterator iterator = extractEcuAddresses(lastResponse).iterator();
        while (iterator.hasNext()) {
            String header = requestHeaderFor((String) iterator.next());
            if (header != null) {
                setEcuHeader(header);
                break;
            }
        }
        primaryCandidates = null;
        primaryIndex = 0;
        primaryStep = 0;
        primaryDone = false;
        primaryHeader = "";
        primaryDid = "";
        rangeCandidates = null;
        rangeIndex = 0;
        rangeStep = 0;
        rangeDone = false;
        rangeHeader = "";
        rangeDid = "";
        tertiaryCandidates = null;
        tertiaryIndex = 0;
        tertiaryStep = 0;
        tertiaryDone = false;
        tertiaryHeader = "";
        tertiaryDid = "";
        odoCandidates = null;
        odoIndex = 0;
        odoStep = 0;
        odoDone = false;
        odoHeader = "";
        odoDid = "";
        resetSecondaryScan();
        tankCandidates = null;
        tankIndex = 0;
        tankStep = 0;
        tankDone = false;
        tankHeader = "";
        tankDid = "";
        tankRetries = 0;
        extraCandidates = null;
        extraIndex = 0;
        extraStep = 0;
        extraDone = false;
        extraHeader = "";
        extraDid = "";
        extraValue = "";
        pidScanResults.clear();
        pidScanQueue = null;
        pidScanIndex = 0;
        pidScanStep = 0;
        pidScanRound = 0;
        pidScanDone = false;
        pidScanCount = 0;
        pidScanLast = "";
        didMap.clear();
        didQueue = null;
        didQueueDone = false;
        didQueueIndex = 0;
        seenHeaders.clear();
        // Restore cached cluster DID sources for this vehicle
        if (clusterId != null && !clusterId.isEmpty()) {
            // Keys have the form "<CLUSTERID>_range_hdr" and "<CLUSTERID>_range_did", and likewise
            // for odo and tank. A source is restored only when both its header and its DID are
            // non-empty, and each restore is reported with a /CACHE suffix.
            SharedPreferences sharedPreferences = getSharedPreferences("eco_clu_cache", 0);
            String prefix = clusterId.toUpperCase();
            String rangeHdr = sharedPreferences.getString(prefix + "_range_hdr", "");
            String rangeDidValue = sharedPreferences.getString(prefix + "_range_did", "");
            if (!rangeHdr.isEmpty() && !rangeDidValue.isEmpty()) {
                rangeHeader = rangeHdr;
                rangeDid = rangeDidValue;
                notifyJS(StringConcat.concat("RANGE_SRC:", rangeHdr, "/", rangeDidValue, "/CACHE"));
            }
            String odoHdr = sharedPreferences.getString(prefix + "_odo_hdr", "");
            String odoDidValue = sharedPreferences.getString(prefix + "_odo_did", "");
            if (!odoHdr.isEmpty() && !odoDidValue.isEmpty()) {
                odoHeader = odoHdr;
                odoDid = odoDidValue;
                notifyJS(StringConcat.concat("ODO_SRC:", odoHdr, "/", odoDidValue, "/CACHE"));
            }
            String tankHdr = sharedPreferences.getString(prefix + "_tank_hdr", "");
            String tankDidValue = sharedPreferences.getString(prefix + "_tank_did", "");
            if (!tankHdr.isEmpty() && !tankDidValue.isEmpty()) {
                tankHeader = tankHdr;
                tankDid = tankDidValue;
                notifyJS(StringConcat.concat("TANK_SRC:", tankHdr, "/", tankDidValue, "/CACHE"));
            }
        }
        if (!mode01Off) {
            mergeEcuIds(response);
            try {
                // Headers are turned on and the functional header is set before the bitmap
                // queries; failures of either command are ignored.
                sendCommand("ATH1\r", "OK", 350L);
                sendCommand("ATSH7DF\r", "OK", 400L);
            } catch (Exception e) {}
            notifyJS("PIDMAP_BEGIN");
            reportPidMap("PIDMAP", "4100", response);
            // Four parallel arrays indexed by i; all must keep the same length of five entries.
            String[] mapRequests = {"0120", "0140", "0160", "0180", "01A0"};
            String[] mapPrefixes = {"4120", "4140", "4160", "4180", "41A0"};
            String[] mapTags = {"PIDMAP2", "PIDMAP3", "PIDMAP4", "PIDMAP5", "PIDMAP6"};
            String[] mapExpects = {"41 20", "41 40", "41 60", "41 80", "41 A0"};
            String mapResponse = response;
            for (int i = 0; i < 5; i++) {
                // Query the next PID range only while some ECU flags it as supported (lowest bitmap bit)
                nextRange: {
                    // If no ECU can be parsed from the previous answer, the labelled block ends
                    // normally and the next range is still queried. If ECUs are found but none has
                    // bit 0 set, the for loop ends. For example, bitmap "BE3FA813" ends in 3, so
                    // bit 0 is set and 0120 is sent; "BE3FA812" stops the loop.
                    if (!parsePidMapEcus(mapResponse, lastPrefix).isEmpty()) {
                        ArrayList ecus = parsePidMapEcus(mapResponse, lastPrefix);
                        if (ecus.isEmpty()) {
                            break;
                        }
                        int size = ecus.size();
                        int index = 0;
                        while (index < size) {
                            Object item = ecus.get(index);
                            index++;
                            String payload = ((PidMapEcu) item).payload;
                            if (payload != null && !payload.isEmpty()) {
                                String hex = payload.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
                                Matcher matcher = Pattern.compile("41(?:00|20|40|60|80|A0)([0-9A-F]{8})").matcher(hex);
                                String bitmap;
                                if (matcher.find()) {
                                    bitmap = matcher.group(1);
                                } else {
                                    // Without a matching bitmap pattern, the last eight hex digits
                                    // are used; payloads shorter than eight digits are skipped.
                                    if (hex.length() < 8) {
                                        continue;
                                    }
                                    bitmap = hex.substring(hex.length() - 8);
                                }
                                try {
                                    if ((Long.parseLong(bitmap, 16) & 1L) != 0L) {
                                        break nextRange;
                                    }
                                } catch (Exception e) {}
                            }
                        }
                        break;
                    }
                }
                mapResponse = sendCommand(StringConcat.buildConcat(new StringBuilder(), mapRequests[i], "\r"), mapExpects[i], 3000L);
                String expectedPrefix = mapPrefixes[i];
                // An answer without the expected prefix ends the mapping, leaving lastPrefix at
                // the last range that was reported.
                if (!normalizeCompact(mapResponse).contains(expectedPrefix.replace(" ", "").toUpperCase())) {
                    break;
                }
                mergeEcuIds(mapResponse);
                reportPidMap(mapTags[i], mapPrefixes[i], mapResponse);
                lastPrefix = mapPrefixes[i];
            }
            // 0140 is queried again whenever the last reported prefix is not 4140, including when
            // the loop already went past that range.
            if (!"4140".equals(lastPrefix)) {
                try {
                    String range40 = sendCommand("0140\r", "41 40", 3000L);
                    if (normalizeCompact(range40).contains("4140".replace(" ", "").toUpperCase())) {
                        mergeEcuIds(range40);
                        reportPidMap("PIDMAP3", "4140", range40);
                    }
                } catch (Exception e) {}
            }
            notifyJS("PIDMAP_DONE");
        } else {
            notifyJS("PIDMAP:");
            notifyJS("PIDMAP_DONE");
        }
        onPidMapDone();
        String knownVin;
        int connectedEarly;
        // connectedEarly works as a flag: 1 when mode 01 is off and a full 17-character VIN is
        // already known.
        if (mode01Off && (knownVin = vin) != null && knownVin.length() == 17) {
            connectedEarly = 1;
        } else {
            connectedEarly = 0;
        }
        if (connectedEarly != 0) {
            notifyJS("ECU:CONNECTED");
        }
        // The default header is restored before the VIN steps, since the PID mapping left the
        // functional header in place.
        restoreDefaultHeader();
        updateVin(response);
        if (response != null && extractResponseValue(response) != null) {
            try {
                sendRawVin(response.trim());
            } catch (Exception e) {}
        } else if (response != null && isVinMissing(response)) {
            notifyJS("STATUS:VIN_STUB_SKIP=LINK");
        }
        vinProbe: {
            // The probe runs only when no VIN is known, the link response carries none, and the
            // session is still running.
            if (vin == null && extractResponseValue(response) == null && running2) {
                if (!mode01Off) {
                    // Tries four headers, each after a 1003 session request, with four DIDs per
                    // header: up to 16 reads of 4500 ms each. The first answer with an extractable
                    // value sets that header and ends the probe.
                    String[] headers = {defaultEcuHeader(), "7E0", "7E1", "7E8"};
                    String[] vinDids = {"22F802", "22F190", "22F18C", "22F1A0"};
                    for (int h = 0; h < 4; h++) {
                        String header = headers[h];
                        if (!running2) {
                            break vinProbe;
                        }
                        sendCommand(StringConcat.concat("ATSH", header, "\r"), "OK", 700L);
                        sendCommand("1003\r", "50", 1200L);
                        for (int d = 0; d < 4; d++) {
                            String didResponse = sendCommand(StringConcat.concat(vinDids[d], "\r"), "62", 4500L);
                            mergeEcuIds(didResponse);
                            updateVin(didResponse);
                            if (extractResponseValue(didResponse) != null) {
                                setEcuHeader(header);
                                try {
                                    sendRawVin(didResponse.trim());
                                    break vinProbe;
                                } catch (Exception e) {
                                    break vinProbe;
                                }
                            }
                        }
                    }
                    // Reached only when no DID answered. A successful probe leaves the header set
                    // to the one that answered.
                    restoreDefaultHeader();
                } else {
                    // With mode 01 off, the VIN read is deferred to the light INIT path instead of
                    // probing DIDs here.
                    String currentVin = vin;
                    if (currentVin == null || currentVin.length() != 17) {
                        notifyJS("STATUS:VIN_PROBE_DEFER=AFTER_INIT");
                        notifyJS("STATUS:DIAG=PHASE:VIN_DEFER;why=freeze_guard;next=LIGHT_INIT");
                    }
                }
            }
        }
        startPolling();
        // onVinReady runs only when ECU:CONNECTED was already sent early; its exceptions are
        // ignored.
        if (connectedEarly == 0) {
            notifyJS("ECU:CONNECTED");
        } else {
            try {
                onVinReady();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the trimmed token when it has at least 24 characters. Otherwise it returns the first
     * String value of at least 24 trimmed characters stored in eco_share_auth under a key starting
     * with "session_token_". If there is none, it returns the trimmed input, or "" for null. The
     * code sets no order on the map entries, so with several stored tokens any of them may be
     * chosen. A failure while reading preferences is logged and leads to the same fallback.
     */
    public final String resolveOpsBearer(String token) {
        if (token != null) {
            String trimmed = token.trim();
            if (trimmed.length() >= 24) {
                return trimmed;
            }
        }
        // Fall back to any stored session token
        try {
            Map all = getSharedPreferences("eco_share_auth", 0).getAll();
            if (all != null) {
                for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                    if (entry.getKey() != null && ((String) entry.getKey()).startsWith("session_token_")) {
                        Object value = entry.getValue();
                        if (!(value instanceof String)) {
                            continue;
                        }
                        String stored = ((String) value).trim();
                        if (stored.length() >= 24) {
                            return stored;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "resolveOpsBearer", e);
        }
        return token != null ? token.trim() : "";
    }
}
