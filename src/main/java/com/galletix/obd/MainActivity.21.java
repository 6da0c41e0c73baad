/*
 * Runs vehicle diagnostics over an OBD adapter link by writing ELM327-style AT and hex request
 * strings and reporting each step to the Capacitor web layer as prefixed strings through notifyJS.
 * The readers cover live RPM and speed, cluster odometer, range and trip, coolant temperature by
 * PID and by passive CAN monitoring, emission values by 22-service DIDs, and brake-bus capture on
 * HS and MS CAN. Cluster and emission probes remember which header and DID answered, so later
 * reads can reuse them. Most probes change adapter state and end with resetEcuSession. commandLock
 * keeps monitor captures from overlapping, and lock guards the shared lastSpeechText buffer.
 */
package com.galletix.obd;
import android.os.Bundle;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import app.support.TextHelper;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    // 클러스터 TRIP 후보 DID (우선순위 순)
    public static final String[] FUEL_PIDS = { "22B007\r", "22B004\r", "22B001\r" };

    // 타이어 위치별 요청 DID
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"},
    };
    /**
     * Guards poolKey, pendingCommands and authPoolExpiry together, so storePendingPool publishes
     * all three as one update.
     */
    public final Object stateLock = new Object();
    public String poolKey = "";
    public String[] pendingCommands = null;
    public long authPoolExpiry = 0;
    public final java.util.concurrent.ConcurrentHashMap responseCache = new java.util.concurrent.ConcurrentHashMap();

    public OutputStream btOutput = null;
    public Thread readerThread = null;
    public volatile boolean running2 = false;
    public volatile boolean running3 = false;

    public volatile boolean vinReady = false;
    public volatile String lastResponse = "";

    // 클러스터 배치에서 찾은 거리값 소스 (헤더 / DID)
    public volatile String rangeHeader = "";
    /**
     * rangeDid keeps the whole request without the carriage return, e.g. "22B004", while matching
     * uses only its "B004" part; both range fields are set only when a candidate parses.
     */
    public volatile String rangeDid = "";
    /**
     * readClusterBatch sets odoHeader and customSession only on an odometer hit, and there
     * customSession is always "22B002".
     */
    public volatile String odoHeader = "";
    public volatile String customSession = "";
    public int feRetryIndex = 0;
    public boolean odoDone = false;
    /**
     * activeHeader3 and cluBuffer name the trip source; readTripKm returns null while either is
     * empty.
     */
    public volatile String activeHeader3 = "";
    public volatile String cluBuffer = "";
    public boolean canEnabled = false;
    public volatile String lastResponse2 = "";

    public int batchCount = 0;
    public volatile String currentProtocol = "";

    /**
     * Maps an emission key such as dpf_soot to "header|[1003+]DID" for the last request that
     * produced a parsed value.
     */
    public final java.util.HashMap cacheByHeader = new java.util.HashMap();
    public int counter = 0;
    public boolean emissionDone = false;
    public int emissionRotation = 0;
    public String fuelType = "";
    public volatile boolean busy2 = false;
    public long lastSpeechTime = 0;
    public long lastLiveStatusTime = 0;

    /**
     * lock guards lastSpeechText, which collectFrames clears and reads as its capture buffer;
     * commandLock keeps a whole capture from interleaving with other holders of that lock.
     */
    public final Object lock = new Object();
    public final Object commandLock = new Object();
    public volatile String lastSpeechText = "";
    public volatile boolean adapterReady = false;
    public android.speech.SpeechRecognizer speechRecognizer = null;
    public android.speech.tts.TextToSpeech tts = null;
    /**
     * Throttle timestamp for sendVinHeartbeat; the initial zero lets the first heartbeat through.
     */
    public long lastActivityTime = 0;

    /**
     * Requests engine RPM (010C) and then speed (010D) with 650 and 800 ms waits, and pushes each
     * non-empty extracted reply as "DATA:"; an exception in the first request skips the second and
     * is only logged.
     */
    public final void pollRpmAndSpeed() {
        if (!running2) return;
        try {
            long timeout = 650;
            String raw = sendRequestForMode("010C\r", timeout);
            String parsed = extractPidResponse(raw);
            if (!parsed.isEmpty()) notifyJS("DATA:" + parsed);

            timeout = 800;
            raw = sendRequestForMode("010D\r", timeout);
            parsed = extractPidResponse(raw);
            if (!parsed.isEmpty()) notifyJS("DATA:" + parsed);
        } catch (Exception e) {
            TextHelper.logError(e, new StringBuilder("dash rpm/spd pulse: "), "ECO_OBD");
        }
    }
    /**
     * Stops current speech and speaks with QUEUE_FLUSH, so a new phrase replaces the previous one
     * instead of queuing; volume 0.92 goes in through the params Bundle, and failures are only
     * logged.
     */
    public final void speakEcoTts(String text) {
        if (tts == null || text == null || text.isEmpty()) return;
        try {
            tts.stop();
            Bundle params = new Bundle();
            params.putFloat(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.92f);
            tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, params, "eco-greet");
        } catch (Exception e) { Log.w("ECO_OBD", "speakEcoTtsNow", e); }
    }

    /**
     * Puts the adapter into monitor-all mode for durationMs and returns whatever lastSpeechText
     * collected in that window, or "" if the ATMA write throws; the whole capture runs under
     * commandLock.
     */
    public final String collectFrames(int durationMs) {
        synchronized (commandLock) {
            // Clearing the buffer under lock before ATMA means the result holds only text received
            // during this window.
            adapterReady = false;
            synchronized (lock) { lastSpeechText = ""; }
            try {
                if (btOutput != null && running2) {
                        btOutput.write("ATMA\r".getBytes("ISO-8859-1"));
                        btOutput.flush();
                }
                } catch (Exception e) { return ""; }

        // Waits in 50 ms steps instead of one sleep so the one-time progress notice can go out; an
        // interrupt ends the wait early but still returns what was captured.
        long start = System.currentTimeMillis();
        boolean liveTapSent = false;
        while (System.currentTimeMillis() - start < durationMs) {
            // 원클릭 실진단: 1초 후 “수신 중” 피드백
            if (!liveTapSent && System.currentTimeMillis() - start >= 1000) {
                // This fires only when durationMs exceeds 1000; with the 600 that both brake
                // probes pass, the loop ends before the notice.
                String so_far; synchronized(lock){ so_far = lastSpeechText; }
                notifyJS("BRAKE_DIAG:수신 1초=" + countDataLines(so_far) + " frames");
                liveTapSent = true;
            }
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
               String result;
                 // Takes and clears the buffer in one locked step, so later text starts from
                 // empty.
                 synchronized (lock) {
     result = lastSpeechText;
                 lastSpeechText = "";
                    }
                        // Any byte sent to the adapter ends ATMA; waiting up to 400 ms for the '>'
                        // prompt keeps the next command from reaching an adapter that is still
                        // stopping.
                        try { if (btOutput != null && running2) { btOutput.write("\r".getBytes("ISO-8859-1")); btOutput.flush(); } } catch (Exception _e) {}
                        sendCommand("\r", ">", 400);
                          return result != null ? result : "";
            }
        }

    /**
     * Probes the instrument cluster for odometer, range and trip, trying request DIDs in order and
     * stopping at the first reply that parses. The source of each hit is announced at once and
     * stored in fields; values are sent only after resetEcuSession, as RANGE_KM, ODO_KM and
     * TRIP_KM, between the CLU_BATCH START and END markers.
     */
    public final void readClusterBatch() {
        notifyJS("CLU_BATCH:START");
        // With a single header the outer loop body runs once.
        String[] headers = {"7C6"};
        String[] pids = {"22F4CA\r", "22FCA0\r", "22B004\r", "22B008\r", "22B006\r", "22B003\r"};

        String rangeValue = null, odoValue = null, tripValue = null;

        for (String hdr : headers) {
                if (rangeValue != null && odoValue != null && tripValue != null) break;

                // The header is set before any request, so every request below is addressed to it.
                sendCommand(TextHelper.join("ATSH", hdr, "\r"), "OK", 1000);

                // Odometer (ODO): 클러스터 22B002 단일
                if (odoValue == null) {
                    // A null from parseIntegerResponse leaves odoValue unset and the odometer
                    // source fields untouched.
                    String raw = readExtendedResponse("22B002\r", 3800);
                    Integer odoKm = parseIntegerResponse(raw, "B002");
                    if (odoKm != null) {
                        odoValue = String.valueOf(odoKm);
                        odoHeader = hdr; customSession = "22B002";
                        notifyJS(TextHelper.builder("ODO_SRC:", hdr, "/").append(customSession).toString());
                    }
                }

                // Range (RANGE): 후보 DID 순서대로 시도
                if (rangeValue == null) { for (String pid : pids) {
                    String clean = pid.replace("\r", "").trim();
                    // Derives the identifier the reply is parsed against: "22F4CA" gives "F4CA",
                    // and a request shorter than six characters is used whole.
                    String did = clean.length() >= 6 ? clean.substring(2, 6).toUpperCase() : clean.toUpperCase();
                    String raw = readExtendedResponse(pid, 3800);
                    Integer rangeKmNum = parseIntegerWithFallback(raw, did);
                    if (rangeKmNum != null) {
                        rangeValue = String.valueOf(rangeKmNum);
                        rangeHeader = hdr; rangeDid = clean;
                        putRmy(hdr);

                        notifyJS(TextHelper.builder("RANGE_SRC:", hdr, "/").append(rangeDid).toString());
                        break;
                    }
                } }

                // Trip (TRIP)
                if (tripValue == null) { for (String pid : FUEL_PIDS) {
                    String clean = pid.replace("\r", "").trim();
                    String did = clean.length() >= 6 ? clean.substring(2, 6).toUpperCase() : clean.toUpperCase();
                    String raw = readExtendedResponse(pid, 3800);
                    Double tripKmNum = parseDoubleValue(raw, did);
                    if (tripKmNum != null) {
                            // Rounds to two decimals: 12.345 gives round(1234.5)=1235, then 12.35.
                            tripValue = String.valueOf(Math.round(tripKmNum * 100.0) / 100.0);
                            activeHeader3 = hdr; cluBuffer = clean;
                            notifyJS(TextHelper.builder("TRIP_SRC:", hdr, "/").append(cluBuffer).toString());
                            break;
                    }
                } }
                }

                // Restores the adapter session before any result is published.
                resetEcuSession();

                if (rangeValue != null) notifyJS("RANGE_KM:" + rangeValue);
                if (odoValue != null) notifyJS("ODO_KM:" + odoValue);
                if (tripValue != null) notifyJS("TRIP_KM:" + tripValue);
                notifyJS("CLU_BATCH:END");
        }

        /**
         * Sends at most one VIN_HB every 15 seconds; a call inside the window returns without
         * touching the timestamp, so the interval counts from the last beat actually sent.
         */
        public final void sendVinHeartbeat(String vin) {
        long now = System.currentTimeMillis();
        if (now - lastActivityTime < 15000) return;
        lastActivityTime = now;
        notifyJS("VIN_HB:" + vin);
    }

    /**
     * Fills the given JSON object with the device ID, manufacturer plus model, Android release and
     * a fixed app version string; a JSONException from put reaches the caller.
     */
    public final void putDeviceInfo(org.json.JSONObject ticket) throws org.json.JSONException {
        ticket.put("deviceId", getAndroidId());
        ticket.put("deviceModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        ticket.put("androidVer", android.os.Build.VERSION.RELEASE);
        ticket.put("appVer", "2.3.8");
    }

    /**
     * Keeps the pool in memory and persists it under preference keys suffixed with key. Only
     * SHA-256 hex digests of the commands are persisted, comma-joined in array order, so two
     * commands give "hashA,hashB". commands must be non-null, and a null poolId is stored as an
     * empty string.
     */
    public final void storePendingPool(String key, String[] commands, String poolId) {
        // 1_800_000 ms is 30 minutes from now, and the same expiry goes to memory and to
        // preferences.
        long expiry = System.currentTimeMillis() + 1_800_000L;
        synchronized (stateLock) {
            poolKey = key;
            pendingCommands = commands;
            authPoolExpiry = expiry;
         }
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < commands.length; i++) {
            if (i > 0) csv.append(',');
            csv.append(sha256Hex(commands[i]));
        }
        // commit writes synchronously, so the entries are stored when the method returns.
        getSharedPreferences("eco_share_auth", MODE_PRIVATE).edit()
            .putString("pending_pool_".concat(key), csv.toString())
            .putString("pending_pool_id_".concat(key), poolId == null ? "" : poolId)
            .putLong("pending_exp_".concat(key), expiry)
            .commit();
    }

    // ── 브레이크 진단 (HS-CAN) ──
    public final int probeBrakeHs() {
        // ATSP6 11-bit 500kbps CAN → HS 채널 설정
        boolean protoSet = sendAndExpectOk(300, "ATSP6\r");
        // Each setup result is reported, but a failed step never stops the probe; the capture
        // always runs.
        notifyJS("BRAKE_DIAG:CAN 프로토콜 설정=" + (protoSet ? "성공(ATSP6)" : "실패"));
        // 헤더·공백 표시 ON
        boolean h1 = sendAndExpectOk(200, "ATH1\r");
        sendAndExpectOk(200, "ATS1\r");
        notifyJS("BRAKE_DIAG:헤더 표시=" + (h1 ? "성공" : "실패"));
        // ── Monitor-All: 어댑터 수신필터/마스크 제거 → 모든 HS-CAN 프레임 수신 ──
        sendAndExpectOk(200, "ATAL\r");      // allow-long
        sendAndExpectOk(200, "ATSTFF\r");
        sendAndExpectOk(200, "ATCAF0\r");    // CAN 자동 포매팅 OFF = 날 프레임
        // Only the mask result is reported as the filter-release outcome; the other filter
        // commands' results are ignored.
        boolean cm = sendAndExpectOk(200, "ATCM7FF\r"); // 수신 마스크 0x7FF
        sendAndExpectOk(200, "ATCF000\r");   // 수신 필터 000
        sendAndExpectOk(200, "ATCRA\r");     // 전 ID 수신 (CRA 리셋)
        notifyJS("BRAKE_DIAG:CAN 필터 해제=" + (cm ? "성공(ATCM7FF)" : "실패"));
        notifyJS("BRAKE_DIAG:Monitor 시작=성공(HS)");
        // 600ms 동안 프레임 수집
        String chunk = collectFrames(600);
        // The returned frame count decides whether reportBrakeDiag sees the capture, and it is
        // also the method's result.
        int frameCnt = parseCanFrames(80, chunk);
        if (frameCnt > 0) {
            reportBrakeDiag(chunk);
        } else {
            notifyJS("BRAKE_DIAG:HS frames=0 → 즉시중단(3/11 대기)");
        }
        return frameCnt;
    }

    /**
     * Reads coolant PID 0105 from engine header 7E0 with CAN auto-formatting on, retrying once
     * through broadcast header 7DF when the reply is empty, an error text or a 7F01 negative
     * response. The reply is then classified in the order NRC, no data, positive 4105, other, and
     * sent as one COOLANT_LOG line; resetEcuSession and COOLANT_DONE:1 run even if a command
     * throws.
     */
    public final void readCoolantTemp() {
        // ── 시도 1: 엔진 ECU 7E0 01 05 ──
        String raw1 = "";
        try {
            sendCommand("ATCAF1\r", "OK", 400);
            sendCommand("ATSH7E0\r", "OK", 400);
            String rs = sendCommand("0105\r", "", 900);
            raw1 = rs;
            // Removing spaces and line breaks and upper-casing lets checks like "NODATA" match "NO
            // DATA".
            String h = raw1 == null ? "" : raw1.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(java.util.Locale.US);
            // 응답 없음·오류·7F01(NRC)이면 브로드캐스트 헤더 7DF로 재시도
            boolean retry = h.contains("NODATA") || h.contains("UNABLE") || h.contains("ERROR") || h.isEmpty() || h.contains("7F01");
            if (retry) {
                sendCommand("ATSH7DF\r", "OK", 400);
                String rs2 = sendCommand("0105\r", "", 900);
                // The retry reply replaces the first only when it is non-empty; otherwise the
                // first reply is classified.
                if (rs2 != null && rs2.length() > 0) { raw1 = rs2; h = raw1.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(java.util.Locale.US); }
            }
            String rawShort = truncateText(180, raw1);
            if (h.contains("7F01")) {
                int nrcAt = h.indexOf("7F01");
                // Needs at least six characters from the 7F01 position and takes up to eight:
                // "7F0112" gives "7F0112", and a shorter tail falls back to "7F01".
                String nrc = nrcAt >= 0 && h.length() >= nrcAt + 6 ? h.substring(nrcAt, Math.min(h.length(), nrcAt + 8)) : "7F01";
                notifyJS("COOLANT_LOG:1:PID:0105:NRC:" + nrc + ":RAW=" + rawShort);
            } else if (h.contains("NODATA") || h.contains("UNABLE") || h.contains("ERROR") || h.isEmpty()) {
                notifyJS("COOLANT_LOG:1:PID:0105:NODATA:RAW=" + rawShort);
            } else if (h.contains("4105")) {
                Integer temValInt = parseCoolantTemp(raw1);
                if (temValInt != null) notifyJS("COOLANT_LOG:1:PID:0105:OK:" + temValInt + ":RAW=" + rawShort);
                else notifyJS("COOLANT_LOG:1:PID:0105:OKRAW:RAW=" + rawShort);
            } else {
                notifyJS("COOLANT_LOG:1:PID:0105:OTHER:RAW=" + rawShort);
            }
        } finally {
            resetEcuSession();
            notifyJS("COOLANT_DONE:1");
        }
    }

    /**
     * Once vinReady is set, rewrites a mode-01 PID as a 22F4 read of the same PID: "010C\r"
     * becomes "22F40C\r". Null, any other command, and every command before vinReady come back
     * unchanged.
     */
    public final String mapPidToExtended(String cmd) {
        if (cmd == null || !vinReady) return cmd;
        String normalized = cmd.replace("\r", "").trim().toUpperCase(Locale.US);
        if (normalized.length() == 4 && normalized.startsWith("01") && normalized.matches("01[0-9A-F]{2}")) {
            return "22F4" + normalized.substring(2) + "\r";
        }
        return cmd;
    }

    // ====== 주행거리(TRIP) 읽기 — 저장된 헤더/DID 재사용 ======
    public final String readTripKm() {
        if (activeHeader3 == null || activeHeader3.isEmpty()
                || cluBuffer == null || cluBuffer.isEmpty()) return null;
        if (!"B007".equals(stripCanPrefix(cluBuffer).toUpperCase())) return null;

        // A "1001+1003+" prefix also sets shortStream. While running3 is set, either session
        // prefix reads through tryTripRead with false; otherwise a non-full prefix passes
        // shortStream, and only a full prefix reaches the direct read below.
        boolean fullStream = cluBuffer.startsWith("1001+1003+");
        boolean shortStream = fullStream || cluBuffer.startsWith("1003+");
        String tripCmd = stripCanPrefix(cluBuffer) + "\r";
        if (running3 && (fullStream || shortStream)) return tryTripRead(activeHeader3, tripCmd, false);
        if (!fullStream) return tryTripRead(activeHeader3, tripCmd, shortStream);

        // 1001+1003 세션: 세션 준비 후 직접 읽기
        prepareSession(activeHeader3);
        // tripCmd ends with a carriage return, so "22B007\r" gives did "B007".
        String did = tripCmd.length() >= 6 ? tripCmd.substring(2, 6).toUpperCase() : tripCmd.toUpperCase();
        String raw = readExtendedResponse(tripCmd, 3800);
        Double tripNum = parseDoubleValue(raw, did);
        if (tripNum != null) return String.valueOf(Math.round(tripNum * 100.0) / 100.0);
        return null;
    }

    /** MS CAN — STP 프로토콜 후보(500kbps 포함) 순서대로 시도. */
    public final int probeBrakeMs() {
        int frameCnt = 0;
        String[] cands = { "51+500", "51", "53" };
        for (int ci = 0; ci < cands.length; ci++) {
            String ccmd = cands[ci];
            boolean with500 = ccmd.contains("500");
            String stpBase = ccmd.replace("+500", "");
            boolean stpOk = sendAndExpectOk(400, "STP" + stpBase + "\r");
            if (!stpOk) stpOk = sendAndExpectOk(400, "STP " + stpBase + "\r");
            notifyJS(TextHelper.builder("BRAKE_DIAG:STP", stpBase, "=").append(stpOk ? "OK" : "FAIL").toString());
            if (!stpOk) {
                if (ci == 0) notifyJS("BRAKE_DIAG:MS STP 미지원 — 어댑터 3/11 불가 가능");
                continue;
            }
            // STP 성공 후 → STPO → (선택적 STPBR) → Monitor-All
            // 명령순서 = STP→STPO→(STPBR)→ATH1→ATS1→ATAL→ATSTFF→ATCAF0→ATCM7FF→ATCF000→ATCRA
            sendAndExpectOk(300, "STPO\r");
            boolean brOk = false;
            if (with500) {
                brOk = sendAndExpectOk(400, "STPBR500000\r");
                notifyJS("BRAKE_DIAG:STPBR500000=" + (brOk ? "OK" : "FAIL"));
            }
            sendAndExpectOk(200, "ATH1\r");      // 헤더 표시
            sendAndExpectOk(200, "ATS1\r");      // 공백 표시
            sendAndExpectOk(200, "ATAL\r");      // allow-long
            sendAndExpectOk(200, "ATSTFF\r");
            sendAndExpectOk(200, "ATCAF0\r");    // 날 프레임
            sendAndExpectOk(200, "ATCM7FF\r");
            sendAndExpectOk(200, "ATCF000\r");
            sendAndExpectOk(200, "ATCRA\r");
            notifyJS(TextHelper.appendToString(new StringBuilder("BRAKE_DIAG:Monitor 시작=성공(MS STP").append(stpBase), with500 ? "+500k" : "", ")"));
            String snap = collectFrames(600);
            frameCnt = parseCanFrames(800, snap);
            if (frameCnt > 0) {
                reportBrakeDiag(snap);
                notifyJS("BRAKE_DIAG:MS 수신 OK · " + ccmd);
                return frameCnt;
            }
        }
        return frameCnt;
    }

    /**
     * Captures the CAN bus with headers shown and auto-formatting off: 2.5 s unfiltered, then 1.5
     * s filtered to ID 329 if no temperature parses, then 1 s filtered to 545, appending each
     * non-empty capture to raw3. The report prefers the parsed value, then a findFirstEcuValue
     * candidate with ID 329, then any other candidate; resetEcuSession and COOLANT_DONE:3 always
     * run.
     */
    public final void readCoolantCan() {
        // ── 시도 3: CAN 버퍼 스캔 (ATH1+ATMA) ──
            String raw3 = "";
        String raw3b = "";
            String[] tmp = null;
            Integer temIntTcu = null;
        try {
            sendCommand("ATSP6\r", "OK", 300);
            sendCommand("ATH1\r", "OK", 200);
            sendCommand("ATS1\r", "OK", 200);
            sendCommand("ATCAF0\r", "OK", 200);
            raw3 = sendCommand("ATMA\r", "", 2500);
            // A carriage return ends ATMA, and waiting for '>' keeps the next command from racing
            // the stop.
            sendCommand("\r", ">", 300);
            parseCoolantCan(raw3);
            temIntTcu = parseTemperatureResponse(raw3);
            if (temIntTcu == null) {
                sendCommand("ATCRA329\r", "OK", 200);
                raw3b = sendCommand("ATMA\r", "", 1500);
                sendCommand("\r", ">", 300);
                parseCoolantCan(raw3b);
                if (raw3b != null && raw3b.length() > 0) raw3 = (raw3 == null ? "" : raw3) + " " + raw3b;
                // Parses the merged text, so the unfiltered frames still count together with the
                // 329 capture.
                temIntTcu = parseTemperatureResponse(raw3);
            }
            if (temIntTcu == null) {
                sendCommand("ATCRA545\r", "OK", 200);
                String raw3c = sendCommand("ATMA\r", "", 1000);
                sendCommand("\r", ">", 300);
                // After the 545 capture temIntTcu is not parsed again; that text only feeds the ID
                // list and findFirstEcuValue.
                if (raw3c != null && raw3c.length() > 0) raw3 = (raw3 == null ? "" : raw3) + " " + raw3c;
            }
            // Restores auto-formatting before the session reset.
            sendCommand("ATCAF1\r", "OK", 200);
            String rawShort = truncateText(280, raw3);
            String seenIds = extractCanIds(raw3);
            if (seenIds.length() > 0) notifyJS("COOLANT_LOG:3:CAN:SEEN:" + seenIds + ":RAW=" + rawShort);
            tmp = findFirstEcuValue(raw3);
            if (temIntTcu != null) {
                notifyJS("COOLANT_LOG:3:CAN:OK:" + temIntTcu + ":ID=329:RAW=" + rawShort);
            } else if (tmp != null && "329".equals(tmp[1])) {
                notifyJS("COOLANT_LOG:3:CAN:OK:" + tmp[0] + ":ID=329:RAW=" + rawShort);
            } else if (tmp != null) {
                notifyJS("COOLANT_LOG:3:CAN:CAND:" + tmp[0] + ":ID=" + tmp[1] + ":RAW=" + rawShort);
            } else {
                notifyJS("COOLANT_LOG:3:CAN:NODATA:RAW=" + rawShort);
            }
        } finally {
            resetEcuSession();
            notifyJS("COOLANT_DONE:3");
        }
    }

    /**
     * Appends r to the accumulated lastResponse and compares the ECU address sets before and
     * after, logging the merged set only when new addresses appear; null or empty input changes
     * nothing, and lastResponse only grows.
     */
    public final void mergeEcuIds(String r) {
        if (r == null || r.isEmpty()) return;
        java.util.LinkedHashSet before = extractEcuAddresses(lastResponse);
        lastResponse = (lastResponse != null ? lastResponse : "") + " " + r;
        java.util.LinkedHashSet after = extractEcuAddresses(lastResponse);
        if (after.size() > before.size()) {
            Log.d("ECO_OBD", "ECU scan merged ids: " + after);
        }
    }

    /**
     * Reads one emission value. It selects hdr, optionally enters session 1003 with a 100 ms
     * pause, sends pi, and looks in the compacted reply for "62" plus the DID and its data. A miss
     * reports EM_TRY; data the ek decoder cannot convert returns silently; a success records the
     * source in cacheByHeader and sends EM_SRC and EM_VAL.
     */
    public final void readEmissionPid(String hdr, String pi, String ek, boolean needSession3) {
        boolean needS3 = needSession3;
        sendCommand(TextHelper.join("ATSH", hdr, "\r"), "OK", 1000);
        if (needS3) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        StringBuilder cmdB = new StringBuilder();
        String didReq = pi.replace("\r", "").trim();
        // 응답 검증용 컴팩트 DID: 6자 이상이면 요청의 2~6번째 문자, 아니면 "22"를 뺀 나머지
        String didCompact = pi.replace("\r", "").trim().toUpperCase();
        // "22B10A" gives "B10A"; a shorter request such as "22F4" keeps "F4" after "22" is
        // removed.
        if (didCompact.length() >= 6) didCompact = didCompact.substring(2, 6);
        else didCompact = didCompact.replace("22", "");
        cmdB.append(pi);
        if (!pi.endsWith("\r")) cmdB.append("\r");
        // 응답에서 "62" + DID 뒤의 데이터만 추출
        String respHex = sendCommand(cmdB.toString(), "62", 2800);
        String cUpper = null;
        if (respHex != null && didCompact != null) {
            // The greedy hex group takes every hex digit after the DID; the decoders below read
            // only its first 2 or 4 digits.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("62" + didCompact.toUpperCase() + "([0-9A-F]+)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(normalizeCompact(respHex));
            if (m.find()) cUpper = m.group(1);
        }
        String h = cUpper;
        if (h == null) {
            // 응답 없음: 시도한 헤더/DID를 진단 로그로 보냄
            notifyJS(TextHelper.builder("EM_TRY:", hdr, "/").append(needS3 ? "1003+" : "").append(didReq).append(":").append(ek).toString());
            return;
        }
        String parsed = null;
        if (h.length() >= 2) {
            String payload = h.replaceAll("[^0-9A-F]", "").toUpperCase();
            try {
                if ("dpf_regen".equals(ek)) {
                    int val = Integer.parseInt(payload.substring(0, 2), 16);
                    // Byte 00 gives 대기, 01 gives 재생중, and any other byte gives 상태 plus its decimal
                    // value.
                    parsed = (val == 0) ? "대기" : (val == 1) ? "재생중" : "상태" + val;
                } else if ("dpf_soot".equals(ek) || "scr_tank".equals(ek) || "scr_def".equals(ek) || "egr_pct".equals(ek)) {
                    // 1바이트 → 백분율
                    int val = Integer.parseInt(payload.substring(0, 2), 16);
                    // 0x80=128 gives 128*100/255=50.2, rounded to 50.
                    parsed = String.valueOf(Math.round(val * 100.0 / 255.0));
                } else if ("dpf_dp".equals(ek) || "dpf_in".equals(ek) || "dpf_out".equals(ek)) {
                    // 2바이트 ÷10
                    if (payload.length() >= 4) {
                        // 0x01F4=500 gives 50.0.
                        double raw = Integer.parseInt(payload.substring(0, 4), 16) / 10.0;
                        parsed = String.valueOf(Math.round(raw * 10.0) / 10.0);
                    }
                } else if ("dpf_in_temp".equals(ek) || "dpf_out_temp".equals(ek)) {
                    // 0.1K 단위 → ℃
                    if (payload.length() >= 4) {
                        double raw = Integer.parseInt(payload.substring(0, 4), 16);
                        // 0x0C1C=3100 gives (3100-2731)/10=36.9, rounded to 37.
                        parsed = String.valueOf(Math.round((raw - 2731) / 10.0));
                    }
                } else if ("dpf_regen_km".equals(ek)) {
                    if (payload.length() >= 4) {
                        int km = Integer.parseInt(payload.substring(0, 4), 16);
                        parsed = String.valueOf(km);
                    }
                } else if ("nox".equals(ek) || "pm".equals(ek)) {
                    if (payload.length() >= 4) {
                        int ssRaw = Integer.parseInt(payload.substring(0, 4), 16);
                        parsed = String.valueOf(ssRaw);
                    }
                }
            } catch (Exception _e) {}
        }
        // parsed stays null for an unknown ek, for a payload too short for its decoder, or when
        // substring or parseInt throws.
        if (parsed == null) {
            return;
        }
        String val = parsed;
        // 성공한 헤더|세션+DID를 키별로 기록
        StringBuilder slot = new StringBuilder();
        slot.append(hdr).append("|");
        // Records e.g. "7E0|1003+22B10A" when the extended session was used.
        slot.append(needS3 ? "1003+" : "").append(didReq);
        cacheByHeader.put(ek, slot.toString());
        notifyJS("EM_SRC:" + ek + ":" + hdr + "/" + didReq);
        notifyJS("EM_VAL:" + ek + ":" + val);
    }

}
