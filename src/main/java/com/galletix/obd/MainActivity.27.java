/*
 * Drives an OBD adapter session from the Capacitor bridge activity. Its methods send ELM-style AT
 * commands and Service 22 requests through sendCommand and readExtendedResponse, parse the
 * replies, and report progress and results to the web layer as "TAG:value" strings via notifyJS.
 * The read plans for tank, trip distance, fuel cluster and odometer share remembered headers and
 * sources in volatile fields, and running3 selects the fallback order. TPMS requests are
 * dispatched by command prefix and guarded by an arm time and a DID whitelist. The odometer probe
 * is a resumable cursor advanced one step per call, and the command queue is only touched under
 * queueLock.
 */
package com.galletix.obd;

import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BridgeActivity {
    // Extended Session — базові PID пробігу
    public static final String[] EXTENDED_PIDS_ALT = {
            "22B002\r", "22E002\r", "22E003\r",
            "22A001\r", "22F412\r", "22F410\r", "22F401\r"
    };
    public static final String[] FUEL_PIDS = {
            "22B007\r", "22B004\r", "22B001\r"
    };
    // Компактні PID бака
    public static final String[] ADDITIONAL_PIDS = {
            "22F411\r", "22F412\r", "22F40A\r", "22B005\r", "22B006\r",
            "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"
    };
    public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};
    // DID, дозволені для TPMS UDS22-запиту
    public static final String[] allowedDids = {
            "0600", "0601", "0602", "0603", "C002", "C00A", "C00B", "C00C", "0610"
    };

    public String poolKey = "";
    public String[] pendingCommands = null;
    public String deviceName = "";
    public final ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();
    public boolean btPermissionPending = false;
    public Thread readerThread = null;
    public volatile boolean running2 = false;
    public volatile boolean running3 = false;
    public volatile boolean sessionOpen = false;
    public boolean probeFlag = false;
    /**
     * These four fields form the cursor for nextOdometerProbe: the header list, the header
     * position, the step within a header, and the finished flag.
     */
    public ArrayList<String> odoCandidates = null;
    public int feQueueIndex = 0;
    public int feRetryIndex = 0;
    public boolean odoDone = false;
    /**
     * Header and remembered source for readTripDistance. cluBuffer may carry a "1003+" or
     * "1001+1003+" session prefix and is rewritten after a successful read.
     */
    public volatile String activeHeader3 = "";
    public volatile String cluBuffer = "";
    public boolean canEnabled = false;
    public boolean batchPending = false;
    public volatile boolean batchRunning = false;
    /**
     * Remembered tank source used by step 1 of runTankPlan. A "1003+" prefix on lastResponse2
     * requests the extended session.
     */
    public volatile String tankHeader = "";
    public volatile String lastResponse2 = "";
    public int retryCount5 = 0;
    public boolean batchLoaded = false;
    public int batchCount = 0;
    public volatile String adapterInfo = "";
    public int stepCount = 0;
    public boolean stepFlag = false;
    public String lastMessage = "";
    /**
     * Arm time for TPMS commands. They run only when this is positive and the clock has reached
     * it.
     */
    public volatile long lastPollTime = 0L;
    /**
     * Set true around each TPMS exchange and cleared in its finally block.
     */
    public volatile boolean bleConnected = false;
    public volatile boolean stopRequested = false;
    public long lastEventTime = 0L;
    public final Object ecuLock = new Object();
    public final Object queueLock = new Object();
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();
    public SpeechRecognizer speechRecognizer = null;
    public volatile boolean activeFlag = false;
    public boolean readyFlag = false;

    /**
     * Runs a staged search for a tank reading and stops at the first non-empty reply. Each stage
     * is announced with TANK_PLAN:n, and its outcome is reported through notifyPlanResult. With
     * running3 the order is: remembered source, ADDITIONAL_PIDS and extras on 7C6, then the batch.
     * Otherwise it is: remembered source, extras on 7C6, the batch, then extras on 7B3. The final
     * event is TANK_L with the value, TANK_DONE:FAIL once the batch is loaded, or TANK_PENDING so
     * a later call can continue the batch.
     */
    public final void runTankPlan(String bts) {
        String r = null;
        batchCount = 0;

        // BATCH підказка
        if (bts.startsWith("__TANK__#")) {
            // The prefix "__TANK__#" is 9 characters, so "__TANK__#12" gives a hint of 12. A bad
            // number leaves batchCount at 0, and no hint is sent.
            try { batchCount = Integer.parseInt(bts.substring(9).trim()); } catch (Exception e) {}
        }
        if (batchCount > 0) notifyJS("TANK_HINT:" + batchCount);

        // ═══ КРОК 1: запам'ятаний хедер ═══
        notifyJS("TANK_PLAN:1");
        // Step 1 needs both a remembered header and a remembered command. The command goes through
        // stripCanPrefix and gets a CR terminator.
        if (tankHeader != null && !tankHeader.isEmpty() && lastResponse2 != null && !lastResponse2.isEmpty()) {
            boolean ext = lastResponse2.startsWith("1003+");
            String cmd = MainActivity.stripCanPrefix(lastResponse2) + "\r";
            r = tryTankRead(tankHeader, cmd, ext);
        }
        notifyPlanResult("TANK", 1, r != null && !r.isEmpty());

        if (r == null || r.isEmpty()) {
            if (running3) {
                notifyJS("TANK_PLAN:2");
                // Крок 2: компактні PID бака на 7C6
                for (String cmd : MainActivity.ADDITIONAL_PIDS) {
                    if (r != null && !r.isEmpty()) break;
                    r = tryTankRead("7C6", cmd, false);
                }
                if (r == null || r.isEmpty()) {
                    r = queryMode22Extras("7C6");
                }
                notifyPlanResult("TANK", 2, r != null && !r.isEmpty());

                if (r == null || r.isEmpty()) {
                    // Крок 3: BATCH
                    notifyJS("TANK_PLAN:3");
                    // At most two batch positions are tried per call. The loop ends early once
                    // nextTankCommand returns a value or marks the batch loaded, and
                    // pollRpmAndSpeed runs after each position while running3 holds.
                    if (!batchLoaded) {
                        for (int i = 0; i < 2 && r == null && !batchLoaded; i++) {
                            r = nextTankCommand();
                            if (running3) pollRpmAndSpeed();
                        }
                    }
                    notifyPlanResult("TANK", 3, r != null && !r.isEmpty());
                }
            } else {
                // ═══ КРОК 2: додаткові PID на 7C6 ═══
                notifyJS("TANK_PLAN:2");
                r = queryMode22Extras("7C6");
                notifyPlanResult("TANK", 2, r != null && !r.isEmpty());

                if (r == null || r.isEmpty()) {
                    // ═══ КРОК 3: BATCH (до 2 позицій за раз) ═══
                    notifyJS("TANK_PLAN:3");
                    if (!batchLoaded) {
                        for (int i = 0; i < 2 && r == null && !batchLoaded; i++) {
                            r = nextTankCommand();
                            if (running3) pollRpmAndSpeed();
                        }
                    }
                    notifyPlanResult("TANK", 3, r != null && !r.isEmpty());
                }

                if (r == null || r.isEmpty()) {
                    // Крок 4: запасний хедер 7B3
                    notifyJS("TANK_PLAN:4");
                    r = queryMode22Extras("7B3");
                    notifyPlanResult("TANK", 4, r != null && !r.isEmpty());
                }
            }
        }

        // The reset runs on every path, including success, so the next plan starts from the
        // default session.
        resetEcuSession();

        if (r != null && !r.isEmpty()) {
            notifyJS("TANK_L:" + r);
        } else if (batchLoaded) {
            notifyJS("TANK_DONE:FAIL");
        } else {
            notifyJS("TANK_PENDING");
        }
    }

    /**
     * Scans adapter output line by line for CAN frames and reports each distinct ID/payload pair
     * as COOLANT_CAN_RAW. The payload is shortened to 64 characters for the event.
     */
    public final void parseCoolantCan(String response) {
        if (response == null) return;
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        String[] lines = response.split("[\\r\\n]+");

        for (String ln : lines) {
            String clean = ln.trim().toUpperCase(Locale.US);
            if (clean.isEmpty()) continue;
            if (clean.equals("OK") || clean.contains("STOPPED")) continue;

            // Вирізаємо вірогідний 3-hex CAN ID і складаємо всі hex-байт-токени після нього в RAW.
            String[] toks = clean.split("[\\s:]+");
            // Any token that reduces to three hex digits counts as an ID; four digits with a
            // leading 0 also qualify, so "07E8" becomes "7E8". For example, "7E8 08 41 05 7B"
            // gives ID 7E8, skips 08 as a length, and builds RAW "41057B".
            for (int i = 0; i < toks.length; i++) {
                String id = toks[i].replaceAll("[^0-9A-F]", "");
                if (id.length() == 4 && id.startsWith("0")) id = id.substring(1);
                if (id.length() != 3) continue;

                int start = i + 1;
                if (start < toks.length) {
                    String next = toks[start].replaceAll("[^0-9A-F]", "");
                    // Однозначний токен або довжина 8/08 після CAN ID — пропускаємо його.
                    if (next.length() == 1 || "08".equals(next) || "8".equals(next)) start = i + 2;
                }

                StringBuilder raw = new StringBuilder();
                for (int k = start; k < toks.length; k++) {
                    String tk = toks[k].replaceAll("[^0-9A-F]", "");
                    // Tokens of one digit or of odd length are dropped, and longer even-length
                    // tokens are appended whole.
                    if (tk.length() == 2) raw.append(tk);
                    else if (tk.length() > 2 && tk.length() % 2 == 0) raw.append(tk);
                }

                // A candidate ID with less than one full byte after it is not reported.
                if (raw.length() < 2) continue;

                String entry = id + ":" + raw.toString();
                // Duplicate entries are dropped. Once 18 distinct entries exist, later ones are
                // still recorded but not reported.
                if (!seen.add(entry)) continue;
                if (seen.size() > 18) continue;

                notifyJS("COOLANT_CAN_RAW:ID=" + id + ":RAW=" + truncateText(64, raw.toString()));
            }
        }
    }

    /**
     * Reads only when a header is remembered and the remembered source is exactly B007 after
     * stripCanPrefix. Otherwise it returns null without sending anything.
     */
    public final String readTripDistance() {
        if (activeHeader3 == null || activeHeader3.isEmpty()) return null;
        String src = (cluBuffer == null) ? "" : cluBuffer;
        if (!"B007".equals(stripCanPrefix(src).toUpperCase())) return null;

        // Спочатку ATSH (і сесія, якщо вона була в запам'ятаному джерелі), потім один запит B007.
        boolean needPrefix = cluBuffer != null && (cluBuffer.startsWith("1003+") || cluBuffer.startsWith("1001+1003+"));
        // The header is set first because the session prefix and the read both go to the header
        // that is active at that moment.
        sendCommand("ATSH" + activeHeader3 + "\r", "OK", 1000);
        if (needPrefix) applySessionPrefix(cluBuffer);
        String resp = readExtendedResponse("22B007\r", 3800);
        Double val = parseDoubleValue(resp, "B007");
        // Accepts 0 to 999 inclusive and rounds to two decimals: 12.3456 becomes 1234.56, then
        // 1235, then 12.35. The source is rewritten as "1003+22B007" or "22B007", so a
        // "1001+1003+" prefix collapses to "1003+".
        if (val != null && val >= 0 && val <= 999) {
            cluBuffer = (needPrefix ? "1003+" : "") + "22B007";
            notifyJS("TRIP_SRC:" + activeHeader3 + "/" + cluBuffer);
            double rounded = Math.round(val * 100.0) / 100.0;
            return String.valueOf(rounded);
        }
        return null;
    }

    /**
     * For example, "7C6;B004;EXT" gives header 7C6, command "22B004\r" and pid "B004". The
     * extended session is opened only when EXT is given and running3 is false. isPct chooses
     * between parsePidValue with isValidPercent and parseTemperature with isPlausibleLoad. The
     * result uses Locale.US with one decimal, so the separator is always a dot.
     */
    public final String readFuelCluster(String command, boolean isPct) {
        if (command == null || command.isEmpty()) return null;
        String[] parts = command.split(";");
        // Input without both a header and a DID returns null before any traffic.
        if (parts.length < 2) return null;

        String hdr = parts[0].trim().toUpperCase();
        String cmd = parts[1].trim().toUpperCase();
        if (!cmd.startsWith("22")) cmd = "22" + cmd;
        if (!cmd.endsWith("\r")) cmd = cmd + "\r";
        boolean wantExt = parts.length >= 3 && "EXT".equalsIgnoreCase(parts[2].trim());
        boolean doExt = wantExt && !running3;

        // Формат команди: "<хедер>;<DID>[;EXT]"
        sendCommand("ATSH" + hdr + "\r", "OK", 1000);
        if (doExt) {
            sendCommand("1003\r", "OK", 1800);
            // Short pause after switching the session, before the read.
            sleepMillis(100);
        }

        // Characters 2 to 5 are the DID after "22". A command shorter than 6 characters is used
        // whole.
        String pid = cmd.length() >= 6 ? cmd.substring(2, 6).toUpperCase() : cmd.toUpperCase();
        String resp = readExtendedResponse(cmd, 3800);
        // FUEL_CLU_TRY is sent on every attempt. FUEL_CLU_SRC is sent only when the value passes
        // its check.
        notifyJS("FUEL_CLU_TRY:" + hdr + "/" + pid);
        if (isPct) {
            Double val = parsePidValue(resp, pid);
            if (val != null && isValidPercent(val)) {
                notifyJS("FUEL_CLU_SRC:" + hdr + "/" + pid + "/PCT");
                return String.format(Locale.US, "%.1f", val);
            }
        } else {
            Double v = parseTemperature(resp, pid);
            if (v != null && isPlausibleLoad(v)) {
                notifyJS("FUEL_CLU_SRC:" + hdr + "/" + pid + "/L");
                return String.format(Locale.US, "%.1f", v);
            }
        }
        return null;
    }

    /**
     * Dispatches by prefix to the CAN monitor, the ECU check or the whitelisted Service 22 read.
     * An unknown prefix does nothing. Each branch ends in finally with a session reset and
     * TPMS_DONE:3, :1 or :2, even if an exception is thrown.
     */
    public final void handleTpmsCommand(String rawCmd) {
        // TPMS-команди виконуються лише після моменту активації.
        long armTime = lastPollTime;
        // A zero or negative arm time, or one still in the future, means the feature is not armed.
        // It reports SKIP:ARM and TPMS_DONE:WAIT.
        if (armTime <= 0 || System.currentTimeMillis() < armTime) {
            notifyTpmsMeta("--", "--", "-", "-", "--", "SKIP:ARM", "");
            notifyJS("TPMS_DONE:WAIT");
            resetEcuSession();
            return;
        }

        String up = rawCmd.trim().toUpperCase(Locale.US);

        // Пасивний монітор CAN через ATMA.
        if (up.startsWith("__TPMS_CANMON__")) {
            bleConnected = true;
            try {
                notifyJS("TPMS_TX:TX=ATMA:DID=--:SESSION=-:SERVICE=ATMA");
                // Headers are turned on and the CAN auto-formatting is switched off for the
                // capture, then restored afterwards (ATCAF0 before, ATCAF1 after). ATMA gets an
                // empty expected reply and a 700 ms timeout.
                sendCommand("ATH1\r", "OK", 200);
                sendCommand("ATCAF0\r", "OK", 200);
                sendCommand("ATAR\r", "OK", 200);
                String raw = sendCommand("ATMA\r", "", 700);
                // CR зупиняє моніторинг ATMA
                sendCommand("\r", ">", 200);
                sendCommand("ATAR\r", "OK", 200);
                sendCommand("ATCAF1\r", "OK", 200);
                sendCommand("ATCFC1\r", "OK", 120);
                sendCommand("ATAL\r", "OK", 80);
                stopRequested = false;
                String rawShow = clampText(720, raw);
                // More than 8 characters of capture is reported as DUMP. Anything shorter is
                // reported as NODATA.
                if (rawShow.length() > 8) { notifyJS("TPMS_LOG:3:CAN:DUMP:RAW=" + rawShow); notifyTpmsMeta("ATMA", "--", "-", "ATMA", "--", "DUMP", rawShow); }
                else { notifyJS("TPMS_LOG:3:CAN:NODATA:RAW=" + rawShow); notifyTpmsMeta("ATMA", "--", "-", "ATMA", "--", "NODATA", rawShow); }
            } finally { bleConnected = false; resetEcuSession(); notifyJS("TPMS_DONE:3"); }
            return;
        }

        // Перевірка ECU запитом 22F186.
        if (up.startsWith("__TPMS_ECU__")) {
            // "__TPMS_ECU__" is 12 characters, so "__TPMS_ECU__#7D6X" reduces to "7D6". An empty
            // result defaults to 7D6, and the header must still pass isSpecialHeader.
            String ecu = up.length() > 12 ? up.substring(12) : "";
            if (ecu.startsWith("#")) ecu = ecu.substring(1);
            ecu = ecu.replaceAll("[^0-9A-F]", "");
            if (ecu.length() > 3) ecu = ecu.substring(0, 3);
            if (ecu.isEmpty()) ecu = "7D6";
            if (!isSpecialHeader(ecu)) {
                notifyJS("TPMS_LOG:1:ECU:" + ecu + ":REJECT:UNSAFE");
                notifyJS("TPMS_DONE:1");
                return;
            }
            bleConnected = true;
            String raw = "", clean = "";
            try {
                notifyJS("TPMS_TX:TX=" + ecu + ":DID=F186:SESSION=DEFAULT:SERVICE=22");
                sendCommand("ATCAF1\r", "OK", 250);
                sendCommand("ATSH" + ecu + "\r", "OK", 250);
                raw = sendCommand("22F186\r", "", 400);
                clean = raw == null ? "" : raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
                String rawShow = clampText(180, raw);
                String tx = checkPidResponse(ecu, raw);
                // A 62F186 positive reply or a 7F22 negative reply both show the ECU answered, and
                // 7F22 is labelled NRC. An empty reply counts as TIMEOUT, while NO DATA or UNABLE
                // with text counts as NODATA.
                if (clean.contains("62F186") || clean.contains("7F22")) {
                    String result = clean.contains("7F22") ? "NRC" : "POS";
                    notifyJS("TPMS_LOG:1:ECU:" + ecu + ":ALIVE:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", "F186", result, rawShow);
                } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.isEmpty()) {
                    String status = (raw == null || clean.isEmpty()) ? "TIMEOUT" : "NODATA";
                    notifyJS("TPMS_LOG:1:ECU:" + ecu + ":NODATA:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", "F186", status, rawShow);
                } else {
                    notifyJS("TPMS_LOG:1:ECU:" + ecu + ":OTHER:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", "F186", "OTHER", rawShow);
                }
            } finally { bleConnected = false; resetEcuSession(); notifyJS("TPMS_DONE:1"); }
            return;
        }

        // Запит Service 22 до DID з білого списку: "__TPMS_UDS22__#<ECU>#<DID>".
        if (up.startsWith("__TPMS_UDS22__")) {
            String rawArg = rawCmd.trim().toUpperCase(Locale.US);
            if (rawArg.startsWith("__TPMS_UDS22__")) {
            // "__TPMS_UDS22__" is 14 characters. "#7D6#0600" gives ECU 7D6 and DID 0600. Without a
            // second "#", the whole argument is taken as the DID and the ECU stays 7D6.
            String arg = rawArg.length() > 14 ? rawArg.substring(14) : "";
            if (arg.startsWith("#")) arg = arg.substring(1);
            String ecu = "7D6", did = "";
            int hash = arg.indexOf('#');
            if (hash >= 0) {
                ecu = arg.substring(0, hash).replaceAll("[^0-9A-F]", "");
                did = arg.substring(hash + 1).replaceAll("[^0-9A-F]", "");
            } else {
                did = arg.replaceAll("[^0-9A-F]", "");
            }
            if (ecu.length() > 3) ecu = ecu.substring(0, 3);
            if (did.length() > 4) did = did.substring(0, 4);
            // To be sent, the ECU must pass isSpecialHeader and the DID must be exactly four hex
            // digits found in allowedDids.
            boolean allowed = isSpecialHeader(ecu) && did != null && did.length() == 4;
            if (allowed) {
                String up22 = did.toUpperCase(Locale.US);
                allowed = false;
                for (String a : allowedDids) if (a.equals(up22)) { allowed = true; break; }
            }
            if (!allowed) {
                notifyJS("TPMS_LOG:2:UDS:" + ecu + ":" + did + ":REJECT:WHITELIST");
                notifyJS("TPMS_DONE:2");
                return;
            }
            bleConnected = true;
            String raw = "", clean = "";
            try {
                notifyJS("TPMS_TX:TX=" + ecu + ":DID=" + did + ":SESSION=DEFAULT:SERVICE=22");
                sendCommand("ATCAF1\r", "OK", 150);
                sendCommand("ATSH" + ecu + "\r", "OK", 150);
                raw = sendCommand("22" + did + "\r", "", 400);
                clean = raw == null ? "" : raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
                String rawShow = clampText(360, raw);
                String logPrefix = "TPMS_LOG:2:UDS:" + ecu + ":" + did + ":";
                String tx = checkPidResponse(ecu, raw);
                if (clean.contains("7F22")) {
                    int idx = clean.indexOf("7F22");
                    // Takes up to 8 characters starting at 7F22 and reads the NRC from characters
                    // 4 to 5. For example, "7F2231" gives "31" and the label NRC31. A truncated
                    // block keeps its raw text in the label.
                    String nrcBlock = idx >= 0 && clean.length() >= idx + 6 ? clean.substring(idx, Math.min(clean.length(), idx + 8)) : "7F22";
                    String nrc = nrcBlock.length() >= 6 ? nrcBlock.substring(4, 6) : "";
                    String statusLabel = "31".equals(nrc) ? "NRC31" : "33".equals(nrc) ? "NRC33" : "7E".equals(nrc) ? "NRC7E" : "NRC:" + nrcBlock;
                    // Unsupported combinations are reported for out-of-range NRCs, timeouts,
                    // NODATA and unrecognised replies, never for a positive 62+DID reply.
                    if (isRequestOutOfRange(raw)) {
                        reportUnsupportedCombo(ecu, did, "NRC31");
                    }
                    notifyJS(logPrefix + "NRC:" + nrcBlock + ":RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, statusLabel, rawShow);
                } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.isEmpty()) {
                    String status = (raw == null || clean.isEmpty()) ? "TIMEOUT" : "NODATA";
                    reportUnsupportedCombo(ecu, did, status);
                    notifyJS(logPrefix + status + ":RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, status, rawShow);
                } else if (clean.contains("62" + did)) {
                    notifyJS(logPrefix + "OKRAW:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, "POS", rawShow);
                } else {
                    reportUnsupportedCombo(ecu, did, "EMPTY");
                    notifyJS(logPrefix + "EMPTY:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, "EMPTY", rawShow);
                }
            } finally { bleConnected = false; resetEcuSession(); notifyJS("TPMS_DONE:2"); }
            }
            return;
        }
    }

    /**
     * For example, ("TANK", 2, false) produces "TANK_PLAN_FAIL:2".
     */
    public final void notifyPlanResult(String type, int stage, boolean ok) {
        notifyJS(type + "_PLAN_" + (ok ? "OK" : "FAIL") + ":" + stage);
    }

    /**
     * Works only while running2 and sessionOpen are both set. If an ECU is already detected, it
     * goes straight to onEcuRefreshed. Otherwise, under ecuLock, it sends 0100 on header 7DF and,
     * if needed, wakes the ECU and probes once more. Exceptions are logged and not rethrown.
     */
    public final void refreshEcuBeforeVin() {
        if (running2 && sessionOpen) {
            try {
                if (!hasDetectedEcu()) {
                    synchronized (ecuLock) {
                        sendCommand("ATH1\r", "OK", 1000);
                        sendCommand("ATSH7DF\r", "OK", 1000);
                        // The setting is clamped to 4000–9000 ms with a default of 7000, so 12000
                        // becomes 9000 and 2000 becomes 4000.
                        long timeout = Math.max(4000, Math.min(9000, getIntSetting(7000, "ecuPollTimeoutMs")));
                        handleSupportedPids(sendCommand("0100\r", "41 00", timeout));
                        if (hasDetectedEcu()) {
                            onEcuRefreshed();
                            return;
                        }
                        // Будимо ECU запитом обертів і повторюємо опитування
                        sendCommand("010C\r", "41 0C", 1800);
                        sleepMillis(250);
                        handleSupportedPids(sendCommand("0100\r", "41 00", timeout));
                    }
                }
                // Called even when the second probe still finds no ECU.
                onEcuRefreshed();
            } catch (Exception e) {
                Log.e("ECO_OBD", "VIN pre-scan ECU refresh: " + e.getMessage());
            }
        }
    }

    /**
     * Each call performs one probe and advances the cursor, and callers repeat until odoDone is
     * set. The candidate list is built once, and an empty list fails at once. Even steps use the
     * normal session and odd steps the extended one: step 5 is pidIndex 2 (22E003) in the extended
     * session. 22B002 in the normal session goes through readOdometerB002.
     */
    public final String nextOdometerProbe() {
        if (odoDone) return null;
        if (odoCandidates == null) {
            odoCandidates = new ArrayList<>(odometerHeaderCandidates());
            feQueueIndex = 0;
            feRetryIndex = 0;
        }
        if (odoCandidates.isEmpty()) {
            odoDone = true;
            notifyJS("ODO_DONE:FAIL");
            return null;
        }
        String header = odoCandidates.get(feQueueIndex);
        // Кожен PID пробуємо двічі: без розширеної сесії і з нею
        int step = feRetryIndex;
        int pidIndex = step / 2;
        boolean extended = step % 2 != 0;
        String result = null;
        if (pidIndex < EXTENDED_PIDS_ALT.length) {
            String pid = EXTENDED_PIDS_ALT[pidIndex];
            result = "22B002\r".equals(pid) && !extended ? readOdometerB002(header, false) : readOdometerPid(header, pid, extended);
        }
        // After 14 steps the cursor moves to the next header. Past the last header it sends
        // ODO_DONE:FAIL, but the result of this final probe is still returned.
        if (++feRetryIndex >= EXTENDED_PIDS_ALT.length * 2) {
            int next = ++feQueueIndex;
            feRetryIndex = 0;
            if (next >= odoCandidates.size()) {
                odoDone = true;
                notifyJS("ODO_DONE:FAIL");
            }
        }
        return result;
    }

    /**
     * A non-blank command is placed at the head with a CR added, so it runs before older work. A
     * null or blank command only ensures the speed request is present.
     */
    public final void enqueueWithPoll(String command) {
        synchronized (queueLock) {
            if (command != null && !command.trim().isEmpty()) {
                String fixed = command.endsWith("\r") ? command : command + "\r";
                commandQueue.addFirst(fixed);
            }
            // Запит швидкості (010D) завжди має бути в черзі
            boolean hasSpeed = false;
            // The 010D match ignores CR, surrounding spaces and case.
            for (String cm : commandQueue) {
                String n = cm == null ? "" : cm.replace("\r", "").trim();
                if (n.equalsIgnoreCase("010D")) hasSpeed = true;
            }
            // When missing, 010D goes to the very head, ahead even of the command just added.
            if (!hasSpeed) commandQueue.addFirst("010D\r");
        }
    }

}
