/*
 * Holds the static request tables and parsing helpers for a Bluetooth OBD adapter session, along
 * with the shared mutable state of the connection, polling, probes, speech and location. Each
 * static helper takes the activity as a parameter and calls back into its instance methods, such
 * as notifyJS, resetEcuSession and readDtcs, so every helper works on this one shared state.
 * Response helpers first normalise the raw adapter text: they uppercase it, remove spaces or
 * non-hex characters, and drop trailing AA pairs. Only then do they match patterns or measure
 * length. Profile overrides are layered over defaultConfigJson, and a DTC scan walks a fixed
 * header list, resetting the ECU session between headers.
 */
package com.galletix.obd;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.getcapacitor.BridgeActivity;

import ec.util.BackPressCallback;
import ec.util.CommandThreadFactory;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits Capacitor's BridgeActivity. Its public fields are read and written directly by the
 * static helpers, which receive the activity as an argument instead of being instance methods.
 */
public class MainActivity extends BridgeActivity {

    // Bluetooth serial port profile UUID
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Every request string here, like those in the other command arrays, carries its own trailing
     * carriage return and can be written as-is. The bare four-character code lists further down
     * have no terminator.
     */
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r", "22F40C\r", "22F412\r", "22F415\r",
        "22F4CA\r", "22FCA0\r", "22B004\r", "22B008\r",
        "22B006\r", "22B005\r", "22B003\r", "22F401\r", "22F402\r", "22F42F\r"
    };
    public static final String[] EXTENDED_PIDS_ALT = {
        "22B002\r", "22E002\r", "22E003\r", "22A001\r", "22F412\r", "22F410\r", "22F401\r"
    };
    public static final String[] FUEL_PIDS = {
        "22B007\r", "22B004\r", "22B001\r"
    };
    public static final String[] ADDITIONAL_PIDS = {
        "22F411\r", "22F412\r", "22F40A\r", "22B005\r", "22B006\r", "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"
    };
    public static final String[] dataIdRequests = {
        "22F402\r",
        "22F410\r",
        "22F40A\r",
        "22F401\r",
        "22C00A\r"
    };
    /**
     * Holds the same two header values as HEADERS_PRIMARY. The two arrays are separate objects, so
     * changing one does not change the other.
     */
    public static final String[] clusterHeaders = {"7C6", "7B3"};
    public static final String[] EXTENDED_PIDS_WIDE = {
        "22B00A\r", "22B009\r", "22B00B\r", "22F401\r", "22F402\r"
    };
    public static final String[] EXTENDED_PIDS_BASE = {
        "22B00A\r", "22B009\r", "22B00B\r"
    };
    public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};
    public static final String[] BRAKE_DIAG_DIDS = {
        "220100\r", "22B001\r", "22B002\r", "22F401\r", "22F402\r", "22F410\r"
    };
    /**
     * Each row pairs a result key with the request that produces it. Index 0 is the key and index
     * 1 is the command.
     */
    public static final String[][] dpfPidTable = {
        {"dpf_soot",       "22F40E\r"},
        {"dpf_dp",         "22F442\r"},
        {"dpf_regen",      "22F447\r"},
        {"scr_tank",       "22F449\r"},
        {"egr_pct",        "22F404\r"},
        {"dpf_in",         "22F440\r"},
        {"dpf_out",        "22F441\r"},
        {"nox",            "22F40B\r"},
        {"pm",             "22F40F\r"},
        {"scr_def",        "22F44A\r"},
        {"dpf_regen_km",   "22F448\r"}
    };
    /**
     * Stored without the terminating carriage return, so these can be compared against codes
     * parsed out of responses.
     */
    public static final String[] WHITELIST_PIDS = {"C101", "C102", "C103", "C104", "2B06"};
    public static final String[] extendedPidList = {
        "C100","C101","C102","C103","C104","C105","C106","C107","C108","C109",
        "C10A","C10B","C10C","C10D","C10E","C10F",
        "2B00","2B01","2B02","2B03","2B04","2B05","2B06","2B07",
        "2B08","2B09","2B0A","2B0B","2B0C","2B0D","2B0E","2B0F",
        "2B10","2B11","2B12","F3D8","F3D9","F3DA","F3DB","F3DC",
        "F3DD","F3DE","F3DF","F3E0","F3E1","F3E2","F3E3","F3E4",
        "F3E5","F3E6","F3E7","F3E8","F3E9","F3EA","F3EB","F3EC",
        "F3ED","F3EE","F3EF","F3F0","F3F1","F3F2","F3F3","F3F4",
        "F3F5","F3F6","F3F7","F3F8","F3F9","F3FA","F3FB","F3FC",
        "F3FD","F3FE","F3FF","F400","F401","F402","F403","F404",
        "F405","F406","F407","F408","F409","F40A","F40B","F40C",
        "F40D","F40E","F40F","F410","F411","F412","F413","F414",
        "F415","F416","F417","F418","F419","F41A","F41B","F41C",
        "F41D","F41E","F41F","F420",
        "01A0","01A1","0103","0104","0105","0106","019F",
        "0100","0101","0102","010A","010B","011C",
        "F010","B001","B010","B00C",
        "BC05","BC06","BC07","BC08",
        "2101","2102","F501","F502","F503","F504",
        "3001","3002","D010","D011","6101","6102",
        "F186","BC00","BC01","BC02","BC03","BC04",
        "BC09","BC0A","BC0B","BC0C","BC0D","BC0E","BC0F",
        "C110","C111","C112","C113","C114","C115","C116","C117",
        "2B13","2B14","2B15","2B16","2B17","2B18","2B19",
        "2B1A","2B1B","2100","2103","2104","2105","2106",
        "2107","2108","2109","210A","210B","210C","210D","210E","210F"
    };
    public static final String[] headerCodes = {"E006", "F405", "F463", "E004", "E001"};
    public static final String[] ecuHeaders = {"7E0", "7E1", "7E4"};
    public static final String[] dataPids = {"2101", "2100", "2102", "2103", "2104", "2105", "2110"};
    public static final String[] DIAG_HEADERS_EXTRA = {
        "329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"
    };
    /**
     * Same key/command row layout as dpfPidTable, with one row per wheel key.
     */
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"}
    };
    public static final String[] allowedDids = {
        "0600", "0601", "0602", "0603", "C002", "C00A", "C00B", "C00C", "0610"
    };

    // VIN world manufacturer identifier prefixes
    public static final String[] vinWmiPrefixes = {
        "KMH","KNA","KNB","KNC","KND","KNF","KMF","KMC","KME","KMJ","KMN","KMT","KM8","KM0","KMY",
        "KPA","KPB","KPT","KPD","KL1","KLY","KLT","KLA","KLB","KLC","JAA","JAL","JHM","JT2","JT3",
        "JT4","JT6","JT8","JTD","JTE","JTH","JTJ","JTK","JTN","SJN","WBA","WBS","WDB","WDC","WDD",
        "WDW","WVW","WAU","WV1","WV2","VF1","VF3","VF7","ZFA","ZFF","YV1","YV4","SAJ","SAL","TMB",
        "VSS","1HG","1G1","2HG","5YJ","5UX","4T1","LSV","LFV","LGB","LGX","LBV","MA1","MAT"
    };

    public BackPressCallback backPressCallback;
    public volatile String lastResponse = "";
    /**
     * A single worker thread runs submitted commands one at a time, in submission order, so two
     * adapter exchanges queued here never overlap.
     */
    public final ExecutorService commandExecutor = Executors.newSingleThreadExecutor(new CommandThreadFactory());
    public final Object commandLock = new Object();
    public String pendingCommand = "";
    public String[] activeCommandSet = null;
    public long activeCommandSetTime = 0L;
    public String statusText = "";
    public String adapterInfo = "";
    /**
     * Declared with a raw type, so values taken out of it need a cast at each use.
     */
    public final ConcurrentHashMap valueCache = new ConcurrentHashMap<>();
    public final AtomicBoolean pollingActive = new AtomicBoolean(false);
    public boolean connected = false;
    public boolean connecting = false;

    private LocationManager nativeLocationManager = null;
    private LocationListener nativeLocationListener = null;
    /**
     * Forwards every fix to onNativeLocationChanged through handleNavLocation. A disabled provider
     * is reported to the web layer with "?" standing in for a null provider name. Enabled and
     * status callbacks are ignored.
     */
    private final LocationListener ecoNavLocationListener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { handleNavLocation(MainActivity.this, loc); }
        @Override public void onProviderDisabled(String provider) { forwardNotify(MainActivity.this, "GPS_WATCH:PROVIDER_DISABLED:" + (provider == null ? "?" : provider)); }
        @Override public void onProviderEnabled(String provider) {
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public long connectStartTime = 0L;
    public long lastPollTime = 0L;
    public long lastReconnectTime = 0L;
    public BluetoothSocket btSocket = null;
    public InputStream btInput = null;
    public OutputStream btOutput = null;
    public Thread readerThread = null;
    public Timer pollTimer = null;
    public Timer watchdogTimer = null;
    public Timer heartbeatTimer = null;
    public volatile long lastActivityTime = 0L;
    public volatile long lastAckMillis = 0L;
    public volatile boolean readerRunning = false;
    public volatile boolean pollRunning = false;
    public volatile boolean initializing = false;
    public volatile boolean vinBusy = false;
    public volatile boolean vinReady = false;
    public volatile String activeHeader = "7E0";
    public volatile boolean cancelled = false;
    public volatile boolean extendedMode = false;
    public volatile int retryLevel = 1;
    public volatile String clusterId = "";
    public volatile JSONObject config = null;
    public volatile boolean initialized = false;
    public volatile boolean dtcScanActive = false;
    public long lastDtcScanTime = 0L;
    public String lastDtcHeader = "";
    public final Object dtcLock = new Object();
    public volatile boolean sessionOpen = false;
    public volatile boolean sessionBusy = false;
    public volatile String detectedVin = "";
    public volatile boolean vinConfirmed = false;

    /**
     * Each probe group from here down (range, fuel, economy, tank, trip, odo, speed) keeps the
     * same fields: the chosen header and command, a candidate list, the current index, a failure
     * count and a found flag.
     */
    public volatile String rangeHeader = "";
    public volatile String rangeCommand = "";
    public ArrayList rangeCandidates = null;
    public int rangeIndex = 0;
    public int rangeFailCount = 0;
    public boolean rangeFound = false;

    public volatile String fuelHeader = "";
    public volatile String fuelCommand = "";
    public ArrayList fuelCandidates = null;
    public int fuelIndex = 0;
    public int fuelFailCount = 0;
    public boolean fuelFound = false;

    public volatile String economyHeader = "";
    public volatile String economyCommand = "";
    public ArrayList economyCandidates = null;
    public int economyIndex = 0;
    public int economyFailCount = 0;
    public boolean economyFound = false;

    public volatile String tankHeader = "";
    public volatile String tankCommand = "";
    public ArrayList tankCandidates = null;
    public int tankIndex = 0;
    public int tankFailCount = 0;
    public boolean tankFound = false;
    public boolean tankSkipped = false;
    public volatile boolean tankProbeRunning = false;

    public volatile String tripHeader = "";
    public volatile String tripCommand = "";
    public ArrayList tripCandidates = null;
    public int tripIndex = 0;
    public int tripFailCount = 0;
    public boolean tripFound = false;
    public int tripRetryCount = 0;

    public volatile String odoHeader = "";
    public volatile String odoCommand = "";
    public ArrayList odoCandidates = null;
    public int odoIndex = 0;
    public int odoFailCount = 0;
    public boolean odoFound = false;

    public volatile String speedHeader = "";
    public volatile String speedCommand = "";
    public volatile String speedValue = "";
    public ArrayList speedCandidates = null;
    public int speedIndex = 0;
    public int speedFailCount = 0;
    public boolean speedFound = false;

    public final HashMap didResponses = new HashMap<>();
    public ArrayList didQueue = null;
    public int didIndex = 0;
    public int didHits = 0;
    public int didMisses = 0;
    public boolean didScanDone = false;
    public int didRound = 0;
    public int didTotal = 0;
    public String didHeader = "";
    public final HashMap didValues = new HashMap<>();
    public ArrayList didHeaders = null;
    public boolean didScanActive = false;
    public int didHeaderIndex = 0;
    public final LinkedHashSet reportedKeys = new LinkedHashSet<>();
    public volatile long lastCommandTime = 0L;
    public volatile boolean paused = false;
    public volatile boolean appResumed = false;
    public volatile boolean backgrounded = false;
    public long lastResumeTime = 0L;
    public boolean permissionsRequested = false;
    public boolean btPermissionPending = false;
    /**
     * Every thread starts with FALSE, so a flag set on one thread is never seen by the others.
     */
    public final ThreadLocal inCommand = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    public long lastNotifyTime = 0L;
    public volatile String lastNotifyMsg = "";
    public long lastSpeechTime = 0L;
    public final Object locationLock = new Object();
    public final Object pendingLock = new Object();
    public volatile String lastSpeechText = "";
    public volatile boolean ecuRetrying = false;
    public final Object queueLock = new Object();
    public final ArrayDeque commandQueue = new ArrayDeque<>();
    public volatile boolean queueRunning = false;
    public SpeechRecognizer speechRecognizer = null;
    public Intent speechIntent = null;
    public volatile boolean voiceListening = false;
    public boolean voiceRequested = false;
    public TextToSpeech tts = null;
    public volatile boolean ttsReady = false;
    public final Object ttsLock = new Object();
    public String pendingSpeech = null;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object frameLock = new Object();
    public volatile boolean frameBusy = false;
    public volatile int connectionGeneration = 0;
    public volatile Exception lastError = null;
    public JSONArray eventLog = new JSONArray();
    public BroadcastReceiver bluetoothReceiver = null;
    public BroadcastReceiver locationReceiver = null;
    public boolean bridgeAttached = false;
    public String pendingShareCode = null;
    public long pendingShareTime = 0L;

    /**
     * Static bridge used by ecoNavLocationListener. It returns whatever onNativeLocationChanged
     * reports for the fix.
     */
    public static boolean handleNavLocation(MainActivity activity, Location loc) { return activity.onNativeLocationChanged(loc); }

    // Accepts F010, F186, B001..B020 and 0100..010F
    public static boolean isValidPidCode(String pid) {
        // The length is checked before trimming. The prefix checks below rely on the code being
        // exactly four characters.
        if (pid == null || pid.length() != 4) return false;
        String p = pid.trim().toUpperCase(Locale.US);
        if ("F010".equals(p)) return true;
        if ("F186".equals(p)) return true;
        // The last two characters are read as hex. For example, "B010" gives 0x10 = 16, which lies
        // in 1..32, so it is accepted. "B000" gives 0 and "B021" gives 33, so both are rejected.
        // Non-hex input such as "B0ZZ" throws inside parseInt and returns false.
        if (p.startsWith("B0") && p.length() == 4) {
            try {
                int bitmapIndex = Integer.parseInt(p.substring(2), 16);
                return bitmapIndex >= 0x01 && bitmapIndex <= 0x20;
            } catch (Exception ignored) {
                return false;
            }
        }
        // Same parsing for the 01 family, limited to 0x00..0x0F. For example, "010F" passes and
        // "0110" (0x10) fails.
        if (p.startsWith("01") && p.length() == 4) {
            try {
                int pidNumber = Integer.parseInt(p.substring(2), 16);
                return pidNumber >= 0x00 && pidNumber <= 0x0F;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public static void openShareBarcodeImagePicker(MainActivity activity) {
        try {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the activity read
            // the picked image's content URI.
            intent.addFlags(1);
            // The result arrives asynchronously in the activity's result callback. Request code
            // 4243 tells it apart from the VIN plate picker, which uses 4244.
            activity.startActivityForResult(intent, 4243);
        } catch (Exception e) {
            Log.e("ECO_OBD", "openShareBarcodeImagePicker error", e);
            activity.notifyJS("SHARE_BARCODE_ERR:PICK_FAILED");
        }
    }

    public static boolean isLongHexFrame(String raw) {
        if (raw == null) return false;
        // Every non-hex character is removed, including spaces, line breaks, colons and prompt
        // characters, so only hex digits are counted.
        String clean = raw.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        // strip trailing padding bytes
        while (clean.length() >= 2 && clean.endsWith("AA")) {
            clean = clean.substring(0, clean.length() - 2);
        }
        // The threshold counts hex digits, not bytes: 66 digits means at least 33 bytes of payload
        // remain after padding is removed.
        return clean.length() >= 66;
    }

    public static void openVinPlateImagePicker(MainActivity activity) {
        try {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            intent.addFlags(1);
            activity.startActivityForResult(intent, 4244);
        } catch (Exception e) {
            Log.e("ECO_OBD", "openVinPlateImagePicker error", e);
            activity.notifyJS("VIN_PLATE_ERR:PICK_FAILED");
        }
    }

    public static boolean responseContains(String response, String pattern) {
        // Any "NO DATA" anywhere in the text rejects the whole response, even if the pattern also
        // appears in it.
        if (response == null || response.isEmpty() || response.contains("NO DATA")) return false;
        // Only the response is normalised. The pattern must already be uppercase and free of
        // spaces. For example, "62 F4 0D" matches "62F40D" but not "62 f4 0d".
        String clean = response.replace(" ", "").toUpperCase(Locale.US);
        return clean.contains(pattern);
    }

    public static boolean isClusterCommand(String cmd) {
        // Trip commands accepted by isTripCommand are excluded first, so only trip commands that
        // isTripCommand rejects still count as cluster commands through the __TRIP__ prefix below.
        if (isTripCommand(cmd) || cmd == null) return false;
        String upper = cmd.trim().toUpperCase(Locale.US);
        return upper.startsWith("__RANGE__") || upper.startsWith("__FUEL_CLU__") || upper.startsWith("__FE__")
            || upper.startsWith("__TANK__") || upper.startsWith("__TRIP__") || upper.startsWith("__ODO__")
            || upper.equals("__CLU_BATCH__") || upper.startsWith("__SPEED__") || upper.equals("__RANGE_SKIP__");
    }

    public static JSONObject parseProfileOverride(MainActivity activity, String json) {
        // A null or blank string yields the plain defaults without parsing.
        if (json == null || json.trim().isEmpty()) return defaultConfigJson();
        try {
            JSONObject raw = new JSONObject(json);
            // Accepts either a wrapper object with a "native" member or a flat object carrying the
            // keys directly.
            JSONObject n = raw.optJSONObject("native");
            if (n == null) n = raw;
            // Starts from a fresh default object and overwrites only the keys present in the
            // input, so any key left out keeps its default value.
            JSONObject out = defaultConfigJson();
            if (n.has("atst")) out.put("atst", n.getString("atst"));
            if (n.has("canFirst")) out.put("canFirst", n.getBoolean("canFirst"));
            if (n.has("protocolDelayMs")) out.put("protocolDelayMs", n.getInt("protocolDelayMs"));
            if (n.has("ecuPollTimeoutMs")) out.put("ecuPollTimeoutMs", n.getInt("ecuPollTimeoutMs"));
            if (n.has("ecuRetryMax")) out.put("ecuRetryMax", n.getInt("ecuRetryMax"));
            if (n.has("vinFlowControl")) out.put("vinFlowControl", n.getBoolean("vinFlowControl"));
            if (n.has("vinDelayMs")) out.put("vinDelayMs", n.getInt("vinDelayMs"));
            if (n.has("vinPromptWaitMs")) out.put("vinPromptWaitMs", n.getInt("vinPromptWaitMs"));
            if (n.has("vinPreQuietMs")) out.put("vinPreQuietMs", n.getInt("vinPreQuietMs"));
            if (n.has("vinCollectMs")) out.put("vinCollectMs", n.getInt("vinCollectMs"));
            if (n.has("vinMaxRounds")) out.put("vinMaxRounds", n.getInt("vinMaxRounds"));
            if (n.has("vinRoundDelayMs")) out.put("vinRoundDelayMs", n.getInt("vinRoundDelayMs"));
            if (n.has("elmInitTimeoutMs")) out.put("elmInitTimeoutMs", n.getInt("elmInitTimeoutMs"));
            // The typed getters throw when a value has the wrong type, for example
            // "ecuRetryMax":"three". One bad key therefore discards every override and returns the
            // defaults.
            return out;
        } catch (Exception e) { Log.w("ECO_OBD", "parseProfile fallback: " + e.getMessage()); return defaultConfigJson(); }
    }

    public static ArrayList defaultDtcHeaders() {
        // A LinkedHashSet keeps insertion order and drops duplicates, so the scan order is always
        // 7E0 then 7E1.
        LinkedHashSet s = new LinkedHashSet<>();
        s.add("7E0"); s.add("7E1");
        return new ArrayList<>(s);
    }

    public static boolean isMultiFrameLength(String raw) {
        if (raw == null) return false;
        // Uses the same normalisation as isLongHexFrame: non-hex characters are removed and
        // trailing AA pairs are dropped.
        String clean = raw.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        // strip trailing padding bytes
        while (clean.length() >= 2 && clean.endsWith("AA")) {
            clean = clean.substring(0, clean.length() - 2);
        }
        int len = clean.length();
        // The band counts hex digits. For example, 80 digits (40 bytes) passes, while 76 or 92
        // fails.
        return len >= 78 && len <= 90;
    }

    public static void forwardLastKnownForNav(MainActivity activity) {
        activity.pushBestLastKnownForNav();
    }

    // Maps a response header such as 7E8..7EE back to its request header 7E0..7E6
    public static String ecuHeaderFromReply(String txCmd) {
        // Only the third character is examined; the first two are not checked.
        if (txCmd == null || txCmd.length() < 3) return null;
        int b = Character.digit(txCmd.charAt(2), 16);
        if (b < 8 || b > 14) return null;
        // For example, "7E9" gives digit 9, so 9 − 8 = 1 and the result is "7E1". "7EE" gives 14 −
        // 8 = 6, so the result is "7E6". Digits below 8, such as "7E0", or non-hex characters give
        // null.
        return String.format("7E%X", b - 8);
    }

    // Negative response 0x31: request out of range
    public static boolean isRequestOutOfRange(String raw) {
        if (raw == null) return false;
        // Spaces and line breaks are removed first, so "7F 22 31" split across lines still
        // matches. A match anywhere in a multi-line reply counts.
        String clean = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        return clean.contains("7F2231");
    }

    public static void runDtcScan(MainActivity activity) {
        // The flag is raised before any adapter work. The finally block always clears it, even
        // when a header read throws.
        activity.dtcScanActive = true;
        activity.notifyJS("STATUS:DTC_SCAN");
        try {
            // The session is reset before the first header and again after each one, so every
            // readDtcs call starts from a fresh session.
            activity.resetEcuSession();
            ArrayList headers = defaultDtcHeaders();
            Log.d("ECO_OBD", "DTC scan headers: " + headers);
            for (int i = 0; i < headers.size(); i++) {
                String header = (String) headers.get(i);
                // The second argument is true only for the 7E0 header.
                activity.readDtcs(header, "7E0".equals(header));
                activity.resetEcuSession();
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "DTC ?\uc384\ub9b0 ?\u317d\ub663: " + e.getMessage());
        } finally {
            activity.dtcScanActive = false;
            // Cleanup order: clear the flag, restore the default header, reset the session, then
            // report STATUS:DTC_DONE. The done message is sent whether the scan finished or
            // failed.
            activity.restoreDefaultHeader();
            activity.resetEcuSession();
            activity.notifyJS("STATUS:DTC_DONE");
        }
    }

    public static boolean isTripCommand(String cmd) {
        if (cmd == null) return false;
        String upper = cmd.trim().toUpperCase(Locale.US);
        // Each header check is a substring test on the whole command. For example, "__trip__@7e0"
        // uppercases to an accepted command, while "__TRIP__@7C6" is rejected. An excluded header
        // text appearing anywhere in the command also rejects it.
        return upper.startsWith("__TRIP__@")
            && !upper.contains("7C6")
            && !upper.contains("7B3")
            && !upper.contains("7C7")
            && !upper.contains("7E6")
            && !upper.contains("7EA")
            && (upper.contains("7E0") || upper.contains("7E1")
                || upper.contains("7E2") || upper.contains("7E8")
                || upper.contains("7E9") || upper.contains("7EE")
                || upper.contains("7DF"));
    }

    // Parses a millivolt reading, either from a 4142 response or the last four hex digits
    public static Double parseVoltage(String vstr) {
        if (vstr == null || vstr.length() < 4) return null;
        // Uppercasing here uses the default locale, unlike the other helpers, which pass
        // Locale.US.
        String s = vstr.replace(" ", "").toUpperCase();
        String field;
        // A response beginning 4142 uses the four digits after that prefix. Anything else uses the
        // last four digits. For example, "41 42 2F 1A" gives "2F1A" = 12058 mV, which becomes
        // 12.058 V.
        if (s.startsWith("4142") && s.length() >= 8) {
            field = s.substring(4, 8);
        } else if (s.length() >= 4) {
            field = s.substring(s.length() - 4);
        } else {
            return null;
        }
        try {
            int mv = Integer.parseInt(field, 16);
            double v = mv / 1000.0;
            // The decoded value is returned only if isValidVoltage accepts it. Rejected values and
            // non-hex fields both end in null.
            if (isValidVoltage(v)) return v;
        } catch (Exception ignored) {
        }
        return null;
    }

}
