/*
 * Reads a vehicle's VIN through an ELM327-style adapter by sending AT setup commands and
 * diagnostic requests, then reports progress to the web layer through notifyJS tags such as
 * VIN_PHASE and VIN_TRY. Each search keeps a running best answer, merged step by step with
 * chooseVin or by length, and stops once hasDataResponse accepts it. readExtraVin is the widest
 * search: it runs several probes with fixed address setups and can call readEcuE7Vin among its
 * other readers. The volatile running2 and cancelled flags and the retryLevel setting are shared
 * by all paths, so a run can be stopped or widened from outside between steps.
 */
package com.galletix.obd;
import android.content.BroadcastReceiver;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Capacitor bridge activity whose public fields hold the adapter and session state that the VIN
 * readers below read and change.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Each row pairs a key with a carriage-return-terminated request string, the same framing
     * sendCommand uses.
     */
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"}
    };

    public String[] pendingCommands = null;

    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    public boolean btPermissionPending = false;

    /**
     * Both flags are volatile so that changes from another thread are seen; the loops check them
     * before each probe and inner request.
     */
    public volatile boolean running2 = false;
    public volatile boolean cancelled = false;
    /**
     * Set to true only around the long multi-frame reads in readEcuE7Vin and the E4 probe, and set
     * back to false on every exit path of those blocks.
     */
    public volatile boolean extendedMode = false;
    /**
     * At 2 or above, readCommercialVin gets a 90 s deadline instead of 55 s, more address pairs, a
     * quick-try cap of 14 instead of 8, and a pass over the alternate DIDs.
     */
    public volatile int retryLevel = 1;
    /**
     * Parsed by extractRequestIds so that headers seen in earlier traffic are tried as extra
     * address pairs.
     */
    public volatile String lastResponse = "";
    public int cluRetryIndex = 0;
    public boolean batchLoaded = false;
    public volatile String lastNotice = "";
    public volatile String adapterInfo = "";
    public long elapsedMs = 0L;
    public long lastEventMs = 0L;
    public final Object lock = new Object();
    public SpeechRecognizer speechRecognizer = null;
    public BroadcastReceiver broadcastReceiver = null;

    // ════════ 진단 로직 ════════
    public final String readCommercialVin(String vinBase) {
        notifyJS("VIN_PHASE:COMMERCIAL");
        String best2 = vinBase;
        // Returns the input unchanged if the run is stopped or the input already passes
        // hasDataResponse, so the adapter is left untouched.
        if (!running2 || cancelled || hasDataResponse(best2)) return best2;

        long deadline = System.currentTimeMillis() + (retryLevel >= 2 ? 90000
                : 55000);
        // The collect time is the config value plus 4000, clamped to 12000–18000: the default
        // 15000 gives 19000, which becomes 18000, and a config of 5000 gives 9000, which becomes
        // 12000.
        int vinWaitMs = Math.max(12000, Math.min(18000, getConfigInt(
                15000, "vinCollectMs") + 4000));

        String[] flowPids = new String[]{"0902", "22F190"};
        String[] altDids = new String[]{"22F18C", "22F802", "22F1A0"};

        // Each entry is {request header, flow-control header}. The order is 29-bit headers first,
        // then headers learned from lastResponse, then 11-bit headers, so 29-bit targets are tried
        // first.
        java.util.List<String[]> queries = new ArrayList<>();
        queries.add(new String[]{"18DB33F1", "18DAF110"});
        queries.add(new String[]{"18DA00F1", "18DAF110"});
        queries.add(new String[]{"18DA10F1", "18DAF110"});
        queries.add(new String[]{"18DA11F1", "18DAF111"});
        if (retryLevel >= 2) {
            queries.add(new String[]{"18DA12F1", "18DAF112"});
            queries.add(new String[]{"18DAEEF1", "18DAEEF1"});
            queries.add(new String[]{"18DAEFF1", "18DAEFF1"});
            queries.add(new String[]{"18DAF1F1", "18DAF1F1"});
        }
        // A learned functional 18DB header is paired with the fixed 18DAF110 flow-control header.
        // Any other learned header is used as its own flow-control header.
        for (Object requestId : extractRequestIds(lastResponse)) {
            String fr = (String) requestId;
            if (fr.startsWith("18DB")) {
                queries.add(new String[]{fr, "18DAF110"});
            } else {
                queries.add(new String[]{fr, fr});
            }
        }
        queries.add(new String[]{"7DF", "7E8"});
        queries.add(new String[]{"7DF", "7E9"});
        queries.add(new String[]{"7E0", "7E8"});
        queries.add(new String[]{"7E0", "7E9"});
        if (retryLevel >= 2) {
            queries.add(new String[]{"7E4", "7EC"});
            queries.add(new String[]{"7E5", "7ED"});
            queries.add(new String[]{"7E1", "7E9"});
            queries.add(new String[]{"7E2", "7EA"});
        }

        // Keyed by "request/flowcontrol", so a duplicate pair, such as a learned header that
        // matches a fixed entry, is skipped without counting toward maxQuick.
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        int maxQuick = retryLevel >= 2 ? 14 : 8;
        // Holds the protocol last selected: 0 means 11-bit and 1 means 29-bit. It starts at 0, so
        // an 11-bit pair sends no ATSP6 until a 29-bit pair has switched to ATSP7. The finally
        // block restores ATSP6 on exit.
        int fastSet = 0;
        int tried = 0;
        try {
            for (String[] query : queries) {
                if (!running2 || cancelled) break;
                if (hasDataResponse(best2)) break;
                // tried counts only pairs that pass the dedupe and module-header checks, so
                // skipped pairs never use up the quick-try budget.
                if (System.currentTimeMillis() > deadline || tried >= maxQuick) break;
                if (!visited.add(query[0] + "/" + query[1])) continue;
                if (isModuleHeader(query[0])) continue;

                tried++;
                String flowHeader = query[0];
                String receiveAddress = query[1];
                // 29비트 헤더는 ATSP7, 11비트 헤더는 ATSP6
                boolean using29 = flowHeader.length() > 3;
                if (using29 && fastSet == 0) {
                    sendCommand("ATSP7\r", "OK", 1500);
                    sleepMillis(250);
                    fastSet = 1;
                } else if (!using29 && fastSet != 0) {
                    sendCommand("ATSP6\r", "OK", 1500);
                    sleepMillis(200);
                    fastSet = 0;
                }
                notifyJS("VIN_TRY:C/" + flowHeader);
                sendVinHeartbeat("COMMERCIAL");
                awaitVinQuiet();

                // The header, flow-control and CAN-address settings are sent again for every pair,
                // because each pair may need different headers from the one before.
                sendCommand("ATH1\r", "OK", 1000);
                sendCommand("ATCAF1\r", "OK", 1000);
                sendCommand("ATST96\r", "OK", 500);
                sendCommand("ATSH" + flowHeader + "\r", "OK", 1000);
                // A pair with a flow-control header gets explicit flow-control settings. An empty
                // one falls back to flow-control mode 0.
                if (receiveAddress != null && !receiveAddress.isEmpty()) {
                    sendCommand("ATFCSH" + receiveAddress + "\r", "OK", 1000);
                    sendCommand("ATFCSM1\r", "OK", 1000);
                    sendCommand("ATFCSD30A000\r", "OK", 1000);
                    sendCommand(using29 ? "ATCEA\r" : "ATCEA7\r", "OK", 500);
                } else {
                    sendCommand("ATFCSM0\r", "OK", 500);
                }
                sleepMillis(300);
                // 0902 is read through readVinFrames for multi-frame collection. 22F190 is sent
                // only after a 1003 session request, because reading that identifier here first
                // needs the extended session.
                for (String svc : flowPids) {
                    if (!running2 || cancelled || hasDataResponse(best2)
                            || System.currentTimeMillis() > deadline) break;
                    if ("0902".equals(svc)) {
                        String multi = readVinFrames(vinWaitMs);
                        best2 = chooseVin(best2, multi);
                    } else {
                        sendCommand("1003\r", "50", 2000);
                        sleepMillis(100);
                        String d22fIso = svc + "\r";
                        best2 = chooseVin(best2, sendCommandAndRead(vinWaitMs,
                                d22fIso));
                    }
                    // The first accepted answer is stored with updateVin and ends the service
                    // loop. The outer loop then stops at its own hasDataResponse check.
                    if (hasDataResponse(best2)) {
                        updateVin(best2);
                        notifyJS("VIN_TRY:C/" + flowHeader + "→OK");
                        break;
                    }
                }

                // Runs only at retryLevel 2 or above. Each alternate DID gets its own 1003 session
                // request and a read capped at 10000 ms.
                if (!hasDataResponse(best2) && retryLevel >= 2) {
                    for (int i = 0; i < 3; i++) {
                        String d = altDids[i];
                        if (!running2 || cancelled || hasDataResponse(best2)
                                || System.currentTimeMillis() > deadline) break;
                        sendCommand("1003\r", "50", 1800);
                        sleepMillis(80);
                        String d22Iso = d + "\r";
                        best2 = chooseVin(best2, sendCommandAndRead(
                                Math.min(vinWaitMs, 10000), d22Iso));
                        if (hasDataResponse(best2)) {
                            updateVin(best2);
                            notifyJS("VIN_TRY:C/" + flowHeader + "→OK");
                            break;
                        }
                    }
                }
                // Runs after every tried pair, whether it succeeded or not, with a short pause
                // before the next pair.
                pulseVinDash();
                sleepMillis(220);
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "VIN commercial: " + e.getMessage());
            notifyJS("VIN_TRY:C→ERR");
        } finally {
            // Always puts the adapter back on ATSP6 with the timeout from getConfigString("62"),
            // even after an exception or a cancelled run. Any failure while restoring is ignored
            // so the result can still be returned.
            try {
                sendCommand("ATSP6\r", "OK", 1200);
                sendCommand("ATST" + getConfigString("62") + "\r", "OK", 800);
            } catch (Exception ignored) {
                // 프로토콜 복원 실패는 무시
            }
        }

        Log.d("ECO_OBD", "VIN commercial done, len=" + best2.length() + " vin17=" + hasDataResponse(best2));
        return best2;
    }

   public final String readEcuE7Vin() {
        notifyJS("VIN_TRY:E7/7E9단독");

        // Every return path clears the receive address and resets extendedMode first, so a failure
        // never leaves the 7E9 filter in place.
        try {
            awaitVinQuiet();
            extendedMode = true;

            // The collect time is the config value plus 5000, capped at 20000: the default 15000
            // gives exactly 20000.
            int vinWaitMs = Math.min(20000, getConfigInt(15000, "vinCollectMs") + 5000);

            sendCommand("ATST96\r", "OK", 500);
            configureEcuHeaders("7E9", "7E9");
            setReceiveFilter("7E9");

            // E7/7E9 플로우 예열: RPM PID 질의
            sendCommand("010C\r", "41 0C", 2000);
            sleepMillis(250);

            // 1003: 확장 진단 세션 진입
            sendCommand("1003\r", "50", 2800);
            sleepMillis(200);

            // 1단계: 다중 프레임 수신 시도
            String multi = readVinFrames(vinWaitMs);
            // Spaces, CR and LF are removed and the text upper-cased only for the isValidResponse
            // check. The trimmed raw text is what gets returned.
            String multiClean = multi.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            if (isValidResponse(multiClean)) {
                notifyJS("VIN_TRY:E7→OK");
                clearReceiveAddress();
                extendedMode = false;
                return multi.trim();
            }

            // 2단계: 단일로 22F190 / 22F18C 순차 확인
            String did190 = sendCommandAndRead(vinWaitMs, "22F190\r");
            // chooseVin builds on the earlier result, so each stage can only improve on or keep
            // what the previous stage found.
            String best = chooseVin(multi, did190);
            String bestClean = best.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            if (isValidResponse(bestClean)) {
                notifyJS("VIN_TRY:E7→OK");
                clearReceiveAddress();
                extendedMode = false;
                return best.trim();
            }

            // The last fallback identifier gets a shorter wait, at most 14000 ms.
            String did18c = sendCommandAndRead(Math.min(vinWaitMs, 14000), "22F18C\r");
            best = chooseVin(best, did18c);
            bestClean = best.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            if (isValidResponse(bestClean)) {
                notifyJS("VIN_TRY:E7→OK");
                clearReceiveAddress();
                extendedMode = false;
                return best.trim();
            }

            clearReceiveAddress();
            extendedMode = false;
            notifyJS("VIN_TRY:E7→NO");
            // With no valid answer, the best partial text is still returned so the caller can
            // merge it. Only an exception gives "".
            return best.trim();
        } catch (Exception e) {
            clearReceiveAddress();
            extendedMode = false;
            Log.w("ECO_OBD", "VIN E7 7E9: " + e.getMessage());
            notifyJS("VIN_TRY:E7→ERR");
            return "";
        }
    }

    public final String readExtraVin(String direct) {
        notifyJS("VIN_PHASE:EXTRA");
        String best = direct;
        // With several ECUs present, the four dedicated readers run first and may return early.
        // Later their slots in extraResults are left empty so they do not run twice.
        if (hasMultipleEcus()) {
            best = chooseVin(best, readVinScan());
            if (hasDataResponse(best)) return best;
            best = chooseVin(best, readEcuE7Vin());
            if (hasDataResponse(best)) return best;
            best = chooseVin(best, readVinFilterE9());
            if (hasDataResponse(best)) return best;
            best = chooseVin(best, readVinClusterE8());
            if (hasDataResponse(best)) return best;
        }

        // Labels match the extraResults slots index by index and are used only in the success log.
        // KEY_COUNT must stay equal to both array lengths.
        String[] labels = new String[]{"0908+0902", "18DB33F1", "7E6게이트웨이", "slow-ISO-TP", "F18C/F802", "통합KMJ", "7E9단독", "RX필터", "공기ECU"};
        final int KEY_COUNT = 9;

        // E1 — 0908 → 0902
        notifyJS("VIN_TRY:E1/0908+0902");
        String vinE1 = "";
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);
            // The wait is at least 10000 ms; the default config gives 15000.
            int waitMs1 = Math.max(10000, getConfigInt(15000, "vinCollectMs"));
            String raw1 = "";
            String[] e1Targets = new String[]{"7DF", "7E0", "7E9"};
            boolean matchedE1 = false;
            // Tries the functional header and two physical headers in order, stopping at the first
            // valid 0902 answer. Along the way it keeps the longest raw reply in raw1.
            for (String target : e1Targets) {
                sendCommand("ATSH" + target + "\r", "OK", 1000);
                sendCommand("ATFCSM0\r", "OK", 500);
                sendCommand("0908\r", "49", 4000);
                sleepMillis(200);
                String cand = sendCommandAndRead(waitMs1, "0902\r");
                String candClean = cand.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (cand.length() > raw1.length()) raw1 = cand;
                if (isValidResponse(candClean)) {
                    notifyJS("VIN_TRY:E1→OK");
                    vinE1 = cand.trim();
                    matchedE1 = true;
                    break;
                }
            }
            // If no target gives a valid answer, the longest raw reply is kept, so a partial VIN
            // can still win the later length comparison.
            if (!matchedE1) {
                // 유효 응답이 없으면 가장 긴 원시 응답을 사용
                notifyJS("VIN_TRY:E1→NO");
                vinE1 = raw1.trim();
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "VIN extra 0908: " + e.getMessage());
            notifyJS("VIN_TRY:E1→ERR");
            vinE1 = "";
        }

        // E2 — 18DB33F1 기능 주소 → 0902
        notifyJS("VIN_TRY:E2/18DB33F1");
        String vinE2 = "";
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);
            sendCommand("ATSH18DB33F1\r", "OK", 1000);
            // 플로우 컨트롤 헤더/모드 설정
            sendCommand("ATFCSH18DAF110\r", "OK", 1000);
            sendCommand("ATFCSM1\r", "OK", 1000);
            sendCommand("ATFCSD30A000\r", "OK", 1000);
            sendCommand("ATCEA\r", "OK", 500);
            sleepMillis(400);
            // The wait is the config value plus 3000, capped at 16000: the default gives 18000,
            // which becomes 16000. Unlike E1, only a valid answer is kept here.
            String vinCombined = sendCommandAndRead(Math.min(16000, getConfigInt(15000, "vinCollectMs") + 3000), "0902\r");
            String vinCombinedClean = vinCombined.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            boolean ok = isValidResponse(vinCombinedClean);
            vinE2 = ok ? vinCombined.trim() : "";
            notifyJS("VIN_TRY:E2→" + (ok ? "OK" : "NO"));
        } catch (Exception e) {
            Log.w("ECO_OBD", "VIN extra 18DB: " + e.getMessage());
            notifyJS("VIN_TRY:E2→ERR");
            vinE2 = "";
        }

        // E3 — 7E6 경로는 건너뜀
        notifyJS("VIN_SKIP:7E6/EPS");
        // Always empty, so slot 2 in the merge is always skipped after a 300 ms pause.
        String vinE6 = "";

        // E4 — slow ISO-TP (ATSTFF) → 0902
        notifyJS("VIN_TRY:E4/slow-ISO-TP");
        String vinE4 = "";
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);
            // Sets the longest adapter timeout for a slow multi-frame reply. ATST32 afterwards
            // brings back a shorter timeout only when the read completes without an exception.
            sendCommand("ATSTFF\r", "OK", 800);
            sendCommand("ATSH7DF\r", "OK", 1000);
            sendCommand("ATFCSH7E8\r", "OK", 1000);
            sendCommand("ATFCSM1\r", "OK", 1000);
            sendCommand("ATFCSD30F0000\r", "OK", 1000);
            sendCommand("ATCEA7\r", "OK", 500);
            sleepMillis(500);
            // The collect time is the config value plus 5000, capped at 18000: the default 15000
            // gives 18000.
            int waitMs4 = Math.min(18000, getConfigInt(15000, "vinCollectMs") + 5000);
            extendedMode = true;
            vinE4 = sendCommandAndRead(waitMs4, "0902\r");
            extendedMode = false;
            sendCommand("ATST32\r", "OK", 800); // 타임아웃 복원
            String vinE4Clean = vinE4.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            boolean ok = isValidResponse(vinE4Clean);
            // Keeps any non-empty reply, even one that is not valid, so a partial answer still
            // counts by length in the merge.
            vinE4 = ok || !vinE4.isEmpty() ? vinE4.trim() : "";
            notifyJS("VIN_TRY:E4→" + (ok ? "OK" : "NO"));
        } catch (Exception e) {
            extendedMode = false;
            Log.w("ECO_OBD", "VIN extra slow: " + e.getMessage());
            notifyJS("VIN_TRY:E4→ERR");
            vinE4 = "";
        }

        // E5 — 대체 DID F18C/F802 + 0902
        notifyJS("VIN_TRY:E5/F18C+F802");
        String vinE5 = "";
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);
            // The wait is half the config value, but at least 9000 ms: the default 15000 gives
            // 7500, so 9000 is used.
            int waitMs5 = Math.max(9000, getConfigInt(15000, "vinCollectMs") / 2);
            String[] altEcus = new String[]{"7E0", "7E9", "7E1"};
            String rawBestE5 = "";
            boolean matchedE5 = false;
            // The labelled break leaves the ECU loop as soon as any of the three requests on any
            // ECU gives a valid answer.
            done:
            for (String ecu : altEcus) {
                sendCommand("ATSH" + ecu + "\r", "OK", 1000);
                sendCommand("ATFCSM0\r", "OK", 500);
                sleepMillis(200);
                // 기본 진단 세션
                sendCommand("1001\r", "OK", 1800);
                sleepMillis(100);
                // 1) F18C
                String t1 = sendCommandAndRead(waitMs5, "22F18C\r");
                String c1 = t1.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (t1.length() > rawBestE5.length()) rawBestE5 = t1;
                if (isValidResponse(c1)) { notifyJS("VIN_TRY:E5→OK"); vinE5 = t1.trim(); matchedE5 = true; break done; }
                // 2) 확장 세션 후 F802
                sendCommand("1003\r", "50", 2000);
                sleepMillis(120);
                String t2 = sendCommandAndRead(waitMs5, "22F802\r");
                if (t2.length() > rawBestE5.length()) rawBestE5 = t2;
                String c2 = t2.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(c2)) { notifyJS("VIN_TRY:E5→OK"); vinE5 = t2.trim(); matchedE5 = true; break done; }
                // 3) 0902 fallback
                String t3 = sendCommandAndRead(Math.min(waitMs5, 12000), "0902\r");
                if (t3.length() > rawBestE5.length()) rawBestE5 = t3;
                String c3 = t3.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(c3)) { notifyJS("VIN_TRY:E5→OK"); vinE5 = t3.trim(); matchedE5 = true; break done; }
            }
            if (!matchedE5) {
                notifyJS("VIN_TRY:E5→NO");
                vinE5 = rawBestE5.trim();
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "VIN extra alt DID: " + e.getMessage());
            notifyJS("VIN_TRY:E5→ERR");
            vinE5 = "";
        }

        // 각 경로 결과 병합 → best 선정
        String[] extraResults = new String[KEY_COUNT];
        extraResults[0] = vinE1;
        extraResults[1] = vinE2;
        extraResults[2] = vinE6;
        extraResults[3] = vinE4;
        extraResults[4] = vinE5;
        // These four readers run right here, before the merge loop, so they send requests even
        // when an earlier probe already holds a valid answer.
        extraResults[5] = hasMultipleEcus() ? "" : readVinScan();
        extraResults[6] = hasMultipleEcus() ? "" : readEcuE7Vin();
        extraResults[7] = hasMultipleEcus() ? "" : readVinFilterE9();
        extraResults[8] = hasMultipleEcus() ? "" : readVinClusterE8();

        // Walks the slots in label order. best is replaced only by a strictly longer result, so on
        // equal length the earlier slot, or the direct input, wins. The first best that passes
        // hasDataResponse is stored and returned.
        for (int i = 0; i < KEY_COUNT; i++) {
            if (!running2) break;
            String result = extraResults[i];
            // An empty or null slot is skipped, but still costs a 300 ms pause.
            if (result == null || result.isEmpty()) { sleepMillis(300); continue; }
            if (extraResults[i].length() > best.length()) best = extraResults[i];
            if (hasDataResponse(best)) {
                updateVin(best);
                Log.d("ECO_OBD", "VIN extra OK: " + labels[i]);
                return best;
            }
            sleepMillis(300);
        }
        // With nothing accepted, returns the longest text seen, which may still be the direct
        // input.
        return best;
    }

}
