/*
 * Hosts the app's web bridge and drives an OBD adapter through text AT commands, reporting
 * progress to the web layer as "KEY:value" strings via notifyJS. VIN reading in requestVin works
 * through a chain of read paths: a dual-ECU read, ECU-specific scans gated by retryLevel, a plain
 * read, rounds of header and flow-control strategies with a UDS F190 fallback, and then further
 * fallback phases. The chain stops early once hasDataResponse accepts the best reply or cancelled
 * is set. Volatile flags and the config JSON are shared with other threads, and config values
 * override timing defaults through getConfigInt. The remaining methods run a CAN sniff for
 * auto-hold, start speech input, report ECU headers, launch map intents and check share pool
 * membership.
 */
package com.galletix.obd;
import android.content.Intent;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import ec.util.Strings;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    public static final String[] ecuHeaders = {"7E0","7E1","7E4"};
    public static final String[] dataPids = {"2101","2100","2102","2103","2104","2105","2110"};
    public static final String[] canIds = {"329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"};

    /**
     * Guards poolKey, pendingCommands and authPoolExpiry, which isPendingPoolMember reads together
     * as one snapshot.
     */
    public final Object stateLock = new Object();
    public String poolKey = "";
    public String[] pendingCommands = null;
    /**
     * Compared against System.currentTimeMillis(), so it is epoch milliseconds; at 0, any
     * in-memory pool counts as expired.
     */
    public long authPoolExpiry = 0L;
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public Thread workerThread = null;
    public volatile boolean running3 = false;
    public volatile boolean initializing = false;
    public volatile boolean vinBusy = false;
    public volatile boolean cancelled = false;
    public volatile boolean extendedMode = false;
    /**
     * Starts at 1; requestVin runs its ECU-specific scans only at level 2 or above, and at level 1
     * it reports VAN_SKIP_A1 instead.
     */
    public volatile int retryLevel = 1;
    /**
     * While null, getConfigInt and getConfigString always return their fallbacks.
     */
    public volatile JSONObject config = null;
    public volatile boolean initialized = false;
    /**
     * Parsed by buildVinStrategies and notifyEcuHeaders to find extra request ids and ECU reply
     * addresses.
     */
    public volatile String lastResponse = "";
    public int requestCount = 0;
    public volatile String odoHeader = "";
    public int frameCount = 0;
    public volatile String adapterInfo = "";
    public volatile String currentProtocol = "";
    public volatile String adapterVersion = "";
    public volatile String deviceAddress = "";
    public int retryCount = 0;
    public int errorCount = 0;

    public boolean busy2 = false;
    public boolean reconnecting = false;
    public volatile boolean connected = false;
    public volatile boolean stopRequested = false;
    public long lastPollTime = 0L;

    public final Object lock = new Object();
    public SpeechRecognizer speechRecognizer = null;
    public Intent speechIntent = null;
    public String modelCode = null;
    public String vin = null;

    /**
     * Each entry is a UDS ReadDataByIdentifier request (service 22 plus a two-byte identifier),
     * ending in the carriage return the adapter treats as end of command.
     */
    public static final String[] BRAKE_DIAG_DIDS = {
        "220100\r",
        "22B001\r",
        "22B002\r",
        "22F401\r",
        "22F402\r",
        "22F410\r"
    };

    public final void requestVin() {
        vinBusy = true; extendedMode = false;
        cancelled = false;
        try {
            // A cached 17-character VIN skips the whole search, but the finally block still runs,
            // so VIN_DONE is sent and the flags are cleared.
            if (vin != null && vin.length() == 17) {
                notifyJS("VIN_STR:" + vin); notifyJS("STATUS:VIN_HAVE"); extendQuietPeriod(); return;
            }
            initializing = true; initialized = true;
            notifyJS("VIN_BOOST:" + retryLevel);
            notifyJS("STATUS:VIN_AUTO");
            notifyJS("STATUS:VIN_REQ");
            // Waits 250 ms unless config supplies vinDelayMs.
            Thread.sleep(getConfigInt(250, "vinDelayMs"));
            prescanVinEcu();
            pulseVinDash();

            String best = "";
            String bestN = "";

            // Early read when more than one ECU answers
            if (hasMultipleEcus()) {
                // The dual-ECU reply becomes the baseline that later phases must improve on.
                // Normalising strips spaces, CR and LF and uppercases, so "49 02 01" becomes
                // "490201" for the substring checks.
                String r = readVinDualEcu();
                best = r;
                bestN = r.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
                if (isValidResponse(bestN)) { Log.d("ECO_OBD", "VIN dual ECU early OK"); }
            }

            // Each later phase runs only while the search is not cancelled and best still lacks a
            // data response; chooseVin decides between the previous best and the new read.
            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus()) {
                if (retryLevel >= 2)
                    best = chooseVin(best, readVinScan());
                else
                    notifyJS("VIN_TRY:VAN_SKIP_A1");
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = chooseVin(best, readEcuE7Vin());
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = chooseVin(best, readVinFilterE9());
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = chooseVin(best, readVinClusterE8());
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best)) {
                // This plain read replaces best outright rather than going through chooseVin.
                best = readVin();
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
                if (isVinResponse(bestN) && hasVinResponse(bestN)) {
                    Log.d("ECO_OBD", "VIN Car Scanner path OK");
                } else if (isEngineResponse(bestN) || (bestN.contains("490201") && !hasVinResponse(bestN) && !bestN.contains("NODATA"))) {
                    Log.w("ECO_OBD", "VIN zero on Car Scanner path → try other ECUs + UDS F190");
                } else if (bestN.contains("NODATA") || bestN.contains("UNABLE") || bestN.isEmpty()) {
                    best = "";
                    bestN = "";
                }
            }

            VinStrategy[] best_strat = buildVinStrategies();
            // Commodity mode is set by an engine-style reply or a VIN header frame without VIN
            // content; it feeds extendedMode, computeAttemptCount and readVinUds.
            boolean commodity = isEngineResponse(bestN) || (bestN.contains("490201") && !hasVinResponse(bestN) && !bestN.contains("NODATA"));
            extendedMode = commodity;

            // Strategy rounds: each strategy sets the header, collects frames, then falls back to UDS F190
            boolean engineZero = !cancelled && !hasDataResponse(best);
            if (commodity && engineZero)
                notifyJS("STATUS:VIN_ZERO");
            int maxRounds = computeAttemptCount(getConfigInt(2, "vinMaxRounds"), commodity);
            if (engineZero && !hasDataResponse(best)) {
                int engineZeroStreak = 0;
                for (int round = 0; round < maxRounds && !cancelled; round++) {
                    if (hasDataResponse(best)) break;
                    // Every round after the first first waits vinRoundDelayMs (1500 ms by
                    // default).
                    if (round > 0) sleepMillis(getConfigInt(1500, "vinRoundDelayMs"));
                    pulseVinDash();
                    for (int s = 0; s < best_strat.length && !cancelled && !hasDataResponse(best); s++) {
                        VinStrategy st = best_strat[s];
                        awaitVinQuiet();
                        applyVinStrategy(st);
                        // In round 0 only the first strategy gets a full handshake; from round 1
                        // on, every strategy does. For example, round 0 strategy 1 handshakes,
                        // round 0 strategy 2 does not, and round 1 strategy 2 does.
                        if (s == 0 || round > 0)
                            sendEcuHandshake(st.txHeader);
                        String r = requestVinData(st.collectMs);
                        Log.d("ECO_OBD", "VIN r" + (round + 1) + " s" + (s + 1) + " " + st.txHeader + " ??" + r.substring(0, Math.min(r.length(), 120)));
                        bestN = r.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
                        // best keeps the longest raw reply seen, so a shorter later reply never
                        // replaces a longer partial one.
                        if (r.length() > best.length()) best = r;
                        if (hasDataResponse(best)) { updateVin(best); break; }
                        if (bestN.contains("490201") && isEngineResponse(bestN)) {
                            // Counts consecutive engine-zero replies and wraps to 0 instead of
                            // reaching 4 (0, 1, 2, 3, 0); `continue` skips the UDS fallback for
                            // that strategy.
                            engineZeroStreak = engineZeroStreak + 1 < 4 ? engineZeroStreak + 1 : 0;
                            continue;
                        }
                        // The UDS read uses its extended handling in commodity mode and on every
                        // round after the first.
                        String udsF190 = readVinUds(st, commodity || round > 0);
                        if (!udsF190.isEmpty()) {
                            bestN = udsF190.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                            Log.d("ECO_OBD", "UDS F190 " + st.txHeader + " →" + udsF190.substring(0, Math.min(udsF190.length(), 80)));
                            if (udsF190.length() > best.length()) best = udsF190;
                            if (hasDataResponse(best)) { updateVin(best); break; }
                        }
                        // Reached only when a strategy gave neither an engine-zero reply nor
                        // accepted data.
                        engineZeroStreak = 0;
                    }
                }
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best)) {
                best = readCommercialVin(best);
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best)) {
                best = runVinFallbackPhase(best);
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best)) {
                best = readExtraVin(best);
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best)) {
                best = runVinMatrixScan(best);
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            // A non-null value means a VIN could be extracted; updateVin receives the raw best,
            // not the extracted value.
            String val = extractResponseValue(best);
            if (val != null) updateVin(best);

            boolean mode09 = bestN.contains("490201") || bestN.contains("62F190") || bestN.contains("62F1A0");
            // Falls into the failure branches when nothing was extracted and either no
            // 490201/62F190/62F1A0 marker exists, or isVinResponse fails and hasVinResponse fails
            // or 62F190 is absent. Otherwise the raw reply is forwarded.
            if (val == null && (!mode09
                    || !isVinResponse(bestN)
                    && (!hasVinResponse(bestN) || !bestN.contains("62F190")))) {
                // Partial case: a mode 09 VIN frame carries VIN content but could not be
                // extracted, so it is still forwarded raw and tagged VIN_PARTIAL.
                if (!best.isEmpty() && bestN.contains("490201") && !bestN.contains("NODATA") && hasVinResponse(bestN)) {
                    Log.w("ECO_OBD", "VIN partial frames: " + best.substring(0, Math.min(best.length(), 80)));
                    sendRawVin(best.trim());
                    notifyJS("STATUS:VIN_PARTIAL");
                } else if (val == null && !cancelled) {
                    Log.w("ECO_OBD", "VIN ?\uc10f\ub58a ?\u317d\ub663: " + best);
                    if (isEngineResponse(bestN)) {
                        Log.w("ECO_OBD", "VIN zero payload ???\uc495\ub8de ON\uca0c?\ubdbf\ucb4a ECU ?\u0080\u6e72????\u044a\ub586??\u6c85\ub6af\uc623");
                        notifyJS("STATUS:VIN_ZERO");
                    }
                    notifyJS("STATUS:VIN_FAIL");
                }
            } else {
                sendRawVin(best.trim());
            }
            // Skipped if any step above throws, because the exception jumps straight to the catch
            // block.
            pulseVinDash();
            initAdapter();
        } catch (Exception e) {
            Log.w("ECO_OBD", "VIN request error: " + e.getMessage());
            notifyJS("STATUS:VIN_FAIL");
        } finally {
            // Runs on every exit path, including the early return and exceptions, so a new request
            // always starts with clean flags.
            extendedMode = false; initializing = false; vinBusy = false; initialized = false;
            notifyJS("STATUS:VIN_DONE"); extendQuietPeriod();
        }
    }

    /**
     * A present but non-integer value makes getInt throw, the exception is swallowed, and the
     * fallback is returned.
     */
    public final int getConfigInt(int fallback, String key) {
        try { if (config != null && config.has(key)) return config.getInt(key); } catch (Exception ignore) {}
        return fallback;
    }

    /**
     * Falls back to "unknown" when the secure setting is null or the lookup throws.
     */
    public final String getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
            if (androidId != null) {
                return androidId;
            }
        } catch (Exception ignore) {}
        return "unknown";
    }

    /**
     * Returns false without starting anything when no installed activity resolves the intent.
     */
    public final boolean launchMapIntent(Intent intent) {
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.w("ECO_OBD", "launchMapIntent failed", e);
            return false;
        }
    }

    /**
     * Only ever reads the "atst" key.
     */
    public final String getConfigString(String fallback) {
        try { if (config != null && config.has("atst")) return config.getString("atst"); } catch (Exception ignore) {}
        return fallback;
    }

    /**
     * txHeader is set with ATSH; fcSource is the reply id used for flow control and is null when
     * flowControl is false; collectMs is the listening window in milliseconds.
     */
    public static final class VinStrategy {
        final String txHeader;
        final String fcSource; // null = no flow control
        final boolean flowControl;
        final int collectMs;

        public VinStrategy(String txHeader, String fcSource, boolean flowControl, int collectMs) {
            this.txHeader = txHeader;
            this.fcSource = fcSource;
            this.flowControl = flowControl;
            this.collectMs = collectMs;
        }
    }

    /**
     * With the default 15000 ms, short windows are 6000, long 18000 and retry 17000. With
     * vinCollectMs at 4000, short becomes 4000. Fixed strategies come first, then dynamic ones
     * built from lastResponse.
     */
    public final VinStrategy[] buildVinStrategies() {
        int collectMs = getConfigInt(15000, "vinCollectMs");
        int shortMs = Math.min(collectMs, 6000); int longMs = collectMs + 3000; int retryMs = collectMs + 2000;
        ArrayList strategies = new ArrayList<>();
        strategies.add(new VinStrategy("7E9", "7E9", true, collectMs));
        strategies.add(new VinStrategy("7E0", "7E9", true, collectMs));
        strategies.add(new VinStrategy("7DF", "7E9", true, collectMs));
        strategies.add(new VinStrategy("7DF", "7E8", true, collectMs));
        strategies.add(new VinStrategy("7DF", null, false, shortMs));
        strategies.add(new VinStrategy("7E0", "7E8", true, shortMs));
        strategies.add(new VinStrategy("7E0", null, false, shortMs));
        // 29-bit ISO 15765-4 addressing: 18DB33F1 is the functional broadcast and 18DAxxF1 is
        // physical, with replies expected from 18DAF110.
        strategies.add(new VinStrategy("18DB33F1", "18DAF110", true, longMs));
        strategies.add(new VinStrategy("18DA00F1", "18DAF110", true, longMs));
        strategies.add(new VinStrategy("18DA10F1", "18DAF110", true, retryMs));
        strategies.add(new VinStrategy("7E2", "7EA", true, shortMs));
        strategies.add(new VinStrategy("7E1", "7E9", true, shortMs));

        // Holds headers already covered so dynamic discovery adds no duplicate strategies;
        // LinkedHashSet keeps insertion order.
        java.util.LinkedHashSet known = new java.util.LinkedHashSet<>();
        known.add("7DF"); known.add("7E0"); known.add("7E1"); known.add("7E2");
        known.add("18DB33F1"); known.add("18DA00F1"); known.add("18DA10F1");
        for (String req : (LinkedHashSet<String>) extractRequestIds(lastResponse)) {
            if (known.contains(req)) continue; // duplicate check
            known.add(req);
            // Functional 18DB requests take 18DAF110 as their flow-control source; any other id
            // uses itself.
            String fc = req.startsWith("18DB") ? "18DAF110" : req;
            strategies.add(new VinStrategy(req, fc, true, retryMs));
        }

        // Each reply address is mapped to a request header; unmapped or already known ones are
        // skipped, and each new one gets both a flow-control and a no-flow-control strategy.
        for (String h : (LinkedHashSet<String>) extractEcuAddresses(lastResponse)) {
            String tx = ecuHeaderFromReply(h);
            if (tx == null || known.contains(tx)) continue; // duplicate check
            known.add(tx);
            strategies.add(new VinStrategy(tx, h, true, shortMs));
            strategies.add(new VinStrategy(tx, null, false, shortMs));
            Log.d("ECO_OBD", "VIN dynamic ECU: ATSH" + tx + " FC=" + h);
        }
        return (VinStrategy[]) strategies.toArray(new VinStrategy[0]);
    }

    public final void runAutoholdCan(String cmd) {
        // The first 16 characters are dropped and the rest is read as "#tx#ms". For "#545#650"
        // that gives tx 545 and hold 650 ms; for "#7FF#100", tx stays 4F1 because 7FF is not
        // listed, and hold is clamped up to 400.
        String args = cmd.length() > 16 ? cmd.substring(16) : "";
        if (args.startsWith("#")) args = args.substring(1);
        String[] hashParts = args.split("#");
        String tx = "4F1";
        if (hashParts.length >= 1 && !hashParts[0].isEmpty()) {
            // Every character except 0-9 and uppercase A-F is removed, so lowercase hex letters
            // are dropped rather than matched.
            String candidate = hashParts[0].replaceAll("[^0-9A-F]","");
            if (candidate.equals("4F1") || candidate.equals("541") || candidate.equals("160")
                    || candidate.equals("161") || candidate.equals("1AA") || candidate.equals("1CF")
                    || candidate.equals("593") || candidate.equals("4F0") || candidate.equals("545"))
                tx = candidate;
        }
        int hold = 500;
        if (hashParts.length >= 2) {
            // If parsing fails, for example because nothing numeric is left, hold stays at 500.
            try { hold = Integer.parseInt(hashParts[1].replaceAll("[^0-9]","")); } catch (Exception ignore) {}
        }
        if (hold < 400) hold = 400;
        if (hold > 700) hold = 700;
        notifyJS("AUTOHOLD_CAN:START:" + tx + ":ms=" + hold);
        if (running3) pollRpmAndSpeed();
        try {
            // Protocol 6 (CAN 11-bit, 500 kbps), headers and spaces on, long messages allowed,
            // timeout 0x96 × 4 ms = 600 ms, auto formatting off so raw frames arrive, and a
            // receive filter on tx.
            sendAndExpectOk(300, "ATSP6\r");
            sendAndExpectOk(200, "ATH1\r");
            sendAndExpectOk(200, "ATS1\r");
            sendAndExpectOk(200, "ATAL\r");
            sendAndExpectOk(200, "ATST96\r");
            sendAndExpectOk(200, "ATCAF0\r");
            sendAndExpectOk(200, "ATCRA" + tx + "\r");
            notifyJS("AUTOHOLD_CAN:END:" + tx + ":frames=" + parseCanFrames(120, collectFrames(hold)));
        } finally {
            // Clears the receive filter and restores formatting; errors here are ignored so that
            // resetToDefaultEcu and BRAKE_DONE always happen, even after a failed sniff.
            try {
                sendAndExpectOk(200, "ATCRA\r");
                sendAndExpectOk(200, "ATCAF1\r");
                sendAndExpectOk(300, "ATSP6\r");
            } catch (Exception ignore) {}
            if (running3) pollRpmAndSpeed();
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:1");
        }
    }


    /**
     * Relies on ensureSpeechRecognizer to fill both fields; if either is still null, the web layer
     * gets VOICE_INPUT_ERR:fail.
     */
    public final void launchSpeechRecognizer() {
        try {
            ensureSpeechRecognizer();
            SpeechRecognizer recognizer = this.speechRecognizer;
            if (recognizer != null) {
                Intent intent = this.speechIntent;
                if (intent != null) {
                    recognizer.startListening(intent);
                    return;
                }
            }
            notifyJS("VOICE_INPUT_ERR:fail");
        } catch (Exception e) {
            Log.w("ECO_OBD", "launchSpeechRecognizer", e);
            notifyJS("VOICE_INPUT_ERR:fail");
        }
    }

    /**
     * Sends nothing when no addresses are found; {"7E8","7E9"} is sent as "ECU_HEADERS:7E8,7E9".
     */
    public final void notifyEcuHeaders() {
        AbstractCollection headers = extractEcuAddresses(lastResponse);
        if (headers.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (String h : (AbstractCollection<String>) headers) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(h);
        }
        notifyJS("ECU_HEADERS:" + builder);
    }

    /**
     * First checks the plaintext hint against the in-memory pool, but only when the pool key
     * matches and has not expired. Otherwise it falls back to preferences, where the pool is
     * stored as comma-separated sha256Hex values of hints, compared after trimming.
     */
    public final boolean isPendingPoolMember(String pool, String hint) {
        synchronized(stateLock) {
            if (pool.equals(poolKey) && pendingCommands != null
                && System.currentTimeMillis() <= authPoolExpiry) {
                for (String c : pendingCommands)
                    if (hint.equals(c)) return true;
            }
        }
        String stored = getSharedPreferences("eco_share_auth", MODE_PRIVATE)
                .getString("pending_pool_" + pool, "");
        if (!stored.isEmpty()) {
            String h = sha256Hex(hint);
            for (String s : stored.split(","))
                if (h.equals(s.trim())) return true;
        }
        return false;
    }

    /**
     * Selects the header, requests supported mode 01 PIDs (expecting "41 00"), then supported mode
     * 09 PIDs (expecting "49 00"), pausing after each request.
     */
    public final void sendEcuHandshake(String txHeader) {
        sendCommand(Strings.concat("ATSH", txHeader, "\r"), "OK", 800L);
        sendCommand("0100\r", "41 00", 2500L);
        sleepMillis(350);
        sendCommand("0900\r", "49 00", 3000L);
        sleepMillis(250);
    }

    /**
     * Trims and uppercases with Locale.US so locale case rules cannot alter the hex. 7C6 and 7B3
     * count only when isKmhjVin is false; null and any unlisted header return false.
     */
    public final boolean isKnownEcuHeader(String header) {
        if (header == null) return false;
        String u = header.trim().toUpperCase(Locale.US);
        if ("7C6".equals(u) || "7B3".equals(u))
            return !isKmhjVin();
        if ("7D1".equals(u) || "7E0".equals(u) || "7E1".equals(u)
                || "7A0".equals(u) || "770".equals(u))
            return true;
        return false;
    }

}
