/*
 * Reads a vehicle identification number from an OBD adapter in several ways, checks a share PIN
 * against a configured server, and saves per-cluster header and DID choices to SharedPreferences.
 * All adapter traffic goes through sendCommand. It holds commandLock, clears the shared reply
 * buffer lastSpeechText under lock, writes the command, then polls the buffer until a completion
 * rule fires or the timeout passes. Each VIN routine sets request headers, may open an extended
 * session, reads frames and reports progress to the web layer through notifyJS with VIN_TRY and
 * VIN_PHASE tags. Volatile fields such as running2, cancelled, extendedMode and lastResponse carry
 * state shared between these routines.
 */
package com.galletix.obd;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    public final ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();

    /**
     * Keys the preference entries written by saveCacheToPrefs; while it is empty nothing is saved.
     */
    public volatile String clusterId = "";
    public volatile String rangeDid = "";

    /**
     * One step of the fallback plan. tx is the request header set with ATSH. fc is the
     * flow-control header, used only when useFc is true and fc is non-null. warmup0900 sends 0900
     * first and extSession sends 1003 first; timeoutMs bounds the final read.
     */
    public static final class VinFallbackAttempt {
        final int id;
        final String label;
        final String tx;
        final String fc;
        final boolean useFc;
        final String cmd;
        final boolean extSession;
        final boolean warmup0900;
        final int timeoutMs;
        public VinFallbackAttempt(int id, String label, String tx, String fc, boolean useFc,
                String cmd, boolean extSession, boolean warmup0900, int timeoutMs) {
            this.id = id;
            this.label = label;
            this.tx = tx;
            this.fc = fc;
            this.useFc = useFc;
            // Makes sure cmd ends in exactly one carriage return, so callers may pass "0902" or
            // "0902\r"; a null cmd throws here.
            this.cmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
            this.extSession = extSession;
            this.warmup0900 = warmup0900;
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * Walks a fixed list of header pairs and stops at the first that gives a valid VIN reply. For
     * each pair it opens a 1003 session, collects frames, then tries 22F190. Text gathered from
     * earlier pairs is merged into later checks through chooseVin.
     */
    public final String readVinClusterE8() {
        notifyJS("VIN_TRY:E8/계기ECU");
        try {
            awaitVinQuiet();
            // extendedMode stays true for the whole scan and is set back to false on every return
            // path, including the catch, so no exit leaves it set.
            extendedMode = true;
            // If vinCollectMs yields 15000 this is 15000; any lower value is raised to 12000.
            int e8Ms = Math.max(12000, getConfigInt(15000, "vinCollectMs"));
            String[][] nodes = { {"7EE", "7EE"}, {"7E2", "7EA"}, {"7E3", "7EB"},
                {"7EB", "7EB"}, {"7E4", "7EC"} };
            String e8Combined = "";
            for (String[] node : nodes) {
                configureEcuHeaders(node[0], node[1]);
                sendCommand("1003\r", "50", 2200);
                sleepMillis(150);
                String part = readVinFrames(e8Ms);
                e8Combined = chooseVin(e8Combined, part);
                // Stripping spaces and line breaks and uppercasing is done only for the validity
                // test; the value returned keeps its own formatting, trimmed.
                String n = e8Combined.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(n)) {
                    notifyJS("VIN_TRY:E8→OK");
                    extendedMode = false;
                    return e8Combined.trim();
                }
                // Second try on the same pair with 22F190; its read is capped at 12000 ms even
                // when e8Ms is larger.
                String frame22 = sendCommandAndRead(Math.min(e8Ms, 12000), "22F190\r");
                e8Combined = chooseVin(e8Combined, frame22);
                n = e8Combined.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(n)) {
                    notifyJS("VIN_TRY:E8→OK");
                    extendedMode = false;
                    return e8Combined.trim();
                }
                sleepMillis(350);
            }
            extendedMode = false;
            notifyJS("VIN_TRY:E8→NO");
            // Returns whatever was gathered even when no check passed, so callers must validate
            // it; the catch returns "" and drops any partial text.
            return e8Combined.trim();
        } catch (Exception e) {
            extendedMode = false;
            Log.e("ECO_OBD", "VIN E8 cluster: " + e.getMessage());
            notifyJS("VIN_TRY:E8→ERR");
            return "";
        }
    }

    /**
     * Runs a plan of up to 18 header/request attempts until the best text passes hasDataResponse.
     * On success it calls updateVin and returns that text; otherwise it returns the longest valid
     * reply seen, or the input.
     */
    public final String runVinFallbackPhase(String combined) {
        notifyJS("VIN_PHASE:FALLBACK");
        // With vinCollectMs at 15000 this is 7500, which the floor raises to 8000.
        int ms = Math.max(8000, getConfigInt(15000, "vinCollectMs") / 2);
        List<VinFallbackAttempt> list = new ArrayList<>();
        list.add(new VinFallbackAttempt(1, "7E1/0902+FC7E9", "7E1", "7E9", true, "0902", false, false, ms));
        list.add(new VinFallbackAttempt(2, "7E3/0902+FC7EB", "7E3", "7EB", true, "0902", false, false, ms));
        list.add(new VinFallbackAttempt(3, "7E4/0902", "7E4", null, false, "0902", false, false, ms));
        list.add(new VinFallbackAttempt(4, "7E5/22F190", "7E5", null, false, "22F190", false, false, ms));
        list.add(new VinFallbackAttempt(5, "7E6/22F1A0", "7E6", null, false, "22F1A0", false, false, ms));
        list.add(new VinFallbackAttempt(6, "7E7/0902", "7E7", null, false, "0902", false, false, ms));
        list.add(new VinFallbackAttempt(7, "7E9/0902+FC7E1", "7E9", "7E1", true, "0902", false, false, ms));
        // With vinCollectMs at 15000 this is 17000, capped at 14000, so the broadcast try gets the
        // longest read.
        list.add(new VinFallbackAttempt(8, "7DF/0902-long", "7DF", null, false, "0902", false, false,
            Math.min(14000, getConfigInt(15000, "vinCollectMs") + 2000)));
        list.add(new VinFallbackAttempt(9, "7E0/1003+22F190", "7E0", null, false, "22F190", true, false, ms));
        list.add(new VinFallbackAttempt(10, "7DF/0900+0902", "7DF", "7E8", true, "0902", false, true, ms));
        list.add(new VinFallbackAttempt(11, "7E9/1003+22F190", "7E9", null, false, "22F190", true, false, ms));
        list.add(new VinFallbackAttempt(12, "7E1/1003+22F190", "7E1", null, false, "22F190", true, false, ms));
        // Holds every tx header already in the fixed list, so attempts built from reply addresses
        // never repeat one.
        Set<String> usedPairs = new LinkedHashSet<>();
        usedPairs.add("7E1"); usedPairs.add("7E3"); usedPairs.add("7E4"); usedPairs.add("7E5");
        usedPairs.add("7E6"); usedPairs.add("7E7"); usedPairs.add("7E9"); usedPairs.add("7DF");
        usedPairs.add("7E0");
        // Extra attempts for ECUs seen in earlier replies, up to id 18
        int extra = 13;
        for (String addr : extractEcuAddresses(lastResponse)) {
            // The list starts with 12 entries and each accepted address adds two (ids 13–14,
            // 15–16, 17–18). So at most three new headers are added before the size reaches 18 and
            // the loop ends.
            if (list.size() >= 18 || extra > 18) break;
            String hdr = ecuHeaderFromReply(addr);
            // Addresses with no header mapping, or whose header is already used, are skipped
            // without using up an id.
            if (hdr == null || usedPairs.contains(hdr)) continue;
            usedPairs.add(hdr);
            list.add(new VinFallbackAttempt(extra++, hdr + "/0902+FC" + addr, hdr, addr, true, "0902", false, false, ms));
            if (extra <= 18) {
                list.add(new VinFallbackAttempt(extra++, hdr + "/1003+22F190", hdr, null, false, "22F190", true, false, ms));
            }
        }
        VinFallbackAttempt[] attempts = list.toArray(new VinFallbackAttempt[0]);
        Log.d("ECO_OBD", "VIN fallback phase: " + attempts.length + " attempts");
        // If the caller's text already passes hasDataResponse, the loop breaks before any attempt
        // and that text comes back unchanged.
        String best = combined;
        for (VinFallbackAttempt va : attempts) {
            // Checked before each attempt, so a disconnect or cancel stops the plan between
            // attempts, not in the middle of a read.
            if (!running2 || cancelled) break;
            if (hasDataResponse(best)) break;
            notifyJS("VIN_TRY:" + va.id + "/" + va.label);
            String got = "";
            try {
                awaitVinQuiet();
                String bmwOk = "OK";
                sendCommand("ATH1\r", "OK", 1000);
                sendCommand("ATCAF1\r", bmwOk, 1000);
                sendCommand("ATSH" + va.tx + "\r", bmwOk, 1000);
                // Flow-control mode 1 makes the adapter use the fc header and the 30A000 data just
                // set. The three-character headers listed here get ATCEA7, and a tx longer than
                // six characters gets plain ATCEA.
                if (va.useFc && va.fc != null) {
                    sendCommand("ATFCSH" + va.fc + "\r", bmwOk, 1000);
                    sendCommand("ATFCSM1\r", bmwOk, 1000);
                    sendCommand("ATFCSD30A000\r", bmwOk, 1000);
                    sendCommand(va.tx.length() > 6 ? "ATCEA\r" : "ATCEA7\r", bmwOk, 500);
                } else {
                    // Without flow control the mode goes back to 0, undoing custom settings left
                    // by an earlier attempt.
                    sendCommand("ATFCSM0\r", bmwOk, 500);
                }
                // The pause before the request comes from vinPreQuietMs, with 400 passed as the
                // default argument.
                sleepMillis(getConfigInt(400, "vinPreQuietMs"));
                if (va.warmup0900) {
                    sendCommand("0900\r", "49", 3000);
                    sleepMillis(250);
                }
                if (va.extSession) {
                    sendCommand("1003\r", bmwOk, 1800);
                    sleepMillis(120);
                }
                String raw = sendCommandAndRead(va.timeoutMs, va.cmd);
                String norm = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                // Only a reply that passes isValidResponse on the normalized text is kept;
                // anything else leaves got empty.
                boolean ok = isValidResponse(norm);
                notifyJS("VIN_TRY:" + va.id + "→" + (ok ? "OK" : "NO"));
                Log.d("ECO_OBD", "VIN fallback #" + va.id + " " + va.label + " ??" + (ok ? "OK" : "NO")
                    + " len=" + raw.length());
                if (ok) {
                got = raw.trim();
            }
            } catch (Exception e) {
                Log.w("ECO_OBD", "VIN fallback #" + va.id + ": " + e.getMessage());
                notifyJS("VIN_TRY:" + va.id + "→ERR");
            }
            if (!got.isEmpty()) {
                // Longer text replaces best even when it does not yet pass hasDataResponse, so a
                // partial reply can still be returned at the end.
                if (got.length() > best.length()) best = got;
                if (hasDataResponse(best)) {
                    // updateVin is called only on this success path; the final return does not
                    // call it.
                    updateVin(best);
                    Log.d("ECO_OBD", "VIN fallback OK at #" + va.id + " " + va.label);
                    return best;
                }
            }
            // The 350 ms gap also follows failed and erroring attempts.
            sleepMillis(350);
        }
        return best;
    }

    /**
     * Tries four header pairs with the adapter's receive filter narrowed to the second member of
     * each pair. Each pair sends 0900 and then 1003 before collecting frames, and merges the
     * frames with earlier text.
     */
    public final String readVinFilterE9() {
        notifyJS("VIN_TRY:E9/RX필터");
        try {
            awaitVinQuiet();
            extendedMode = true;
            // With vinCollectMs at 15000 this is 18000, the cap; shorter settings get 3000 ms
            // extra.
            int e9Ms = Math.min(18000, getConfigInt(15000, "vinCollectMs") + 3000);
            String[][] pairs = { {"7E9", "7E9"}, {"7E8", "7E8"}, {"7E0", "7E9"}, {"7DF", "7E9"} };
            String e9Best = "";
            for (String[] pr : pairs) {
                configureEcuHeaders(pr[0], pr[1]);
                // clearReceiveAddress runs on success, before the next pair and in the catch, so
                // the filter never stays set for later commands.
                setReceiveFilter(pr[1]);
                sendCommand("0900\r", "49", 2800);
                sleepMillis(200);
                sendCommand("1003\r", "50", 2400);
                sleepMillis(150);
                String part = readVinFrames(e9Ms);
                e9Best = chooseVin(e9Best, part);
                String n = e9Best.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(n)) {
                    clearReceiveAddress();
                    notifyJS("VIN_TRY:E9→OK");
                    extendedMode = false;
                    return e9Best.trim();
                }
                clearReceiveAddress();
                sleepMillis(300);
            }
            extendedMode = false;
            notifyJS("VIN_TRY:E9→NO");
            return e9Best.trim();
        } catch (Exception e) {
            clearReceiveAddress();
            extendedMode = false;
            Log.e("ECO_OBD", "VIN E9 filter: " + e.getMessage());
            notifyJS("VIN_TRY:E9→ERR");
            return "";
        }
    }

    /**
     * Probes up to 16 ECU addresses, each with three reads, and stops once best passes
     * hasDataResponse. The first read is a frame read through readVinFrom, the second is 22F190 in
     * an extended session, and the third is 22F18C after 1001.
     */
    public final String runVinMatrixScan(String combined) {
        notifyJS("VIN_PHASE:MATRIX");
        // Starts from the addresses seen in lastResponse, then adds 7E8 to 7EF; %X gives uppercase
        // hex, e.g. i = 10 gives "7EA", and the set drops duplicates.
        Set<String> targets = extractEcuAddresses(lastResponse);
        for (int i = 8; i <= 0xF; i++) {
            targets.add(String.format(java.util.Locale.US, "7E%X", i));
        }
        // With vinCollectMs at 15000 this is 7500, above the 7000 floor.
        int maxMs = Math.max(7000, getConfigInt(15000, "vinCollectMs") / 2);
        int count = 0;
        String best = combined;
        for (String pairId : targets) {
            // count rises only for targets with a non-null header mapping, so at most 16 are
            // probed; only running2 is checked here, not cancelled.
            if (!running2 || count >= 16) break;
            String rx = ecuHeaderFromReply(pairId);
            if (rx == null) continue;
            count++;
            notifyJS("VIN_TRY:M" + count + "/" + rx + "+" + pairId);
            try {
                awaitVinQuiet();
                String frames = readVinFrom(maxMs, rx, pairId);
                // Longer text wins even if it is not yet a data response, as in the fallback
                // phase.
                if (frames.length() > best.length()) best = frames;
                if (hasDataResponse(best)) {
                    updateVin(best);
                    notifyJS("VIN_TRY:M" + count + "→OK");
                    break;
                }
                sendCommand("ATH1\r", "OK", 800);
                sendCommand("ATSH" + rx + "\r", "OK", 1000);
                sendCommand("ATFCSM0\r", "OK", 500);
                sendCommand("1003\r", "50", 2000);
                sleepMillis(100);
                String frame22 = sendCommandAndRead(maxMs, "22F190\r");
                if (frame22.length() > best.length()) best = frame22;
                if (hasDataResponse(best)) {
                    updateVin(best);
                    notifyJS("VIN_TRY:M" + count + "→OK");
                    break;
                }
                // 1001 returns to the default session before 22F18C, whose read is capped at 9000
                // ms.
                sendCommand("1001\r", "OK", 1500);
                sleepMillis(80);
                String frame18c = sendCommandAndRead(Math.min(maxMs, 9000), "22F18C\r");
                if (frame18c.length() > best.length()) best = frame18c;
                if (hasDataResponse(best)) {
                    updateVin(best);
                    notifyJS("VIN_TRY:M" + count + "→OK");
                    break;
                }
                notifyJS("VIN_TRY:M" + count + "→NO");
            } catch (Exception e) {
                Log.w("ECO_OBD", "VIN matrix " + rx + ": " + e.getMessage());
                notifyJS("VIN_TRY:M" + count + "→ERR");
            }
            sleepMillis(280);
        }
        Log.d("ECO_OBD", "VIN universal matrix done, len=" + best.length());
        // best is returned whether or not it passed; updateVin is called only on the success
        // breaks above.
        return best;
    }

    /**
     * Starts with ok false and null strings; the server reply fills it in.
     */
    public static final class SharePinVerifyResult {
        boolean ok;
        String name;
        String keyNo;
        String sessionToken;
        String errorCode;

        private SharePinVerifyResult() {}
    }

    public final SharePinVerifyResult verifySharePinOnServer(String phone, String pin, String poolId) {
        SharePinVerifyResult result = new SharePinVerifyResult();
        String base = loadPinApiHost();
        // With no host configured, the result goes back as ok false and a null errorCode without
        // any request.
        if (base == null || base.isEmpty()) return result;
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("pin", pin);
            body.put("poolId", poolId == null ? "" : poolId);
            putDeviceInfo(body);
            // replaceAll("/$", "") strips one trailing slash, so a base with or without it gives
            // the same endpoint path.
            JSONObject res = postJson(body, base.replaceAll("/$", "") + "/api/share-pin/verify", null);
            if (res != null) {
                result.ok = res.optBoolean("ok", false);
                result.name = res.optString("name", "");
                result.keyNo = res.optString("keyNo", "");
                result.sessionToken = res.optString("sessionToken", "");
                // On rejection errorCode is the server's "error" field, or WRONG_PIN when that is
                // absent. A null response or an exception leaves errorCode null, so callers can
                // tell a failed request from a rejected PIN.
                if (!result.ok) {
                    result.errorCode = res.optString("error", "WRONG_PIN");
                    return result;
                }
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "verifySharePinOnServerDetailed failed", e);
        }
        return result;
    }

    public int connectionGeneration = 0;

    /**
     * Saves the range, odometer and tank header/DID pairs under the current cluster id, so they
     * can be reused for the same cluster.
     */
    public final void saveCacheToPrefs() {
        if (clusterId == null || clusterId.isEmpty()) return;
        SharedPreferences pref = getSharedPreferences("eco_clu_cache", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // Keys are the uppercased cluster id plus a suffix; cluster "ab12" writes AB12_range_hdr
        // and AB12_range_did.
        String cid = clusterId.toUpperCase();
        // A pair is written only when both parts are non-empty. A half-known pair never overwrites
        // earlier values, and pairs left unwritten keep what was stored before.
        if (rangeHeader != null && !rangeHeader.isEmpty() && rangeDid != null && !rangeDid.isEmpty()) {
            ed.putString(cid + "_range_hdr", rangeHeader);
            ed.putString(cid + "_range_did", rangeDid);
        }
        // The odometer DID is taken from customSession and the tank DID from lastResponse2.
        if (odoHeader != null && !odoHeader.isEmpty() && customSession != null && !customSession.isEmpty()) {
            ed.putString(cid + "_odo_hdr", odoHeader);
            ed.putString(cid + "_odo_did", customSession);
        }
        if (tankHeader != null && !tankHeader.isEmpty() && lastResponse2 != null && !lastResponse2.isEmpty()) {
            ed.putString(cid + "_tank_hdr", tankHeader);
            ed.putString(cid + "_tank_did", lastResponse2);
        }
        // apply() writes in the background, so the method returns before the data reaches storage.
        ed.apply();
    }

    public static final String[] allowedDids = {"0600", "0601", "0602", "0603", "C002", "C00A", "C00B", "C00C", "0610"};

    public String[] pendingCommands = null;

    /**
     * extended gives min(4, retryLevel + 2) and ignores min: level 1 gives 3, level 2 and up give
     * 4. Otherwise min = 2 gives 2 at level 1, 4 at level 2, and 6 from level 3, the cap.
     */
    public final int computeAttemptCount(int min, boolean extended) {
        if (extended) return Math.min(4, retryLevel + 2);
        return Math.min(6, min + (retryLevel - 1) * 2);
    }

    public OutputStream btOutput = null;
    public Thread readerThread = null;
    /**
     * The VIN loops stop when this is false, and sendCommand writes to btOutput only while it is
     * true.
     */
    public volatile boolean running2 = false;
    public volatile boolean cancelled = false;
    public volatile boolean extendedMode = false;
    public volatile String odoHeader = "";
    public volatile String tankHeader = "";
    public volatile int batchCount = 0;

    public volatile int retryLevel = 1;

    public volatile String extHeader = "";
    public volatile String customSession = "";

    /**
     * extractEcuAddresses reads it to pick extra targets in the fallback and matrix phases.
     */
    public volatile String lastResponse = "";
    public volatile String rangeHeader = "";

    public int feQueueIndex = 0;
    public int cluRetryIndex = 0;

    public ArrayList<String> odoCandidates = null;
    public ArrayList<String> responseLines = null;
    public boolean stateFlag = false;
    public int errorCount2 = 0;
    /**
     * Set to the current time whenever 010C or 010D is sent; 0 means neither has been sent yet.
     */
    public long elapsedMs = 0;
    public long lastSpeechTime = 0;
    /**
     * Guards lastSpeechText; commandLock is held by sendCommand for the whole exchange, so only
     * one command is in flight.
     */
    public final Object lock = new Object();
    public final Object commandLock = new Object();

    public volatile String lastResponse2 = "";
    /**
     * The reply buffer sendCommand clears before each write and polls until a completion rule
     * fires.
     */
    public volatile String lastSpeechText = "";

    public volatile boolean adapterReady = false;

    public SpeechRecognizer speechRecognizer = null;

    public final Object pendingLock = new Object();

    public BroadcastReceiver batteryReceiver = null;

    /**
     * Sends one command and waits for its reply. Every return clears the reply buffer, so text
     * never leaks into the next command. The value of expected picks how completion is judged.
     */
    public final String sendCommand(String command, String expected, long timeoutMs) {
        synchronized (commandLock) {
            try {
                // When isHeaderAllowed returns true the command is not written; a status goes to
                // the web layer and "" is returned.
                if (isHeaderAllowed(command)) {
                    notifyJS("STATUS:EPS_ATSH_BLOCK:" + command.replace("\r", "").trim());
                    return "";
                }
                // Clearing before the write makes each snapshot hold only text that arrived after
                // this command.
                adapterReady = false;
                synchronized (lock) {
                    lastSpeechText = "";
                }
                // With no stream, or while not running, nothing is written, but the loop still
                // waits out the timeout and returns whatever the buffer holds.
                if (btOutput != null && running2) {
                    btOutput.write(command.getBytes("ISO-8859-1"));
                    btOutput.flush();
                }
                String upper = command.replace("\r", "").trim().toUpperCase(Locale.US);
                // The time stamp set here is what the C101 branch compares against to see whether
                // live polling ran in the meantime.
                if ("010C".equals(upper) || "010D".equals(upper)) {
                    elapsedMs = System.currentTimeMillis();
                }
                long startTime = System.currentTimeMillis();

                // A null expected becomes "", so the generic branch then waits only for a prompt
                // or an error word.
                String expectedUpper = expected == null ? "" : expected.replace(" ", "").toUpperCase(Locale.US);
                // "C101PAY39" selects the C101 multi-frame rules and "62" the DID-reply rules; any
                // other value is matched as a substring of the space-stripped buffer.
                boolean expectsC101Payload = "C101PAY39".equals(expectedUpper);
                boolean cu140436Stream = "62".equals(expectedUpper);
                boolean multiFrameDetected = false;
                int lastTextLen = 0;
                long lastTextChange = startTime;

                // timeoutMs can be shortened inside the loop, so this bound is checked again on
                // every pass.
                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    String snapshot;
                    synchronized (lock) {
                        snapshot = lastSpeechText;
                    }
                    String upperSnap = snapshot.replace(" ", "").toUpperCase(Locale.US);

                    if (expectsC101Payload) {
                        // Track when the buffer last grew, to detect a stalled multi-frame reply
                        if (snapshot.length() != lastTextLen) {
                            lastTextLen = snapshot.length();
                            lastTextChange = System.currentTimeMillis();
                        }
                        String pay = readHexResponse(snapshot, "C101");
                        if (pay == null || pay.isEmpty()) {
                            pay = extractPidData(snapshot, "C101");
                        }
                        boolean hasPrompt = snapshot.contains(">") && !upperSnap.contains("SEARCHING");
                        boolean hasMainHdr = upperSnap.contains("62C101");
                        // Once 62C101 appears the whole bound drops to 1000 ms from the start; if
                        // more than a second has passed, the loop exits next pass and returns the
                        // buffer.
                        if (hasMainHdr) timeoutMs = 1000L;
                        if (!multiFrameDetected) {
                            String early = extractC101Data(snapshot);
                            // The early payload notice goes out at most once per call.
                            if (isLongHexFrame(early)) {
                                multiFrameDetected = true;
                                notifyJS("C101_ANALOG_EARLY:7D1:PAY=" + early);
                            }
                        }
                        if (isMultiFrameLength(pay) && hasPrompt) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if (upperSnap.contains("NODATA") || upperSnap.contains("ERROR") || upperSnap.contains("UNABLE") || upperSnap.contains("STOPPED")) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        // Let live polling run; drop this reply if it did
                        long msSinceCmdSend = elapsedMs == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - elapsedMs);
                        // With elapsedMs at 0 the gap counts as unlimited. Returning "" when
                        // yieldToLive changes elapsedMs tells the caller this reply was cut short
                        // by a live poll.
                        if (hasMainHdr && msSinceCmdSend >= 250L) {
                            long beforeLive = elapsedMs;
                            yieldToLive();
                            if (elapsedMs != beforeLive) {
                                synchronized (lock) { lastSpeechText = ""; }
                                return "";
                            }
                        }
                        long msSinceLastTextChange = System.currentTimeMillis() - lastTextChange;
                        // The reply has stalled for 400 ms and the parsed PIDs show fault bits, so
                        // the buffer is returned without waiting for a prompt.
                        if (hasMainHdr && msSinceLastTextChange >= 400L && hasFaultBits(parseSupportedPids(snapshot))) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        // Prompt seen, the buffer has been stable for 200 ms, and a long payload
                        // has no fault bits, so the reply is treated as complete.
                        if (hasMainHdr && hasPrompt && msSinceLastTextChange >= 200L && isLongHexFrame(pay) && !hasFaultBits(parseSupportedPids(snapshot))) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if (hasPrompt) {
                            // Header seen but the payload not yet complete within the first
                            // second: keep polling every 20 ms for the remaining frames.
                            if (hasMainHdr && !isMultiFrameLength(pay) && System.currentTimeMillis() - startTime < 1000L) {
                                Thread.sleep(20);
                                continue;
                            }
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        // No header, 400 ms of silence and 400 ms since the send, with live data
                        // ready: give way to live polling and return what arrived.
                        if (!hasMainHdr && System.currentTimeMillis() - lastTextChange >= 400L && System.currentTimeMillis() - startTime >= 400L && isLiveReady()) {
                            yieldToLive();
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        Thread.sleep(20);
                        continue;
                    }

                    if (cu140436Stream) {
                        // In "62" mode the reply is done as soon as extractResponseValue finds a
                        // value.
                        if (extractResponseValue(snapshot) != null) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if (upperSnap.contains("NODATA") || upperSnap.contains("ERROR") || upperSnap.contains("UNABLE")) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if ((snapshot.contains(">") && !upperSnap.contains("SEARCHING"))
                            || upperSnap.contains("STOPPED")) {
                            // After a prompt or STOPPED, a data line with a session-control reply
                            // or 62F, but no value or VIN, keeps the wait going for the DID answer
                            // that may follow.
                            if (isDataLine(upperSnap) && !isVinResponse(upperSnap) && extractResponseValue(snapshot) == null
                                && (hasSessionControlReply(upperSnap) || upperSnap.contains("62F"))) {
                                Thread.sleep(40);
                                continue;
                            }
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if (upperSnap.contains("62") && !isDataLine(upperSnap)
                            && (isVinResponse(upperSnap) || extractResponseValue(snapshot) != null)) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        Thread.sleep(40);
                        continue;
                    } else {
                        // Generic mode finishes on the expected text or on a prompt that is not
                        // part of a SEARCHING line.
                        if ((!expectedUpper.isEmpty() && upperSnap.contains(expectedUpper))
                            || (snapshot.contains(">") && !upperSnap.contains("SEARCHING"))) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        if (upperSnap.contains("NODATA") || upperSnap.contains("ERROR")
                            || upperSnap.contains("UNABLE") || upperSnap.contains("STOPPED")) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                    }
                    // 50 ms between polls in generic mode; the special modes poll every 20 or 40
                    // ms.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // An interrupted sleep or a failed write ends up here and falls through to return
                // the buffer.
                Log.e("ECO_OBD", "sendCmd error: " + e.getMessage());
            }
            String fallback;
            // On timeout or error the text gathered so far is still returned, then cleared so it
            // does not reach the next command.
            synchronized (lock) {
                fallback = lastSpeechText;
                lastSpeechText = "";
            }
            return fallback;
        }
    }
}
