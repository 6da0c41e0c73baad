/*
 * Runs an OBD session with an ELM327-style adapter through a Capacitor bridge activity. Commands
 * go out on btOutput, and adapter text arrives in lastSpeechText, which readers take and reset
 * under lock so that each chunk is consumed once. commandLock lets only one write-then-read
 * exchange run at a time. Pending commands in commandQueue can be reordered so that RPM/speed or
 * brake requests run first. The activity also gets a share-PIN pool from a server, or makes one
 * locally, and reports results to the web layer as text messages through notifyJS.
 */
package com.galletix.obd;

import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import ec.text.StringConcat;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    public final ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();

    /**
     * Every entry ends in a carriage return because the adapter treats CR as the end of a command.
     * queryMode22Commands walks this list twice, in order, so this order decides which reply wins.
     */
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r", "22F40C\r", "22F412\r", "22F415\r", "22F4CA\r", "22FCA0\r",
        "22B004\r", "22B008\r", "22B006\r", "22B005\r", "22B003\r", "22F401\r", "22F402\r",
        "22F42F\r"
    };

    /**
     * queryModeWithFallbacks skips the "22B002\r" entry here, because readOdometerB002 has already
     * tried that identifier before the list is walked.
     */
    public static final String[] EXTENDED_PIDS_ALT = {
        "22B002\r", "22E002\r", "22E003\r", "22A001\r", "22F412\r", "22F410\r", "22F401\r"
    };

    /**
     * queryMode22Extras tries both variants of each entry before moving on to the next one, unlike
     * the two-pass walk in queryMode22Commands.
     */
    public static final String[] ADDITIONAL_PIDS = {
        "22F411\r", "22F412\r", "22F40A\r",
        "22B005\r", "22B006\r", "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"
    };

    public static final String[] HEADERS_PRIMARY = { "7C6", "7B3" };

    public static final String[] BRAKE_DIAG_DIDS = {
        "220100\r", "22B001\r", "22B002\r", "22F401\r", "22F402\r", "22F410\r"
    };

    public static final String[] headerCodes = { "E006", "F405", "F463", "E004", "E001" };

    public String[] pendingCommands = null;

    public boolean btPermissionPending = false;

    /**
     * sendCommandAndRead writes only when this is non-null and running2 is true. Otherwise it
     * still waits and collects whatever text arrives.
     */
    public OutputStream btOutput = null;
    public Thread readerThread = null;
    public volatile boolean running2 = false;
    public volatile boolean running3 = false;
    public volatile boolean vinReady = false;
    public volatile boolean cancelled = false;
    /**
     * In extended mode, sendCommandAndRead waits longer after a prompt (900 instead of 600), and
     * an engine response alone no longer ends the read.
     */
    public volatile boolean extendedMode = false;
    /**
     * buildEcuAddressSet takes the discovered ECU addresses from this reply.
     */
    public volatile String lastResponse = "";

    public ArrayList<String> frameBuffer = null;
    public int retryCount = 0;
    public boolean battExhausted = false;

    /**
     * queryModeWithFallbacks compares rangeHeader with its header, ignoring case, and checks
     * rangeDid for the prefixes "1003+" or "1001+1003+" to choose its search order.
     */
    public volatile String rangeHeader = "";
    public volatile String rangeDid = "";
    public volatile boolean batchRunning = false;
    public int batchCount = 0;
    public volatile String extHeader = "";
    public ArrayList<String> candidateProfiles = null;
    public boolean inVinRound = false;

    public volatile String adapterInfo = "";
    /**
     * handleTpmsMessage acts only while this is null or empty, and replaces it with the filtered
     * TPMS addresses.
     */
    public ArrayList<String> devices = null;

    public boolean connected = false;
    public int errorCount2 = 0;
    public final LinkedHashSet<String> knownEcuIds = new LinkedHashSet<>();
    public volatile long lastPollTime = 0L;
    public long lastSpeechTime = 0L;
    /**
     * isKmhjVin stores a matching normalized VIN here, so a later call still matches after vin
     * changes.
     */
    public volatile String ecuLastReply = "";

    /**
     * Guards lastSpeechText. Each reader copies the text and clears it inside the same
     * synchronized block, so no chunk is read twice.
     */
    public final Object lock = new Object();
    /**
     * sendCommandAndRead holds this for the whole exchange, so replies from two commands never mix
     * in one buffer.
     */
    public final Object commandLock = new Object();
    public volatile String lastSpeechText = "";
    public volatile boolean adapterReady = false;
    /**
     * takeQueuedResponse holds this while it scans and removes from commandQueue.
     */
    public final Object queueLock = new Object();
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();

    public SpeechRecognizer speechRecognizer = null;
    public boolean bridgeAttached = false;
    /**
     * When vinReady is set and this holds exactly 17 characters, initAdapter uses its shorter
     * setup sequence.
     */
    public String vin = null;

    /**
     * One result type serves both outcomes. pool is non-null and non-empty only on success.
     * errorCode is set only for the hard server errors listed in fetchSharePinFromServer. The
     * private constructor means only this class creates instances.
     */
    public static final class SharePinServerResult {
        String errorCode;
        String[] pool;
        String smsPin;
        String memberName;
        String keyNo;

        private SharePinServerResult() {}
    }

    /**
     * Returns the first queued command that isRpmOrSpeedRequest accepts and removes it from the
     * queue. Returns null when no such command is queued.
     */
    public final String takeQueuedResponse() {
        synchronized (queueLock) {
            for (String cmd : commandQueue) {
                if (isRpmOrSpeedRequest(cmd)) {
                    // Removing while inside a for-each is allowed here only because the method
                    // returns at once, so the iterator is never advanced after the change.
                    commandQueue.remove(cmd);
                    return cmd;
                }
            }
            return null;
        }
    }

    /**
     * Sends cmd and expects a "62" reply, the positive response to service 22. If the compact
     * reply matches one of the battery, tank or trip response prefixes below, the method keeps
     * adding incoming text until the compact length reaches a target or a time limit runs out.
     * Other replies, and null or empty ones, are returned as they are.
     */
    public final String readExtendedResponse(String cmd, long timeout) {
        String resp = sendCommand(cmd, "62", timeout);
        if (resp != null && !resp.isEmpty()) {
            String clean = normalizeCompact(resp);
            boolean isBatt = clean.contains("62B002") || clean.contains("62E002");
            boolean isTank = clean.contains("62F4CA") || clean.contains("62FCA0") || clean.contains("62B003") || clean.contains("62B004") || clean.contains("62B008");
            boolean isTrip = clean.contains("62B001") || clean.contains("62B007") || clean.contains("62B005");
            if (isBatt || isTank || isTrip) {
                int needed;
                if (isBatt) {
                    // These are the default compact lengths treated as a complete reply: 36 for
                    // battery, 40 for trip, 32 for tank. When a reply matches more than one group,
                    // battery wins over trip, and trip wins over tank.
                    needed = 36;
                } else if (isTrip) {
                    needed = 40;
                } else {
                    needed = 32;
                }

                if (isBatt && clean.contains("62B002E000") && clean.length() < 24) needed = 22;
                // The later line overrides the earlier one. For a battery reply containing
                // "62B002E000" with compact length 18, the first check sets 22 and this one sets
                // 28. For length 21, only the first applies, giving 22. At length 24 or more, the
                // default 36 stays.
                if (isBatt && clean.contains("62B002E000") && clean.length() < 20) needed = 28;
                if (isTrip && clean.contains("62B001D800") && clean.length() < 20) needed = 22;
                if (isTrip && clean.contains("62B007D800") && clean.length() < 20) needed = 22;
                if (clean.length() < needed) {
                    long waitStart = System.currentTimeMillis();
                    long waitLimit;
                    int prevLen = clean.length();
                    // Battery replies get 5800 ms. Short targets (22 or less) get 3500 ms. The
                    // rest get 2800 ms.
                    if (isBatt) {
                        waitLimit = 5800L;
                    } else if (needed <= 22) {
                        waitLimit = 3500L;
                    } else {
                        waitLimit = 2800L;
                    }

                    while (System.currentTimeMillis() - waitStart < waitLimit) {
                        // Polls every 80 ms instead of spinning, so the receive side has time to
                        // fill lastSpeechText.
                        sleepMillis(80);

                        String speech = null;
                        synchronized (this.lock) {
                            speech = this.lastSpeechText;
                        }

                        if (speech != null && !speech.isEmpty()) {
                            String cleanSpeech = normalizeCompact(speech);
                            // A chunk is taken only if it contains a prompt or has more than 4
                            // compact characters. Shorter chunks stay in lastSpeechText and are
                            // seen again, possibly longer, on the next poll.
                            if (cleanSpeech.contains(">") || cleanSpeech.length() > 4) {
                                resp = StringConcat.concat(resp, speech);
                                synchronized (this.lock) {
                                    this.lastSpeechText = "";
                                }
                                int curLen = normalizeCompact(resp).length();
                                // Stops as soon as the combined compact length reaches the target.
                                // For example, with a target of 28, a 16-character reply followed
                                // by a 14-character chunk gives 30 and ends the wait.
                                if (curLen >= needed) break;
                                if (curLen > prevLen) prevLen = curLen;
                            }
                        }
                    }
                }
                // If the time limit runs out, the reply is returned even when it is still shorter
                // than the target. Callers must not assume it is complete.
                return resp;
            }
            return resp;
        }
        return resp;
    }

    /**
     * Parses a message of the form "__TPMS__@addr,addr#rest" into TPMS header addresses. It runs
     * only while no connection exists and no devices are known.
     */
    public final void handleTpmsMessage(String msg) {
        if (msg.startsWith("__TPMS__@") && !this.connected && (this.devices == null || this.devices.isEmpty())) {
            int atIdx = msg.indexOf('@');
            int hashIdx = msg.indexOf('#', atIdx + 1);
            // The startsWith check guarantees that '@' sits at index 8, so this test always
            // passes.
            if (atIdx >= 0) {
                // Without a '#' after the '@', the whole remainder is the address list.
                String addrPart = hashIdx > atIdx ? msg.substring(atIdx + 1, hashIdx) : msg.substring(atIdx + 1);
                LinkedHashSet<String> allowed = new LinkedHashSet<>();
                allowed.add("7D6");
                allowed.add("7A0");

                LinkedHashSet<String> tpmsAddrs = new LinkedHashSet<>();
                // Addresses may be separated by commas, semicolons or whitespace. Each one is
                // upper-cased, and every non-hex character is stripped before it is checked.
                String[] split2 = addrPart.split("[,;\\s]+");
                int len = split2.length;
                for (int i = 0; i < len; i++) {
                    String addr = split2[i];
                    if (addr != null) {
                        String hexAddr = addr.trim().toUpperCase().replaceAll("[^0-9A-F]", "");
                        // A token passes only if it is exactly three hex digits, appears in the
                        // allowed set, and isSpecialHeader accepts it. For example, "7d6; 7A0,123"
                        // yields 7D6 and 7A0 when isSpecialHeader accepts both, while 123 is
                        // dropped.
                        if (hexAddr.length() == 3 && allowed.contains(hexAddr) && isSpecialHeader(hexAddr)) {
                            tpmsAddrs.add(hexAddr);
                        }
                    }
                }

                // When no address passes, devices stays unchanged and nothing is sent to the web
                // layer.
                if (!tpmsAddrs.isEmpty()) {
                    this.devices = new ArrayList<>(tpmsAddrs);
                    StringBuilder sb = new StringBuilder("TPMS_PROFILE:");
                    StringBuilder joined = new StringBuilder();
                    Iterator<String> iter = tpmsAddrs.iterator();
                    // Joins the addresses with commas and no trailing separator. For example, it
                    // sends "TPMS_PROFILE:7D6,7A0".
                    if (iter.hasNext()) {
                        while (true) {
                            joined.append(iter.next());
                            if (!iter.hasNext()) {
                                break;
                            }
                            joined.append(",");
                        }
                    }
                    sb.append(joined.toString());
                    notifyJS(sb.toString());
                }
            }
        }
    }

    /**
     * When cmd is not a brake request, the first queued brake request is removed and returned in
     * its place, and cmd is handed to enqueueCommand. A brake cmd, or a queue with no brake
     * request, returns cmd unchanged.
     */
    public final String replaceWithQueued(String cmd) {
        boolean isRange = isBrakeRequest(cmd);
        if (!isRange) {
            Iterator<String> it = commandQueue.iterator();
            while(it.hasNext()) {
                String queued = it.next();
                if (isBrakeRequest(queued)) {
                    it.remove();
                    // The method returns right after enqueueing, so the iterator is never used
                    // again after the deque changes.
                    enqueueCommand(cmd);
                    return queued;
                }
            }
        }
        return cmd;
    }

    /**
     * Adds a trailing CR when it is missing, then maps the line through mapPidToExtended. The
     * expected reply prefix is "62" when the mapped line starts with 22, and "41" otherwise. For
     * example, "010C" becomes "010C\r" and, if left unmapped, expects "41".
     */
    public final String sendRequestForMode(String cmd, long timeout) {
        String cmdLine;
        if (cmd.endsWith("\r")) {
            cmdLine = cmd;
        } else {
            cmdLine = cmd + "\r";
        }
        String mapped = mapPidToExtended(cmdLine);
        String modeHex = mapped.toUpperCase(Locale.US).startsWith("22") ? "62" : "41";
        return sendCommand(mapped, modeHex, timeout);
    }

    public final void extendQuietPeriod() {
        // Puts lastPollTime 8000 ms ahead of the current clock rather than at the current time.
        this.lastPollTime = System.currentTimeMillis() + 8000L;
    }

    /**
     * When cmd is not itself an RPM/speed request, it is swapped with the first queued RPM/speed
     * request. Unlike replaceWithQueued, cmd goes to the front of the queue. A null cmd is
     * returned as null.
     */
    public final String swapWithQueued(String cmd) {
        if (cmd != null && !isRpmOrSpeedRequest(cmd)) {
            Iterator<String> it = this.commandQueue.iterator();
            while (it.hasNext()) {
                String queued = it.next();
                if (isRpmOrSpeedRequest(queued)) {
                    it.remove();
                    this.commandQueue.addFirst(cmd);
                    return queued;
                }
            }
        }
        return cmd;
    }

    /**
     * Note the argument order: the timeout comes first. The method writes cmd, then collects text
     * until a terminal reply, a decodable value, silence, cancellation or the timeout. It returns
     * the trimmed raw text, or an empty string on any exception, which discards whatever was
     * collected.
     */
    public final String sendCommandAndRead(int timeoutMs, String cmd) {
        synchronized (this.commandLock) {
            try {
                this.adapterReady = false;
                synchronized (this.lock) {
                    // Clearing old text before the write keeps a stale reply from being read as
                    // the answer to this command.
                    this.lastSpeechText = "";
                }
                if (this.btOutput != null && this.running2) {
                    // ISO-8859-1 encodes each command character as exactly one byte.
                    this.btOutput.write(cmd.getBytes("ISO-8859-1"));
                    this.btOutput.flush();
                }
                StringBuilder raw = new StringBuilder();
                long startTime = System.currentTimeMillis();
                int lastLen = 0;
                long lastLenChange = startTime;
                readLoop:
                while (System.currentTimeMillis() - startTime < timeoutMs && !this.cancelled) {
                    String speech;
                    synchronized (this.lock) {
                        speech = this.lastSpeechText;
                        if (!speech.isEmpty()) {
                            raw.append(speech);
                            this.lastSpeechText = "";
                        }
                    }
                    String cleaned = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                    // Text is compared without spaces or line breaks and in upper case, so "NO
                    // DATA" and "NODATA" both end the read.
                    if (cleaned.contains("NODATA") || cleaned.contains("UNABLE") || cleaned.contains("ERROR") || this.isVinResponse(cleaned) || (this.isEngineResponse(cleaned) && !this.extendedMode) || this.extractResponseValue(cleaned) != null) {
                        break;
                    }
                    if (speech.contains(">")) {
                        // Wait length comes from config key vinPromptWaitMs, with 900 passed in
                        // for extended mode and 600 otherwise.
                        int waitMs = this.getConfigInt(this.extendedMode ? 900 : 600, "vinPromptWaitMs");
                        long promptWaitStart = System.currentTimeMillis();
                        while (System.currentTimeMillis() - promptWaitStart < waitMs) {
                            Thread.sleep(40L);
                            if (this.cancelled) break;
                            synchronized (this.lock) {
                                if (!this.lastSpeechText.isEmpty()) break;
                            }
                            // Any silence of 400 ms after the prompt ends the whole read. A
                            // configured wait above 400 ms therefore never adds time when nothing
                            // arrives.
                            if (System.currentTimeMillis() - promptWaitStart >= 400L) {
                                onResponseSilence();
                                break readLoop;
                            }
                        }
                        if (this.cancelled) break;
                        synchronized (this.lock) {
                            if (!this.lastSpeechText.isEmpty()) {
                                raw.append(this.lastSpeechText);
                                this.lastSpeechText = "";
                            }
                        }
                        String afterPrompt = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                        // 收到資料但可能只是第一幀（CAN 多幀 VIN 後續幀延後到達）
                        // 繼續多等一輪，確認資料是否完整
                        if (this.isDataLine(afterPrompt)) {
                            // 多 ECU 車輛的 VIN 多幀等待較久
                            int extraWait = (this.extendedMode && this.hasMultipleEcus()) ? 7000 : 5500;
                            // A data line after the prompt may be only the first frame of a
                            // multi-frame reply. The extra window is 7000 ms with multiple ECUs in
                            // extended mode, and 5500 ms otherwise.
                            readResponseUntil(extraWait, raw);
                            if (this.cancelled) break;
                            afterPrompt = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                            // 二次確認：如果第一輪等到資料但在結尾還是 dataline，再多補一輪
                            if (this.isDataLine(afterPrompt)) {
                                sleepMillis(400);
                                // The second window is half the first, capped at 3500 ms. For
                                // example, 7000 gives 3500 and 5500 gives 2750.
                                readResponseUntil(Math.min(extraWait / 2, 3500), raw);
                                afterPrompt = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                            }
                        }
                        if (this.isVinResponse(afterPrompt) || (this.isEngineResponse(afterPrompt) && !this.extendedMode) || this.extractResponseValue(afterPrompt) != null) {
                            break;
                        }
                        // 沒收到任何資料行 → 真的沒有回應
                        if (!this.isDataLine(afterPrompt)) {
                            // With no data line after the prompt, the adapter gave no usable
                            // answer, so the loop stops.
                            this.adapterReady = false;
                            break;
                        }
                        // 有 dataline 但多幀未齊，繼續等待
                        this.adapterReady = false;
                    }
                    if (raw.length() != lastLen) {
                        lastLen = raw.length();
                        lastLenChange = System.currentTimeMillis();
                    }
                    // Ends when the buffer has not grown for 400 ms. The start check keeps the
                    // first 400 ms from counting as silence before any text arrives.
                    if (System.currentTimeMillis() - lastLenChange >= 400L && System.currentTimeMillis() - startTime >= 400L) {
                        onResponseSilence();
                        break;
                    }
                    Thread.sleep(40L);
                }
                // adapterReady is cleared on every normal exit as well as at the start.
                this.adapterReady = false;
                return raw.toString().trim();
            } catch (Exception e) {
                Log.e("ECO_OBD", "sendVinCommand: " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * Returns true when the current VIN, or the last reply stored earlier, starts with "KMHJC81B".
     * A matching VIN is cached in ecuLastReply, so the result can stay true after vin is cleared.
     */
    public final boolean isKmhjVin() {
        String vin = this.vin;
        if (vin != null) {
            String vin2 = vin.trim().toUpperCase(Locale.US);
            if (vin2.startsWith("KMHJC81B")) {
                this.ecuLastReply = vin2;
            }
        }
        String lr = this.ecuLastReply;
        return lr != null && lr.startsWith("KMHJC81B");
    }

    /**
     * Tries readOdometerB002 first, then the alternative identifiers, skipping B002. Without an
     * active range session on this header, each identifier is tried with true and then false
     * before moving on. With such a session, all identifiers are tried with true first, then all
     * with false. Returns null when every attempt fails.
     */
    public final String queryModeWithFallbacks(String header) {
        String result = readOdometerB002(header, false);
        if (result != null) return result;
        if (rangeDid == null || !(rangeDid.startsWith("1003+") || rangeDid.startsWith("1001+1003+")) || rangeHeader == null || !rangeHeader.equalsIgnoreCase(header)) {
            for (String pid : EXTENDED_PIDS_ALT) {
                if (!"22B002\r".equals(pid)) {
                    String r = readOdometer(header, pid, true);
                    if (r != null) return r;
                    r = readOdometer(header, pid, false);
                    if (r != null) return r;
                }
            }
            return null;
        }
        for (String pid : EXTENDED_PIDS_ALT) {
            if (!"22B002\r".equals(pid)) {
                String r = readOdometer(header, pid, true);
                if (r != null) return r;
            }
        }
        for (String pid : EXTENDED_PIDS_ALT) {
            if (!"22B002\r".equals(pid)) {
                String r = readOdometer(header, pid, false);
                if (r != null) return r;
            }
        }
        return null;
    }

    public final String requestVinData(int timeoutMs) {
        // Sends the standard OBD mode 09 VIN request once, with none of the retries in
        // readVinFrames.
        return sendCommandAndRead(timeoutMs, "0902\r");
    }

    /**
     * Builds an ordered, duplicate-free list of ECU headers. The defaults 7E0, 7E8, 7E9 and 7EE
     * come first, then addresses found in lastResponse, then 7E1, 7E2 and 7E4. A discovered
     * address that equals a default keeps the default's earlier position.
     */
    public final LinkedHashSet<String> buildEcuAddressSet() {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        seen.add("7E0");
        seen.add("7E8");
        seen.add("7E9");
        seen.add("7EE");
        for (Object discoveredEcuId : extractEcuAddresses(lastResponse)) {
            String hex = ecuHeaderFromReply((String) discoveredEcuId);
            // Replies for which ecuHeaderFromReply returns null are skipped.
            if (hex != null) seen.add(hex);
        }
        seen.add("7E1");
        seen.add("7E2");
        // The copy keeps the insertion order, so 7E4 always ends up last.
        LinkedHashSet<String> result = new LinkedHashSet<>(seen);
        result.add("7E4");
        return result;
    }

    /**
     * Makes a full pass with false, then a full pass with true, so at most 28 tryRangeRead calls.
     * The first non-null result wins.
     */
    public final String queryMode22Commands(String header) {
        String result;
        for (String cmd : PID_REQUEST_COMMANDS) {
            result = tryRangeRead(header, cmd, false);
            if (result != null) return result;
        }
        for (String cmd : PID_REQUEST_COMMANDS) {
            result = tryRangeRead(header, cmd, true);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * 多幀 VIN 讀取：多 ECU 車輛的 VIN 可能分散在多幀、跨較長時間才到齊。
     * 含二次嘗試：切到 ATSTFF 重讀，及重送後再等更多時間。
     */
    public final String readVinFrames(int timeoutMs) {
        // 多 ECU 車輛給更長的等待時間，讓所有 ECU 的 VIN 幀都有時間回來
        if (this.hasMultipleEcus()) {
            // For example, a 12000 ms request becomes 18000 ms when several ECUs are known.
            timeoutMs = Math.max(timeoutMs, 18000);
        }
        String cmd = "0902\r";
        String r = sendCommandAndRead(timeoutMs, cmd);
        String clean = r.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
        // A read counts as complete only when both VIN checks accept the compact text.
        boolean hasLine = isVinResponse(clean) && hasVinResponse(clean);
        // Retries only when the first read shows some VIN data, either a data line or "490201". An
        // empty or error reply is returned unchanged.
        if (!hasLine && (isDataLine(clean) || clean.contains("490201"))) {
            sleepMillis(450);
            awaitVinQuiet();
            // The second read gets at least 10 s. For example, 18000 gives 10000 and 30000 gives
            // 15000.
            String second = sendCommandAndRead(Math.max(10000, timeoutMs / 2), cmd);
            // Joining the reads with CRLF before compacting lets the VIN checks see frames that
            // were split across the two reads.
            String combined = (r + "\r\n" + second).replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            hasLine = isVinResponse(combined) && hasVinResponse(combined);
            if (hasLine) return (r + "\r\n" + second).trim();
            if (isDataLine(combined)) {
                // 三次嘗試：仍不完整 → 切 ATSTFF 重讀
                if (this.hasMultipleEcus()) {
                    // ATSTFF is an adapter timeout setting. It is sent only for multi-ECU
                    // vehicles, before the third read.
                    sendCommand("ATSTFF\r", "OK", 500L);
                    sleepMillis(700);
                    awaitVinQuiet();
                    String third = sendCommandAndRead(Math.max(12000, timeoutMs), cmd);
                    if (third != null && !third.isEmpty()) {
                        String combined2 = (r + "\r\n" + second + "\r\n" + third).replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                        hasLine = isVinResponse(combined2) && hasVinResponse(combined2);
                        if (hasLine) return (r + "\r\n" + second + "\r\n" + third).trim();
                    }
                    // 最後再試一次 0902，用更長 timeout
                    sleepMillis(900);
                    awaitVinQuiet();
                    // The fourth read is returned, joined with the earlier ones, whenever it is
                    // non-empty, without another completeness check.
                    String fourth = sendCommandAndRead(Math.max(14000, timeoutMs), cmd);
                    if (fourth != null && !fourth.isEmpty()) {
                        return (r + "\r\n" + second + "\r\n" + third + "\r\n" + fourth).trim();
                    }
                    // 三次之後還是不完整但 r+second+third 有部分 VIN 資料，仍回傳
                    String partial = (r + "\r\n" + second + "\r\n" + third).trim();
                    // When the fourth read is empty but the third had text, the first three reads
                    // are returned. Otherwise the method falls through to the joined first and
                    // second reads.
                    if (third != null && !third.isEmpty()) return partial;
                }
            }
            // 第二次有資料但不完整：仍回傳合併結果
            if (second != null && !second.isEmpty()) return (r + "\r\n" + second).trim();
        }
        // Reached when the first read was complete or had no VIN data at all.
        return r;
    }

    /**
     * Returns the first non-null tryTankRead result, trying false before true for each entry.
     */
    public final String queryMode22Extras(String header) {
        for (String cmd : ADDITIONAL_PIDS) {
            String result = tryTankRead(header, cmd, false);
            if (result != null) return result;
            result = tryTankRead(header, cmd, true);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * The adapter header comes from resolveEcuAddress.
     */
    public final void initAdapter() {
        String header = resolveEcuAddress();
        // Once a full 17-character VIN is known, only formatting, header, adaptive timing and
        // timeout are set again, with shorter waits.
        if (vinReady && this.vin != null && this.vin.length() == 17) {
            sendCommand("ATCAF1\r", "OK", 400L);
            sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 600L);
            sendCommand("ATAT1\r", "OK", 350L);
            sendCommand("ATST96\r", "OK", 300L);
        } else {
            // The full setup turns headers off, allows long messages, enables CAN formatting, sets
            // the header, and turns spaces and linefeeds off so replies stay compact. It also
            // enables adaptive timing, and sets the timeout only when vinReady is set.
            sendCommand("ATH0\r", "OK", 1000L);
            sendCommand("ATAL\r", "OK", 500L);
            sendCommand("ATCAF1\r", "OK", 800L);
            sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
            sendCommand("ATS0\r", "OK", 500L);
            sendCommand("ATL0\r", "OK", 500L);
            sendCommand("ATAT1\r", "OK", 500L);
            if (vinReady) {
                sendCommand("ATST96\r", "OK", 400L);
            }
        }
    }

    /**
     * 向伺服器請求分享密碼池。
     * 遇到 hard error codes（NOT_REGISTERED 等）時回傳該錯誤碼。
     */
    public final SharePinServerResult fetchSharePinFromServer(String phone, String poolId, String barcodeUuid) {
        // The same object is returned on every path, including success, despite its name.
        SharePinServerResult fail = new SharePinServerResult();
        String apiBase = loadPinApiHost();
        // Without a configured host, no request is made and an empty result is returned.
        if (apiBase == null || apiBase.isEmpty()) return fail;
        try {
            JSONObject payload = new JSONObject();
            payload.put("phone", phone);
            // A null poolId is sent as an empty string so that the key is always present.
            payload.put("poolId", poolId == null ? "" : poolId);
            payload.put("verifyCode", barcodeUuid);
            putDeviceInfo(payload);
            // Removes one trailing slash so that the path is not doubled. A base ending in "/"
            // becomes base + "/api/share-pin/request".
            String url = apiBase.replaceAll("/$", "") + "/api/share-pin/request";
            JSONObject json = postJson(payload, url, null);
            if (json == null || !json.optBoolean("ok", false)) {
                String err = json != null ? json.optString("error", "") : "";
                // Only these codes reach errorCode. Other server errors, and a null response,
                // leave errorCode null, so the caller sees the same result as a transport failure.
                if ("NOT_REGISTERED".equals(err) || "STOPPED".equals(err)
                        || "INVALID_PHONE".equals(err) || "WRONG_VERIFY_CODE".equals(err)
                        || "MISSING_VERIFY_CODE".equals(err)
                        || "BARCODE_ALREADY_USED".equals(err)
                        || "PHONE_ALREADY_BOUND".equals(err)
                        || "BARCODE_DISABLED".equals(err)
                        || "BLACKLISTED".equals(err))
                    fail.errorCode = err;
                return fail;
            }
            String deliveryPin = json.optString("deliveryPin", "");
            // In secure delivery, an empty deliveryPin falls back to smsPin, and the pool becomes
            // that single PIN.
            if (json.optBoolean("secureDelivery", false) && deliveryPin.isEmpty())
                deliveryPin = json.optString("smsPin", "");
            if (json.optBoolean("secureDelivery", false)) {
                if (!deliveryPin.isEmpty()) {
                    fail.pool = new String[]{ deliveryPin };
                    fail.smsPin = deliveryPin;
                }
            } else {
                JSONArray poolArr = json.optJSONArray("pool");
                if (poolArr != null && poolArr.length() > 0) {
                    String[] pool = new String[poolArr.length()];
                    for (int i = 0; i < poolArr.length(); i++)
                        pool[i] = poolArr.optString(i, "");
                    fail.pool = pool;
                    fail.smsPin = json.optString("smsPin", "");
                }
            }
            // An empty pool is a failure, so memberName and keyNo stay null.
            if (fail.pool == null || fail.pool.length == 0) return fail;
            fail.memberName = json.optString("name", "");
            fail.keyNo = json.optString("keyNo", "");
            Log.d("ECO_OBD", "Share PIN delivery from server phone=" + phone + " poolId=" + poolId);
            return fail;
        } catch (Exception e) {
            // Any exception is logged, and the result is returned as filled so far.
            Log.w("ECO_OBD", "fetchSharePinFromServer failed", e);
        }
        return fail;
    }

    /**
     * Tries the B007 read with false, then with true.
     */
    public final String queryMode22B007(String header) {
        String result = tryTripRead(header, "22B007\r", false);
        if (result != null) return result;
        return tryTripRead(header, "22B007\r", true);
    }

    /**
     * Turns headers and CAN formatting on and sets the request header. When extId is given, it
     * sets a flow-control header, user-defined flow-control mode, flow-control data and a CAN
     * extended address. Otherwise it puts flow control back in its default mode.
     */
    public final void configureEcuHeaders(String devEcuId, String extId) {
        sendCommand("ATH1\r", "OK", 1000L);
        sendCommand("ATCAF1\r", "OK", 1000L);
        sendCommand(StringConcat.concat3("ATSH", devEcuId, "\r"), "OK", 1000L);
        if (extId != null && !extId.isEmpty()) {
            sendCommand(StringConcat.concat3("ATFCSH", extId, "\r"), "OK", 1000L);
            sendCommand("ATFCSM1\r", "OK", 1000L);
            sendCommand("ATFCSD30A000\r", "OK", 1000L);
            sendCommand("ATCEA7\r", "OK", 500L);
        } else {
            sendCommand("ATFCSM0\r", "OK", 500L);
        }
    }

    /**
     * Makes 15 PINs, each 15 decimal digits from SecureRandom, and stores them with
     * storePendingPool. The first PIN doubles as the SMS hint.
     */
    public final void issueLocalSharePin(String phone, String poolId, String barcodeUuid) {
        SecureRandom rnd = new SecureRandom();
        String[] pool = new String[15];
        for (int pi = 0; pi < 15; pi++) {
            StringBuilder sb = new StringBuilder(15);
            for (int di = 0; di < 15; di++) sb.append(rnd.nextInt(10));
            pool[pi] = sb.toString();
        }
        String smsPin = pool[0];
        storePendingPool(phone, pool, poolId);
        Log.d("ECO_OBD", "Share PIN local pool issued phone=" + phone + " poolId=" + poolId + " barcode=" + barcodeUuid);
        notifyJS("SHARE_PIN_SENT");
        // pool[0] always holds 15 digits, so the hint is always sent right after SHARE_PIN_SENT.
        if (smsPin != null && !smsPin.isEmpty()) {
            notifyJS("SHARE_PIN_HINT:" + smsPin);
        }
    }

}
