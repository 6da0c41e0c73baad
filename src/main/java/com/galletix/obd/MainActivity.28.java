package com.galletix.obd;

import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import app.ocr.support.JsEvalRunnable;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.PermissionUtil;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class MainActivity extends BridgeActivity {

    // ---- Request command tables ----

    // Requests tried per ECU by the range flow.
    public static final String[] PID_REQUEST_COMMANDS =
    {
        "22F40D\r",
        "22F40C\r",
        "22F412\r",
        "22F415\r",
        "22F4CA\r",
        "22FCA0\r",
        "22B004\r",
        "22B008\r",
        "22B006\r",
        "22B005\r",
        "22B003\r",
        "22F401\r",
        "22F402\r",
        "22F42F\r",
    };

    // Requests tried per ECU by the trip flow.
    public static final String[] FUEL_PIDS =
    {
        "22B007\r",
        "22B004\r",
        "22B001\r",
    };

    // Requests tried per ECU by the tank flow.
    public static final String[] ADDITIONAL_PIDS =
    {
        "22F411\r",
        "22F412\r",
        "22F40A\r",
        "22B005\r",
        "22B006\r",
        "22E001\r",
        "22A002\r",
        "22F401\r",
        "22F410\r",
        "22F402\r",
    };

    public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};

    // ---- TPMS tire pressures ----
    public static final String[][] tirePidTable =
    {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"},
    };

    public String[] pendingCommands = null;
    public final ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();
    public long lastPollTime2        = 0;
    public Thread readerThread       = null;
    public volatile boolean running3 = false;
    public volatile boolean vinBusy = false;
    public volatile boolean vinReady  = false;
    public volatile boolean cancelled  = false;
    public volatile String activeService = "";

    public int                 retryCount          = 0;
    public volatile String rangeHeader      = "";

    // ---- Range flow state ----
    public ArrayList<String>  responseLines  = null;
    public int                 retryCount3          = 0;
    public int                 candidateStage        = 0;
    public boolean             rangeDone       = false;

    // ---- Odometer flow state ----
    public volatile String  odoHeader  = "";
    public volatile String  customSession = "";
    public ArrayList<String> odoCandidates = null;
    public int feQueueIndex = 0;
    public int feRetryIndex = 0;
    public boolean   odoDone    = false;

    // ---- Trip flow state ----
    public volatile String activeHeader3 = "";
    public ArrayList<String> cluQueue = null;
    public int retryCount4 = 0;
    public int cluRetryIndex = 0;
    public boolean  canEnabled         = false;
    public boolean  batchPending      = false;
    public volatile boolean  batchRunning      = false;

    // ---- Tank flow state ----
    public ArrayList<String> batchQueue = null;
    public int batchQueueIndex = 0;
    public int retryCount5 = 0;
    public boolean     batchLoaded    = false;

    public volatile String  ecuHeader = "";
    public ArrayList<String> ecuList   = null;
    public boolean           emissionDone  = false;

    // ---- TPMS state ----
    public final HashMap<String, String> tpmsValues = new HashMap<>();
    public boolean connected   = false;
    public int errorCount2    = 0;
    public final LinkedHashSet<String> knownEcuIds = new LinkedHashSet<>();
    public volatile long lastPollTime = 0;
    public volatile boolean bleConnected  = false;

    public long lastSpeechTime     = 0;
    public long lastLiveStatusTime = 0;

    public SpeechRecognizer speechRecognizer = null;
    public TextToSpeech     tts = null;

    public volatile boolean barcodeBusy = false;

    public final Object                          locationLock      = new Object();

    public final Handler mainHandler      = new Handler(Looper.getMainLooper());

    // Bluetooth discovery/broadcast cache
    public JSONArray discoveredDevices = new JSONArray();
    public BroadcastReceiver bluetoothReceiver = null;
    public boolean          bridgeAttached    = false;

    public String vin = null;

    public final void pollTpms() {
        long pollAt = lastPollTime;
        if (pollAt > 0 && System.currentTimeMillis() >= pollAt) {
            bleConnected = true;
            boolean didProbe = false;
            try {
                if (!connected) {
                    final String[] tpmsMods = {"7D6", "7A0"};
                    for (String mod : tpmsMods) {
                        if (!isSpecialHeader(mod)) continue;
                        for (String[] e : tirePidTable) {
                            String didKey = makeKey(mod, extractDataWord(e[1]));
                            if (didKey.isEmpty() || !knownEcuIds.contains(didKey)) {
                                readTpmsPressure(mod, e[1], e[0]);
                                didProbe = true;
                            }
                        }
                        if (!tpmsValues.isEmpty()) break;
                    }
                    if (!tpmsValues.isEmpty()) {
                        connected = true;
                        notifyJS("TPMS_DONE:OK");
                    } else if (!didProbe) {
                        notifyJS("TPMS_DONE:NRC31");
                    } else {
                        notifyJS("TPMS_DONE:NODATA");
                    }
                    return;
                }
                if (!tpmsValues.isEmpty()) {
                    // Re-reads one known tire per call, in rotation.
                    ArrayList<String> keys =
                        new ArrayList<>(tpmsValues.keySet());
                    if (!keys.isEmpty()) {
                        String k = keys.get(errorCount2 % keys.size());
                        errorCount2++;
                        sendHeaderCommand(k, tpmsValues.get(k));
                    }
                    notifyJS("TPMS_DONE:OK");
                } else {
                    notifyJS("TPMS_DONE:NRC31");
                }
            } finally {
                bleConnected = false;
                resetEcuSession();
            }
        } else {
            notifyJS("TPMS_DONE:WAIT");
            resetEcuSession();
        }
    }

    // Sends the live status at most once every 800 ms.
    public final void sendLiveStatus() {
        long now = System.currentTimeMillis();
        if (now - lastLiveStatusTime < 800) return;
        lastLiveStatusTime = now;
        notifyJS("STATUS:ECU_CAN_LIVE");
    }

    // value is "header|request", the request optionally prefixed with "1003+".
    public final void sendHeaderCommand(String key, String value) {
        if (value == null || !value.contains("|")) return;
        String[] parts = value.split("\\|", 2);
        String targetHeader = parts[0], sid = parts[1];
        if (sid.startsWith("1003+")) sid = sid.substring(5);
        if (isSpecialHeader(targetHeader)) readTpmsPressure(targetHeader, sid + "\r", key);
    }

    /** Tries the next ECU/request pair of the range flow; each request is tried twice per ECU. */
    public final String nextRangeCommand() {
        if (rangeDone) return null;
        if (responseLines == null) {
            responseLines = new ArrayList<>(getRequestCanIds());
            retryCount3 = 0;
            candidateStage = 0;
        }
        if (responseLines.isEmpty()) {
            rangeDone = true;
            notifyJS("RANGE_DONE:FAIL");
            return null;
        }

        String addr    = responseLines.get(retryCount3);
        int    cmdSet  = candidateStage / 2;
        boolean stdCan = (candidateStage % 2 == 0);

        String ret = null;
        if (cmdSet < PID_REQUEST_COMMANDS.length)
            ret = tryRangeRead(addr, PID_REQUEST_COMMANDS[cmdSet], stdCan);

        candidateStage++;
        if (candidateStage >= PID_REQUEST_COMMANDS.length * 2) {
            retryCount3++;
            candidateStage = 0;
            if (retryCount3 >= responseLines.size()) {
                rangeDone = true;
                notifyJS("RANGE_DONE:FAIL");
            }
        }
        return ret;
    }

    /** Runs the trip plans in order until one yields a value. */
    public final void handleTripRequest(String commandData) {
        try {
            if (commandData.toUpperCase().contains("#DISCOVER")) {
                resetPidState();
            }
            batchPending = commandData.toUpperCase().contains("#QUICK");
            final String tpmsRepeatData = commandData.replace("#QUICK", "").replace("#quick", "");
            if (tpmsRepeatData != null && tpmsRepeatData.toUpperCase().startsWith("__TRIP__@")) {
                notifyJS("TRIP_PLAN:0");
                String existingProfile = parseTripProfile(commandData);
                notifyPlanResult("TRIP", 0, existingProfile != null && !existingProfile.isEmpty());
                if (existingProfile != null && !existingProfile.isEmpty()) {
                    resetEcuSession();
                    notifyJS("TRIP_KM:" + existingProfile);
                    return;
                }
                if (batchPending) {
                    resetEcuSession();
                    notifyJS("TRIP_DONE:FAIL");
                    return;
                }
            }
            notifyJS("TRIP_PLAN:1");
            String tpmsProfile = readTripKm();
            notifyPlanResult("TRIP", 1, tpmsProfile != null && !tpmsProfile.isEmpty());
            if (batchPending && (tpmsProfile == null || tpmsProfile.isEmpty())) {
                resetEcuSession();
                notifyJS("TRIP_DONE:FAIL");
                return;
            }
            if (tpmsProfile == null || tpmsProfile.isEmpty()) {
                if (running3) {
                    pollRpmAndSpeed();
                    notifyJS("TRIP_PLAN:2");
                    if (!isTripCommand(commandData)) tpmsProfile = tryTripRead("7C6", "22B007\r", false);
                    if ((tpmsProfile == null || tpmsProfile.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty() && !isModuleHeader(rangeHeader))
                        tpmsProfile = queryMode22B007(rangeHeader);
                    notifyPlanResult("TRIP", 2, tpmsProfile != null && !tpmsProfile.isEmpty());
                    if (tpmsProfile == null || tpmsProfile.isEmpty()) {
                        pollRpmAndSpeed();
                        notifyJS("TRIP_PLAN:3");
                        if (!canEnabled) tpmsProfile = nextTripCommand();
                        notifyPlanResult("TRIP", 3, tpmsProfile != null && !tpmsProfile.isEmpty());
                    }
                } else {
                    notifyJS("TRIP_PLAN:2");
                    final String fuelSeedHeader = "7C6";
                    if (!isTripCommand(commandData)) tpmsProfile = queryMode22B007(fuelSeedHeader);
                    if ((tpmsProfile == null || tpmsProfile.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty() && !isModuleHeader(rangeHeader))
                        tpmsProfile = queryMode22B007(rangeHeader);
                    if (tpmsProfile == null || tpmsProfile.isEmpty()) tpmsProfile = queryMode22B007("7D4");
                    if (tpmsProfile == null || tpmsProfile.isEmpty()) tpmsProfile = queryMode22B007("7C7");
                    notifyPlanResult("TRIP", 2, tpmsProfile != null && !tpmsProfile.isEmpty());
                    if (tpmsProfile == null || tpmsProfile.isEmpty()) {
                        notifyJS("TRIP_PLAN:3");
                        if (!canEnabled)
                            for (int i = 0; i < 12 && tpmsProfile == null && !canEnabled; i++)
                                tpmsProfile = nextTripCommand();
                        notifyPlanResult("TRIP", 3, tpmsProfile != null && !tpmsProfile.isEmpty());
                    }
                    if (tpmsProfile == null || tpmsProfile.isEmpty()) {
                        notifyJS("TRIP_PLAN:4");
                        if (!isTripCommand(commandData)) tpmsProfile = queryMode22B007("7B3");
                        notifyPlanResult("TRIP", 4, tpmsProfile != null && !tpmsProfile.isEmpty());
                    }
                }
            }
            if (tpmsProfile != null && !tpmsProfile.isEmpty() && activeHeader3 != null && !activeHeader3.isEmpty()) {
                notifyJS("TRIP_PLAN:5");
                String tpmsStr = readTripDistance();
                if (tpmsStr != null && !tpmsStr.isEmpty()) {
                    notifyPlanResult("TRIP", 5, true);
                    tpmsProfile = tpmsStr;
                } else {
                    notifyPlanResult("TRIP", 5, false);
                    tpmsProfile = null;
                }
            }
            resetEcuSession();
            if (tpmsProfile != null && !tpmsProfile.isEmpty()) {
                notifyJS("TRIP_KM:" + tpmsProfile);
            } else if (canEnabled) {
                notifyJS("TRIP_DONE:FAIL");
            } else {
                notifyJS("TRIP_PENDING");
            }
        } finally {
            batchRunning = false;
        }
    }

    /** Tries the next ECU/request pair of the trip flow; each request is tried twice per ECU. */
    public final String nextTripCommand() {
        if (canEnabled) return null;
        if (cluQueue == null) {
            cluQueue = new ArrayList<>(getRequestCanIds());
            retryCount4 = 0;
            cluRetryIndex = 0;
        }
        if (cluQueue.isEmpty()) {
            canEnabled = true;
            notifyJS("TRIP_DONE:FAIL");
            return null;
        }

        String addr    = cluQueue.get(retryCount4);
        int    cmdSet  = cluRetryIndex / 2;
        boolean stdCan = (cluRetryIndex % 2 != 0);

        String ret = null;
        if (cmdSet < FUEL_PIDS.length)
            ret = tryTripRead(addr, FUEL_PIDS[cmdSet], stdCan);

        cluRetryIndex++;
        if (cluRetryIndex >= FUEL_PIDS.length * 2) {
            retryCount4++;
            cluRetryIndex = 0;
            if (retryCount4 >= cluQueue.size()) {
                canEnabled = true;
                notifyJS("TRIP_DONE:FAIL");
            }
        }
        return ret;
    }

    public static final class PidMapEcu {
        final String ecu;
        final String payload;
        public PidMapEcu(String e, String p) {
            this.ecu     = e != null ? e : "";
            this.payload = p  != null ? p  : "";
        }
    }

    /** Sends one message per parsed ECU response, prefixed with the ECU when known. */
    public final void emitPidResults(String command, String data, String responseData) {
        ArrayList<PidMapEcu> parsed = parseEcuResponses(responseData, data);
        if (parsed.isEmpty()) return;
        for (PidMapEcu e : parsed) {
            if (e.ecu.isEmpty()) {
                notifyJS(command + ":" + e.payload);
            } else {
                notifyJS(command + ":" + e.ecu + ":" + e.payload);
            }
        }
    }

    // Retries every 100 ms until the bridge's WebView exists.
    public final void attachBridge() {
        if (bridgeAttached) return;
        WebView w = (getBridge() != null) ? getBridge().getWebView() : null;
        if (w == null) {
            mainHandler.postDelayed(new MainActivityActionRunner(this, 0), 100);
            return;
        }
        bridgeAttached = true;
        w.addJavascriptInterface(new MainActivity$6(this), "AndroidBridge");
        MainActivityActionRunner runner = new MainActivityActionRunner(this, 3);
        runner.run();
        mainHandler.postDelayed(runner, 800);
    }

    /** Tries the next ECU/request pair of the tank flow; each request is tried twice per ECU. */
    public final String nextTankCommand() {
        if (batchLoaded) return null;
        if (batchQueue == null) {
            batchQueue = new ArrayList<>(getRequestCanIds());
            batchQueueIndex = 0;
            retryCount5 = 0;
        }
        if (batchQueue.isEmpty()) {
            batchLoaded = true;
            notifyJS("TANK_DONE:FAIL");
            return null;
        }

        String addr    = batchQueue.get(batchQueueIndex);
        int    cmdSet  = retryCount5 / 2;
        boolean stdCan = (retryCount5 % 2 != 0);

        String ret = null;
        if (cmdSet < ADDITIONAL_PIDS.length)
            ret = tryTankRead(addr, ADDITIONAL_PIDS[cmdSet], stdCan);

        retryCount5++;
        if (retryCount5 >= ADDITIONAL_PIDS.length * 2) {
            batchQueueIndex++;
            retryCount5 = 0;
            if (batchQueueIndex >= batchQueue.size()) {
                batchLoaded = true;
                notifyJS("TANK_DONE:FAIL");
            }
        }
        return ret;
    }

    public final boolean hasLocationPermission() {
        return PermissionUtil.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    public final void notifyTpmsMeta(String tx, String rx, String session,
                                 String service, String did, String result, String hint) {
        StringBuilder sb = new StringBuilder("TPMS_META:");
        sb.append("TX=").append(tx == null ? "--" : tx);
        sb.append(":RX=").append(rx.isEmpty() ? "--" : rx);
        sb.append(":SESSION=").append(session);
        sb.append(":SERVICE=").append(service);
        sb.append(":DID=").append(did == null || did.isEmpty() ? "--" : did);
        sb.append(":RESULT=").append(result == null ? "--" : result);
        sb.append(":RAW=").append(clampText(200, hint));
        notifyJS(sb.toString());
    }

    public final void addCandidate(String addr) {
        if (addr == null || addr.isEmpty()) return;
        if (odoCandidates == null) odoCandidates = new ArrayList<>(getRequestCanIds());
        odoCandidates.remove(addr);
        odoCandidates.add(0, addr); // Önceki en iyi seçenek önce denenir.
        feQueueIndex = 0;
        feRetryIndex = 0;
        odoDone  = false;

        if (cluQueue == null) cluQueue = new ArrayList<>(getRequestCanIds());
        cluQueue.remove(addr);
        cluQueue.add(0, addr); // Önceki en iyi seçenek önce denenir.
        retryCount4 = 0;
        cluRetryIndex     = 0;
        canEnabled  = false;
    }

    // Calls the named global JS function, if defined, on the main thread.
    public final void dispatchJsLifecycle(String name) {
        try {
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            final String js = "(function(){try{if(typeof " + name + "==='function')" + name + "();}catch(e){}})();";
            if (Looper.myLooper() == Looper.getMainLooper()) {
                wv.evaluateJavascript(js, null);
            } else {
                mainHandler.post(new JsEvalRunnable(wv, js, 0));
            }
        } catch (Exception e) {
            android.util.Log.w("ECO_OBD", "dispatchJsLifecycle: " + e);
        }
    }

    // ---- VIN parsing / query helpers ----

    public final void updateVin(String raw) {
        String v = extractResponseValue(raw);
        if (v != null && v.length() == 17 && !v.equals(vin)) {
            vin = v;
            cancelled = true;
            notifyJS("VIN_STR:" + v);
            resetKeepAlive();
        }
    }

    public final void requestVin2() {
        if (vinBusy) return;
        String cvin = vin;
        if (cvin != null && cvin.length() == 17) {
            notifyJS("VIN_STR:" + cvin);
            notifyJS("STATUS:VIN_HAVE");
            extendQuietPeriod();
            return;
        }
        if (vinReady) {
            vinBusy = true;
            new Thread(new MainActivityActionRunner(this, 7), "vin-dusen-light").start();
            return;
        }
        new Thread(new MainActivityActionRunner(this, 8)).start();
    }

    /**
     * Reads the odometer from one ECU. A plain 22B002 request goes through the
     * fast path; other requests set the header, optionally open session 1003,
     * and parse the response.
     */
    public final String readOdometer(String addr, String pid, boolean use1003) {
        if (running3) use1003 = false;
        String stripped = pid.replace("\r", "").trim();
        String did = stripped.length() >= 6 ? stripped.substring(2, 6).toUpperCase()
                                            : stripped.toUpperCase();

        if ("B002".equals(did) && !use1003) {
            String fast = readOdometerB002(addr, false);
            if (fast != null) return fast;
            notifyJS("ODO_TRY:" + addr + "/22B002→NO");
            return null;
        }

        sendCommand("ATSH" + addr + "\r", "OK", 1000);
        if (use1003) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        String raw = readExtendedResponse(pid, 3800);
        Integer v = parseIntegerResponse(raw, did);
        if (v != null) {
            odoHeader   = addr;
            customSession = (use1003 ? "1003+" : "") + stripped;
            notifyJS("ODO_SRC:" + addr + "/" + customSession);
            saveCacheToPrefs();
            return String.valueOf(v);
        }

        // Parse failed: report the raw data bytes for diagnosis.
        String dataBytes = extractDataBytes(raw, did);
        if (dataBytes != null && dataBytes.length() >= 4) {
            String head = dataBytes.substring(0, Math.min(dataBytes.length(), 32));
            notifyJS("ODO_RAW:" + addr + "/" + did + "/" + head);
        }
        notifyJS("ODO_TRY:" + addr + "/" + (use1003?"1003+":"") + stripped + "→NO");
        return null;
    }

    public static final class SharePinServerResult {
        String keyNo;
        String smsPin;
        String memberName;
        String errorCode;
        String[] pool;
    }

    public static final class SharePinVerifyResult {
        boolean ok;
        String  sessionToken;
        String  keyNo;
        String  name;
        String  errorCode;
    }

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

        public VinFallbackAttempt(int id, String label, String tx, String fc, boolean useFc, String command,
                boolean extSession, boolean warmup0900, int timeoutMs) {
            this.id = id;
            this.label = label;
            this.tx = tx;
            this.fc = fc;
            this.useFc = useFc;
            // Requests always end with a carriage return.
            cmd = !command.endsWith("\r") ? command.concat("\r") : command;
            this.extSession = extSession;
            this.warmup0900 = warmup0900;
            this.timeoutMs = timeoutMs;
        }
    }

    public static final class VinStrategy {
        final String txHeader;
        final String fcSource;
        final boolean flowControl;
        final int collectMs;
        public VinStrategy(String tx, String fc, boolean useFc, int collect) {
            txHeader = tx; fcSource = fc; flowControl = useFc; collectMs = collect;
        }
    }
}
