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

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import com.getcapacitor.BridgeActivity;

import app.ocr.support.ActivityTask;
import app.ocr.support.CommandThreadFactory;
import app.ocr.support.JsEvalRunnable;
import app.ocr.support.JsNotifyTask;
import app.ocr.support.LocationTimeoutTask;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.OcrContextHolder;
import app.ocr.support.OcrImageSupport;
import app.ocr.support.PickedImageTask;
import app.ocr.support.RemoveUpdatesTask;
import app.ocr.support.UiRunnable;
import app.ocr.support.WebViewCaptureTask;
import app.ocr.support.WebViewContextMenuListener;
import app.ocr.support.WebViewLongClickListener;
import com.galletix.obd.WebViewTask;
import javax.net.ssl.HttpsURLConnection;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits Capacitor's BridgeActivity. Its public fields are read and written directly by the
 * static helpers, which receive the activity as an argument instead of being instance methods.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Service record UUID used for both the insecure and the secure socket attempt in connectSpp.
     * The standard Bluetooth Serial Port Profile service UUID, used for RFCOMM serial links such
     * as OBD adapters.
     */
    // Bluetooth serial port profile UUID
    // ===== 핵심 설정 =====
    // ── SPP UUID: standard SerialPortService UUID
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Every request string here, like those in the other command arrays, carries its own trailing
     * carriage return and can be written as-is. The bare four-character code lists further down
     * have no terminator.
     * Each entry already ends in a carriage return. The same code can appear in several arrays:
     * 22F412 and 22F401 are in this one, EXTENDED_PIDS_ALT and ADDITIONAL_PIDS.
     * Every entry ends in a carriage return because the adapter treats CR as the end of a command.
     * queryMode22Commands walks this list twice, in order, so this order decides which reply wins.
     * Poll list used once a range value is known. Each entry is a ready-to-send request ending in
     * a carriage return. Characters 2 to 6 form the key that maps a parsed value to g4ca, gcca,
     * gb04, gb08 or gb03; entries with other keys only take part in the maximum.
     */
    // ==================== CONSTANTS & CONFIGURATION ====================
    // ---- Request command tables ----
    // Requests tried per ECU by the range flow.
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r", "22F40C\r", "22F412\r", "22F415\r",
        "22F4CA\r", "22FCA0\r", "22B004\r", "22B008\r",
        "22B006\r", "22B005\r", "22B003\r", "22F401\r", "22F402\r", "22F42F\r"
    };

    /**
     * queryModeWithFallbacks skips the "22B002\r" entry here, because readOdometerB002 has already
     * tried that identifier before the list is walked.
     */
    // Extended Session — base odometer PIDs
    public static final String[] EXTENDED_PIDS_ALT = {
        "22B002\r", "22E002\r", "22E003\r", "22A001\r", "22F412\r", "22F410\r", "22F401\r"
    };

    /**
     * Each command string ends in a carriage return, which terminates the command line sent to the
     * adapter.
     * Every entry ends in a carriage return, like all request strings in this class, so an entry
     * can be sent as a request unchanged.
     */
    // 클러스터 TRIP 후보 DID (우선순위 순)
    // Requests tried per ECU by the trip flow.
    public static final String[] FUEL_PIDS = {
        "22B007\r", "22B004\r", "22B001\r"
    };

    /**
     * Every entry already ends in a carriage return, so these strings can be passed to the adapter
     * as they are.
     * queryMode22Extras tries both variants of each entry before moving on to the next one, unlike
     * the two-pass walk in queryMode22Commands.
     */
    // Compact tank PIDs
    // Requests tried per ECU by the tank flow.
    public static final String[] ADDITIONAL_PIDS = {
        "22F411\r", "22F412\r", "22F40A\r", "22B005\r", "22B006\r", "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"
    };

    /**
     * Each entry is a UDS service 22 read followed by a two-byte identifier, already ending in a
     * carriage return so it can be sent as it stands.
     */
    // Data identifiers tried during fuel cluster discovery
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
    // Cluster/fuel-sender headers to try
    public static final String[] clusterHeaders = {"7C6", "7B3"};

    /**
     * Each entry is a service 0x22 ReadDataByIdentifier request ending in a carriage return; the
     * wide list is the base list plus two more identifiers.
     * Mode 22 requests that already end in the carriage return the adapter needs, unlike
     * WHITELIST_PIDS, which hold bare identifiers without a terminator.
     * The wider request set shared by the J1979 plan, the fixed 7C6 plan and the incremental scan.
     * Its length sets the scan size per header: 5 requests times 2 modes gives 10 attempts.
     */
    public static final String[] EXTENDED_PIDS_WIDE = {
        "22B00A\r", "22B009\r", "22B00B\r", "22F401\r", "22F402\r"
    };

    /**
     * Each command already carries its trailing carriage return, the same convention
     * enqueueCommand enforces for queued commands.
     * Service 22 requests used by discovery. Each ends in a carriage return because the adapter
     * treats that as the end of a command.
     */
    public static final String[] EXTENDED_PIDS_BASE = {
        "22B00A\r", "22B009\r", "22B00B\r"
    };

    /**
     * Headers that the discovery plan tries in order, each set with ATSH before its DIDs are read.
     */
    // ECU header constants
    public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};

    /**
     * Each entry already ends in the carriage return that the send path would otherwise append.
     * Each entry is a UDS ReadDataByIdentifier request (service 22 plus a two-byte identifier),
     * ending in the carriage return the adapter treats as end of command.
     * Each entry is a complete service 22 request, ending in the carriage return the adapter needs
     * to execute a line.
     * pollSpeed uses index attemptIndex/2 into this array, so each request is tried twice: first
     * after a 1003 session, then without one. Its lookup key is characters 2 to 6, so "22B001"
     * gives "B001".
     */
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
     * Common allow list checked for every module, and the only module-specific list when the
     * request names the ABS alias.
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

    // DIDs allowed for the UDS coolant read
    public static final String[] headerCodes = {"E006", "F405", "F463", "E004", "E001"};

    /**
   * Only these headers are accepted as UDS coolant targets; 7E0, the default target, is among
   * them.
   */
    public static final String[] ecuHeaders = {"7E0", "7E1", "7E4"};

    // KWP local identifiers allowed for the coolant read
    public static final String[] dataPids = {"2101", "2100", "2102", "2103", "2104", "2105", "2110"};

    /**
     * Three-digit hex header strings, stored without the trailing carriage return that the request
     * strings below carry.
     * "329" comes first; findFirstEcuValue handles it on its own and skips it in its loop.
     */
    public static final String[] DIAG_HEADERS_EXTRA = {
        "329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"
    };

    /**
     * Same key/command row layout as dpfPidTable, with one row per wheel key.
     * Each row pairs a tire key with the adapter command to send. Every command already ends in
     * the carriage return that ends an ELM327 command line.
     * Each row pairs a tire key with the command string used for it, and every command string ends
     * in a carriage return.
     * Rows are {key, command} pairs; the command strings again end in a carriage return.
     * Each row pairs a key with a carriage-return-terminated request string, the same framing
     * sendCommand uses.
     * Pairs a wheel label with its read request; each request ends in a carriage return like the
     * other adapter commands.
     */
    // 타이어 위치별 요청 DID
    // ---- TPMS tire pressures ----
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"},
    };

    // DIDs allowed for the TPMS UDS 22 request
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

    public OnBackPressedCallback backPressCallback;

    /**
     * Link response stored by onEcuLink (never null there) and parsed again for a VIN by
     * runVinProbe.
     * Text scanned by resolveEcuAddress and hasMultipleEcus for reply addresses.
     * Parsed by extractRequestIds so that headers seen in earlier traffic are tried as extra
     * address pairs.
     * extractEcuAddresses reads it to pick extra targets in the fallback and matrix phases.
     * buildEcuAddressSet takes the discovered ECU addresses from this reply.
     * Parsed by buildVinStrategies and notifyEcuHeaders to find extra request ids and ECU reply
     * addresses.
     */
    public volatile String lastResponse = "";

    /**
     * A single worker thread runs submitted commands one at a time, in submission order, so two
     * adapter exchanges queued here never overlap.
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    // Single background thread for command execution
    public final ExecutorService commandExecutor = Executors.newSingleThreadExecutor(new CommandThreadFactory());

    /**
     * sendCommandAndRead holds this for the whole exchange, so replies from two commands never mix
     * in one buffer.
     * Serializes adapter traffic: sentinel handlers and raw sends each hold it for their whole
     * exchange, so replies to two requests cannot interleave.
     */
    public final Object commandLock = new Object();

    public String pendingCommand = null;

    public String[] activeCommandSet = null;

    public long activeCommandSetTime = 0L;

    public String statusText = "";

    /**
     * Header used with currentProtocol; pollSpeed takes the learned-source path only when both are
     * non-empty.
     */
    public volatile String adapterInfo = "";

    /**
     * Declared with a raw type, so values taken out of it need a cast at each use.
     */
    public final ConcurrentHashMap valueCache = new ConcurrentHashMap<>();

    public final AtomicBoolean pollingActive = new AtomicBoolean(false);

    public volatile boolean connected = false;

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
        @Override public void onProviderDisabled(String provider) { relayNotify(MainActivity.this, "GPS_WATCH:PROVIDER_DISABLED:" + (provider == null ? "?" : provider)); }
        @Override public void onProviderEnabled(String provider) {
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public long connectStartTime = 0L;

    /**
     * Arm time for TPMS commands. They run only when this is positive and the clock has reached
     * it.
     */
    public volatile long   lastPollTime = 0L;

    public long lastReconnectTime = 0L;

    // BT
    public BluetoothSocket btSocket = null;

    /**
     * readLoop reads from this stream. It must be set before the loop starts, because a null
     * stream throws inside the loop and the loop then ends through its error path.
     */
    public InputStream btInput = null;

    /**
     * sendCommandAndRead writes only when this is non-null and running2 is true. Otherwise it
     * still waits and collects whatever text arrives.
     */
    public OutputStream btOutput = null;

    public Thread readerThread = null;

    public Timer pollTimer = null;

    public Timer watchdogTimer = null;

    public Timer heartbeatTimer = null;

    /**
     * These volatile flags and timestamps can be read from other threads without locking; the
     * non-volatile fields next to them get no such visibility guarantee.
     * Throttle timestamp for sendVinHeartbeat; the initial zero lets the first heartbeat through.
     */
    public volatile long lastActivityTime = 0L;

    /**
     * Timestamp of the last recoverWebViewSurface run that was not skipped, used to throttle it to
     * one run per 700 ms.
     */
    public volatile long lastAckMillis = 0L;

    public volatile boolean readerRunning = false;

    public volatile boolean pollRunning = false;

    /**
     * initializing, vinBusy and cancelled together decide whether readLoop holds a partial data
     * line across prompts. initializing and vinBusy also send replies to handleDiagnosticResponse
     * and keep a read failure from being reported as a lost connection.
     */
    public volatile boolean initializing = false;

    /**
     * While vinBusy or initializing is set, the retry loop skips its init attempt and reports
     * ECU_RETRY_WAIT_VIN, but that round still counts toward the retry limit.
     */
    public volatile boolean vinBusy = false;

    /**
     * Set by the fast findUdsLink path; resetEcuSession then switches straight to the ECU header
     * and skips the functional 7DF step.
     */
    public volatile boolean vinReady = false;

    /**
     * Starts at 7E0, and resolveEcuAddress replaces it with the first usable address found in
     * lastResponse.
     * resetSession sets this back to 7E0 rather than to an empty string.
     * Changed only through updateActiveHeader, which admits just the forms 7E0 to 7EF.
     */
    public volatile String activeHeader = "7E0";

    public volatile boolean cancelled = false;

    /**
     * Raises the cap on VIN collection time in readVinUds from 8000 to 12000 ms.
     * Set to true only around the long multi-frame reads in readEcuE7Vin and the E4 probe, and set
     * back to false on every exit path of those blocks.
     * In extended mode, sendCommandAndRead waits longer after a prompt (900 instead of 600), and
     * an engine response alone no longer ends the read.
     */
    public volatile boolean extendedMode = false;

    /**
     * volatile makes each single read or write visible across threads; a compound update such as
     * an increment still needs the lock.
     * Scales the VIN timeouts: level 1 selects the short fast-help budgets, and each level above 1
     * adds 5500 ms to the configured collect time before clamping.
     * At 2 or above, readCommercialVin gets a 90 s deadline instead of 55 s, more address pairs, a
     * quick-try cap of 14 instead of 8, and a pass over the alternate DIDs.
     * Starts at 1; requestVin runs its ECU-specific scans only at level 2 or above, and at level 1
     * it reports VAN_SKIP_A1 instead.
     */
    public volatile int retryLevel = 1;

    /**
     * Upper-cased to form the key prefix in the eco_clu_cache preferences; when empty, no cached
     * sources are restored.
     * Keys the preference entries written by saveCacheToPrefs; while it is empty nothing is saved.
     */
    public volatile String clusterId = "";

    /**
     * While null, getConfigInt and getConfigString always return their fallbacks.
     */
    public volatile JSONObject config = null;

    public volatile boolean initialized = false;

    /**
     * Any of these three flags switches processCommandQueue from the JS queue to
     * takeQueuedResponse and adds an 80 ms pause after each RPM or speed request.
     */
    public volatile boolean dtcScanActive = false;

    public long lastDtcScanTime = 0L;

    public String lastDtcHeader = "";

    public final Object dtcLock = new Object();

    /**
     * While true, startPollingIfIdle does not start the polling thread.
     * The retry loop sets this to true itself just before reconnecting, and that also ends the
     * loop.
     */
    public volatile boolean sessionOpen = false;

    public volatile boolean sessionBusy = false;

    public volatile String detectedVin = "";

    public volatile boolean vinConfirmed = false;

    /**
     * Each probe group from here down (range, fuel, economy, tank, trip, odo, speed) keeps the
     * same fields: the chosen header and command, a candidate list, the current index, a failure
     * count and a found flag.
     * Volatile, so a write from one thread is visible to reads on other threads without locking.
     * queryModeWithFallbacks compares rangeHeader with its header, ignoring case, and checks
     * rangeDid for the prefixes "1003+" or "1001+1003+" to choose its search order.
     * rangeHeader and rangeDid remember where a range value came from. rangeDid may start with
     * "1003+" or "1001+1003+" to mark session switches, and resetRangeState clears both fields.
     */
    // 클러스터 배치에서 찾은 거리값 소스 (헤더 / DID)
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

    /**
     * Remembered tank source used by step 1 of runTankPlan. A "1003+" prefix on tankSourceRequest
     * requests the extended session.
     */
    // ══ 탱크 잔량 ══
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

    /**
     * readClusterBatch sets odoHeader and customSession only on an odometer hit, and there
     * customSession is always "22B002".
     * Set by readOdometerB002 on success and persisted there with customSession; readOdometer
     * tries this pair first and applies resolveValue to any odometer result only while it is
     * non-empty.
     * When non-empty, resolveValue reads the odometer through this header instead of returning its
     * fallback.
     */
    // ---- Odometer flow state ----
    public volatile String odoHeader = "";

    public volatile String odoCommand = "";

    /**
     * These four fields form the cursor for nextOdometerProbe: the header list, the header
     * position, the step within a header, and the finished flag.
     */
    public ArrayList<String> odoCandidates = null;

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

    /**
     * While this is true, a read failure in readLoop is only logged. It is not reported as a lost
     * connection.
     */
    public volatile boolean appResumed = false;

    public volatile boolean backgrounded = false;

    public long lastResumeTime = 0L;

    public boolean permissionsRequested = false;

    /** True while a Bluetooth permission request is outstanding; the GPS dialog waits for it. */
    // Guard: Bluetooth Nearby permission request in flight
    public boolean btPermissionPending = false;

    /**
     * Every thread starts with FALSE, so a flag set on one thread is never seen by the others.
     * Each thread starts with false, so a value set on one thread never shows up on another.
     * Per-thread guard for yieldToLive; initialValue supplies FALSE so the first get on any thread
     * is not null.
     * Each thread sees FALSE until it stores its own value.
     * Per-thread flag that starts as FALSE in every thread, so one thread setting it is never seen
     * by another.
     */
    public final ThreadLocal<Boolean> inCommand = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() { return false; }
    };

    public long lastNotifyTime = 0L;

    /**
     * Text of the last message notifyJS let through, after DATA: truncation, used to detect
     * repeats.
     */
    public volatile String lastNotifyMsg = "";

    /**
     * Last run time used by pulseVinDash as a throttle; zero lets the first call through.
     */
    public long lastSpeechTime = 0L;

    public final Object locationLock = new Object();

    public final Object pendingLock = new Object();

    /**
     * The reply buffer sendCommand clears before each write and polls until a completion rule
     * fires.
     * Buffer of the adapter's raw reply; the send loop looks here for ">" and error replies.
     */
    // Writes guarded by lock.
    public volatile String lastSpeechText = "";

    /**
     * runEcuRetryLoop clears this on every normal exit, whether it stopped on the limit, on a
     * break or on the loop condition.
     */
    public volatile boolean ecuRetrying = false;

    /**
     * takeQueuedResponse holds this while it scans and removes from commandQueue.
     * Guards commandQueue and commandPending together; the worker pops and reorders entries only
     * while holding it.
     * Guards commandQueue and commandPending as a pair; recoverFromBusFault clears both inside one
     * synchronized block.
     */
    public final Object queueLock = new Object();

    /**
   * enqueueCommand inserts at the front, nextCommand scans from the front, and resetSession clears
   * it under queueLock.
   */
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();

    public volatile boolean queueRunning = false;

    // ── STT ───────────────────────────────────────────────────────────────────
    // ── 음성 인식기 ──────────────────────────────────────────────────────────
    // ── Speech Recognition (Voice Command) ──────────────────────────────────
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
     * Bound to the main looper, so the location timeout tasks posted here run on the UI thread.
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    // ── Main thread handler (UI-safe callbacks) ──────────────────────────────
    // ════════════════════════════════════════════════════════════════════════
    // ===== MAIN THREAD HANDLER =============================================
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards lastCommandMillis and lastNotifyMsg in notifyJS.
     */
    public final Object frameLock = new Object();

    public volatile boolean frameBusy = false;

    /**
     * runVinProbe runs only when its generation argument equals this value, so a probe started for
     * an earlier connection does nothing.
     */
    // Bumped on each new connection attempt; stale attempts abort when it changes.
    public volatile int connectionGeneration = 0;

    /**
   * Holds the latest exception from connectSpp and is cleared at the start of each attempt.
   */
    public volatile Exception lastError = null;

    public JSONArray eventLog = new JSONArray();

    // ── Receivers ─────────────────────────────────────────────────────────────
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
            // Lets the activity read the picked image's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
            activity.resetToDefaultEcu();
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
            if (isNormalBatteryVoltage(v)) return v;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
   * poolKey, pendingCommands and authPoolExpiry change together under stateLock in clearAuthPool.
   */
    // State
    // ===== 상태 =====
    // ==================== STATE VARIABLES ====================
    public String poolKey = "";

    public String[] pendingCommands = null;

    /**
     * Raw-typed, so callers must cast the keys and values they read back.
     * A concurrent map, so threads can read and write it without outside locking; it is declared
     * raw, so keys and values are untyped.
     * Declared with raw generic types, so entries are untyped Objects and readers must cast.
     * Raw-typed map; any key and value type can be stored, so callers must cast when they read.
     * A concurrent map, so several threads can read and write it without outside locking.
     */
    // ── In-memory response cache
    public final ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();

    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * deliverNavLocationPermissionGranted clears this flag when it reports the permission result.
     */
    // Guard: GPS location dialog in flight
    // True while the fine location permission dialog is outstanding.
    public boolean gpsDialogShowing = false;

    /**
     * Throttles the GPS_WATCH:CB diagnostic in onNativeLocationChanged to at most one every 2000
     * ms.
     */
    public long lastGpsWatchLogTime = 0;

    /**
     * Which read plan 3 uses: 0 readBatteryVoltage, 1 readBatteryExtended with true, 2
     * readBatteryExtended with false; reaching 3 means every method was tried on every header.
     */
    public int batteryReadMethod = 0;

    /**
     * rangeDid keeps the whole request without the carriage return, e.g. "22B004", while matching
     * uses only its "B004" part; both range fields are set only when a candidate parses.
     */
    public volatile String rangeDid = "";

    public int rangeEcuIndex = 0;

    public int tripEcuIndex = 0;

    /**
     * Used as the index of the current ECU in candidateEcus during the speed scan.
     */
    public int errorCount = 0;

    /**
     * The C101 UDS path sets this to true, and the code here never sets it back to false.
     */
    public volatile boolean stopRequested = false;

    /**
     * Set to the current time whenever 010C or 010D is sent; 0 means neither has been sent yet.
     * Holds a wall-clock time in milliseconds rather than a duration: isLiveReady compares it with
     * currentTimeMillis, and zero means live polling is allowed at once.
     */
    public long elapsedMs = 0L;

    /**
     * Guards lastSpeechText; the session resets below clear it only while holding this lock.
     * Guards lastSpeechText; commandLock is held by sendCommand for the whole exchange, so only
     * one command is in flight.
     * Guards lastSpeechText. Each reader copies the text and clears it inside the same
     * synchronized block, so no chunk is read twice.
     * Guards lastSpeechText; every read and clear in the send wait loop takes this lock.
     * lock guards lastSpeechText, which collectFrames clears and reads as its capture buffer;
     * commandLock keeps a whole capture from interleaving with other holders of that lock.
     */
    // ── Threading ─────────────────────────────────────────────────────────────
    // Object dedicated to explicit synchronization
    // ── Response accumulation (shared between threads) ─
    public final Object lock = new Object();

    // Returns true if the reply is negative or invalid, whatever its format.
    public static boolean isNegativeResponse(String raw) {
        // Null or empty input counts as not negative, so a caller must test for an empty reply
        // separately.
        if (raw == null || raw.isEmpty()) return false;
        String c = normalizeResponse(raw);

        // 1. Negative Response Code (NRC)
        if (c.contains("7F0111")) return true;
        // Each check is a substring search over the whole compacted reply, and the first pattern
        // that matches returns true.
        if (c.contains("7F0112")) return true;
        if (c.contains("7F0122")) return true;
        // 7F followed by 22 is the UDS negative-response form for service 22; here it only counts
        // when a 7E8 or 7E9 header also appears in the reply.
        if ((c.contains("7F2211") || c.contains("7F2212") || c.contains("7F2278")) && (c.contains("7E8") || c.contains("7E9"))) return true;

        // 2. Headers 7E8 / 7E9
        if (c.contains("7E8") || c.contains("7E9")) return true;

        // 3. Physical 18DA headers
        if (c.contains("18DA")) return true;

        // Reached only when none of the patterns above matched.
        return false;
    }

    // Reads the file: up to 3 MB as read; above that decoded and recompressed as 45% JPEG.
    public static byte[] readFileBytes(MainActivity a, File f) throws IOException {
        // File.length returns 0 for a missing file, so a missing or empty file yields an empty
        // array and the file is never opened.
        long fl = f.length();
        if (fl <= 0) return new byte[0];
        // The limit is 3,000,000 bytes (decimal). A 2,500,000-byte file is read raw; a
        // 3,000,001-byte file is decoded as a bitmap.
        if (fl <= 3_000_000L) {
            // Cast seguro: fl ≤ 3 MB.
            int sz = (int) fl;
            byte[] buf = new byte[sz];
            try (FileInputStream fis = new FileInputStream(f)) {
                // Tolerates an early EOF: reads to the end of the file or up to the expected size.
                int off = 0;
                // read may return fewer bytes than asked for, so off advances until sz bytes have
                // been read or the stream ends.
                while (off < sz) {
                    int n = fis.read(buf, off, sz - off);
                    if (n < 0) break;
                    off += n;
                }
                // For example, if the file shrank to 1,000 bytes after its length was taken, the
                // 1,000 bytes that were read are copied into a new array of that size.
                if (off < sz) {
                    // Truncated: returns only what was read.
                    byte[] trimmed = new byte[off];
                    System.arraycopy(buf, 0, trimmed, 0, off);
                    buf = trimmed;
                }
            }
            // Both paths pass their bytes through compressForUpload, so the caller gets that
            // method's output and not the raw bytes.
            return compressForUpload(buf);
        }
        // Arquivo grande: decodifica e recomprime em JPEG.
        Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath());
        // decodeFile returns null when the file cannot be decoded as an image; that case yields an
        // empty array and not an exception.
        if (src == null) return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 45 of 100. The source bitmap is recycled straight after compression so its
        // pixel memory is released before the second pass.
        src.compress(Bitmap.CompressFormat.JPEG, 45, baos);
        src.recycle();
        return compressForUpload(baos.toByteArray());
    }

    /**
     * Returns a value in the range 0.5 to 220, or null. The reply is rejected first by the
     * supported-PID check, then by the identifier list. The payload then comes from the
     * reassembled frames, or failing that from the hex digits after 62 plus the identifier in the
     * raw text.
     */
    public static Double parseSensorValue(String respRaw, String idUpper) {
        if (respRaw == null || idUpper == null) return null;

        String supported = parseSupportedPids(respRaw);
        // A non-empty supported-PID result means the reply is a support bitmap and not a
        // measurement, so no value is read from it.
        if (supported != null && !supported.isEmpty()) return null;
        // Identifiers in this list, and any identifier for which isValidPidCode holds, always
        // return null before any payload is examined.
        if ("C102".equals(idUpper) || "C103".equals(idUpper) ||
            "F401".equals(idUpper) || "F400".equals(idUpper) ||
            "B001".equals(idUpper) || "B00C".equals(idUpper) ||
            "B010".equals(idUpper) || "0100".equals(idUpper) ||
            "0101".equals(idUpper) || "0102".equals(idUpper) ||
            "0103".equals(idUpper) || isValidPidCode(idUpper) ||
            "0104".equals(idUpper) || "01A0".equals(idUpper) ||
            "01A1".equals(idUpper) || "0103".equals(idUpper) ||
            "0105".equals(idUpper) || "0106".equals(idUpper) ||
            "019F".equals(idUpper) ||
            "BC05".equals(idUpper) || "BC06".equals(idUpper) || "BC07".equals(idUpper) ||
            "2B11".equals(idUpper) || "2B04".equals(idUpper) || "2B05".equals(idUpper) ||
            "2B02".equals(idUpper) || "2B10".equals(idUpper) || "2B03".equals(idUpper) ||
            "F407".equals(idUpper)) {
            return null;
        }

        // The text fallback below runs only when frame reassembly and payload extraction give no
        // bytes.
        byte[] data = extractPayload(reassembleFrames(respRaw), idUpper);
        if (data.length == 0) {
            // No payload: tries to extract the bytes after 62+DID from the raw text.
            if (hasIsoTpFrames(respRaw)) return null;
            String cleaned = cleanResponseText(respRaw)
                .replace(" ", "")
                .replace("\r", "")
                .replace("\n", "")
                .toUpperCase(Locale.US);
            String udsPrefix = "62" + idUpper;
            int msgIdx = cleaned.indexOf(udsPrefix);
            // If 62 plus the identifier is not found, the whole cleaned text is used. For example,
            // cleaned "7E80562C1010A14" with id C101 gives rawHex "0A14".
            String rawHex = (msgIdx >= 0) ? cleaned.substring(msgIdx + udsPrefix.length()) : cleaned;
            rawHex = rawHex.replaceAll("[^0-9A-F]", "");
            if (rawHex.length() < 2 || isEmptyOrNegativeResponse(rawHex)) return null;
            // A hex string of odd length drops its last digit: length 5 makes 2 bytes, because the
            // loop stops after ci = 2.
            byte[] candidate = new byte[rawHex.length() / 2];
            try {
                for (int ci = 0; ci < rawHex.length() - 1; ci += 2)
                    candidate[ci / 2] = (byte) Integer.parseInt(rawHex.substring(ci, ci + 2), 16);
            } catch (Exception e) { return null; }
            data = candidate;
        }
        if (data.length == 0) return null;

        // GUARD: a reply whose bytes are all 0x00, 0xFF or 0xAA carries no real data.
        {
            // A byte counts as real unless it is 0x00, 0xFF or 0xAA. For example, {FF, AA, 00} has
            // no real byte and returns null, while {FF, 12} passes.
            int validBytes = 0;
            for (int bi = 0; bi < data.length; bi++) {
                int bv = data[bi] & 0xFF;
                if (bv != 0x00 && bv != 0xFF && bv != 0xAA) validBytes++;
            }
            if (validBytes == 0) return null;
        }

        // C101 needs at least 6 bytes, and bytes 4 and 5 form a big-endian word. For example,
        // 0x1F, 0x40 gives 0x1F40 = 8000, which returns 80.0.
        if ("C101".equals(idUpper)) {
            if (data.length > 5) {
                // 0x6400 is discarded
                int t = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
                if (t == 0x6400) return null;
                // Here 0x0000 and 0xFFFF give 0.0, whereas the general loop below skips those two
                // words.
                if (t == 0x0000 || t == 0xFFFF) return 0.0;
                double temp = t / 100.0; // byte4=MSB, byte5=LSB ÷100
                // A result outside 0 to 220 falls through to null.
                if (temp >= 0 && temp <= 220) return temp;
            }
            return null;
        }

        // Other identifiers scan non-overlapping big-endian byte pairs from the start and return
        // the first value that passes every filter; an odd trailing byte is ignored.
        for (int i = 0; i + 1 < data.length; i += 2) {
            int val = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            if (val == 0x0000 || val == 0xFFFF) continue;
            // Valores sentinela ignorados: 0x3000 (12288) e 0xBE30 (48688)
            if (val == 0x3000) continue;
            if (val == 0xBE30) continue;
            // The value is read in tenths first and in hundredths if that exceeds 250. For
            // example, 0x01F4 = 500 gives 50.0, and 0x2710 = 10000 gives 1000.0, which is reread
            // as 100.0.
            double num = val / 10.0;
            if (num > 250) num = val * 0.01;
            // Faixa 122.5–123.2 descartada
            if (num >= 122.5 && num <= 123.2) continue;
            // A value below 0.5 or above 220 also moves on to the next pair.
            if (num >= 0.5 && num <= 220) return num;
            continue;
        }
        return null;
    }

    // Checks whether the reply holds real OBD/UDS data (41xx, 4902, or 62 with known DIDs).
    public static boolean isSupportedResponse(String raw) {
        // The result depends only on substrings of the compacted text; empty text gives false.
        String c = normalizeResponse(raw);
        if (c.isEmpty()) return false;
        // Matches mode 01 positive replies for PIDs 00, 0C, 0D and 2F, the mode 09 PID 02 reply,
        // and the listed 62 replies. The last clause accepts 62 and an identifier anywhere in the
        // text, not only side by side.
        return c.contains("4100") || c.contains("410C") || c.contains("410D") ||
               c.contains("412F") || c.contains("4902") ||
               c.contains("62F190") || c.contains("62F18C") || c.contains("62F802") ||
               c.contains("62F1A0") || c.contains("62F40C") || c.contains("62F40D") || c.contains("62F42F") ||
               (c.contains("62") && (c.contains("F190") || c.contains("F18C") || c.contains("F802")));
    }

    // ── Bluetooth permissions ─────────────────────────────────────────────────
    public static void requestBluetoothPermissions(MainActivity a) {
        // Deferred while the GPS location dialog is open.
        if (a.gpsDialogShowing) {
            Log.d("ECO_OBD", "BT nearby dialog blocked ??GPS location dialog in flight");
            // Nothing is queued here, so the caller must call again once gpsDialogShowing is
            // false.
            a.notifyJS("BT_PERM:DEFER:GPS");
            return;
        }

        // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions; on older
        // versions the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<String> needed = new ArrayList<>();
            if (a.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (a.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_SCAN);
            // Only the missing permissions are asked for. When both are already granted,
            // btPermissionPending is left as it was.
            if (!needed.isEmpty()) {
                // The flag is set before the request is issued, so it is already true by the time
                // the request goes out.
                a.btPermissionPending = true;
                a.requestPermissions(needed.toArray(new String[0]), 1001);
            }
        }
    }

    // ── Module headers ──────────────────────────────────────────────────────────
    public static boolean isModuleHeader(String header) {
        if (header == null) return false;
        // Trimming and uppercasing let " 7e6 " match. Only the listed headers return true; others
        // such as 7E0 or 7E8 return false.
        String h = header.trim().toUpperCase(Locale.US);
        if ("7E6".equals(h) || "7EA".equals(h)) return true;
        if ("7D0".equals(h) || "7D1".equals(h) || "7D2".equals(h) || "7D3".equals(h) || "7D4".equals(h)
                || "7D5".equals(h) || "7D6".equals(h) || "7A0".equals(h) || "7A1".equals(h)
                || "7B0".equals(h) || "7B1".equals(h) || "780".equals(h) || "7C4".equals(h)
                || "7C5".equals(h)) return true;
        return "7C6".equals(h) || "7B3".equals(h) || "7C7".equals(h);
    }

    // 3-byte value ÷10: from the last 6 digits, or the largest plausible one in the leading windows.
    public static Double parseMileage(String asc) {
        // Fewer than 6 hex digits returns null, so the length check that follows always passes.
        if (asc == null || asc.length() < 6) return null;
        Double strictVal = null;
        if (asc.length() >= 6) {
            // The last 6 digits are read as a 24-bit value in tenths. For example, a string ending
            // "01E240" = 123456 gives 12345.6, which is kept only if isPlausibleRawValue accepts
            // it.
            strictVal = Long.parseLong(asc.substring(asc.length() - 6), 16) / 10.0;
            if (!isPlausibleRawValue(strictVal)) strictVal = null;
        }

        // Windows start at even offsets from 0 to min(length - 6, 12). For example, a 10-digit
        // string checks offsets 0, 2 and 4.
        int maxOffset = Math.min(asc.length() - 6, 12);
        Double bestVal = null;
        for (int i = 0; i <= maxOffset; i += 2) {
            int a = Integer.parseInt(asc.substring(i, i + 2), 16);
            int b = Integer.parseInt(asc.substring(i + 2, i + 4), 16);
            // Windows that begin with the byte pairs E0 00 or 10 E2 are skipped.
            if (a == 0xE0 && b == 0x00) continue;
            if (a == 0x10 && b == 0xE2) continue;
            double v = Long.parseLong(asc.substring(i, i + 6), 16) / 10.0;
            if (isPlausibleRawValue(v) && (bestVal == null || v > bestVal)) {
                bestVal = v;
            }
        }
        if (strictVal != null && bestVal != null && bestVal > strictVal * 1.15 + 800) {
            return strictVal;
        }
        // Whenever strictVal is set it is returned, so bestVal, the largest plausible window,
        // matters only when the tail value is not plausible.
        return strictVal != null ? strictVal : bestVal;
    }

    /**
     * Resets and configures the adapter in a fixed order. The first timeout is initMs clamped to
     * 1800–4500 ms, so 1000 becomes 1800 and 6000 becomes 4500. Each reply is checked only for the
     * text ELM.
     */
    public static void initElm327(MainActivity a, int initMs) {
        String resp = a.sendCommand("ATZ;ATE0\r", "ELM", Math.min(Math.max(initMs, 1800), 4500));
        Log.d("ECO_OBD", "ATZ;ATE0 \u2192 " + resp.replace("\r\n", " "));
        // If the combined reset does not answer with ELM, the code falls back to ATD, then the
        // ATWS warm start, then separate ATZ and ATE0 commands, with short sleeps in between.
        if (!resp.toUpperCase().contains("ELM")) {
            a.notifyJS("STATUS:VLINK_ANDROID_RECOVERY:ELM");
            a.sendCommand("ATD\r", "OK", 600);
            sleepMillis(150);
            a.sendCommand("ATWS\r", "ELM", 2000);
            sleepMillis(200);
            resp = a.sendCommand("ATZ\r", "ELM", 2800);
            a.sendCommand("ATE0\r", "OK", 700);
        }
        String ati = a.sendCommand("ATI\r", "ELM", 800);
        Log.d("ECO_OBD", "ATI \u2192 " + ati.replace("\r\n", " "));
        // Sends the adapter version to the page
        String atiClean = ati.replace("\r", " ").replace("\n", " ").replace(">", "").trim();
        // The adapter identity text is flattened to one line, stripped of prompt characters and
        // cut to 96 characters before it goes to the web layer.
        if (!atiClean.isEmpty()) a.notifyJS("STATUS:ATI=" + (atiClean.length() > 96 ? atiClean.substring(0, 96) : atiClean));
        a.sendCommand("ATFE\r", "OK", 300);
        // A second full reset is tried if resp still lacks ELM. The status reported next is OK or
        // WAIT, based on the last reset reply.
        if (!resp.toUpperCase().contains("ELM")) {
            resp = a.sendCommand("ATZ\r", "ELM", 2800);
            a.sendCommand("ATE0\r", "OK", 600);
        }
        a.notifyJS("STATUS:ATZ="+(resp.toUpperCase().contains("ELM")?"OK":"WAIT"));
        // ATL0 and ATS0 turn off linefeeds and spaces so replies arrive as compact hex; ATH1 keeps
        // CAN headers such as 7E8 in the replies.
        a.sendCommand("ATL0\r", "OK", 350);
        a.sendCommand("ATS0\r", "OK", 350);
        // ATAL = habilita mensagens longas.
        a.sendCommand("ATAL\r", "OK", 300);
        a.sendCommand("ATH1\r", "OK", 350);
        a.sendCommand("ATAT1\r", "OK", 350);
        // The response timeout comes from the config value stored under key "62".
        a.sendCommand("ATST" + a.getConfigString("62") + "\r", "OK", 350);
    }

    // ── Parse raw PID data → bytes ─────────────────────────────────────────────
    // Returns the bytes after the PID code (at least 3).
    // Spaced format:          "41 0D 00"
    // Format with CAN header: "7E8 03 41 0D 00"
    // Packed format:          "410D00"
    // Multi-line: each line is evaluated on its own
    public static int[] parseDataBytes(String asc, String pidHex) {
        if (asc == null || pidHex == null) return null;
        String pidSpaced = pidHex.replaceAll("[^0-9A-F]", "").toUpperCase(Locale.US);
        String pidNoAdapter = pidSpaced;
        // A four-digit PID that starts with 0 is shortened, for example 010D becomes 10D. A token
        // then matches if it equals the short form or the short form with a leading 0.
        if (pidNoAdapter.length() == 4 && pidNoAdapter.startsWith("0")) {
            pidNoAdapter = pidNoAdapter.substring(1);
        }

        // Lines are tried in order, and the first line that yields at least 3 bytes wins. Blank
        // lines, OK lines and lines containing STOPPED are skipped.
        String[] responseLines = asc.split("[\\r\\n]+");
        for (String line : responseLines) {
            line = line.trim().toUpperCase(Locale.US);
            if (line.isEmpty() || line.equals("OK") || line.contains("STOPPED")) continue;

            // Splitting on colons as well as whitespace turns multi-frame labels such as "0:" into
            // separate tokens.
            String[] toks      = line.split("[\\s:]+");
            int      pidIdxSp  = -1;

            // ── Format 1: spaced tokens ("41 0D 00") or with a CAN header ("7E8 03 41 0D 00")
            for (int idx = 0; idx < toks.length; idx++) {
                String ht = toks[idx].replaceAll("[^0-9A-F]", "");
                if ((pidNoAdapter.equals(ht) || ("0" + pidNoAdapter).equals(ht))) {
                    pidIdxSp = idx;
                    break;
                }
            }

            List<Integer> collected = new ArrayList<>();

            if (pidIdxSp >= 0) {
                int startIdx = pidIdxSp + 1;
                if (startIdx < toks.length) {
                    String t0 = toks[startIdx].replaceAll("[^0-9A-F]", "");
                    // A one-digit token, or 08, directly after the PID is treated as a length byte
                    // and skipped.
                    if (t0.length() == 1 ||
                        "08".equals(t0) ||
                        "8".equals(t0)) {
                        startIdx = pidIdxSp + 2;
                    }
                }
                for (int idx = startIdx; idx < toks.length; idx++) {
                    String ht = toks[idx].replaceAll("[^0-9A-F]", "");
                    // A two-digit token gives one byte, and a longer even-length token is split
                    // into pairs; odd-length tokens are dropped.
                    if (ht.length() == 2) {
                        try { collected.add(Integer.parseInt(ht, 16)); } catch (Exception ignored) {}
                    } else if (ht.length() > 2 && ht.length() % 2 == 0) {
                        for (int i = 0; i + 2 <= ht.length(); i += 2) {
                            try { collected.add(Integer.parseInt(ht.substring(i, i + 2), 16)); } catch (Exception ignored) {}
                        }
                    }
                }
            } else {
                // ── Format 2: packed without spaces; reads up to 8 bytes after the PID
                String compact = line.replaceAll("[^0-9A-F]", "");
                int pos = compact.indexOf(pidNoAdapter);
                // At least 4 hex digits must follow the PID. An 8 digit directly after it is
                // skipped, and at most 8 bytes are read.
                if (pos >= 0 && compact.length() >= pos + pidNoAdapter.length() + 4) {
                    int dataStart = pos + pidNoAdapter.length();
                    if (dataStart < compact.length() && compact.charAt(dataStart) == '8') dataStart++;
                    for (int i = dataStart; i + 2 <= compact.length() && collected.size() < 8; i += 2) {
                        try { collected.add(Integer.parseInt(compact.substring(i, i + 2), 16)); }
                        catch (Exception ignored) { break; }
                    }
                }
            }

            // A line with fewer than 3 bytes moves on to the next line; if no line qualifies, the
            // method returns null.
            if (collected.size() >= 3) {
                int[] result = new int[collected.size()];
                for (int i = 0; i < collected.size(); i++) result[i] = collected.get(i);
                return result;
            }
        }
        return null;
    }

    public static boolean isBrakeRequest(String cmd) {
        // Null becomes empty text and returns false. The check matches the marker anywhere in the
        // command, or the exact text 22C101 after carriage returns and outer spaces are removed.
        String c = cmd == null ? "" : cmd.replace("\r", "").trim().toUpperCase(Locale.US);
        return c.contains("__BRAKE_UDS22__#7D1#C101") || c.equals("22C101");
    }

    // Temperature in the first byte after 62+DID: A-40 °C, range -40..125.
    public static Integer parseUdsTemperature(String atRaw, String dataIdHex) {
        if (atRaw == null || dataIdHex == null) return null;
        // These three identifiers always return null.
        if ("F462".equals(dataIdHex) || "0105".equals(dataIdHex) || "E001".equals(dataIdHex)) return null;

        // Spaces and line breaks are removed before the search, so the prefix is found even across
        // wrapped lines.
        String resp = atRaw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        String prefix = "62" + dataIdHex;
        int idx = resp.indexOf(prefix);
        if (idx < 0) return null;

        String data = resp.substring(idx + prefix.length()).replaceAll("[^0-9A-F]", "");
        if (data.length() < 2) return null;

        try {
            int A = Integer.parseInt(data.substring(0, 2), 16);
            int tempInt = A - 40;
            // Accepted raw bytes run from 0 to 165, which gives -40 to 125 °C. For example, 0x5A =
            // 90 gives 50.
            if (tempInt >= -40 && tempInt <= 125 && A < 254)
                return tempInt;
        } catch (Exception ignored) {}
        return null;
    }

    // Extracts the temperature of PID 0105.
    // Example reply: "41057640" A=0x76=118 → A-40=78 °C.
    public static Integer parseCoolantTemp(String raw) {
        if (raw == null) return null;
        String b = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        int idx = b.indexOf("4105");
        if (idx < 0) return null;
        String data = b.substring(idx + 4).replaceAll("[^0-9A-F]", "");
        if (data.length() < 2) return null;
        try {
            int A = Integer.parseInt(data.substring(0, 2), 16);
            int temp = A - 40;
            // Uses the same rule as the UDS temperature: a first data byte of 0 to 165 maps to -40
            // to 125 °C.
            return (temp >= -40 && temp <= 125 && A < 254) ? temp : null;
        } catch (Exception e) { return null; }
    }

    public static void requestLocationFix(MainActivity a) {
        a.requestNativeLocationFix();
    }

    // UDS control/write services; null or short input counts as known.
    public static boolean isKnownUdsService(String data) {
        // Null input or input shorter than two characters returns true. Only the first two
        // characters are compared, and only in uppercase, so "2e" would not match.
        if (data == null || data.length() < 2) return true;
        String sid = data.substring(0, 2);
        return "10".equals(sid) || "11".equals(sid) || "14".equals(sid) ||
               "27".equals(sid) || "2E".equals(sid) || "2F".equals(sid) ||
               "31".equals(sid) || "3E".equals(sid) || "28".equals(sid) ||
               "85".equals(sid);
    }

    public static final String[][] TIRE_PIDS = {
        {"tire_fl", "220600\r"}, {"tire_fr", "220601\r"}, {"tire_rl", "220602\r"}, {"tire_rr", "220603\r"}
    };

    /**
     * Written by opsHttpJson whenever a silhouette image arrives, either as raw bytes or inside a
     * JSON wrapper. Volatile, so other threads see the latest data URL without taking stateLock.
     */
    public volatile String silhouetteDataUrl = "";

    public String[] pollCommands = null;

    public volatile boolean sessionActive = false;

    public volatile boolean pollingPaused = false;

    public volatile String lastCommandSent = "";

    public int pollIndex = 0;

    public volatile boolean deepScanActive = false;

    public long lastSuccessTs = 0L;

    public long lastReadDuration = 0L;

    /**
     * Guards poolKey and authPoolExpiry, which verifySharePin reads together to pick the pending
     * expiry.
     * Guards poolKey, pendingCommands and authPoolExpiry, which isPendingPoolMember reads together
     * as one snapshot.
     * Guards poolKey, pendingCommands and authPoolExpiry together, so storePendingPool publishes
     * all three as one update.
     */
    // Auth pool state
    public final Object stateLock = new Object();

    public String pendingStatus = null;

    /**
     * Never throws: every early rejection, HTTP failure and caught exception is turned into a JSON
     * string whose "ok" is false and whose "error" is one of METHOD, PATH, NO_SERVER, HTTPS_ONLY,
     * BODY_TOO_LARGE, HTTP_<status> or NETWORK.
     */
    public static String opsHttpJson(MainActivity activity, String method, String path, String body, String authToken) {
        JSONObject out = new JSONObject();
        HttpURLConnection conn = null;
        try {
            // A null method defaults to GET; any verb other than GET or POST is refused before a
            // connection is opened.
            String verb = method != null ? method.trim().toUpperCase(Locale.US) : "GET";
            if (!"GET".equals(verb) && !"POST".equals(verb)) {
                out.put("ok", false);
                out.put("error", "METHOD");
                return out.toString();
            }
            if (!isAllowedApiPath(path)) {
                out.put("ok", false);
                out.put("error", "PATH");
                return out.toString();
            }
            String base = activity.loadPinApiHost();
            if (base == null || base.isEmpty()) {
                out.put("ok", false);
                out.put("error", "NO_SERVER");
                return out.toString();
            }
            String url = base.replaceAll("/$", "") + path.trim();
            if (!url.toLowerCase(Locale.US).startsWith("https://")) {
                out.put("ok", false);
                out.put("error", "HTTPS_ONLY");
                return out.toString();
            }
            // The query string is dropped before the route is compared, so
            // "/api/v1/ops/session-capture?id=1" still gets the larger limit.
            String route = path.trim().split("\\?", 2)[0];
            // session captures may carry a much larger payload
            int maxBody;
            if ("POST".equals(verb) && "/api/v1/ops/session-capture".equals(route)) {
                maxBody = 2500000;
            } else {
                maxBody = 600000;
            }
            // The limit counts Java characters, not encoded bytes, so a body of multi-byte UTF-8
            // text can send more bytes than maxBody. A GET body is never checked because it is
            // never sent.
            if ("POST".equals(verb) && body != null && body.length() > maxBody) {
                out.put("ok", false);
                out.put("error", "BODY_TOO_LARGE");
                return out.toString();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The hostname verifier is replaced only when shouldPin accepts the URL; the HTTPS
            // check above means the cast normally succeeds.
            if (EcoSslPinVerifier.shouldPin(url)) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(EcoSslPinVerifier.pinnedHostnameVerifier());
                }
            }
            conn.setRequestMethod(verb);
            // Timeouts are in milliseconds, longer for POST so that large session captures have
            // time to upload and be answered.
            conn.setConnectTimeout("POST".equals(verb) ? 15000 : 12000);
            conn.setReadTimeout("POST".equals(verb) ? 45000 : 15000);
            boolean silhouetteFile = "GET".equals(verb)
                && "/api/v1/vehicle/silhouette/file".equals(path.trim().split("\\?", 2)[0]);
            if (silhouetteFile) {
                conn.setRequestProperty("Accept", "image/jpeg,image/png,*/*");
            } else {
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            // The Authorization header is left off entirely when no bearer token can be resolved.
            String bearer = activity.resolveOpsBearer(authToken);
            if (bearer != null && !bearer.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer ".concat(bearer));
            }
            if ("POST".equals(verb)) {
                conn.setDoOutput(true);
                // A null POST body is sent as "{}" so the server always receives a JSON object.
                byte[] payload = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            // getResponseCode sends the request. Non-2xx replies are read from the error stream,
            // which may be null, and that leaves the text empty.
            int code = conn.getResponseCode();
            InputStream in;
            if (code < 200 || code >= 300) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }

            if (silhouetteFile && code >= 200 && code < 300 && in != null) {
                // read the image at most 250000 bytes; a larger image is refused, a failed read gives
                // no bytes
                byte[] fileBytes = null;
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int total = 0;
                    while (true) {
                        int read = in.read(chunk);
                        if (read <= 0) {
                            fileBytes = buffer.toByteArray();
                            break;
                        }
                        total += read;
                        if (total > 250000) {
                            out.put("status", code);
                            out.put("ok", false);
                            out.put("error", "FILE_TOO_LARGE");
                            return out.toString();
                        }
                        buffer.write(chunk, 0, read);
                    }
                } catch (Exception ignored) {
                    fileBytes = null;
                }

                String mime = detectImageMimeType(fileBytes);
                // The raw-image path needs a recognised MIME type and at least 32 bytes. It
                // returns at once with the base64 data both in the body and in silhouetteDataUrl.
                if (mime != null && fileBytes != null && fileBytes.length >= 32) {
                    String encoded = Base64.encodeToString(fileBytes, Base64.NO_WRAP);
                    activity.silhouetteDataUrl = "data:" + mime + ";base64," + encoded;
                    JSONObject fileBody = new JSONObject();
                    fileBody.put("ok", true);
                    fileBody.put("mime", mime);
                    fileBody.put("stored", true);
                    fileBody.put("bytes", fileBytes.length);
                    fileBody.put("data", encoded);
                    out.put("status", code);
                    out.put("body", fileBody);
                    out.put("ok", true);
                    Log.i("ECO_OBD",
                        "opsHttpJson GET silhouette file status=" + code + " bytes=" + fileBytes.length);
                    return out.toString();
                }
                // A reply that is not an image may be a JSON object. Its "ok" defaults to true
                // when absent, and the activity's data URL is only replaced when "data" is longer
                // than 80 characters and "mime" starts with "image/". A parse failure falls
                // through to the generic handling below.
                if (fileBytes != null && fileBytes.length >= 8) {
                    String json = new String(fileBytes, StandardCharsets.UTF_8).trim();
                    if (json.startsWith("{")) {
                        // the server may answer with a JSON wrapper holding base64 image data
                        try {
                            JSONObject jsonBody = new JSONObject(json);
                            out.put("status", code);
                            out.put("body", jsonBody);
                            boolean bodyOk = jsonBody.optBoolean("ok", true);
                            out.put("ok", bodyOk);
                            String data = jsonBody.optString("data", "");
                            String dataMime = jsonBody.optString("mime", "image/jpeg");
                            if (data.length() > 80 && dataMime.startsWith("image/")) {
                                activity.silhouetteDataUrl = "data:" + dataMime + ";base64," + data;
                            }
                            Log.i("ECO_OBD",
                                new StringBuilder("opsHttpJson GET silhouette json status=")
                                    .append(code).append(" ok=").append(bodyOk).toString());
                            return out.toString();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            String text;
            if (in != null) {
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks and the lines are joined with no separator, which
                // does not change the meaning of JSON text.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                text = builder.toString().trim();
            } else {
                text = "";
            }

            out.put("status", code);
            boolean httpOk = code >= 200 && code < 300;
            // Text that looks like JSON but fails to parse is kept as "bodyText" rather than
            // raising an error.
            if (text.startsWith("{")) {
                try {
                    out.put("body", new JSONObject(text));
                } catch (Exception e) {
                    out.put("bodyText", text);
                }
            } else if (text.startsWith("[")) {
                try {
                    out.put("body", new JSONArray(text));
                } catch (Exception e) {
                    out.put("bodyText", text);
                }
            } else if (!text.isEmpty()) {
                out.put("bodyText", text);
            }

            boolean bodyOk = true;
            // optJSONObject is null when the body is an array, so only an object body with an "ok"
            // key can turn a 2xx reply into a failure.
            if (out.has("body") && out.optJSONObject("body") != null && out.optJSONObject("body").has("ok")) {
                bodyOk = out.optJSONObject("body").optBoolean("ok", true);
            }
            // For example, status 200 with body {"ok":false} gives "ok" false but no "error" key,
            // since that key is only added for non-2xx statuses.
            out.put("ok", httpOk && bodyOk);
            if (!httpOk) {
                out.put("error", "HTTP_" + code);
            }
            // Only the route is logged, so the query parameters do not reach the log.
            Log.i("ECO_OBD",
                new StringBuilder().append("opsHttpJson ").append(verb).append(" ")
                    .append(path.split("\\?", 2)[0]).append(" status=").append(code)
                    .append(" ok=").append(out.optBoolean("ok")).toString());
            return out.toString();
        } catch (Exception e) {
            Log.w("ECO_OBD", "opsHttpJson failed path=" + path, e);
            try {
                out.put("ok", false);
                out.put("error", "NETWORK");
                out.put("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
            return out.toString();
        } finally {
            // Runs on every return after the connection is opened; the early rejections return
            // while conn is still null.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns null when resp or pid is null, when pid is shorter than four characters, or when no
     * "62"+pid reply with hex payload is found in the compacted response. Otherwise it returns the
     * isPlausiblePercent value closest to 50.
     */
    public static Double decodePercentForPid(String resp, String pid) {
        Double best = null;
        if (resp != null && pid != null && pid.length() >= 4) {
            Matcher matcher = Pattern.compile("62" + pid.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
                .matcher(normalizeResponse(resp));
            if (matcher.find()) {
                String payload = matcher.group(1);
                if (payload != null && payload.length() >= 2) {
                    String hex = payload.toUpperCase().replaceAll("[^0-9A-F]", "");
                    if (hex.length() >= 2) {
                        // Each reading starts at its offset: the single-byte reading is the byte
                        // there and the two-byte reading the two bytes from there. For hex
                        // "1234AB" the offsets are 2, 4 and 0, giving "34", "AB" and "12", and
                        // "34AB" and "1234".
                        int[] offsets = {Math.max(0, hex.length() - 4), Math.max(0, hex.length() - 2), 0};
                        double bestDistance = 999.0;
                        // try several byte positions and scalings; keep the plausible value closest to 50
                        for (int k = 0; k < 3; k++) {
                            int offset = offsets[k];
                            if (offset < hex.length()) {
                                String tail = hex.substring(offset);
                                if (tail.length() >= 2) {
                                    // Single-byte scalings: raw 0x80 = 128 gives 64.0, 128.0 and
                                    // about 50.2. If all three pass isPlausiblePercent, 50.2 wins
                                    // with a distance of 0.2.
                                    double raw = Integer.parseInt(tail.substring(0, 2), 16);
                                    double[] candidates = {raw * 0.5, raw, raw / 2.55};
                                    for (int c = 0; c < 3; c++) {
                                        double value = candidates[c];
                                        if (isPlausiblePercent(value)) {
                                            double distance = Math.abs(value - 50.0);
                                            // The comparison is strict, so on equal distances the
                                            // value found first is kept, and repeated tails never
                                            // replace an earlier choice.
                                            if (best == null || distance < bestDistance) {
                                                best = value;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                                if (tail.length() >= 4) {
                                    double raw = Integer.parseInt(tail.substring(0, 4), 16);
                                    // Two-byte scalings: raw 0x01F4 = 500 gives 50.0, 5.0 and 2.5,
                                    // so 50.0 is chosen at distance zero if it is plausible.
                                    double[] candidates = {raw / 10.0, raw / 100.0, raw * 0.5 / 100.0};
                                    for (int c = 0; c < 3; c++) {
                                        double value = candidates[c];
                                        if (isPlausiblePercent(value)) {
                                            double distance = Math.abs(value - 50.0);
                                            if (best == null || distance < bestDistance) {
                                                best = value;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Carriage returns and surrounding spaces are removed and case is ignored, so "010c\r"
     * matches. A null command never matches.
     */
    public static boolean isRpmOrSpeedCommand(String cmd) {
        String normalized = "";
        if (cmd != null) {
            normalized = cmd.replace("\r", "").trim().toUpperCase(Locale.US);
        }
        return normalized.equals("010C") || normalized.equals("010D");
    }

    /**
     * Pairs an ECU header with its payload string. Nulls become empty strings, so readers never
     * see null; parseEcuResponses uses "" as the header when the reply names none.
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
     * Stamped whenever a satellite fix is forwarded, despite its name; the 3-second request
     * throttle and the 30-second network-fix suppression both measure from it, and zero means no
     * satellite fix has been sent yet.
     */
    public long connectStartMillis = 0L;

    /**
     * Read by startPollingIfIdle; polling only starts while this is true.
     * readLoop runs only while this is true. The loop clears it itself when a read fails while
     * initializing, vinBusy and appResumed are all false.
     * Together with sessionOpen, this gates runEcuRetryLoop: rounds run only while running2 is
     * true and sessionOpen is false, and both are checked again after each sleep.
     * When false, enqueueCommand drops every command without queueing it.
     * Checked by runVinProbe and by the VIN probe loop in onEcuLink before each step, so clearing
     * it stops those sequences at their next check.
     * Checked before each detection stage and target; once it is false, detectEcu and findUdsLink
     * return an empty string at the next check.
     * Both flags are volatile so that changes from another thread are seen; the loops check them
     * before each probe and inner request.
     * The VIN loops stop when this is false, and sendCommand writes to btOutput only while it is
     * true.
     * Keeps processCommandQueue looping; once this is false the loop leaves at its next check, and
     * an exception ends the loop only when this is false.
     * Gates yieldToLive, pulseDtcDash and pulseVinDash, which return at once while it is false;
     * volatile so a change made on another thread is seen.
     * Marks an active diagnostic session. onPause reads it to choose between starting timers and
     * pausing the WebView.
     * readVinLight does nothing while this is false and stops between steps once it turns false.
     */
    public volatile boolean running2 = false;

    /**
     * Time of the last message notifyJS let through; read and written only under frameLock in the
     * code shown.
     */
    public long lastCommandMillis = 0L;

    // Guards against starting the polling thread more than once.
    public volatile boolean bgPollStarted = false;

    /**
     * Once true, no further scan steps run and every poll reports SPD_DONE:FAIL.
     */
    public volatile boolean busy = false;

    /**
     * A plain HashMap, unlike responseCache, so it has no built-in handling of concurrent access.
     * Maps an emission key such as dpf_soot to "header|[1003+]DID" for the last request that
     * produced a parsed value.
     */
    // Emission scan state
    public final HashMap cacheByHeader = new HashMap();

    /**
   * Ordered candidate ECU headers for the emission scan, built when null and rebuilt when a scan
   * restarts.
   */
    public ArrayList<String> ecuList   = null;

    /**
   * Row index into dpfPidTable for the emission scan.
   */
    public int counter = 0;

    /**
   * Despite its name, this indexes ecuList, not the PID table.
   */
    public int emissionPidIndex = 0;

    /**
     * Needs a PID of at least 4 characters and a "62"+PID match in the normalized reply, then
     * reads the hex run after it. Example with data "00FA": the single-byte reading is 250, tenths
     * give 25.0 and hundredths give 2.5. If all three pass isPlausibleTemperature, 25.0 wins
     * because it is nearest 25. A tie keeps the earlier reading, because the comparison is strict.
     */
    public static Double parseTemperature(String resp, String pid) {
        if (resp == null || pid == null || pid.length() < 4) return null;
        Matcher m = Pattern
            .compile("62" + pid.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
            .matcher(normalizeResponse(resp));
        if (!m.find()) return null;
        
        String data = m.group(1);
        if (data == null || data.length() < 2) return null;
        
        data = data.toUpperCase().replaceAll("[^0-9A-F]", "");
        
        if (data.length() < 2) return null;
        
        // Several encodings are tried; the one closest to 25 degrees wins.
        Double bestValue = null;
        
        // Interp 1: single byte
        if (data.length() >= 2) {
            // Uses the last byte of the run, not the first, so trailing data decides the
            // single-byte reading.
            int b1 = Integer.parseInt(data.substring(data.length() - 2), 16);
            if (isPlausibleTemperature(b1)) {
                bestValue = (double) b1;
            }
        }
        
        // Interp 2: 16-bit value in tenths of a degree
        if (data.length() >= 4) {
            int v16 = Integer.parseInt(data.substring(data.length() - 4), 16);
            double temp = v16 / 10.0;
            if (isPlausibleTemperature(temp)) {
                if (bestValue == null || Math.abs(temp - 25.0) < Math.abs(bestValue - 25.0)) {
                    bestValue = temp;
                }
            }
        }
        
        // Interp 3: 16-bit value in hundredths of a degree
        if (data.length() >= 4) {
            int v16 = Integer.parseInt(data.substring(data.length() - 4), 16);
            double temp2 = v16 / 100.0;
            if (isPlausibleTemperature(temp2)) {
                if (bestValue == null || Math.abs(temp2 - 25.0) < Math.abs(bestValue - 25.0)) {
                    bestValue = temp2;
                }
            }
        }
        
        return bestValue;
    }

    /**
     * Expects hex digits only; any other character makes parseInt throw. An all-zero string of 4
     * or 5 digits still returns 0.0, but any other string shorter than 6 digits returns null.
     */
    public static Double decodeVoltageHex(String hex) {
        // Handle empty/null
        if (hex == null || hex.length() < 4) return null;

        // All zeros reads as 0 V
        if (hex.matches("0+")) return 0.0;

        if (hex.length() < 6) return null;

        // First interpretation: last 4 hex digits in tenths of a volt
        int last4 = Integer.parseInt(hex.substring(hex.length() - 4), 16);
        if (last4 == 0) return 0.0;
        if (last4 >= 10 && last4 <= 9990) {
            double volts = last4 / 10.0;
            // Only zeros before the last 4 digits: reject values above 15 V
            if (hex.substring(0, Math.max(0, hex.length() - 4)).replace("0", "").isEmpty() && volts > 15.0) {
                return null;
            }
            if (volts >= 0.0 && volts <= 999.0) return volts;
        }

        // Second interpretation: last 6 hex digits in tenths of a volt
        double volts6 = Long.parseLong(hex.substring(hex.length() - 6), 16) / 10.0;
        if (volts6 >= 0.0 && volts6 <= 999.0) return volts6;

        return null;
    }

    /**
     * Sets bgPollStarted before the thread starts, so later calls return early. Nothing here
     * clears the flag, so polling starts at most once unless other code resets it.
     */
    public static void startPollingIfIdle(MainActivity activity) {
        if (!activity.bgPollStarted && !activity.sessionOpen && activity.running2) {
            activity.bgPollStarted = true;
            new Thread(new MainActivityActionRunner(activity, 2)).start();
        }
    }

    /**
     * Returns {value, source}. Header "329" is tried first: parseTemperatureResponse's scaling is
     * preferred, with byte 1 minus 40 as the fallback. Then the other headers are scanned over
     * their first three bytes, with raw - 40 required to fall within 10..115. The source tag names
     * the header and byte, e.g. raw 0x5A at byte 1 of "545" gives {"50", "545b1"}.
     */
    public static String[] findFirstEcuValue(String resp) {
        int[] bytes = parseDataBytes(resp, "329");
        if (bytes != null && bytes.length >= 2) {
            Integer v = parseTemperatureResponse(resp);
            if (v == null) {
                int raw = bytes[1];
                // Bytes 0xFE and 0xFF are treated as no reading rather than as 214 or 215.
                v = (raw < 0xFE) ? (raw - 40) : null;
                if (v != null && (v < -20 || v > 125)) v = null;
            }
            if (v != null) return new String[]{String.valueOf(v), "329"};
        }
        for (String hdr : DIAG_HEADERS_EXTRA) {
            if ("329".equals(hdr)) continue;
            int[] b = parseDataBytes(resp, hdr);
            if (b == null) continue;
            int maxB = Math.min(b.length, 3);
            for (int i = 0; i < maxB; i++) {
                int raw = b[i];
                Integer v = (raw < 0xFE) ? (raw - 40) : null;
                if (v != null && v >= 10 && v <= 115)
                    return new String[]{String.valueOf(v), hdr + "b" + i};
            }
        }
        return null;
    }

    /**
     * Scans line by line and returns the first line that yields a value in range. Blank, "OK" and
     * STOPPED lines are skipped. Tokens are split on whitespace or colons, and the header counts
     * whether it is written "329" or "0329".
     */
    public static Integer parseTemperatureResponse(String resp) {
        if (resp == null) return null;
        for (String line : resp.split("[\\r\\n]+")) {
            line = line.trim().toUpperCase(Locale.US);
            if (line.isEmpty() || line.equals("OK") || line.contains("STOPPED")) continue;
            String[] tok = line.split("[\\s:]+");
            int hdrIdx = -1;
            for (int i = 0; i < tok.length; i++) {
                String h = tok[i].replaceAll("[^0-9A-F]", "");
                if ("329".equals(h) || "0329".equals(h)) { hdrIdx = i; break; }
            }
            List<Integer> vals = new ArrayList<>();
            if (hdrIdx >= 0) {
                // Skip an optional length byte after the header
                int start = hdrIdx + 1;
                if (start < tok.length) {
                    String tcr2 = tok[start].replaceAll("[^0-9A-F]", "");
                    // A single-digit token, "08" or "8" right after the header is treated as a
                    // length and skipped. Example "329 08 12 5A": vals = [0x12, 0x5A].
                    if (tcr2.length() == 1 || "08".equals(tcr2) || "8".equals(tcr2)) start = hdrIdx + 2;
                }
                for (int i = start; i < tok.length; i++) {
                    String t = tok[i].replaceAll("[^0-9A-F]", "");
                    if (t.length() == 2) {
                        try { vals.add(Integer.parseInt(t, 16)); } catch (Exception ignore) {}
                    } else if (t.length() > 2 && t.length() % 2 == 0) {
                        for (int p = 0; p + 2 <= t.length(); p += 2)
                            try { vals.add(Integer.parseInt(t.substring(p, p + 2), 16)); } catch (Exception ignore) {}
                    }
                }
            } else {
                // Header run together with the data: read the value byte from the compact hex.
                String p = line.replaceAll("[^0-9A-F]", "");
                // Needs at least 9 hex digits from the header start. When the digit right after
                // "329" is 8, the value is read from digits 7-8 counted from the header start,
                // otherwise from digits 5-6. Example "32980012AB" gives "2A".
                int idx = p.indexOf("329");
                if (idx < 0 || p.length() < idx + 9) continue;
                String tcr = p.substring(idx + 3, idx + 4);
                String tvStr = "8".equals(tcr) && p.length() >= idx + 9
                    ? p.substring(idx + 7, idx + 9)
                    : p.substring(idx + 5, idx + 7);
                if (tvStr.length() != 2) continue;
                // The leading 0 is a placeholder so the value sits at index 1, as it does on the
                // tokenized path.
                try { vals.add(0); vals.add(Integer.parseInt(tvStr, 16)); } catch (Exception e) { continue; }
            }
            // The temperature is taken from the second byte after the header.
            if (vals.size() < 2) continue;
            int tA = vals.get(1);
            if (tA >= 0xFE) continue;
            // Example: tA = 0x5A = 90 gives 90 * 0.75 - 48 = 19.5, and Math.round makes that 20.
            // Results outside -20..125 skip to the next line.
            int tempInt = (int) Math.round(tA * 0.75 - 48);
            if (tempInt < -20 || tempInt > 125) continue;
            return tempInt;
        }
        return null;
    }

    /**
     * The bounds 3 and 65 are both inclusive.
     */
    public static boolean isPlausibleLoad(double v) { return v >= 3 && v <= 65; }

    /**
     * The inclusive 3.0-25.0 V band is wider than isNormalBatteryVoltage's 9.0-15.5 V.
     */
    public static boolean isValidLowVoltage(double volts) {
        return volts >= 3.0 && volts <= 25.0;
    }

    public static boolean isNormalBatteryVoltage(double volts) {
        return volts >= 9.0 && volts <= 15.5;
    }

    /**
     * The length check applies to the raw string before normalization. Replies starting "D800"
     * with at most 8 digits return null. Longer ones are first decoded without the "D800" prefix,
     * e.g. "D800000090" gives "000090" and 14.4 V, and then decoded whole if that fails.
     */
    public static Double parseVoltageResponse(String resp) {
        if (resp == null || resp.length() < 4) return null;

        // Normalize
        String hex = resp.toUpperCase().replaceAll("[^0-9A-F]", "");
        if (hex.isEmpty()) return null;

        // All zeros reads as 0 V
        if (hex.matches("0+")){ return 0.0 ;}

        if (hex.startsWith("D800") && hex.length() <= 8) {
            return null;
        }

        if (hex.startsWith("D800") && hex.length() > 8) {
            Double fallback = decodeVoltageHex(hex.substring(4));
            if (fallback != null) {
                return fallback;
            }
        }

        return decodeVoltageHex(hex);
    }

    /**
     * Same match as parseTemperature, but without the PID length check, and it returns the whole
     * trailing hex run in uppercase. Returns null when nothing matches.
     */
    public static String extractDataBytes(String resp, String pid) {
        if (resp == null || pid == null) return null;
        Matcher m = Pattern
            .compile("62" + pid.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
            .matcher(normalizeResponse(resp));
        return m.find() ? m.group(1).toUpperCase() : null;
    }

    /**
     * Accepts "18DA" plus 4 hex digits, or 3 characters starting with '7' whose second character
     * is hex but not 'F'. Examples: "7E8" and "18daf110" pass (input is uppercased first); "7F1",
     * "7G0" and "18DAF11" fail.
     */
    public static boolean isValidEcuHeader(String hdr) {
        if (hdr == null) return false;
        String value = hdr.toUpperCase(Locale.US);
        if (value.length() == 8 && value.startsWith("18DA")) {
            return value.matches("[0-9A-F]{8}");
        }
        if (value.length() == 3 && value.charAt(0) == '7' && value.charAt(1) != 'F') {
            for (int i = 1; i < 3; i++) {
                char c = value.charAt(i);
                if ((c < '0' || c > '9') && (c < 'A' || c > 'F')) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns "" rather than null. The patterns are tried in order: after a 7E8-7EF header, marker
     * plus exactly 4 digits at the end of the hex run; marker plus 8 digits after a header; marker
     * not preceded by hex with 8 digits; then marker with an isolated 4 digits. The greedy run
     * after the header means the last fitting marker after it wins.
     */
    public static String findResponseData(String resp, String marker) {
        if (resp == null || marker == null) return "";
        String p = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase().replace("STOPPED", "");
        Matcher m = Pattern.compile(
            "7E[89ABCDEF][0-9A-F]*" + marker + "([0-9A-F]{4})(?![0-9A-F])"
        ).matcher(p);
        if (m.find()) return marker + m.group(1);
        m = Pattern.compile(
            "7E[89ABCDEF][0-9A-F]*" + marker + "([0-9A-F]{8})"
        ).matcher(p);
        if (m.find()) return marker + m.group(1);
        m = Pattern.compile("(?<![0-9A-F])" + marker + "([0-9A-F]{8})").matcher(p);
        if (m.find()) return marker + m.group(1);
        m = Pattern.compile("(?<![0-9A-F])" + marker + "([0-9A-F]{4})(?![0-9A-F])").matcher(p);
        if (m.find()) return marker + m.group(1);
        // Fall back to the first occurrence not preceded by a hex digit.
        int rawIdx = -1;
        // Steps past each hit by the marker length. The first hit at the start, or after a
        // character that is not hex, is used.
        for (int i = p.indexOf(marker); i >= 0; i = p.indexOf(marker, i + marker.length())) {
            if (i == 0) { rawIdx = i; break; }
            char prev = p.charAt(i - 1);
            if ((prev < '0' || prev > '9') && (prev < 'A' || prev > 'F')) { rawIdx = i; break; }
        }
        if (rawIdx < 0) return "";
        String result = p.substring(rawIdx);
        // "4142" needs 4 digits after the marker and other markers need 8, but the cut is always
        // at 8 digits. When fewer digits follow, the remaining text is returned untrimmed.
        int needed = marker.length() + ("4142".equals(marker) ? 4 : 8);
        if (result.length() >= needed) {
            int endPos = marker.length() + 8;
            return result.substring(0, Math.min(result.length(), endPos));
        }
        return result;
    }

    /**
     * Reads bytes from the cleaned hex, then passes the chosen value through toByteValue. Example
     * "1A2B3C4D": "d" gives 0x4D, "a" 0x1A, "ad" 0x1A4D, "be01" 0x1A2B, and "le01" swaps the first
     * two bytes to 0x2B1A. An unknown format or too few bytes gives null.
     */
    public static Integer parseByteValue(String raw, String format) {
        if (raw == null || format == null || raw.length() < 2) return null;
        String clean = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        int len = clean.length() / 2;
        if ("d".equals(format) && len >= 4) {
            return toByteValue(Integer.parseInt(clean.substring(6, 8), 16));
        }
        if ("a".equals(format) && len >= 1) {
            return toByteValue(Integer.parseInt(clean.substring(0, 2), 16));
        }
        if ("ad".equals(format) && len >= 4) {
            int a = Integer.parseInt(clean.substring(0, 2), 16);
            int d = Integer.parseInt(clean.substring(6, 8), 16);
            return toByteValue((a << 8) | d);
        }
        if ("be01".equals(format) && len >= 2) {
            return toByteValue(Integer.parseInt(clean.substring(0, 4), 16));
        }
        if ("le01".equals(format) && len >= 2) {
            String le = clean.substring(2, 4) + clean.substring(0, 2);
            return toByteValue(Integer.parseInt(le, 16));
        }
        return null;
    }

    /**
     * Runs action 5 as a daemon thread, so it does not keep the JVM alive. It overwrites any
     * earlier readerThread reference without stopping that thread.
     */
    public static void startReaderThread(MainActivity activity) {
        activity.readerThread = new Thread(new MainActivityActionRunner(activity, 5));
        activity.readerThread.setDaemon(true);
        activity.readerThread.start();
    }

    /**
     * API 26 and above use startForegroundService, older versions startService. A failure is
     * logged under the tag ECO_OBD and not rethrown.
     */
    public static void startConnectionService(MainActivity activity) {
        try {
            Intent intent = new Intent(activity, ObdConnectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
                return;
            }
            activity.startService(intent);
        } catch (Exception e) {
            Log.e("ECO_OBD", "ObdConnectionService start: " + e.getMessage());
        }
    }

    public static void startLocationUpdates(MainActivity activity) {
        activity.startNativeLocationUpdates();
    }

    public static void stopLocationUpdates(MainActivity activity) {
        activity.stopNativeLocationUpdates();
    }

    /**
     * Matches a run of Hangul syllables, Latin letters or digits directly followed by the suffix.
     * The suffix is pasted into the pattern unescaped, so any regex metacharacters in it take
     * effect.
     */
    public static String findSuffixedToken(String text, String suffix) {
        if (text == null || text.isEmpty()) return null;
        Pattern pat = Pattern.compile(
            "([\uAC00-\uD7A3A-Za-z0-9]+" + suffix + ")\\b");
        Matcher m = pat.matcher(text);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * Returns one entry per distinct 7E8-7EF header, in first-seen order. Only the first payload
     * per header is kept, and it needs 8 hex digits after the marker; an optional "01".."08" may
     * sit between header and marker. If no header matches, findResponseData's result is used with
     * an empty header. The result is never null.
     */
    public static ArrayList parseEcuResponses(String resp, String marker) {
        ArrayList out = new ArrayList();
        if (resp == null || marker == null) return out;
        String p = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US)
                .replace("STOPPED", "");
        java.util.LinkedHashMap found = new java.util.LinkedHashMap();
        Matcher m = Pattern.compile(
                "(7E[89ABCDEF])(?:0[1-8])?" + marker + "([0-9A-F]{8})").matcher(p);
        while (m.find()) {
            String ecu = m.group(1);
            if (!found.containsKey(ecu)) found.put(ecu, marker + m.group(2));
        }
        if (found.isEmpty()) {
            String single = findResponseData(resp, marker);
            if (single != null && !single.isEmpty()) found.put("", single);
        }
        for (Map.Entry en : (Set<Map.Entry>) found.entrySet())
            out.add(new PidMapEcu((String) en.getKey(), (String) en.getValue()));
        return out;
    }

    /**
     * The PID must not be null. Only uppercase hex survives cleaning, and a PID of 4 or more
     * digits keeps its last two, e.g. "2101" gives marker "6101". A 3-digit PID returns null.
     * Example byte 0x5A = 90 gives 50, and results outside -40..125 give null.
     */
    public static Integer parseMode61Value(String resp, String pid) {
        if (resp == null) return null;
        String p = pid.replaceAll("[^0-9A-F]", "");
        if (p.length() >= 4) p = p.substring(p.length() - 2);
        if (p.length() != 2) return null;
        String t = resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        String marker = "61" + p;
        int idx = t.indexOf(marker);
        if (idx < 0) return null;
        String tail = t.substring(idx + marker.length()).replaceAll("[^0-9A-F]", "");
        if (tail.length() < 2) return null;
        try {
            int raw = Integer.parseInt(tail.substring(0, 2), 16);
            if (raw < 0xFE) {
                int temp = raw - 40;
                if (temp >= -40 && temp <= 125) return temp;
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    public static String extractPidResponse(String resp) {
        if (resp == null || resp.isEmpty()) return "";
        String clean = normalizeResponse(resp);
        // Table order sets priority: the first "62F4xx" prefix found is rewritten to its paired
        // code, e.g. "62F40C1AF8" becomes "410C1AF8".
        String[][] pids = {
            {"62F40C", "410C"}, {"62F40D", "410D"}, {"62F42F", "412F"},
            {"62F442", "4142"}, {"62F404", "4104"}, {"62F411", "4111"},
            {"62F405", "4105"}, {"62F40F", "410F"}, {"62F40B", "410B"}
        };
        String result = null;
        for (String[] pid : pids) {
            int idx = clean.indexOf(pid[0]);
            if (idx >= 0) {
                // Cuts the data at the first character that is not hex.
                String data = clean.substring(idx + pid[0].length()).replaceAll("[^0-9A-F].*$", "");
                int minLen = ("4142".equals(pid[1]) || "410D".equals(pid[1]) || "4104".equals(pid[1])
                    || "412F".equals(pid[1]) || "4111".equals(pid[1]) || "4105".equals(pid[1])
                    || "410F".equals(pid[1]) || "410B".equals(pid[1])) ? 2 : 4;
                // When data is shorter than 4 digits, minLen drops to its length, so in effect
                // every entry needs at least 2 digits. The output keeps at most 8 data digits.
                if (data.length() < minLen) minLen = Math.min(4, data.length());
                if (data.length() >= 2 && data.length() >= minLen) {
                    result = pid[1] + data.substring(0, Math.min(data.length(), 8));
                    break;
                }
            }
        }
        if (result != null && !result.isEmpty()) return result;
        // Otherwise keep the last raw line that carries a known mode 01 reply.
        for (String l : resp.split("[\r\n]+")) {
            l = l.trim();
            if (l.length() < 5 || l.length() > 72) continue;
            String u = l.toUpperCase().replace(" ", "");
            if (u.contains("410C") || u.contains("410D") || u.contains("4142") || u.contains("412F")
                || u.contains("4105") || u.contains("4104") || u.contains("410B") || u.contains("410F"))
                result = l;
        }
        return result != null ? result : "";
    }

    /**
     * Checks in order: permission already granted, a Bluetooth request pending, a GPS dialog
     * already showing. Each case notifies the page and returns. After PERM_WAIT is sent the same
     * checks run again; only when all still pass is gpsDialogShowing set and the dialog requested.
     */
    public static void requestLocationPermission(MainActivity activity) {
        if (activity.hasLocationPermission()) {
            activity.deliverNavLocationPermissionGranted();
            return;
        }
        // Defer the GPS dialog while the Bluetooth permission request is still pending.
        if (activity.btPermissionPending) {
            Log.d("ECO_OBD", "GPS location dialog deferred ??BT nearby dialog in flight");
            activity.notifyJS("GPS_FIX:PERM_DEFER:BT");
            return;
        }
        if (activity.gpsDialogShowing) {
            Log.d("ECO_OBD", "GPS perm already in flight ??skip duplicate dialog");
            activity.notifyJS("GPS_FIX:PERM_WAIT");
            return;
        }
        activity.notifyJS("GPS_FIX:PERM_WAIT");
        if (activity.hasLocationPermission()) {
            // Only the granted path clears gpsDialogShowing here; any other reset happens outside
            // this method.
            activity.gpsDialogShowing = false;
            activity.deliverNavLocationPermissionGranted();
            return;
        }
        if (activity.btPermissionPending) {
            activity.notifyJS("GPS_FIX:PERM_DEFER:BT");
            return;
        }
        if (activity.gpsDialogShowing) return;
        activity.gpsDialogShowing = true;
        // Request code 1004 identifies this request, so any result handling must match on it.
        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1004);
    }

    // UDS ReadDataByIdentifier requests whose replies are decoded as odometer values
    public static final String[] ODOMETER_PID_REQUESTS = {"22B002\r", "22E002\r", "22E003\r", "22A001\r", "22F412\r",
            "22F410\r", "22F401\r"};

    /**
     * Each request ends in a carriage return. F412, F410 and F401 also appear in the odometer
     * table, and B005/B006 are among the identifiers that parseRangeResponse decodes as a range.
     */
    public static final String[] EXTENDED_PID_REQUESTS = {"22F411\r", "22F412\r", "22F40A\r", "22B005\r", "22B006\r",
            "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"};

    public static final String[] CORE_PID_REQUESTS = {"22F402\r", "22F410\r", "22F40A\r", "22F401\r", "22C00A\r"};

    /**
     * Three-hex-digit CAN header values, kept as strings in the form used by the request tables.
     */
    public static final String[] EXTRA_ECU_HEADERS = {"7C6", "7B3"};

    public static final String[] BROADCAST_CAN_IDS = {"329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"};

    public String            idle1PoolKey    = "";

    public String[]          idle3EngPids    = null;

    public long              idle1PoolExpiry = 0L;

    public Thread            idle3ThreadReader   = null;

    /**
     * The volatile fields make a write on one thread visible to readers on others; the plain int,
     * long and boolean fields around them carry no such guarantee.
     */
    public volatile long     idle3LastActiveTime = 0L;

    public volatile boolean  idle3ThreadsRunning = false;

    public volatile boolean  idle3Ready          = false;

    public volatile String   idle3HeaderTarget   = "";

    public volatile String   idle3ServiceTarget  = "";

    public int               idle3EngIdx         = 0;

    public int               idle3BatIdx         = 0;

    public boolean           idle3Done           = false;

    public int               emissionRotationIdx = 0;

    public volatile boolean  idle3Stopped        = false;

    public boolean           emissionPairInProgress = false;

    public long              fcInterceptUntilTime   = 0L;

    public static Double parseFloatResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        // The prefix is upper-cased and joined to "62", the ReadDataByIdentifier positive-response
        // byte, so "f40a" matches "62F40A" followed by its data; the prefix is not checked to be
        // hex, so regex characters in it change the pattern.
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeResponse(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 4) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        if (raw.length() < 4) return null;
        Double best = null;
        // Scan 4-hex windows at each byte offset and keep the candidate closest to 12.0.
        int max = Math.min(12, Math.max(0, raw.length() - 4));
        for (int off = 0; off <= max; off += 2) {
            // Each window is read as two ways to get a candidate. Example: raw "007B…" gives
            // v=123, so direct 12.3, and 100/12.3 gives 8.1; both pass through isValidLowVoltage,
            // and 12.3 wins as it is 0.3 from 12.0.
            int v = Integer.parseInt(raw.substring(off, off + 4), 16);
            if (v >= 35 && v <= 220) {
                double cand = Math.round(v / 10.0 * 10) / 10.0;
                // The test is strict <, so on equal distance the earlier candidate stays.
                if (isValidLowVoltage(cand) && (best == null || Math.abs(cand - 12.0) < Math.abs(best - 12.0))) best = cand;
            }
            // Because v is at least 80, rpm here is 8.0–25.0, and the reciprocal candidate 100/rpm
            // lands between 4.0 and 12.5.
            if (v >= 80 && v <= 250) {
                double rpm = v / 10.0;
                if (rpm >= 4 && rpm <= 25) {
                    double cand = Math.round(100.0 / rpm * 10) / 10.0;
                    if (isValidLowVoltage(cand) && (best == null || Math.abs(cand - 12.0) < Math.abs(best - 12.0))) best = cand;
                }
            }
        }
        return best;
    }

    public static byte[] extractPayload(byte[] bin, String svcHdr) {
        // svcHdr is the two-byte data identifier as four hex chars, e.g. "B00C"
        if (svcHdr == null || svcHdr.length() != 4) return new byte[0];
        int b1 = Integer.parseInt(svcHdr.substring(0,2), 16);
        int b2 = Integer.parseInt(svcHdr.substring(2,4), 16);
        // The first 62 b1 b2 triple wins. Example: "B00C" with bytes 7E 62 B0 0C 01 02 returns
        // {01, 02}; if the triple ends the array, an empty copy comes back.
        for (int i=0; i+2<bin.length; i++) {
            if ((bin[i]&0xFF)==0x62 && (bin[i+1]&0xFF)==b1 && (bin[i+2]&0xFF)==b2) {
                return Arrays.copyOfRange(bin, i+3, bin.length);
            }
        }
        return new byte[0];
    }

    public static String trimOrDefault(String value, String fallback) {
        // Null, empty and whitespace-only values all give the fallback.
        String trimmed = value != null ? value.trim() : "";
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    public static void writeJpegWithinCap(MainActivity self, Bitmap bitmap, File outputFile) throws IOException {
        Bitmap source = bitmap;
        long pixelCap = 6000000L;

        // The caller's bitmap is recycled the first time any resize replaces it, so it must not be
        // used after this call unless no resize happened. createScaledBitmap may return the same
        // instance when the size is unchanged, hence the identity checks.
        int width = source.getWidth();
        int height = source.getHeight();
        long pixels = (long) width * (long) height;
        if (pixels > pixelCap) {
            // Scaling both sides by the square root keeps the aspect ratio and brings the pixel
            // count to about 6 M. Example: 4000×3000 (12 M) gives factor 0.7071, so 2828×2121.
            float factor = (float) Math.sqrt((double) pixelCap / (double) pixels);
            int nextWidth = Math.max(1, Math.round(width * factor));
            int nextHeight = Math.max(1, Math.round(height * factor));
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
        }

        // Height is capped separately from pixel count. Example: 1000×8000 first becomes 866×6928,
        // then factor 0.5196 gives 450×3600.
        if (source.getHeight() > 3600) {
            float factor = 3600.0f / (float) source.getHeight();
            int nextWidth = Math.max(1, Math.round(source.getWidth() * factor));
            int nextHeight = Math.max(1, Math.round(source.getHeight() * factor));
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
        }

        // Lower the JPEG quality first, then shrink the image, until the file fits the size cap.
        int quality = 68;
        // Quality steps 68, 60, 52, 44, 36, then clamps to 30. Only when already at 30 does the
        // image shrink to 82% and restart at 55, falling 47, 39, 31. Ten attempts therefore allow
        // at most one shrink.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Each attempt overwrites the whole file, so the length read next is for this attempt
            // only.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                source.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            }
            long len = outputFile.length();
            // 286720 bytes is 280 KiB; a zero-length file counts as a failed write and keeps the
            // loop going.
            if (len > 0 && len <= 286720L) break;
            if (quality > 30) {
                quality -= 8;
                if (quality < 30) quality = 30;
                continue;
            }
            int nextWidth = Math.max(1, Math.round(source.getWidth() * 0.82f));
            int nextHeight = Math.max(1, Math.round(source.getHeight() * 0.82f));
            // Stops before either side drops under 320 px, leaving the last, still too large, file
            // in place.
            if (nextWidth < 320 || nextHeight < 320) break;
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
            quality = 55;
        }

        long finalLen = outputFile.length();
        if (finalLen > 286720L) {
            Log.w("ECO_OBD", "writeSessionShotJpeg still large len=" + finalLen + " cap=286720");
        }
        // A scaled copy made here is freed, while an untouched caller bitmap is left for the
        // caller to manage.
        if (source != bitmap) source.recycle();
    }

    public static Integer parseIntegerResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeResponse(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 2) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        String pu = prefix.toUpperCase();
        Double fd5 = null;
        // These identifiers are the same seven requested in ODOMETER_PID_REQUESTS. Their payloads
        // need at least 6 hex chars and are decoded by parseMileage.
        if ("B002".equals(pu) || "E002".equals(pu) || "E003".equals(pu) || "A001".equals(pu) || "F412".equals(pu)
                || "F410".equals(pu) || "F401".equals(pu)) {
            if (raw == null || raw.length() < 6) return null;
            raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
            // E000 with at most 4 more hex chars is rejected outright.
            if (raw.startsWith("E000") && raw.length() <= 8) {
                // short E000 — header only, not a mileage payload
                fd5 = null;
            } else if (raw.startsWith("E000") && raw.length() > 8) {
                // The E000 lead is stripped first. If that result is under 10000 and raw is at
                // most 12 chars, it is dropped with no retry on the full raw. Only a null result
                // falls back to parsing the whole string.
                fd5 = parseMileage(raw.substring(4));
                if (fd5 != null && raw.length() <= 12 && fd5 < 10000) fd5 = null;
                else if (fd5 == null) fd5 = parseMileage(raw);
            } else {
                fd5 = parseMileage(raw);
            }
        } else if (raw.length() >= 6) {
            // Other identifiers read 24 bits in tenths. Example: "01E240" is 123456, giving
            // 12345.6 and a return of 12346. The two checks together keep only v from 10000 to
            // 2000000.
            int v = Integer.parseInt(raw.substring(0, 6), 16);
            double scaled = v / 10.0;
            if (v >= 1000 && v <= 9999999 && isPlausibleRawValue(scaled)) fd5 = scaled;
        } else if (raw.length() >= 4) {
            // Reached only when raw has 4 or 5 hex chars; a 16-bit value tops out at 65535, so the
            // 200000 bound never binds.
            int v = Integer.parseInt(raw.substring(0, 4), 16);
            if (v >= 1000 && v <= 200000) fd5 = (double) v;
        }
        if (fd5 == null) return null;
        // Half values round up before the int cast.
        return (int) Math.round(fd5);
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean isPlausibleRawValue(double v) { return v >= 1000 && v <= 200000; }

    public static Bitmap normalizeImageSize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // Images under 8 px on the long side come back unchanged.
        if (longest < 8) return bitmap;
        // Shrink large images to 1600 px on the long side, enlarge small ones (at most 1.8x).
        float factor;
        // Examples: 4000×3000 uses factor 0.4 for 1600×1200. 500×300 uses min(1.8, 2.8) for
        // 900×540. 800×600 uses 1.75 for 1400×1050.
        if (longest > 1600) {
            factor = 1600.0f / longest;
        } else if (longest < 900) {
            factor = Math.min(1.8f, 1400.0f / longest);
        } else {
            factor = 1.0f;
        }
        // An unchanged size returns the same instance. The input is never recycled here, so a
        // caller holding both must free the original itself.
        if (factor == 1.0f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(8, Math.round(width * factor)),
                Math.max(8, Math.round(height * factor)), true);
    }

    public static boolean isAllowedApiPath(String s) {
        if (s == null) return false;
        String path = s.trim();
        // The scheme and ".." checks cover the whole string, query included, while the prefix
        // match below uses only the part before the first '?'.
        if (path.isEmpty() || path.contains("://") || path.contains("..") || !path.startsWith("/api/")) return false;
        String route = path.split("\\?", 2)[0];
        // Health must match exactly: "/api/health?x=1" passes, but "/api/healthz" does not.
        return route.startsWith("/api/v1/ops/") || route.startsWith("/api/v1/vehicle/") || "/api/health".equals(route)
                || route.startsWith("/api/v1/address/");
    }

    public static Integer parseRangeResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeResponse(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 2) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        String pu = prefix.toUpperCase();
        // B005 and B006 appear in EXTENDED_PID_REQUESTS. For this group the value is searched for
        // rather than read at a fixed offset.
        if ("B003".equals(pu) || "B004".equals(pu) || "B008".equals(pu) || "B005".equals(pu) || "B006".equals(pu)
                || "F4CA".equals(pu) || "FCA0".equals(pu)) {
            // Try the last 4 hex chars first.
            Integer last = null;
            if (raw.length() >= 4) {
                int v = Integer.parseInt(raw.substring(raw.length() - 4), 16);
                // Values 500–999 are taken by the first branch, so the tenths branch only sees
                // 1000–9990. Example: "…03E8" is 1000, giving 100.
                if (v >= 50 && v <= 999) {
                    last = v;
                } else if (v >= 500 && v <= 9990) {
                    int c = Math.round(v / 10f);
                    if (c >= 50 && c <= 999) last = c;
                }
            }
            if (last != null) return last;
            if ("B003".equals(pu)) {
                if (raw.length() >= 12) {
                    String clean2 = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
                    // Headers matching 7CE0xx or 7CE1xx and any repeated 62B003 are removed before
                    // reading hex chars 8–11. Example: 0x139C (5020) / 25.1 gives 200.
                    clean2 = clean2.replaceAll("7CE[01][0-9A-F]{2}", "").replace("62B003", "");
                    if (clean2.length() >= 12) {
                        int val2 = Integer.parseInt(clean2.substring(8, 12), 16);
                        if (val2 >= 1200 && val2 <= 26000) {
                            int cand = Math.round(val2 / 25.1f);
                            if (cand >= 50 && cand <= 999) return cand;
                        }
                    }
                }
            } else {
                Integer best = null;
                if (raw.length() >= 4) {
                    // Unlike the voltage scan, this keeps the largest in-range candidate, not the
                    // one nearest a target.
                    int max = Math.min(12, Math.max(0, raw.length() - 4));
                    for (int off = 0; off <= max; off += 2) {
                        int v = Integer.parseInt(raw.substring(off, off + 4), 16);
                        if (v >= 50 && v <= 999) {
                            if (best == null || v > best) best = v;
                        } else if (v >= 500 && v <= 9990) {
                            int c2 = Math.round(v / 10f);
                            if (c2 >= 50 && c2 <= 999 && (best == null || c2 > best)) best = c2;
                        }
                    }
                }
                if (best != null) return best;
            }
            return null;
        } else {
            if (raw.length() >= 4) {
                // Reads the first two bytes big-endian, then byte-swapped, then the first byte
                // alone. Example: "2C01" is tried as 0x2C01, then 0x012C (300), each through
                // scaleToRange999.
                Integer r = scaleToRange999(Integer.parseInt(raw.substring(0, 4), 16));
                if (r != null) return r;
                String flip = raw.substring(2, 4) + raw.substring(0, 2);
                r = scaleToRange999(Integer.parseInt(flip, 16));
                if (r != null) return r;
            }
            return raw.length() >= 2 ? scaleToRange999(Integer.parseInt(raw.substring(0, 2), 16)) : null;
        }
    }

    /**
     * Both bounds are inclusive, and the range is narrower than the 50–999 accepted inside
     * parseRangeResponse.
     */
    public static boolean isPlausibleRangeInt(int v) { return v >= 20 && v <= 500; }

    /**
     * Builds a short Korean region name ("city district dong") from geocoder results.
     * Falls back to the longest "city district" pair, then to the first city found.
     */
    public static String formatRegionName(List list) {
        String bestCityDistrict = null;
        String firstCity = null;
        // The unchecked cast means a list holding non-Address items throws ClassCastException. An
        // empty list returns null.
        for (Address address : (List<Address>) list) {
            if (address == null) continue;

            // City (\uc2dc)
            String city = null;
            for (String part : new String[]{address.getLocality(), address.getSubAdminArea(), address.getAdminArea()}) {
                city = findSuffixedToken(part, "\uc2dc");
                if (city != null) break;
            }
            if (city == null) {
                String adminArea = address.getAdminArea();
                if (adminArea != null) {
                    // A Hangul name before a fixed admin-area suffix is kept and given the city
                    // suffix, so only that name survives from the longer form.
                    Matcher special = Pattern.compile("([\uac00-\ud7a3]+)\ud2b9\ubcc4\uc2dc").matcher(adminArea);
                    if (special.find()) {
                        city = special.group(1) + "\uc2dc";
                    } else {
                        Matcher metro = Pattern.compile("([\uac00-\ud7a3]+)\uad11\uc5ed\uc2dc").matcher(adminArea);
                        if (metro.find()) city = metro.group(1) + "\uc2dc";
                    }
                }
            }

            // District (\uad6c)
            String district = null;
            for (String part : new String[]{address.getSubLocality(), address.getSubAdminArea(), address.getLocality()}) {
                district = findSuffixedToken(part, "\uad6c");
                if (district != null) break;
            }
            if (district == null) {
                // The loop is skipped when the address has no lines. A null line goes to the regex
                // as an empty string.
                int maxLine = address.getMaxAddressLineIndex();
                for (int line = 0; line <= maxLine; line++) {
                    district = findSuffixedToken(address.getAddressLine(line), "\uad6c");
                    if (district != null) break;
                    Matcher matcher = Pattern.compile("([\uac00-\ud7a3]+\uad6c)\\b")
                            .matcher(address.getAddressLine(line) != null ? address.getAddressLine(line) : "");
                    if (matcher.find()) {
                        district = matcher.group(1);
                        break;
                    }
                }
            }

            // Neighbourhood (\ub3d9 / \uc74d / \uba74 / \ub9ac)
            String dong = null;
            for (String part : new String[]{address.getSubLocality(), address.getThoroughfare(), address.getFeatureName()}) {
                if (part != null && !part.isEmpty()) {
                    // The match is greedy over Hangul, Latin letters and digits, and must end in
                    // one of the four listed suffixes.
                    Matcher matcher = Pattern.compile("([\uac00-\ud7a3A-Za-z0-9]+(?:\ub3d9|\uc74d|\uba74|\ub9ac))\\b")
                            .matcher(part);
                    if (matcher.find()) dong = matcher.group(1);
                }
                if (dong != null) break;
            }
            if (dong == null) {
                int maxLine = address.getMaxAddressLineIndex();
                for (int line = 0; line <= maxLine; line++) {
                    String addressLine = address.getAddressLine(line);
                    if (addressLine != null && !addressLine.isEmpty()) {
                        Matcher matcher = Pattern.compile("([\uac00-\ud7a3A-Za-z0-9]+(?:\ub3d9|\uc74d|\uba74|\ub9ac))\\b")
                                .matcher(addressLine);
                        if (matcher.find()) dong = matcher.group(1);
                    }
                    if (dong != null) break;
                }
            }

            // The first address with both city and neighbourhood returns at once, so later entries
            // are never looked at.
            if (city != null && dong != null) {
                if (district != null && !district.isEmpty()) {
                    return city + " " + district + " " + dong;
                }
                return city + " " + dong;
            }
            if (city != null && district != null) {
                String cityDistrict = city + " " + district;
                // Among the fallbacks the longest "city district" string wins; with equal lengths
                // the earlier one stays.
                if (bestCityDistrict == null || cityDistrict.length() > bestCityDistrict.length()) {
                    bestCityDistrict = cityDistrict;
                }
            }
            if (city != null && firstCity == null) {
                firstCity = city;
            }
        }
        if (bestCityDistrict != null) return bestCityDistrict;
        return firstCity;
    }

    public static boolean isCompleteEngineResponse(String s) {
        if (s == null || s.isEmpty() || isNegativeResponse(s)) return false;
        // A reply counts as complete only with a first frame plus ISO-TP consecutive frames 21 and
        // 22 from CAN id 7E8 or 7E9. Any negative response rejects it before those checks run.
        boolean first = hasFirstFrameResponse(s);
        boolean second = s.contains("7E821") || s.contains("7E921");
        boolean third = s.contains("7E822") || s.contains("7E922");
        return first && second && third;
    }

    public static void applyKoreanFemaleVoice(TextToSpeech speech) {
        if (speech == null) return;
        try {
            int langResult = speech.setLanguage(Locale.KOREAN);
            // The fallback result is not checked; the voice scoring below runs either way.
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                speech.setLanguage(Locale.KOREA);
            }
            try {
                // Failures in setting audio attributes are swallowed so that voice choice still
                // runs.
                speech.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            } catch (Exception ignored) {}
            Set<Voice> voices = speech.getVoices();
            Voice best = null;
            int bestScore = -1;
            if (voices != null) {
                // Score Korean voices: prefer natural-sounding, high-quality, female voices.
                for (Voice voice : voices) {
                    if (voice == null || voice.getLocale() == null
                            || !"ko".equalsIgnoreCase(voice.getLocale().getLanguage())) continue;
                    String name = voice.getName() != null ? voice.getName().toLowerCase(Locale.US) : "";
                    int score;
                    // Example: a network-only "neural" voice with very high quality and "female"
                    // in its name scores 90+40+30+20+55 = 235. A plain local voice scores 10-25 =
                    // -15 and is not applied.
                    if (name.contains("neural") || name.contains("wavenet") || name.contains("studio")
                            || name.contains("journey") || name.contains("chirp")) {
                        score = 90;
                    } else {
                        score = 10;
                    }
                    if (voice.isNetworkConnectionRequired()) {
                        score += 40;
                    } else {
                        score -= 25;
                    }
                    try {
                        if (voice.getQuality() >= Voice.QUALITY_HIGH) score += 30;
                        if (voice.getQuality() >= Voice.QUALITY_VERY_HIGH) score += 20;
                    } catch (Exception ignored) {}
                    // "female" and "woman" contain "male" and "man", so the male penalty below
                    // applies only when no female marker is present.
                    boolean female = name.contains("female") || name.contains("woman") || name.contains("#female");
                    if (female) score += 55;
                    if (name.contains("kod") || name.contains("kof") || name.contains("sora") || name.contains("yuna")
                            || name.contains("sunhi") || name.contains("jira")) {
                        score += 40;
                    }
                    if (name.contains("standard-a") || name.contains("wavenet-a") || name.contains("neural2-a")
                            || name.contains("standard-b") || name.contains("wavenet-b") || name.contains("neural2-b")) {
                        score += 35;
                    }
                    if (name.contains("local") || name.contains("compact") || name.contains("desktop")) {
                        score -= 40;
                    }
                    if (!female && (name.contains("male") || name.contains("man") || name.contains("#male")
                            || name.contains("kom"))) {
                        score -= 100;
                    }
                    if (name.contains("standard-c") || name.contains("standard-d") || name.contains("wavenet-c")
                            || name.contains("wavenet-d") || name.contains("neural2-c") || name.contains("neural2-d")) {
                        score -= 40;
                    }
                    // Strict > keeps the first of equal scores, and that depends on the iteration
                    // order of the set returned by getVoices.
                    if (score > bestScore) {
                        best = voice;
                        bestScore = score;
                    }
                }
            }
            // Below a score of 10 the engine's current voice is kept.
            if (best != null && bestScore >= 10) {
                speech.setVoice(best);
                Log.i("ECO_OBD", "TTS soft female voice=" + best.getName() + " score=" + bestScore);
            }
            // Pitch and rate are always set, even when no voice was chosen, and the catch block
            // repeats them after any error.
            speech.setPitch(1.02f);
            speech.setSpeechRate(0.86f);
        } catch (Exception e) {
            Log.w("ECO_OBD", "applyKoreanFemaleVoice", e);
            try {
                speech.setPitch(1.02f);
                speech.setSpeechRate(0.86f);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Candidate list for nextRangeCommand. resetRangeState fills it from getRequestCanIds on first
     * use, together with rangeEcuIndex and rangeRequestStep.
     */
    // ---- Range flow state ----
    public ArrayList<String> rangeEcuQueue = null;

    public int lastAtsh = 0;

    /**
   * "GAS" or "GASOLINE", in any case, skips the emission scan.
   */
    public String fuelType = "";

    /**
   * Maps a sensor id to the "header|command" that last gave a valid pressure.
   */
    // ===== TPMS 필드 =====
    // ---- TPMS state ----
    public final HashMap<String, String> tpmsValues = new HashMap<>();

    /**
     * Candidate header list for battery plan 3, built from buildEcuAddressSet the first time it is
     * needed and kept across calls; null means not yet built.
     */
    public ArrayList<String> frameBuffer = null;

    public boolean diagReady = false;

    /**
     * Index in frameBuffer of the next header plan 3 will try.
     */
    public int retryCount = 0;

    /** 62+PID 응답에서 정수 값을 해석한다. */
    // ===== 파싱 유틸 =====
    public static Integer parseIntValue(String resp, String pid) {
        // The DID must have at least 4 characters because it is matched right after the 62 echo; a
        // null reply or a short pid gives null instead of throwing.
        if (resp == null || pid == null || pid.length() < 4) return null;
        String p = pid.toUpperCase();
        // 요청 검증: 응답의 PID 에코 (62xxxx) 확인
        Matcher m = Pattern
            .compile("62" + p + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
            .matcher(normalizeResponse(resp));
        // The regex only accepts a reply whose 62 is followed by the requested DID, so a reply to
        // another request is rejected; group 1 greedily takes all following hex, e.g. reply
        // "62B00A1234" with pid "b00a" gives data "1234".
        if (!m.find()) return null;
        String data = m.group(1);
        // 2100 응답은 최소 4바이트 데이터 필요
        if ("2100".equals(p) && data.replaceAll("[^0-9A-F]", "").length() < 8) {
            return null;
        }
        if (data == null) return null;
        // Offset forms are tried in order and the first non-null parseByteValue result wins; 2100
        // tries the single-byte forms first, all other DIDs try "be01" and "le01" first.
        if ("2100".equals(pid.toUpperCase())) {
            String[] offsets = {"d", "a", "ad", "be01", "le01"};
            for (String off : offsets) {
                Integer v = parseByteValue(data, off);
                if (v != null) return v;
            }
        } else {
            String[] offsets = {"be01", "le01", "a", "d", "ad"};
            for (String off : offsets) {
                Integer v = parseByteValue(data, off);
                if (v != null) return v;
            }
        }
        return null;
    }

    public static boolean isValidVin(String vin) {
        // The argument must be non-null; the rejection rules run in this order and the first match
        // returns false.
        if (vin.length() != 17) return false;
        if (vin.matches(".*[IOQ].*")) return false;
        if (vin.startsWith("VIN")) return false;
        if (vin.matches("0{17}")) return false;
        if (vin.matches("X{17}")) return false;
        // A string of only 0-9 and A-F is rejected, including an all-digit one, even though it
        // would pass the final character-set check.
        if (vin.matches("[0-9A-F]{17}")) return false;
        if (vin.startsWith("AAA") && vin.matches("A{3}[0-9A-F]{14}")) return false;
        // A known WMI prefix accepts before the character-set check; otherwise only digits and
        // letters other than I, O and Q are accepted.
        for (String prefix : vinWmiPrefixes) {
            if (vin.startsWith(prefix)) return true;
        }
        if (vin.matches("[A-HJ-NPR-Z0-9]{17}")) return true;
        return false;
    }

    public static boolean hasDataResponse(String raw) {
        // True exactly when extractResponseValue finds a VIN-like payload, and false for null,
        // empty or error replies.
        String data = extractResponseValue(raw);
        if (data == null) return false;
        return true;
    }

    /** 62+PID 응답에서 실수 값을 해석한다. */
    public static Double parseDoubleValue(String resp, String pid) {
        if (resp == null || pid == null || pid.length() < 4) return null;
        String p = pid.toUpperCase();
        // These DIDs always return null here, before any parsing.
        if ("B001".equals(p) || "B005".equals(p) || "E001".equals(p)) return null;
        // 요청 검증: 응답의 PID 에코 (62xxxx) 확인
        Matcher m = Pattern
            .compile("62" + p + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
            .matcher(normalizeResponse(resp));
        if (!m.find()) return null;
        String data = m.group(1);
        // At least one byte of hex must follow the echo.
        if (data == null || data.length() < 2) return null;
        data = data.toUpperCase().replaceAll("[^0-9A-F]", "");

        String upperPid = pid.toUpperCase();
        if ("B001".equals(upperPid) || "B005".equals(upperPid) || "B007".equals(upperPid) || "E001".equals(upperPid)) {
            Double v = parseVoltageResponse(data);
            if (v != null) return v;
        }
        // Every DID that reaches this point is decoded by parseVoltageResponse on the cleaned,
        // uppercased hex.
        return parseVoltageResponse(data);
    }

    /** localhost, 127.0.0.1 또는 사설 IPv4 주소를 가리키는 URL인지 확인한다. */
    public static boolean isPrivateHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.trim().toLowerCase();
        if (h.startsWith("http://localhost") || h.startsWith("https://localhost")) return true;
        if (h.contains("127.0.0.1")) return true;
        Matcher m = Pattern.compile("https?://(\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(h);
        if (!m.find()) return false;
        String[] parts = m.group(1).split("\\.");
        if (parts.length != 4) return false;
        try {
            int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]);
            if (a == 10) return true;
            if (a == 192 && b == 168) return true;
            if (a == 172 && b >= 16 && b <= 31) return true;
        } catch (NumberFormatException ignored) { return false; }
        return false;
    }

    public static boolean containsKnownEcuId(String resp) {
        // Matches substrings anywhere, so the text must already be uppercase hex without spaces,
        // as hasVinResponse supplies; a null argument throws.
        if (resp.isEmpty()) return false;
        return resp.contains("4B4D") || resp.contains("4B4E") || resp.contains("4B50")
            || resp.contains("4B4C") || resp.contains("4A48") || resp.contains("4A54")
            || resp.contains("5742") || resp.contains("5744") || resp.contains("5756")
            || resp.contains("5741") || resp.contains("5946") || resp.contains("5A46")
            || resp.contains("5956") || resp.contains("3148") || resp.contains("354A")
            || resp.contains("4C53") || resp.contains("4C46") || resp.contains("4C47")
            || resp.contains("4D41") || resp.contains("4A4338")
            || resp.contains("333933") || resp.contains("553339")
            || resp.contains("5730") || resp.contains("4D46") || resp.contains("4A4D")
            || resp.contains("5341")
            || resp.contains("4B5041") || resp.contains("4B5042") || resp.contains("4B5054")
            || resp.contains("4B5044") || resp.contains("4B4C31") || resp.contains("4B4C59")
            || resp.contains("4B4D4A57") || resp.contains("4B4D4A");
    }

    public static String extractResponseData(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // Frame-index stripping is only tried when the text has a VIN DID echo or a colon; if
        // stripping changes nothing or yields nothing, the raw text is parsed as-is.
        if (raw.contains("62F190") || raw.contains("62F802") || raw.contains(":")) {
            // 프레임 인덱스("0:", "1:" ...) 제거 후 재시도
            String cleaned = raw.replaceAll("(?i)[0-9A-F]:", "");
            if (!cleaned.equals(raw)) {
                String result = extractPayload(cleaned);
                if (result != null) return result;
            }
        }
        return extractPayload(raw);
    }

    public static boolean isSpecialHeader(String header) {
        if (header == null) return false;
        // Trimmed and uppercased with Locale.US, so case and surrounding whitespace don't matter;
        // only two header values match.
        String h = header.trim().toUpperCase(Locale.US);
        return "7A0".equals(h) || "7D6".equals(h);
    }

    /** 응답에 VIN 데이터로 보이는 내용이 들어 있는지 확인한다. */
    public static boolean hasVinResponse(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String nospace = raw.replace(" ", "").replace("\r", "").replace("\n", "");
        String upper = nospace.toUpperCase();
        // Adapter error text means no VIN, checked before any other rule.
        if (upper.contains("NODATA") || upper.contains("UNABLE")) return false;

        // A known ECU ID match returns true before the zero-fill filters run.
        if (containsKnownEcuId(upper)) return true;

        // 0으로 채워진 응답은 제외
        if (upper.matches(".*4902010{4,}.*")) return false;
        if (upper.matches(".*7E8210{6,}.*")) return false;
        if (upper.matches(".*7E8220{6,}.*")) return false;

        // === Case 1: 490201 ===
        int searchFrom = 0;
        while (true) {
            int vinIdx = upper.indexOf("490201", searchFrom);
            if (vinIdx < 0) break;
            String afterVin = upper.substring(vinIdx + 6);
            String hexOnly = afterVin.replaceAll("[^0-9A-F]", "");
            if (hexOnly.length() >= 4) {
                if (!hexOnly.startsWith("0000") && containsAlphanumeric(hexOnly)) {
                    return true;
                }
            }
            searchFrom = vinIdx + 6;
        }

        // === Case 2: 7E8/7E9 + 연속 프레임 ===
        Pattern vinPat = Pattern.compile("7E[89][12][0-9A-F]{2}([0-9A-F]+)");
        Matcher vinMatch = vinPat.matcher(upper);
        while (vinMatch.find()) {
            String vinHex = vinMatch.group(1);
            if (vinHex.length() < 4) continue;
            if (vinHex.matches("0{4,}")) continue;
            if (containsAlphanumeric(vinHex)) return true;
        }

        // === Case 3: 62F190 ===
        if (upper.contains("62F190")) {
            String afterVin = upper.substring(upper.indexOf("62F190") + 6);
            String vinHex = afterVin.replaceAll("[^0-9A-F]", "");
            // 28 hex digits are 14 bytes; only the first 62F190 occurrence is examined here.
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 3b: 7Ex + xx + 62F190 ===
        Pattern vinPat2 = Pattern.compile("7E[89ABCDEF][0-9A-F]{2}62F190([0-9A-F]+)");
        Matcher vinMatch2 = vinPat2.matcher(upper);
        while (vinMatch2.find()) {
            String vinHex = vinMatch2.group(1);
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 4: 62F1A0 ===
        if (upper.contains("62F1A0")) {
            String afterVin = upper.substring(upper.indexOf("62F1A0") + 6);
            String vinHex = afterVin.replaceAll("[^0-9A-F]", "");
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 5: 62F802 ===
        if (upper.contains("62F802")) {
            // Case 5 accepts, in order: any value extractResponseValue finds; 17 bytes (34 hex
            // digits) after the echo in the ISO-TP payload; or 17 bytes in the raw tail, but only
            // alongside a 21 or 22 consecutive frame from 7E8 or 7E9.
            if (extractResponseValue(upper) != null) return true;
            String isoPayload = extractIsoTpPayload(upper);
            if (isoPayload.contains("62F802")) {
                String iso62 = isoPayload.substring(isoPayload.indexOf("62F802") + 6);
                if (iso62.length() >= 34 && containsAlphanumeric(iso62)) return true;
            }
            String afterVin = upper.substring(upper.indexOf("62F802") + 6);
            String hexOnly = afterVin.replaceAll("[^0-9A-F]", "");
            if (hexOnly.length() >= 34 && containsAlphanumeric(hexOnly) &&
                (upper.contains("7E921") || upper.contains("7E821") || upper.contains("7E922") || upper.contains("7E822"))) {
                return true;
            }
        }

        // === Case 5b: 7Ex + xx + 62F802 ===
        Pattern vinPat3 = Pattern.compile("7E[89ABCDEF][0-9A-F]{2}62F802([0-9A-F]+)");
        Matcher vinMatch3 = vinPat3.matcher(upper);
        while (vinMatch3.find()) {
            String vinHex = vinMatch3.group(1);
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // Reached only when no case matched.
        return false;
    }

    /** ISO-TP 프레임을 모아 페이로드 바이트로 재조립한다. */
    public static byte[] reassembleFrames(String raw) {
        ArrayList out = new ArrayList<>();
        if (raw == null) return new byte[0];
        ArrayList lines = parseHexFrames(raw);
        // A one-element array so readHexBytes can advance the shared cursor, since Java passes int
        // values by copy.
        int[] idx = {0};
        int expectedBytes = 0;
        frames:
        while (idx[0] < lines.size()) {
            // Tokens are skipped until a valid ECU header; the token after the header is read as
            // the PCI byte.
            if (!isValidEcuHeader((String) lines.get(idx[0]))) { idx[0]++; continue; }
            idx[0]++;
            if (idx[0] >= lines.size()) break;
            int pci;
            // On an unparsable PCI the cursor stays on that token, and the next pass examines it
            // as a possible header.
            try { pci = Integer.parseInt((String) lines.get(idx[0]), 16); } catch (Exception e) { continue; }
            // The high nibble is the ISO-TP frame type, e.g. PCI 0x21 gives type 2 with sequence
            // 1.
            int ft = (pci >> 4) & 0xF;
            idx[0]++;
            switch (ft) {
                case 0:
                    // A single frame's low nibble is its payload length, and it replaces anything
                    // collected so far.
                    out.clear();
                    readHexBytes(lines, idx, out, pci & 0xF);
                    expectedBytes = 0; break;
                case 1:
                    if (idx[0] >= lines.size()) break frames;
                    int lengthByte;
                    try { lengthByte = Integer.parseInt((String) lines.get(idx[0]), 16); } catch (Exception e) { break frames; }
                    // The length is 12 bits, the PCI low nibble then the next byte, e.g. PCI 10
                    // and 14 gives 0x014 = 20 bytes; expectedBytes is then reduced by the count
                    // readHexBytes reports.
                    expectedBytes = ((pci & 0xF) << 8) | (lengthByte & 0xFF);
                    idx[0]++;
                    out.clear();
                    expectedBytes -= readHexBytes(lines, idx, out, expectedBytes);
                    break;
                case 2:
                    // Consecutive frames are appended only while bytes remain expected, in arrival
                    // order; their sequence nibble is not checked.
                    if (expectedBytes <= 0) break;
                    expectedBytes -= readHexBytes(lines, idx, out, expectedBytes);
                    break;
            }
        }
        byte[] result = new byte[out.size()];
        // Only the low 8 bits are kept, so values above 0x7F become negative Java bytes.
        for (int j = 0; j < out.size(); j++) result[j] = (byte) (((Integer) out.get(j)).intValue() & 0xFF);
        return result;
    }

    public static String extractPayload(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // VIN and related DID echoes are tried in this order, and each occurrence of a prefix is
        // tried until decodeVinHex accepts one.
        String[] prefixes = {"62F190", "62F802", "62F1A0"};
        for (String prefix : prefixes) {
            int from = 0;
            while (true) {
                int idx = raw.indexOf(prefix, from);
                if (idx < 0) break;
                String candidate = parseVin(raw.substring(idx + prefix.length()));
                if (candidate != null) return candidate;
                from = idx + prefix.length();
            }
        }
        // Mode 09 VIN response prefix: 490201
        int vinIdx = raw.indexOf("490201");
        while (vinIdx >= 0) {
            String candidate = parseVin(raw.substring(vinIdx + 6));
            if (candidate != null) return candidate;
            vinIdx = raw.indexOf("490201", vinIdx + 6);
        }
        // WMI 접두어를 HEX로 인코딩해 검색
        for (String prefix : vinWmiPrefixes) {
            StringBuilder hexPrefix = new StringBuilder();
            for (int i = 0; i < prefix.length(); i++) {
                hexPrefix.append(String.format(Locale.US, "%02X", (int) prefix.charAt(i)));
            }
            int idx = raw.indexOf(hexPrefix.toString());
            if (idx >= 0) {
                String candidate = parseVin(raw.substring(idx));
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    /**
     * HEX 문자열의 앞쪽 22바이트 안에 ASCII 영숫자(A-Z, 0-9)가 있으면 true
     */
    public static boolean containsAlphanumeric(String hex) {
        // Only uppercase hex survives the filter; lowercase a-f is dropped, which shifts the byte
        // pairs.
        String cleaned = hex.replaceAll("[^0-9A-F]", "");
        // i < 44 limits the scan to the first 22 bytes, e.g. "0041" checks 00 and then 41, which
        // falls in 41–5A, so true.
        for (int i = 0; i + 1 < cleaned.length() && i < 44; i += 2) {
            try {
                int byteVal = Integer.parseInt(cleaned.substring(i, i+2), 16);
                // A-Z (41-5A) or 0-9 (30-39)
                if ((byteVal >= 0x41 && byteVal <= 0x5A) || (byteVal >= 0x30 && byteVal <= 0x39)) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** 텍스트에서 VIN 후보를 찾는다 (라벨 우선, 그다음 17자 영숫자 구간). */
    public static String findVin(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String upper = raw.toUpperCase(Locale.US);
        // A label may be followed by up to 16 non-alphanumeric characters before 17 alphanumerics;
        // the first labeled hit is returned without further validation.
        Matcher labeled = Pattern
            .compile("(?:VIN|CHASSIS|VEHICLE\\s*ID|차대번호|차대)[^A-Z0-9]{0,16}([A-Z0-9]{17})")
            .matcher(upper);
        if (labeled.find()) {
            String labeledVin = labeled.group(1);
            if (labeledVin != null && labeledVin.length() == 17) return labeledVin;
        }

        // Stripping every separator lets 17-character windows span separate words in the text.
        String cleaned = upper.replaceAll("[^A-Z0-9]", "");
        if (cleaned.length() < 17) return null;
        String anyMatch = null;
        String preferredMatch = null;
        // Windows are ranked: the first one starting with a WMI prefix returns at once, else the
        // first without I, O or Q, else the first window of all.
        for (int i = 0; i + 17 <= cleaned.length(); i++) {
            String window = cleaned.substring(i, i + 17);
            if (!window.matches("[A-Z0-9]{17}")) continue;
            if (anyMatch == null) anyMatch = window;
            if (!window.matches("[A-HJ-NPR-Z0-9]{17}")) continue;
            for (String prefix : vinWmiPrefixes) {
                if (window.startsWith(prefix)) return window;
            }
            if (preferredMatch == null) preferredMatch = window;
        }
        return preferredMatch != null ? preferredMatch : anyMatch;
    }

    /** 부정 응답 NRC 0x33 (securityAccessDenied) 확인 */
    public static boolean isSecurityAccessDenied(String resp) {
        if (resp == null || resp.isEmpty()) return false;
        // Uppercased and reduced to hex digits, so spacing and case in the reply don't matter.
        String upper = normalizeResponse(resp).toUpperCase().replaceAll("[^0-9A-F]", "");
        // 7F is the negative response code, followed by service 22 (ReadDataByIdentifier) or 2E
        // (WriteDataByIdentifier) and NRC 33; the regex also allows one extra byte between 7F22
        // and 33.
        if (upper.contains("7F2233")) return true;
        if (upper.contains("7F2E33")) return true;
        Pattern svcPattern = Pattern.compile("7F22[0-9A-F]{2}33");
        Matcher m = svcPattern.matcher(upper);
        if (m.find()) return true;
        return false;
    }

    /** 7Ex 헤더 뒤에 연속 프레임(2x)이 있는지 확인한다. */
    public static boolean hasEcuSessionReply(String resp) {
        if (resp == null || resp.isEmpty()) return false;
        if (resp.contains("7E821") || resp.contains("7E822")) return true;
        if (resp.contains("7E921") || resp.contains("7E922")) return true;
        if (resp.contains("7EE21") || resp.contains("7EE22")) return true;
        // Any 7E8–7EF header, one byte, then a consecutive-frame PCI from 21 to 2F, matched
        // case-insensitively, unlike the uppercase-only fixed checks above.
        Pattern p = Pattern.compile("7E[89ABCDEF][0-9A-F]{2}2[1-9A-F]", Pattern.CASE_INSENSITIVE);
        return p.matcher(resp).find();
    }

    public static String readHexResponse(String rawResp, String targetPid) {
        String supported = parseSupportedPids(rawResp);
        // A non-empty list of missing consecutive frames means the multi-frame reply is
        // incomplete, so an empty string is returned without decoding.
        if (supported != null && !supported.isEmpty()) return "";
        byte[] rawBytes = reassembleFrames(rawResp);
        byte[] st = extractPayload(rawBytes, targetPid);
        if (st != null && st.length > 0) {
            int len = st.length;
            // 끝의 0xAA 패딩 제거
            while (len > 0 && (st[len - 1] & 0xFF) == 0xAA) len--;
            if (len > 0) {
                StringBuilder hex = new StringBuilder(len * 2);
                for (int b = 0; b < len; b++) {
                    hex.append(String.format(Locale.US, "%02X", st[b] & 0xFF));
                }
                return hex.toString();
            }
        }
        // The text fallback runs only when isValidUdsResponse rejects the reply, and its result is
        // used only if isEmptyOrNegativeResponse does not flag it.
        if (!hasIsoTpFrames(rawResp)) {
            String fallback = extractPidData(rawResp, targetPid);
            if (!isEmptyOrNegativeResponse(fallback)) return fallback;
        }
        return "";
    }

    public static String extractResponseValue(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String upper = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        // Adapter error text yields null before any parsing.
        if (upper.contains("NODATA") || upper.contains("UNABLE")) return null;
        String isoPayload = extractIsoTpPayload(upper);
        // The reassembled ISO-TP payload is tried first with both extractors.
        if (!isoPayload.isEmpty()) {
            String extracted = extractResponseData(isoPayload);
            if (extracted != null) return extracted;
            extracted = extractPayload(isoPayload);
            if (extracted != null) return extracted;
        }
        // 프레임 인덱스("0:", "1:" ...) 제거 후 재시도
        if (upper.contains(":")) {
            String stripped = upper.replaceAll("(?i)[0-9A-F]:", "");
            String stripped_extracted = extractPayload(stripped);
            if (stripped_extracted != null) return stripped_extracted;
            stripped_extracted = extractResponseData(stripped);
            if (stripped_extracted != null) return stripped_extracted;
        }
        // When a VIN-related DID echo is present but nothing above decoded it, null is returned
        // instead of parsing the whole text.
        if (upper.contains("62F802") || upper.contains("62F190") ||
            upper.contains("62F18C") || upper.contains("62F1A0")) {
            return null;
        }
        return extractResponseData(upper);
    }

    /** VIN 응답이 자리표시값("VIN...", 0 또는 X 반복)인지 확인한다. */
    public static boolean isVinMissing(String rawResp) {
        if (rawResp == null || rawResp.isEmpty()) return false;
        String s = normalizeResponse(rawResp);
        // A fixed hex sequence directly after the F190 echo marks the VIN as missing at once.
        if (s.contains("62F19056494E")) return true;
        String payload = extractIsoTpPayload(s);
        if (payload.contains("56494E3030")) return true;
        // Bytes after the first F190 echo are used if present, otherwise the ISO-TP payload.
        String vinHex = s.contains("62F190") ? s.substring(s.indexOf("62F190") + 6) : payload;
        if (vinHex == null) return false;
        vinHex = vinHex.replaceAll("[^0-9A-F]", "");
        StringBuilder ascii = new StringBuilder();
        // Collects up to 17 letter or digit characters, skipping 0xAA padding and 0x00, and stops
        // at any other byte.
        for (int i = 0; i + 1 < vinHex.length() && ascii.length() < 17; i += 2) {
            try {
                int b = Integer.parseInt(vinHex.substring(i, i + 2), 16);
                if ((b >= 0x41 && b <= 0x5A) || (b >= 0x30 && b <= 0x39)) ascii.append((char) b);
                else if (b == 0xAA || b == 0x00) continue;
                else break;
            } catch (Exception ignore) { break; }
        }
        // Fewer than 3 readable characters is not treated as a placeholder.
        if (ascii.length() < 3) return false;
        String vin = ascii.toString();
        // A placeholder starts with "VIN" or is 16–17 zeros or 16–17 X's.
        return vin.startsWith("VIN") || vin.matches("0{16,17}") || vin.matches("X{16,17}");
    }

    /** 첫 프레임(1x) 또는 490201 응답이 있는지 확인한다. */
    public static boolean hasFirstFrameResponse(String resp) {
        // && binds tighter than ||, so each 7E804/7E904/7E906 check pairs only with its own 490201
        // check; the other checks need uppercase text except the case-insensitive regex.
        return resp != null && !resp.isEmpty() && (resp.contains("7E810") || resp.contains("7E910") || resp.contains("7EE10")
            || Pattern.compile("7E[89ABCDEF][0-9A-F]{2}10", Pattern.CASE_INSENSITIVE).matcher(resp).find()
            || resp.contains("14490201")
            || resp.contains("7E804") && resp.contains("490201")
            || resp.contains("7E904") && resp.contains("490201")
            || resp.contains("7E906") && resp.contains("490201"));
    }

    /** 첫 프레임 길이 기준으로 빠진 연속 프레임 번호(0x21..)를 쉼표로 나열한다. */
    public static String parseSupportedPids(String rawResp) {
        // Returns null for null input or when no first frame is seen, and an empty string when
        // every expected consecutive frame is present.
        if (rawResp == null) return null;
        ArrayList lines = parseHexFrames(rawResp);
        // Indexed by the consecutive-frame sequence nibble 0–15.
        boolean[] present = new boolean[16];
        int totalBytes = -1;
        int i = 0;
        frames:
        while (i < lines.size()) {
            if (!isValidEcuHeader((String) lines.get(i))) { i++; continue; }
            i++;
            if (i >= lines.size()) break;
            int pci;
            try { pci = Integer.parseInt((String) lines.get(i), 16); } catch (Exception e) { continue; }
            int ft = (pci >> 4) & 0xF;
            i++;
            switch (ft) {
                case 1:
                    if (i >= lines.size()) break frames;
                    try {
                        // Records the 12-bit total length, then skips data tokens up to the next
                        // header.
                        totalBytes = ((pci & 0xF) << 8) | (Integer.parseInt((String) lines.get(i), 16) & 0xFF);
                    } catch (Exception e) { break frames; }
                    i++;
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
                case 2:
                    // Marks the sequence nibble as seen; sequence numbers past 15 wrap onto
                    // earlier slots.
                    present[pci & 0xF] = true;
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
                default:
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
            }
        }
        if (totalBytes < 0) return null;
        totalBytes -= 6;
        // The first frame carries 6 bytes and each consecutive frame 7, capped at 15, e.g. length
        // 20 leaves 14, so (14 + 6) / 7 = 2 blocks.
        int maxBlocks = Math.min(15, (Math.max(0, totalBytes) + 6) / 7);
        StringBuilder sb = new StringBuilder();
        for (int b = 1; b <= maxBlocks; b++) {
            if (present[b]) continue;
            if (sb.length() > 0) sb.append(',');
            // Missing block b is listed as 0x20 | b, e.g. block 2 gives "22", so a 20-byte reply
            // with no consecutive frames gives "21,22".
            sb.append(String.format(Locale.US, "%02X", 0x20 | b));
        }
        return sb.toString();
    }

    /**
     * Holds server-provided values between requestSharePin and verifySharePin; verifySharePin
     * reports them once and resets both to empty.
     */
    public String memberName = "";

    /**
     * When true, the range and tank reads ignore the ext flag and never send 1003. tryTripRead
     * does the same only when batchRunning is false.
     * While set, the battery and brake probes call pollRpmAndSpeed between their steps so live
     * values keep updating.
     * When set, odometer reads never send the 1003 session themselves, and readOdometer follows a
     * shorter fallback plan with a single stage-3 attempt and no stage 4.
     * Cleared for the whole VIN read. It is set again afterwards if it was set before or
     * sessionOpen is true.
     */
    // main reader loop
    public volatile boolean    running3       = false;

    /**
     * When commandMode, initializing, vinBusy and initialized are all false, readLoop forwards
     * every reply. When only commandMode is set, it forwards only mode 01 PID replies.
     */
    public volatile boolean    commandMode  = false;

    public int     candidateStage3  = 0;

    public boolean flagD0           = false;

    public int     feQueueIndex     = 0;

    // ── polling ──
    public ArrayList<String> tripEcuQueue = null;

    /**
     * readLoop sets this to true after it consumes a full reply ending in the prompt. It sets it
     * to false while it holds a partial VIN data line for more frames.
     * The send loop clears this before writing and again when it sees it set, so each wait reacts
     * only to its own reply.
     */
    public volatile boolean adapterReady    = false;

    /**
     * Null counts as an empty command and returns false. For example, "canmon 7e8\r" normalizes to
     * "CANMON 7E8" and matches on the CANMON keyword.
     */
    public static boolean isCanMonitorCommand(String str) {
        // Normalize: strip \r, trim, uppercase.
        String upper = str != null ? str.replace("\r", "").trim().toUpperCase(Locale.US) : "";
        return upper.contains("CANRAW") ||
               upper.contains("__BRAKE_CAN") ||
               upper.contains("CANMON") ||
               upper.contains("CANSNIFF") ||
               upper.contains("HYD_CAN") ||
               upper.contains("__CRUISE_CAN") ||
               upper.contains("__AUTOHOLD_CAN");
    }

    /**
     * A reply must first pass hasVinResponse. It is then accepted by any one of three tests: the
     * header plus first-frame plus second-frame test, a DID marker test, or a mode 09 fallback.
     */
    public static boolean isVinResponse(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) return false;
        // The reply is cleaned before the marker search because adapter replies separate bytes
        // with spaces and line breaks. Marker searches would miss them otherwise.
        String clean = hexStr.replace(" ", "").replace("\r", "")
                             .replace("\n", "").toUpperCase();
        if (!hasVinResponse(clean)) return false;
        // All three groups must match. Each group accepts either a 7E8 or 7E9 style address or one
        // of the fixed byte sequences listed.
        boolean hasHeader = hasFirstFrameResponse(clean) || clean.contains("490201");
        boolean hasFirstFrame = clean.contains("7E821") || clean.contains("7E921") || clean.contains("4A433831424753");
        boolean hasSecondFrame = clean.contains("7E822") || clean.contains("7E922") || clean.contains("55333939323437") || clean.contains("533393323437");
        if (hasHeader && hasFirstFrame && hasSecondFrame) return true;
        // The four DID blocks follow the same rule. Text after the marker is taken from the ISO-TP
        // payload when the marker occurs there. 34 hex digits, or 17 bytes, with alphanumeric
        // content is enough only for payload text. parseVin may still accept text taken from the
        // raw line.
        if (clean.contains("62F190")) {
            String pl = extractIsoTpPayload(clean);
            String src = pl.contains("62F190") ? pl : clean;
            String after = src.substring(src.indexOf("62F190") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F190") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F1A0")) {
            String pl = extractIsoTpPayload(clean);
            String src = pl.contains("62F1A0") ? pl : clean;
            String after = src.substring(src.indexOf("62F1A0") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F1A0") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F18C")) {
            String pl = extractIsoTpPayload(clean);
            String src = pl.contains("62F18C") ? pl : clean;
            String after = src.substring(src.indexOf("62F18C") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F18C") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        if (clean.contains("62F802")) {
            String pl = extractIsoTpPayload(clean);
            String src = pl.contains("62F802") ? pl : clean;
            String after = src.substring(src.indexOf("62F802") + 6)
                              .replaceAll("[^0-9A-F]", "");
            if (pl.contains("62F802") && after.length() >= 34 && containsAlphanumeric(after)) return true;
            if (parseVin(after) != null) return true;
        }
        // For the mode 09 fallback, at least 28 hex digits (14 bytes) must follow 490201.
        // Otherwise the method returns false.
        int idx = clean.indexOf("490201");
        if (idx < 0) return false;
        String after = clean.substring(idx + 6).replaceAll("[^0-9A-F]", "");
        if (after.length() >= 28 && containsAlphanumeric(after)) return true;
        return false;
    }

    /**
     * Returns the hex digits after "62" plus the four-digit PID. It returns "" on bad input or
     * when the marker is absent. For example, "62 C1 01 12 34 5" with "C101" gives "1234".
     */
    public static String extractPidData(String payload, String pidHex) {
        if (payload == null || pidHex == null || pidHex.length() != 4) return "";
        String hex = cleanResponseText(payload)
            .replace(" ", "").replace("\r", "").replace("\n", "")
            .toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        String marker = "62" + pidHex;
        int idx = hex.indexOf(marker);
        if (idx < 0) return "";
        String data = hex.substring(idx + marker.length());
        // An odd trailing nibble is dropped so that the result always holds whole bytes.
        if (data.length() % 2 == 1) data = data.substring(0, data.length() - 1);
        return data;
    }

    /**
     * Formats to one decimal place. For example, 12.46 with invalid false gives "12.5:ATRV". With
     * invalid true, the ":ATRV" suffix is replaced by ":ECU:" + ecuSource.
     */
    public static String formatVoltageReading(double voltage, boolean invalid, String ecuSource) {
        return String.format(Locale.US, "%.1f", voltage)
            + (invalid ? ":ECU:" + ecuSource : ":ATRV");
    }

    /**
     * Marks a line as a diagnostic data fragment that is not yet complete. Anything that already
     * yields a value or passes isVinResponse is rejected first. readLoop uses this test to decide
     * whether to hold a partial line.
     */
    public static boolean isDataLine(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) return false;
        String clean = hexStr.replace(" ", "").replace("\r", "")
                             .replace("\n", "").toUpperCase();
        if (extractResponseValue(clean) != null) return false;
        if (isVinResponse(clean)) return false;
        boolean engine = hasFirstFrameResponse(clean);
        boolean ecu    = hasEcuSessionReply(clean);
        boolean diag   = clean.contains("62F802") || clean.contains("62F190")
                      || clean.contains("62F18C")
                      || clean.contains("62F1A0")
                      || clean.contains("490201");
        if (engine && diag) return true;
        if (diag && clean.contains(":")) return true;
        // This condition comes down to a session-control reply being present without an ECU
        // session reply.
        if ((!hasVinResponse(clean) || (engine && !ecu)) && engine && !ecu) return true;
        return false;
    }

    // True for null input, ISO-TP style frames from 7xx addresses, or "AAAAAAAA" filler.
    public static boolean isEmptyOrNegativeResponse(String hexStr) {
        if (hexStr == null) return true;
        String clean = hexStr.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        // A 7xx address followed by a frame byte of 10, 21, 22 or 23 matches. For example, "7E8 10
        // 14 62" cleans to "7E8101462" and returns true.
        if (clean.matches(".*7[0-9A-E][0-9A-F](10|21|22|23).*")) return true;
        if (clean.contains("AAAAAAAA")) return true;
        return false;
    }

    // Lowercase hex SHA-256 of the UTF-8 text; null hashes as empty, "" on failure.
    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints two digits even for a negative byte, so (byte)0xAB becomes "ab". A
                // successful result is therefore always 64 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects text already stripped of spaces, because the checks look for "NODATA" written
     * without a space. A reply is valid if it yields a value, or if it passes both isVinResponse
     * and hasVinResponse.
     */
    public static boolean isValidResponse(String responseClean) {
        if (responseClean == null || responseClean.isEmpty()) return false;
        if (responseClean.contains("NODATA") || responseClean.contains("UNABLE")) return false;
        if (isEngineResponse(responseClean)) return false;
        return extractResponseValue(responseClean) != null
            || (isVinResponse(responseClean) && hasVinResponse(responseClean));
    }

    /**
     * Adds 8 to a three-digit hex address. For example, "7E0" becomes 0x7E8, giving "7E8". "FFF"
     * gives "1007", which checkPidResponse then rejects because it is not three characters.
     */
    public static String computeResponseAddress(String address) {
        if (address == null || address.length() != 3) return "?";
        try {
            return String.format(Locale.US, "%03X", Integer.parseInt(address, 16) + 8);
        } catch (Exception e) {
            return "?";
        }
    }

    // Posts JSON over HTTPS only; pinned hosts get the pinned hostname verifier.
    public static JSONObject postJson(JSONObject json, String urlStr, String bearerToken) {
        HttpURLConnection conn = null;
        try {
            // A null URL or null JSON throws inside the try block. The catch block then logs and
            // returns null, so callers only ever get null or a parsed object.
            if (!urlStr.toLowerCase(Locale.US).startsWith("https://")) {
                Log.w("ECO_OBD", "sharePinHttpPost blocked non-HTTPS in production: " + urlStr);
                return null;
            }
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            if (com.galletix.obd.EcoSslPinVerifier.shouldPin(urlStr)
                    && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn)
                    .setHostnameVerifier(
                        com.galletix.obd.EcoSslPinVerifier.pinnedHostnameVerifier());
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // A non-2xx reply is read from the error stream. A JSON error body is therefore still
            // parsed and returned, so callers must check its content rather than treat non-null as
            // success.
            InputStream is = (code >= 200 && code < 300)
                ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. This keeps JSON intact, but line breaks inside
            // string values are lost.
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            String responseText = sb.toString().trim();
            if (responseText.isEmpty()) return null;
            return new JSONObject(responseText);
        } catch (Exception e) {
            Log.w("ECO_OBD", "sharePinHttpPost " + urlStr, e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns GPS_PROVIDER only when GPS is enabled. Any exception from the check, and any other
     * provider state, gives null.
     */
    private String chooseLocationProvider(LocationManager lm) {
        if (lm == null) return null;
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        } catch (Exception ignored) {}
        // GPS only: no network provider fallback.
        return null;
    }

    /**
     * Returns the expected response address if it appears in the reply. For example, "7E0" with
     * "7E8 06 41 00 ..." gives "7E8". Otherwise it returns "NONE" when the reply contains NODATA,
     * and "?" in all other cases.
     */
    public static String checkPidResponse(String num, String res) {
        String resp = computeResponseAddress(num);
        String h = (res == null) ? "" : res.replace(" ", "").toUpperCase(Locale.US);
        if (resp.length() == 3 && h.contains(resp)) return resp;
        return h.contains("NODATA") ? "NONE" : "?";
    }

    /**
     * Must be called on an Activity that is live. The follow-up action is posted with code 1 to
     * the UI thread.
     */
    private void deliverNavLocationPermissionGranted() {
        gpsDialogShowing = false;
        notifyJS("GPS_FIX:PERM_OK");
        runOnUiThread(new MainActivityActionRunner(this, 1));
    }

    /**
     * Reports each listed CAN id at most once, in order of first detection across lines and then
     * in array order. An id counts if its three digits appear anywhere in the cleaned line. For
     * example, lines "0220 11" and "0160" give "220,160".
     */
    public static String extractCanIds(String hex) {
        if (hex == null) return "";
        Set seen = new LinkedHashSet();
        String[] lines = hex.split("[\\r\\n]+");
        for (String line : lines) {
            String clean = line.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
            String[] ids = {"160","220","2A0","386","394","38D","4F1","541","153","200","329","316","545","5A0","4F0","382","2B0","43F","4A0","593"};
            for (String id : ids) {
                if (clean.contains(id) || clean.contains("0" + id)) seen.add(id);
            }
        }
        if (seen.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Object s : seen) { if (sb.length()>0) sb.append(','); sb.append((String)s); }
        return sb.toString();
    }

    /**
     * idxRef[0] is an in/out cursor into lines. Reading stops at maxBytes, at the end of the list,
     * or at a line accepted by isValidEcuHeader, which is left unconsumed. Lines that do not parse
     * are skipped without being counted. & 0xFF keeps only the low byte, so "1A2" adds 0xA2.
     */
    public static int readHexBytes(ArrayList lines, int[] idxRef, ArrayList tgt, int maxBytes) {
        int read = 0;
        while (read < maxBytes && idxRef[0] < lines.size()) {
            String line = (String) lines.get(idxRef[0]);
            if (isValidEcuHeader(line)) break;
            try {
                tgt.add(Integer.parseInt(line, 16) & 0xFF);
                read++;
            } catch (Exception e) {
            }
            idxRef[0]++;
        }
        return read;
    }

    /**
     * s must not be null, because isEmpty is called on it first. Checks run in a fixed order: VIN
     * data with 4902, then the 62F18C or 62F802 DIDs without F190, then known ECU markers, and
     * finally the 4902 test against isEngineResponse and isDataLine.
     */
    public static boolean isDiagnosticResponse(String s) {
        if (s.isEmpty()) return false;
        String clean = s.replace(" ", "").replace("\r", "")
                       .replace("\n", "").toUpperCase();
        // '4902' together with VIN data counts as a diagnostic response.
        if (clean.contains("4902")) {
            if (isVinResponse(clean) || hasVinResponse(clean)) return true;
        }
        // 62F18C/62F802 without F190/4902 count only when a value can be extracted.
        if (clean.contains("62F18C") || clean.contains("62F802")) {
            if (!clean.contains("62F190") && !clean.contains("4902")) {
                if (extractResponseValue(clean) != null) return true;
                return false;
            }
        }
        if (clean.contains("62F190") || clean.contains("4B4D4A") || containsKnownEcuId(clean)) return true;
        if (!clean.contains("4902")) return false;
        if (!isEngineResponse(clean)) return !isDataLine(clean);
        return true;
    }

    // Checks JPEG FF D8 FF or PNG 89 50 4E 47 magic bytes.
    public static String detectImageMimeType(byte[] header) {
        // At least 8 bytes are required, although only the first three or four are compared.
        if (header == null || header.length < 8) return null;
        if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8
                && (header[2] & 0xFF) == 0xFF) return "image/jpeg";
        // Only 0x89 needs & 0xFF, because it is negative as a signed byte. 0x50, 0x4E and 0x47
        // compare correctly as plain bytes.
        if ((header[0] & 0xFF) == 0x89 && header[1] == 0x50
                && header[2] == 0x4E && header[3] == 0x47) return "image/png";
        return null;
    }

    // Returns decoded text, or null if no QR/barcode is found.
    public static String decodeQrCode(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w < 8 || h < 8) return null;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        com.google.zxing.MultiFormatReader reader =
            new com.google.zxing.MultiFormatReader();
        try {
            com.google.zxing.LuminanceSource source =
                new com.google.zxing.RGBLuminanceSource(w, h, pixels);
            com.google.zxing.BinaryBitmap bitmap =
                new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(source));
            com.google.zxing.Result result = reader.decode(bitmap);
            return result != null ? result.getText() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Reads adapter output until the '>' prompt and dispatches each complete response.
    public static void readLoop(MainActivity activity) {
        byte[] buffer = new byte[512];
        StringBuilder sb = new StringBuilder();
        // Thread.interrupted() clears the interrupt flag when it checks it.
        while (activity.running2 && !Thread.interrupted()) {
            try {
                int read = activity.btInput.read(buffer);
                // A read count of zero or less is skipped, and the read is tried again.
                if (read <= 0) continue;
                // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged
                // before the hex checks.
                sb.append(new String(buffer, 0, read, "ISO-8859-1"));
                synchronized (activity.lock) {
                    activity.lastSpeechText = sb.toString();
                }
                // Bytes keep collecting in sb until the '>' prompt arrives. A reply split over
                // several reads is handled as one reply.
                if (!sb.toString().contains(">")) continue;
                String raw = sb.toString().trim();
                String clean = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                // During VIN init a partial data line is kept (without the prompt) for further frames.
                boolean keepPartial = activity.initializing && activity.vinBusy && !activity.cancelled
                        && isDataLine(clean);
                if (keepPartial) {
                    int promptIdx = raw.lastIndexOf('>');
                    String body = promptIdx >= 0 ? raw.substring(0, promptIdx).trim() : raw;
                    sb.setLength(0);
                    if (!body.isEmpty()) {
                        sb.append(body);
                        sb.append('\n');
                    }
                    synchronized (activity.lock) {
                        activity.lastSpeechText = sb.toString();
                    }
                    activity.adapterReady = false;
                } else {
                    sb.setLength(0);
                    activity.adapterReady = true;
                    synchronized (activity.lock) {
                        activity.lastSpeechText = raw;
                    }
                }
                // A prompt with no content has nothing to dispatch.
                if (raw.equals(">")) continue;
                if (keepPartial) {
                    clean = sb.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                }
                // Dots are removed so that status text such as "SEARCHING..." compares equal to
                // "SEARCHING". For example, "OK\r\r>" becomes "OK" and is dropped.
                String stripped = clean.replace(">", "").replace(".", "");
                if (stripped.contains("ELM327") || stripped.equals("OK") || stripped.equals("?")
                        || stripped.equals("NODATA") || stripped.equals("SEARCHING") || stripped.equals("STOPPED")
                        || stripped.startsWith("ATI") || stripped.startsWith("ATZ") || stripped.startsWith("ATE0")
                        || stripped.matches("^AT[A-Z0-9]+OK$")) {
                    continue;
                }
                // A voltage reply such as "12.4V>" matches the first pattern. handleVoltageReading
                // receives "12.4".
                if (clean.matches("^[0-9.]+V.*") || clean.matches(".*[0-9.]+V$")) {
                    activity.reportBatteryVoltage(clean.replaceAll("[^0-9.]", "").trim());
                    continue;
                }
                // In plain mode every reply is forwarded. The normalized form is used when one
                // exists, otherwise the raw text if it is no longer than 200 characters.
                if (!activity.commandMode && !activity.initializing && !activity.vinBusy && !activity.initialized) {
                    String data = normalizeResponse(raw);
                    if (!data.isEmpty()) {
                        activity.notifyJS("DATA:" + data);
                        continue;
                    }
                    if (raw.length() <= 200) {
                        activity.notifyJS("DATA:" + raw);
                    }
                    continue;
                }
                // In command mode only mode 01 replies are forwarded: a 41 followed by at least
                // three hex digits. Everything else is silently dropped.
                if (!activity.initializing && !activity.vinBusy && !activity.initialized) {
                    if (!clean.contains("410C") && !clean.contains("410D") && !clean.contains("4104")
                            && !clean.contains("412F") && !clean.contains("4142") && !clean.contains("410F")
                            && !clean.contains("410B") && !clean.matches(".*41[0-9A-F]{2}[0-9A-F].*")) {
                        continue;
                    }
                    String data = normalizeResponse(raw);
                    if (!data.isEmpty()) {
                        activity.notifyJS("DATA:" + data);
                    }
                    continue;
                }
                // During init, VIN reads or after initialization, diagnostic replies go to
                // handleDiagnosticResponse with the raw text. Other replies fall through to the
                // normalized DATA path.
                if (isDiagnosticResponse(clean)) {
                    activity.sendRawVin(raw.trim());
                    continue;
                }
                String data = normalizeResponse(raw);
                if (!data.isEmpty()) {
                    activity.notifyJS("DATA:" + data);
                }
            } catch (Exception e) {
                // Any exception ends the loop through the break below. A connection loss is
                // reported and handleDisconnect is called only outside resume, init and VIN reads.
                // Otherwise the error is just logged.
                if (activity.running2 && !Thread.interrupted()) {
                    if (!activity.appResumed && !activity.vinBusy && !activity.initializing) {
                        Log.e("ECO_OBD", "read error: " + e.getMessage());
                        activity.notifyJS("ERROR:connection-lost");
                        activity.running2 = false;
                        activity.resetSession();
                    } else {
                        Log.e("ECO_OBD", "read pause during init/vin: " + e.getMessage());
                    }
                }
                break;
            }
        }
    }

    // Hex of the C101 DID data with trailing 0xAA padding removed (at least 33 bytes kept).
    public static String extractDidC101Hex(String response) {
        String negative = parseSupportedPids(response);
        if (!hasLowNibbleInRange(negative)) {
            byte[] data = extractPayload(reassembleFrames(response), "C101");
            if (data != null && data.length >= 33) {
                int length = data.length;
                while (length > 33 && (data[length - 1] & 0xFF) == 0xAA) {
                    length--;
                }
                if (length >= 33) {
                    StringBuilder sb = new StringBuilder(length * 2);
                    for (int i = 0; i < length; i++) {
                        sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
                    }
                    return sb.toString();
                }
            }
            if (negative == null) {
                return extractPidData(response, "C101");
            }
        }
        return "";
    }

    // Detects ISO-TP first/consecutive frames from 7xx response addresses.
    public static boolean hasIsoTpFrames(String response) {
        if (response == null) return false;
        String upper = cleanResponseText(response).toUpperCase(Locale.US);
        if (upper.matches("(?s).*\\b7[0-9A-E][0-9A-F]\\s+(10|21|22|23|00)\\b.*")) return true;
        String hex = upper.replaceAll("[^0-9A-F]", "");
        if (hex.matches(".*7[0-9A-E][0-9A-F](10|21)[0-9A-F]{2}62.*")) return true;
        return hex.matches(".*7[0-9A-E][0-9A-F]10[0-9A-F]{4}.*") && hex.matches(".*7[0-9A-E][0-9A-F]21.*");
    }

    /**
     * An interrupt ends the sleep early and is ignored, so the thread's interrupt status stays
     * cleared afterward.
     */
    public static void sleepMillis(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    public volatile String lastNotice = "";

    public String deviceName = "";

    public boolean ecuMatrixClearedForThisSession = false;

    public boolean ecuBatchRunning = false;

    /**
     * True only while the retry loop's connectToDevice call runs; the finally block resets it even
     * if the call throws.
     */
    public volatile boolean ecuConnecting = false;

    /**
     * Holds the trip command that last succeeded, with a "1003+" prefix when the extended session
     * was needed, as written by tryTripRead.
     */
    public volatile String tripSourceRequest = "";

    // ---- Tank flow state ----
    public ArrayList<String> tankEcuQueue = null;

    /**
     * Null until the first scan step builds it, so the list is built only once.
     */
    public ArrayList<String> candidateEcus = null;

    public boolean androidBridgeUiReady = false;

    /**
     * Reads a VIN plate image: first tries the barcode, then keeps retrying OCR with
     * rotated and mirrored variants for up to one minute.
     */
    public static void handleVinPlateImageUri(MainActivity activity, Uri uri) {
        // Declared outside the try so the finally block can recycle the decoded source bitmap on
        // every exit path, the early returns included.
        Bitmap bitmap = null;
        try {
            // The stream is closed as soon as decoding finishes; a null stream or undecodable data
            // leaves bitmap null, which is reported as DECODE.
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            }
            if (bitmap == null) {
                activity.notifyJS("VIN_PLATE_ERR:DECODE");
                return;
            }
            // The barcode result is accepted only when extractVin17 yields a VIN; otherwise
            // control falls through to the timed OCR loop.
            String vin = findVin(encodeScaledBitmap(bitmap));
            if (vin != null) {
                activity.notifyJS("VIN_PLATE_OK:".concat(vin));
                return;
            }

            // The loop is bounded by wall-clock time, not by attempt count: each failed attempt
            // sleeps up to 400 ms, so at most about 150 attempts fit in the minute.
            long deadline = System.currentTimeMillis() + 60000L;
            int[] angles = {0, 90, 180, 270};
            boolean ocrFailed = false;
            int attempt = 0;
            while (System.currentTimeMillis() < deadline) {
                // Attempt n uses angles[n % 4]; with the mirror rule, attempts 0 to 3 are plain 0,
                // 90, 180 and 270 degrees, attempts 4 to 7 are the same angles mirrored, and the
                // cycle then repeats.
                int angle = angles[attempt % 4];
                // every second round of four rotations is tried mirrored
                boolean mirror = attempt % 8 >= 4;
                Bitmap candidate = bitmap;
                // Marks a bitmap created in this round, so cleanup recycles only a rotated or
                // mirrored copy and never the shared source bitmap.
                boolean ownsCandidate = false;
                try {
                    if (angle != 0 && angle % 360 != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);
                        candidate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // createBitmap may hand back the source itself, so ownership is taken only
                        // when a distinct bitmap is returned.
                        ownsCandidate = candidate != null && candidate != bitmap;
                    }
                    if (mirror && candidate != null) {
                        Bitmap mirrored = mirrorBitmap(candidate);
                        if (mirrored != null && mirrored != candidate) {
                            // The rotated intermediate is recycled once its mirrored copy replaces
                            // it, which keeps only one derived bitmap alive per attempt.
                            if (ownsCandidate) {
                                try {
                                    candidate.recycle();
                                } catch (Exception ignored) {
                                }
                            }
                            candidate = mirrored;
                            ownsCandidate = true;
                        }
                    }
                    long remaining = deadline - System.currentTimeMillis();
                    // With less than one second left, no OCR is attempted: the candidate is
                    // released and the loop ends.
                    if (remaining >= 1000L) {
                        Math.min(15L, Math.max(1L, remaining / 1000L));
                        if (candidate == null) {
                            throw new IllegalArgumentException("bitmap");
                        }
                        int imageFormat = OcrImageSupport.imageFormat;
                        synchronized (OcrContextHolder.LOCK) {
                            throw new IllegalStateException("MlKitContext has not been initialized");
                        }
                    }
                    if (ownsCandidate && candidate != null && candidate != bitmap) {
                        try {
                            candidate.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                } catch (Exception e) {
                    Log.e("ECO_OBD", "extractVin17FromPlateOcr error", e);
                    if (ownsCandidate && candidate != null && candidate != bitmap) {
                        try {
                            candidate.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                    attempt++;
                    ocrFailed = true;
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0L) {
                        break;
                    }
                    try {
                        Thread.sleep(Math.min(400L, remaining));
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so code further up can still see it, then
                        // stops retrying.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } catch (Error error) {
                    if (ownsCandidate && candidate != null && candidate != bitmap) {
                        try {
                            candidate.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                    throw error;
                }
            }
            // OCR is reported when at least one attempt threw; NOT_FOUND is reported only when the
            // loop ended with no recorded failure.
            if (ocrFailed) {
                activity.notifyJS("VIN_PLATE_ERR:OCR");
            } else {
                activity.notifyJS("VIN_PLATE_ERR:NOT_FOUND");
            }
        } catch (Exception e) {
            Log.e("ECO_OBD", "handleVinPlateImageUri error", e);
            activity.notifyJS("VIN_PLATE_ERR:READ");
        } finally {
            if (bitmap != null) {
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** True when any comma-separated hex value has a low nibble of 1..5, or cannot be parsed. */
    public static boolean hasLowNibbleInRange(String s) {
        // For example, "1A, 23" first parses 0x1A, whose low nibble 10 is skipped, then 0x23,
        // whose low nibble 3 gives true. Null, empty or all-blank input gives false.
        if (s != null && !s.isEmpty()) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (!part.isEmpty()) {
                    int value;
                    try {
                        value = Integer.parseInt(part, 16);
                    } catch (Exception e) {
                        return true;
                    }
                    int lowNibble = value & 0xf;
                    if (lowNibble >= 1 && lowNibble <= 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Captures the WebView into bitmaps[0] (or the failure into es[0]) and counts the latch down. */
    public static void captureWebViewBitmap(MainActivity activity, WebView view, Bitmap[] bitmaps, Exception[] es, CountDownLatch latch) {
        try {
            // PixelCopy requires API 26; older devices draw the view directly on this thread and
            // count the latch down at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int width = view.getWidth();
                int height = view.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                int left = location[0];
                int top = location[1];
                Rect rect = new Rect(left, top, width + left, height + top);
                // The callback runs on the main looper and sets bitmaps[0] or es[0] before
                // releasing the latch, so a caller waiting on the main thread would block it
                // forever.
                PixelCopy.request(activity.getWindow(), rect, bitmap, copyResult -> {
                    if (copyResult == PixelCopy.SUCCESS) {
                        bitmaps[0] = bitmap;
                    } else {
                        // A failed copy discards the unused target bitmap and falls back to
                        // drawing the view into a new one.
                        bitmap.recycle();
                        try {
                            bitmaps[0] = drawWebViewBitmap(view);
                        } catch (Exception e) {
                            es[0] = e;
                        }
                    }
                    latch.countDown();
                }, new Handler(Looper.getMainLooper()));
                // Returns without counting down, because the callback does that once the copy
                // completes.
                return;
            }
            bitmaps[0] = drawWebViewBitmap(view);
        } catch (Exception e) {
            try {
                bitmaps[0] = drawWebViewBitmap(view);
            } catch (Exception e1) {
                es[0] = e1;
            }
        }
        // Reached on every path except the PixelCopy one, so the waiting caller is released
        // exactly once.
        latch.countDown();
    }

    /**
     * A fix from the gps provider always counts. A fused fix counts only when its reported
     * accuracy lies in (0, 50] metres, so 12.5 passes while 0 or 80 fail.
     */
    private boolean isGpsSatelliteFix(Location location) {
        if (location == null) {
            return false;
        }
        String provider = location.getProvider();
        if ("gps".equals(provider)) {
            return true;
        }
        return "fused".equalsIgnoreCase(provider) && location.hasAccuracy() && location.getAccuracy() > 0.0F
                && location.getAccuracy() <= 50.0F;
    }

    public static void handleShareBarcodeImageUri(MainActivity activity, Uri uri) {
        try {
            Bitmap bitmap = null;
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            }
            if (bitmap == null) {
                activity.notifyJS("SHARE_BARCODE_ERR:DECODE");
                return;
            }
            String text = encodeScaledBitmap(bitmap);
            bitmap.recycle();
            String code = "";
            if (text != null) {
                String trimmed = text.trim();
                if (!trimmed.isEmpty()) {
                    // Whitespace is removed, the text is cut to 32 characters, and it is kept only
                    // if every character is a letter, digit, dot, underscore or hyphen. "AB 12-x"
                    // becomes "AB12-x", while "A/B" leaves code empty and is reported as
                    // NOT_FOUND.
                    String compact = trimmed.replaceAll("\\s+", "");
                    if (compact.length() > 32) {
                        compact = compact.substring(0, 32);
                    }
                    if (compact.matches("^[A-Za-z0-9._-]+$")) {
                        code = compact;
                    }
                }
            }
            if (code.isEmpty()) {
                activity.notifyJS("SHARE_BARCODE_ERR:NOT_FOUND");
                return;
            }
            activity.notifyJS("SHARE_BARCODE_OK:".concat(code));
        } catch (Exception e) {
            Log.e("ECO_OBD", "handleShareBarcodeImageUri error", e);
            activity.notifyJS("SHARE_BARCODE_ERR:READ");
        }
    }

    /** Flattens a response to one line and drops "N:" frame-index prefixes. */
    public static String cleanResponseText(String s) {
        if (s == null) {
            return "";
        }
        // Only groups of 1 to 3 digits followed by a colon, at the start or after whitespace, are
        // removed. For example, "41 0C\r1: 1A 2B>" becomes "41 0C  1A 2B ".
        return s.replace('\r', ' ').replace('\n', ' ').replace('>', ' ').replaceAll("(^|[\\s])\\d{1,3}:", "$1");
    }

    public static void runEcuRetryLoop(MainActivity activity) {
        // Reads the retry limit from the ecuRetryMax setting; the loop stops early once running2
        // drops or sessionOpen turns true.
        int maxRetries = activity.getConfigInt(40, "ecuRetryMax");
        for (int i = 0; i < maxRetries && activity.running2 && !activity.sessionOpen; i++) {
            // The first eight rounds wait 1.2 s and later rounds 2.2 s, so 40 rounds spend 9.6 +
            // 70.4 = 80 s asleep before any init time.
            int delayMs = i < 8 ? 1200 : 2200;
            try {
                sleepMillis(delayMs);
                // Checked again after the sleep because the stop or session state may have changed
                // while waiting.
                if (!activity.running2 || activity.sessionOpen) {
                    break;
                }
                if (!activity.vinBusy && !activity.initializing) {
                    activity.notifyJS("STATUS:ECU_RETRY:" + (i + 1));
                    if (activity.recoverFromBusFault()) {
                        break;
                    }
                    // every third retry falls back to reconnecting the last known device
                    if (i > 0 && i % 3 == 0 && !activity.vinBusy && !activity.initializing) {
                        // The fallback fires at i = 3, 6, 9 and so on, and only when a last device
                        // address is stored.
                        String address = activity.getLastDeviceAddress();
                        if (!address.isEmpty()) {
                            // sessionOpen is set before connecting so other checks see a session
                            // in progress; the loop exits afterwards whether or not the connection
                            // succeeds.
                            activity.sessionOpen = true;
                            activity.ecuConnecting = true;
                            try {
                                activity.connectToDevice(address);
                            } finally {
                                activity.ecuConnecting = false;
                            }
                            break;
                        }
                    }
                } else {
                    activity.notifyJS("STATUS:ECU_RETRY_WAIT_VIN");
                }
            } catch (Exception e) {
                Log.e("ECO_OBD", "ECU retry: " + e.getMessage());
            }
        }
        activity.ecuRetrying = false;
    }

    public static String stripSessionPrefix(String s) {
        if (s == null) {
            return "";
        }
        // "1001+1003+ABC" and "1003+ABC" both become "ABC"; any other text is returned unchanged.
        if (s.startsWith("1001+1003+")) {
            return s.substring(10);
        }
        return s.startsWith("1003+") ? s.substring(5) : s;
    }

    public static void startLocationForNav(MainActivity activity) {
        activity.startNativeLocationUpdates();
        activity.pushBestLastKnownForNav();
        activity.requestNativeLocationFix();
    }

    public static Bitmap drawWebViewBitmap(WebView view) {
        // A software draw at the view's current size; a zero width or height makes createBitmap
        // throw, and the capture helper catches that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Returns the candidate instead of the current response when it is positive and the current one is not. */
    public static String pickBetterResponse(String current, String candidate) {
        // A null or empty candidate keeps current, and an empty current or a longer candidate
        // always takes the candidate. At equal or shorter length, the candidate wins only if
        // isPositiveResponse accepts its normalized form and rejects current's.
        if (candidate != null && !candidate.isEmpty()) {
            if (!current.isEmpty() && candidate.length() <= current.length()) {
                String normalizedCurrent = current.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (!isValidResponse(candidate.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())
                        || isValidResponse(normalizedCurrent)) {
                    return current;
                }
            }
            return candidate;
        }
        return current;
    }

    public static void notifyBridgeReady(MainActivity activity) {
        activity.notifyJS("ANDROID_BRIDGE_READY");
    }

    public static String normalizeResponse(String s) {
        if (s == null) {
            return "";
        }
        // Removes spaces and line breaks and upper-cases the rest, so "41 0c\r\n" becomes "410C";
        // pickBetterResponse repeats the same steps inline.
        return s.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
    }

    /**
     * Epoch milliseconds, with zero meaning no in-memory pool; verifySharePin uses it only when
     * poolKey equals the phone and it is later than the stored pending expiry.
     * Compared against System.currentTimeMillis(), so it is epoch milliseconds; at 0, any
     * in-memory pool counts as expired.
     */
    public long authPoolExpiry = 0;

    /**
     * Time of the last accepted requestNativeLocationFix call, so a second call within 3000 ms
     * does nothing.
     */
    public long lastFixRequestTime = 0;

    // Until this time, surface recovery is skipped (set after a configuration change).
    public volatile long surfaceRecoveryPausedUntil = 0;

    /**
     * Treated as complete only at exactly 17 characters; shorter values still count as missing in
     * runVinProbe and onEcuLink.
     * When vinReady is set and this holds exactly 17 characters, initAdapter uses its shorter
     * setup sequence.
     * Treated as complete only when exactly 17 characters long.
     */
    public String vin = null;

    /**
     * Runs the VIN step and always tells JavaScript how it ended: VIN_STR and VIN_HAVE on success,
     * otherwise permission for manual VIN entry plus VIN_DONE. The quiet period is extended on
     * every path.
     */
    public static void runVinRequest(MainActivity activity) {
        activity.cancelled = false;

        try {
            activity.notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_REQ");

            boolean gotVin = activity.readVinLight("REQ");

            // A true return alone is not enough; vin must also have been set, or the manual-entry
            // branch runs.
            if (gotVin && activity.vin != null) {
                activity.notifyJS("VIN_STR:" + activity.vin);
                activity.notifyJS("STATUS:VIN_HAVE");
                activity.extendQuietPeriod();
            } else {
                activity.notifyJS("STATUS:VIN_MANUAL_ALLOW=MODE01_OFF");
                activity.notifyJS("STATUS:VIN_DONE");
                activity.extendQuietPeriod();
            }

        } catch (Exception e) {
            // On an exception the same two messages as the failure branch go out, but VIN_DONE
            // comes first.
            activity.notifyJS("STATUS:VIN_DONE");
            activity.extendQuietPeriod();
            activity.notifyJS("STATUS:VIN_MANUAL_ALLOW=MODE01_OFF");

        } finally {
            // The finally block clears the busy flags whatever happened, so a failed request
            // cannot leave initializing or vinBusy stuck at true; initialized is reset to false as
            // well.
            activity.initializing = false;
            activity.vinBusy = false;

            activity.initialized = false;
        }
    }

    /**
     * Returns a fresh LinkedHashSet each call, so callers may change it, and iteration keeps the
     * insertion order shown.
     */
    public static LinkedHashSet<String> getRequestCanIds(){
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add("7C6");
        ids.add("7B3");
        ids.add("7D4");
        ids.add("7C7");
        return ids;
    }

    /**
     * Builds a case- and whitespace-insensitive key, for example makeKey(" abc ", "x") gives
     * "ABC:X"; either argument null gives the empty string rather than a partial key.
     */
    public static String makeKey(String ut, String commandUpper) {
        if (ut == null || commandUpper == null) return "";
        return ut.trim().toUpperCase(Locale.US) + ":" + commandUpper.trim().toUpperCase(Locale.US);
    }

    // 같은 메시지가 짧은 간격으로 반복되면 버리고, 나머지는 UI 스레드에서 JS로 전달
    private void notifyJS(final String msg) {
        // Two paths: DATA: frames are truncated and deduplicated by content, and all other
        // messages are split into important ones that always pass and the rest, which are rate
        // limited.
        if (msg == null) return;
        final long now = System.currentTimeMillis();
        if (!msg.startsWith("DATA:")) {
            // An empty message is never important, so it goes through the rate limiting below.
            boolean isImportant = !msg.isEmpty() && (
                "INIT_DONE".equals(msg)
                || msg.startsWith("CONNECTED:")
                || msg.startsWith("ERROR:")
                || msg.startsWith("NOT_PAIRED")
                || msg.startsWith("ECU:")
                || msg.startsWith("VIN_")
                || msg.startsWith("BATT_V:")
                || "STATUS:ECU_MODE01_OFF".equals(msg)
                || "STATUS:ECU_UDS_LINK".equals(msg)
                || msg.startsWith("STATUS:ECU_OK")
                || msg.startsWith("STATUS:ECU_LINK")
                || msg.startsWith("STATUS:VIN_")
                || msg.startsWith("STATUS:ECU_CAN_LIVE")
                || msg.startsWith("PIDMAP")
                || msg.startsWith("SESSION_SHOT:"));
            // For unimportant messages the check and the update of lastCommandMillis/lastNotifyMsg
            // happen in one synchronized block, so two threads cannot both pass the 90 ms gate.
            if (!isImportant) {
                synchronized (frameLock) {

            // 상태·위치·배터리 계열은 내용과 상관없이 90ms 안의 연속 전송을 막음
            if(msg.startsWith("STATUS:") ||
               msg.startsWith("PIDMAP") ||
               msg.startsWith("GPS_") ||
               msg.startsWith("GEOCODE_") ||
               msg.startsWith("BATT_TRY") ||
               msg.startsWith("BATT_PLAN") ||
               msg.startsWith("BATT_SRC") ||
               msg.startsWith("BATT_DONE") ||
               msg.startsWith("BATT_PENDING")){

                if(now - lastCommandMillis < 90) return;

            } else if(msg.equals(lastNotifyMsg) && now - lastCommandMillis < 90) return;

                    // Reached only when the message passed; a dropped message does not move the
                    // timestamp, so the window keeps counting from the last message actually sent.
                    lastCommandMillis = now;
                    lastNotifyMsg = msg;
                }
            } else {
                // Important messages skip every check but still update the shared timestamp, so an
                // unimportant STATUS: message sent within 90 ms of an important one is dropped.
                synchronized (frameLock) {
                    lastCommandMillis = now;
                    lastNotifyMsg = msg;
                }
            }
            // The JavaScript call is posted to the UI thread, so notifyJS may be called from
            // reader or worker threads.
            runOnUiThread(
                new JsNotifyTask(this, msg)
            );
            return;
        }
        // Frames longer than 200 characters are cut to 200 plus "...", and the cut string is what
        // gets compared and stored.
        String out = msg;
        if (out.length() > 200)
            out = out.substring(0, 200) + "...";
        // Frames holding 410C or 410D get a 20 ms repeat window instead of 90 ms; for example the
        // same 410D frame 30 ms after the last send still goes out, while any other repeated frame
        // would be dropped.
        boolean isBigFrame = (out.contains("410C") || out.contains("410D"));
        synchronized (frameLock) {
            if (isBigFrame) {

                // Only identical repeats are suppressed; a different frame always passes however
                // soon it follows.
                if(out.equals(lastNotifyMsg)){
                    if(now - lastCommandMillis < 20) return;
                }
            } else if(out.equals(lastNotifyMsg)){

                if(now - lastCommandMillis < 90) return;
            }
            lastCommandMillis = now;
            lastNotifyMsg = out;
        }
        runOnUiThread(
            new JsNotifyTask(this, out)
        );
    }

    private void notifyLocationFix(Location loc) {
        // Wraps notifyNavLocationFix without network fallback, so only satellite fixes or the null
        // error reach JavaScript.
        notifyNavLocationFix(loc, false);
    }

    /**
     * Returns true only when a fix was actually sent. A null location reports NO_FIX, a satellite
     * fix is always sent as GPS_FIX, and a non-satellite fix is sent as GPS_BOOT only when
     * allowed, accurate enough and not within 30 s of a satellite fix.
     */
    private boolean notifyNavLocationFix(Location loc, boolean allowNetworkBootstrap) {
        if (loc == null) {
            notifyJS("GPS_FIX:ERR:NO_FIX");
            return false;
        }

        boolean isSatFix = isGpsSatelliteFix(loc);
        if (!isSatFix && !allowNetworkBootstrap)
            return false;

        // -1 marks missing accuracy; since -1 is not above 500, a network fix without accuracy
        // passes the check below.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : -1f;

        if (!isSatFix && allowNetworkBootstrap) {
            // For example a network fix reporting 800 m is rejected with GPS_BOOT:SKIP:ACC:800,
            // while 120 m continues.
            if (acc > 500f) {
                notifyJS(String.format(Locale.US, "GPS_BOOT:SKIP:ACC:%.0f", acc));
                return false;
            }
        }

        // Falls back to the current time when the location has no time set.
        long fixTime = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();

        if (isSatFix) {
            // Recording the satellite fix time here is what lets later network fixes be suppressed
            // for 30 seconds.
            connectStartMillis = System.currentTimeMillis();
            notifyJS(String.format(Locale.US, "GPS_FIX:%.7f:%.7f:%.1f:%d",
                loc.getLatitude(), loc.getLongitude(), acc, fixTime));
            return true;
        }

        // 최근 30초 안에 위성 좌표가 있었다면 네트워크 좌표는 보내지 않음
        if (System.currentTimeMillis() - connectStartMillis <= 30000L)
            return false;

        // The provider name is sent as the last field; "network" is used when the location has
        // none.
        String provider = loc.getProvider() != null ? loc.getProvider() : "network";
        notifyJS(String.format(Locale.US, "GPS_BOOT:%.7f:%.7f:%.1f:%d:%s",
            loc.getLatitude(), loc.getLongitude(), acc, fixTime, provider));
        return true;
    }

    /**
     * Stops listening in any case; a failure to remove the listener is ignored. The timeout error
     * is reported only if fixSent[0] was never set by the listener.
     */
    public static void onGpsFixTimeout(MainActivity activity, LocationManager manager, LocationListener listener,
            boolean[] fixSent) {
        try {
            manager.removeUpdates(listener);
        } catch (Exception e) {}
        if (!fixSent[0]) {
            activity.pushBestLastKnownForNav();
            activity.notifyJS("GPS_FIX:ERR:TIMEOUT");
        }
    }

    private void pushBestLastKnownForNav() {
        // 동작 없음
    }

    /**
     * Returns whether a fix was forwarded. Network fixes are allowed here, so a watch callback can
     * deliver a GPS_BOOT position as well as GPS_FIX.
     */
    private boolean onNativeLocationChanged(Location loc) {
        if (loc == null) {
            notifyJS("GPS_WATCH:CB:null");
            return false;
        }
        String prov = loc.getProvider() != null ? loc.getProvider() : "?";
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : -1f;

        long now = System.currentTimeMillis();
        // The diagnostic is rate limited, but every location is still handed on to
        // notifyNavLocationFix below.
        if (now - lastGpsWatchLogTime >= 2000) {
            lastGpsWatchLogTime = now;
            notifyJS(String.format(Locale.US, "GPS_WATCH:CB:%s:%.0f", prov, acc));
        }
        return notifyNavLocationFix(loc, true);
    }

    public boolean tripScanDone = false;

    public boolean batchPending = false;

    // ── Text-to-Speech (Voice Response) ──────────────────────────────────────
    public boolean ttsEnabled = false;

    public final Object syncLock = new Object();

    /**
     * Collapses CR and LF to spaces, trims, then cuts to max characters; for example clampText(5,
     * " ab\ncdefg ") gives "ab cd". Null gives the empty string.
     */
    public static String clampText(int max, String s){
        if(s == null) return "";
        String t = s.replace("\r"," ").replace("\n"," ").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * Same result as clampText for every input: newlines become spaces, the text is trimmed and
     * kept to at most max characters.
     */
    public static String truncateText(int max, String s) {
        if (s == null) return "";
        String t = s.replace("\r", " ").replace("\n", " ").trim();
        return t.length() <= max ? t : t.substring(0, max);
    }

    // ===================== 텍스트 처리 =====================
    public static void requestVoiceInput(MainActivity activity) {
        // Without a recognition service the user sees a toast and JavaScript gets
        // VOICE_INPUT_ERR:unsupported; nothing else is started.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            activity.notifyJS("VOICE_INPUT_ERR:unsupported");
            Toast.makeText(activity, "음성 입력을 지원하지 않습니다", Toast.LENGTH_SHORT).show();
            return;
        }
        // A result other than 0 means RECORD_AUDIO is not granted; the two flags are set before
        // asking with request code 1002, and the recognizer is not launched on this path.
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            activity.voiceListening = true;
            activity.ttsEnabled = true;
            activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1002);
            return;
        }
        activity.launchSpeechRecognizer();
    }

    // ===================== 블루투스 장치 관리 =====================
    public static String extractDataWord(String frame03) {
        // frame03 must not be null. A cleaned frame of six or more characters yields characters 2
        // to 5, for example "62F190\r" gives "F190".
        String f = frame03.replace("\r", "").trim().toUpperCase();
        if (f.length() >= 6) return f.substring(2, 6);
        // Shorter input has every "22" removed instead, for example "2201" gives "01".
        return f.replace("22", "");
    }

    /**
     * Maps a raw value into 0 to 255 or returns null. 0x7F, 0xFF and 0xFE are rejected, negatives
     * are rejected, and 256 to 65535 is divided by 10, then by 100, with rounding. For example
     * 1234 gives 123, 5000 gives 500 then 50, and 30000 gives 3000 then 300, so null.
     */
    public static Integer toByteValue(int value) {
        if (value == 0x7F || value == 0xFF || value == 0xFE) return null;
        if (value >= 0 && value <= 255) return value;
        if (value >= 256 && value <= 65535) {
            int y = Math.round(value / 10f);
            if (y >= 0 && y <= 255) return y;
            int z = Math.round(value / 100f);
            if (z >= 0 && z <= 255) return z;
        }
        return null;
    }

    /**
     * Maps into 1 to 999 or returns null. Values 1000 to 20000 are divided by 10, exactly when
     * divisible and rounded otherwise. For example 1234 gives 123, but 9995 rounds 999.5 up to
     * 1000 and so gives null; 0 and negatives always give null.
     */
    public static Integer scaleToRange999(int value) {
        if (value >= 1 && value <= 999) return value;
        if (value >= 1000 && value <= 20000 && value % 10 == 0) {
            int y = value / 10;
            if (y >= 1 && y <= 999) return y;
        }
        if (value >= 1000 && value <= 20000) {
            int y = Math.round(value / 10f);
            if (y >= 1 && y <= 999) return y;
        }
        return null;
    }

    /**
     * Returns upper-case hex tokens with all non-hex characters removed. Input that looks like
     * header-and-bytes run together is cut into 3-character headers and 2-character bytes;
     * otherwise each whitespace-separated word becomes one token, and empty words are skipped.
     */
    public static ArrayList<String> parseHexFrames(String frame) {
        ArrayList<String> out = new ArrayList<>();

        String s = cleanResponseText(frame).toUpperCase(Locale.US).trim();
        if (s.isEmpty()) return out;
        String[] parts = s.split("\\s+");

        // One word of at least eight hex digits that starts with 7, two more hex digits and then a
        // byte of 00, 10 or 21 to 2F is enough to switch the whole input to the run-together
        // parsing.
        boolean looksSingleLine = false;
        for (String p0 : parts) {
            String s2 = p0 == null ? "" : p0.replaceAll("[^0-9A-F]", "").toUpperCase(Locale.US);
            if (s2.length() < 8) continue;
            if (s2.matches("7[0-9A-E][0-9A-F](10|21|22|23|24|25|26|27|28|29|2A|2B|2C|2D|2E|2F|00).*")) {
                looksSingleLine = true;
                break;
            }
        }

        // 공백 없이 붙은 응답: 3자리 헤더와 2자리 바이트를 나눠서 토큰화
        if (looksSingleLine) {
            // Here the whole input, spaces included, is joined into one hex string, so the word
            // boundaries are lost.
            String hex = s.replaceAll("[^0-9A-F]", "");
            ArrayList<String> tri = new ArrayList<>();
            int idx = 0;
            // Works through two characters at a time; an odd final character is dropped.
            while (idx + 1 < hex.length()) {
                // A header is taken only with at least five characters left, so the following byte
                // can be checked too.
                if (idx + 5 <= hex.length()) {
                    String header = hex.substring(idx, idx + 3);
                    if (isValidEcuHeader(header)) {
                        try {
                            int peekByte = Integer.parseInt(hex.substring(idx + 3, idx + 5), 16);
                            int tn = peekByte & 0xF0;
                            // The next byte's high nibble must be 0, 1 or 2, as in a single, first
                            // or consecutive frame; for example "7E80641" yields "7E8", "06", "41"
                            // if isValidEcuHeader accepts "7E8", and "7E", "80", "64" otherwise.
                            if (tn == 0x00 || tn == 0x10 || tn == 0x20) {
                                tri.add(hex.substring(idx, idx + 3));
                                idx += 3;
                                continue;
                            }
                        } catch (Exception ignored2) {}
                    }
                }
                // Anything not taken as a header is taken as a plain byte.
                tri.add(hex.substring(idx, idx + 2));
                idx += 2;
            }
            return tri;
        }

        for (String p : parts) {
            String hex = p.replaceAll("[^0-9A-F]", "");
            if (hex.isEmpty()) continue;
            out.add(hex);
        }
        return out;
    }

    // ===================== 비동기 하드웨어 중재기 (Mutex) =====================
    public static Bitmap captureViewport(MainActivity self, WebView wv) {
        try {
            // Pauses 80 ms before capturing. Every failure, including the marker exceptions
            // CAP_TIMEOUT, CAP_EMPTY and CAP_TOO_SHORT, leaves through sneakyThrow, so the method
            // declares no checked exception.
            sleepMillis(80);
            if (wv == null) throw new Exception("NO_WEBVIEW");
            Bitmap bitmap;
            // On the main thread the WebView is drawn directly, and a view with zero width or
            // height fails at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (wv.getWidth() <= 0 || wv.getHeight() <= 0) throw new Exception("NO_WEBVIEW");
                bitmap = drawWebViewBitmap(wv);
            } else {
                // From another thread the capture is posted to the UI thread, and the one-element
                // arrays carry back the bitmap or the error.
                final Bitmap[] out = new Bitmap[1];
                final Exception[] err = new Exception[1];
                final CountDownLatch latch = new CountDownLatch(1);
                self.runOnUiThread(new WebViewCaptureTask(self, wv, err, latch, out));
                // Blocks the caller up to 12 seconds; an error stored by the task is rethrown as
                // it is.
                if (!latch.await(12, TimeUnit.SECONDS)) throw new Exception("CAP_TIMEOUT");
                if (err[0] != null) throw err[0];
                bitmap = out[0];
                if (bitmap == null) throw new Exception("CAP_EMPTY");
            }
            if (bitmap == null) throw new Exception("CAP_EMPTY");

            // 화면 높이의 55%(최소 480px)보다 낮은 캡처는 버림
            int viewHeight = wv.getHeight();
            // For example a 2000 px tall view needs at least 1100 px, while a 600 px view gives
            // 330, so the 480 px floor applies.
            int minHeight = Math.max(480, viewHeight > 0 ? (int) (viewHeight * 0.55f) : 480);
            if (bitmap.getHeight() < minHeight) {
                Log.w("ECO_OBD", "captureSessionShot viewportNoJs too short h=" + bitmap.getHeight() + " min="
                    + minHeight + " viewH=" + viewHeight);
                // The rejected bitmap is recycled before throwing, so callers never receive it.
                bitmap.recycle();
                throw new Exception("CAP_TOO_SHORT");
            }

            // 왼쪽 위에 촬영 시각 표시
            Canvas canvas = new Canvas(bitmap);
            int viewWidth = wv.getWidth();
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.argb(180, 0, 0, 0));
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            // Text size grows with the view width, for example 1080 px wide gives 33.75, with 22
            // as the minimum for narrow views.
            float textSize = Math.max(22f, viewWidth / 32f);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            // The dark box starts at x 10 and is the text width plus 20 px padding wide, from y 3
            // to textSize plus 6; the text is drawn at x 20 inside it.
            canvas.drawRect(10f, 3f, textPaint.measureText(stamp) + 10f + 20f, textSize + 3f + 3f, bgPaint);
            canvas.drawText(stamp, 20f, textSize * 0.92f + 3f, textPaint);
            return bitmap;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Pulls the data bytes out of ISO-TP frames and joins them, dropping the frame headers and PCI
     * bytes. Empty input and input with no usable frame both give the empty string.
     */
    public static String extractIsoTpPayload(String line) {
        if (line.isEmpty()) return "";
        String s = normalizeResponse(line);
        StringBuilder out = new StringBuilder();

        // A frame is a 7E8 to 7EF or 18DAxx header followed by one to eight bytes, ending where
        // the next header starts, at the adapter's '>' prompt or at the end of the string.
        Matcher m = Pattern.compile("(?:7E[89ABCDEF]|18DA[0-9A-F]{2})((?:[0-9A-F]{2}){1,8})(?=7E[89ABCDEF]|18DA[0-9A-F]{2}|>|$)").matcher(s);

        boolean any = false;
        while (m.find()) {
            String frGroup = m.group(1);
            if (frGroup == null || frGroup.length() < 2) continue;
            int pci;
            try {
                pci = Integer.parseInt(frGroup.substring(0, 2), 16);
            } catch (Exception ignored) {
                continue;
            }
            // The high nibble of the first byte is the frame type; types other than 0, 1 and 2 are
            // skipped.
            int type = (pci >> 4) & 0x0F;
            if (type == 0x0) {
                int sl = pci & 0x0F;
                String chunk = frGroup.length() > 2 ? frGroup.substring(2) : "";
                // A single frame keeps only the number of bytes given in the low nibble; for
                // example "04410C1AF8AAAAAA" keeps "410C1AF8". A length of 0 keeps all remaining
                // bytes.
                if (sl > 0 && chunk.length() >= sl * 2) chunk = chunk.substring(0, sl * 2);
                out.append(chunk);
                any = true;
            } else if (type == 0x1) {
                if (frGroup.length() < 4) continue;
                // A first frame skips its two-byte PCI and length; a group shorter than two bytes
                // is ignored.
                out.append(frGroup.substring(4));
                any = true;
            } else if (type == 0x2) {
                // A consecutive frame skips only its one PCI byte.
                out.append(frGroup.substring(2));
                any = true;
            }
        }

        if (!any) return "";

        // 끝에 붙은 AA 패딩 제거
        String r = out.toString();
        // Stops at two characters, so a payload made only of AA bytes comes back as "AA" and not
        // as an empty string.
        while (r.endsWith("AA") && r.length() > 2) {
            r = r.substring(0, r.length() - 2);
        }
        return r;
    }

    /**
     * Returns TRUE when the server answers ok, FALSE when it answers without ok, and null when no
     * base URL is set, no response comes back or an exception is thrown. deviceId must not be
     * null; an empty one is left out of the body.
     */
    public static Boolean checkShareSessionOnServer(MainActivity activity, String sessionToken, String deviceId) {
        String baseUrl = activity.loadPinApiHost();
        if (baseUrl != null && !baseUrl.isEmpty()) {
            try {
                JSONObject body = new JSONObject();
                body.put("sessionToken", sessionToken);
                activity.putDeviceInfo(body);
                if (!deviceId.isEmpty()) {
                    body.put("deviceId", deviceId);
                }
                // A single trailing slash is removed from the base URL before the path is added,
                // so both forms give one URL.
                JSONObject response = postJson(body, baseUrl.replaceAll("/$", "") + "/api/share-pin/session-check",
                    sessionToken);
                // A null response falls through to the null result, the same as a failed call.
                if (response != null) {
                    if (response.optBoolean("ok", false)) {
                        return Boolean.TRUE;
                    }
                    Log.i("ECO_OBD", "checkShareSessionOnServer reject error=" + response.optString("error", ""));
                    return Boolean.FALSE;
                }
            } catch (Exception e) {
                Log.w("ECO_OBD", "checkShareSessionOnServer failed", e);
            }
        }
        // 서버 주소가 없거나 응답을 받지 못하면 판단 보류
        return null;
    }

    private void requestNativeLocationFix() {
        if (!hasLocationPermission()) {
            notifyJS("GPS_FIX:PERM_WAIT");
            return;
        }
        long now = System.currentTimeMillis();
        long lastFix = connectStartMillis;
        // 최근 위성 좌표나 최근 요청이 3초 이내면 다시 요청하지 않음
        if ((lastFix <= 0 || now - lastFix >= 3000L) && now - lastFixRequestTime >= 3000L) {
            // The request time is stored before the manager checks, so even a GPS_OFF or
            // NO_MANAGER error blocks a retry for 3 seconds.
            lastFixRequestTime = now;
            try {
                // "location" is the system service name for LocationManager.
                LocationManager lm = (LocationManager) getSystemService("location");
                if (lm == null) {
                    notifyJS("GPS_FIX:ERR:NO_MANAGER");
                    return;
                }
                if (!lm.isProviderEnabled("gps")) {
                    notifyJS("GPS_FIX:ERR:GPS_OFF");
                    return;
                }
                // One-element array so the listener and the timeout task share the flag that tells
                // whether a fix was delivered.
                boolean[] fixSent = {false};
                requestNetworkBootstrapFix(lm);
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The listener is removed only once handleSingleGpsFix reports success;
                        // otherwise it stays until the timeout removes it.
                        if (notifyNavLocationFix(location, false)) {
                            fixSent[0] = true;
                            try {
                                lm.removeUpdates(this);
                            } catch (Exception e1) {}
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                };
                // Updates arrive on the main looper, so the listener runs on the UI thread.
                lm.requestSingleUpdate("gps", listener, Looper.getMainLooper());
                // After 15 seconds the timeout task runs with the same manager, listener and flag;
                // if no fix was sent by then, the fix is reported as timed out.
                mainHandler.postDelayed(new LocationTimeoutTask(this, lm, listener, fixSent), 15000L);
            } catch (SecurityException e) {
                notifyJS("GPS_FIX:ERR:PERMISSION");
            } catch (Exception e) {
                notifyJS("GPS_FIX:ERR:".concat(e.getClass().getSimpleName()));
            }
        }
    }

    // 위성 좌표를 기다리는 동안 네트워크 좌표를 한 번 받아 임시 위치로 사용
    private void requestNetworkBootstrapFix(LocationManager lm) {
        // Requested only when the network provider is on and no satellite fix was sent in the last
        // 30 seconds, the same window in which notifyNavLocationFix would drop the network fix
        // anyway.
        if (lm != null && lm.isProviderEnabled("network") && System.currentTimeMillis() - connectStartMillis > 30000L) {
            boolean[] sent = {false};
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The sent flag lets only the first non-null location through, even if the
                    // provider calls back more than once.
                    if (!sent[0] && location != null) {
                        sent[0] = true;
                        MainActivity.onLocationFix(MainActivity.this, location);
                        try {
                            lm.removeUpdates(this);
                        } catch (Exception e1) {}
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            try {
                lm.requestSingleUpdate("network", listener, Looper.getMainLooper());
                // The listener is removed after 6 seconds whether or not a location arrived;
                // errors from the request are ignored.
                mainHandler.postDelayed(new RemoveUpdatesTask(lm, listener), 6000L);
            } catch (Exception e) {}
        }
    }

    public long lastTimestamp = 0L;

    public Thread workerThread = null;

    public Timer mainTimer = null;

    public Timer auxTimer = null;

    public Timer extraTimer = null;

    public volatile long lastActivityAt = 0L;

    public volatile String lastStatus = "";

    public ArrayList entryList = null;

    public int entryIndex = 0;

    public final LinkedHashSet seenEntries = new LinkedHashSet<>();

    public long lastEventAt = 0L;

    public boolean featureEnabled = false;

    public long lastCheckAt = 0L;

    /**
     * Set under queueLock when a runner thread is started; while it stays true, no further runner
     * is started by enqueueCommand.
     */
    public volatile boolean commandPending = false;

    /**
     * errorCode is non-null on failure; requestSharePin stops on it before reading any other field.
     * One result type serves both outcomes. pool is non-null and non-empty only on success.
     * errorCode is set only for the hard server errors listed in fetchSharePinFromServer. The
     * private constructor means only this class creates instances.
     */
    public static final class SharePinServerResult {
    String errorCode;
    String keyNo;
    String memberName;
    String[] pool;
    String smsPin;

    /**
     * The int argument is ignored, so every field starts as null.
     */
    public SharePinServerResult(int unused) {
      this();
    }

    private SharePinServerResult() {}
  }

    /**
     * ok false means rejection, and errorCode, when present, selects which error verifySharePin
     * reports.
     * Starts with ok false and null strings; the server reply fills it in.
     */
    public static final class SharePinVerifyResult {
    String errorCode;
    String keyNo;
    String name;
    boolean ok;
    String sessionToken;

    public SharePinVerifyResult(int unused) {
      this();
    }

    private SharePinVerifyResult() {}
  }

    // Tries an insecure RFCOMM socket first, then falls back to a secure one.
    public static boolean connectSpp(MainActivity activity, BluetoothDevice device, int gen) {
    // The generation check makes a superseded attempt return false before it opens a socket.
    activity.lastError = null;
    if (gen != activity.connectionGeneration) return false;
    try {
      // btSocket is shared, so any previous socket is closed and dropped before a new one replaces
      // it.
      if (activity.btSocket != null) {
        try {
          activity.btSocket.close();
        } catch (Exception ignored) {
        }
        activity.btSocket = null;
      }
      activity.btSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
      activity.btSocket.connect();
      // The IU or SU suffix tells the web side which socket type connected.
      activity.notifyJS("STATUS:SPP_OK:IU");
      return true;
    } catch (Exception e) {
      activity.lastError = e;
      Log.e("ECO_OBD", "비보안 소켓 실패 → 보안 소켓 시도: " + e.getMessage());
      activity.notifyJS("STATUS:SECURE_FALLBACK");
      try {
        if (activity.btSocket != null) {
          try {
            activity.btSocket.close();
          } catch (Exception ignored) {
          }
        }
        activity.btSocket = null;
        // Generation is checked again because the failed connect may have taken long enough for a
        // newer attempt to start.
        if (gen != activity.connectionGeneration) return false;
        activity.btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        activity.btSocket.connect();
        activity.notifyJS("STATUS:SPP_OK:SU");
        return true;
      } catch (Exception e2) {
        activity.lastError = e2;
        Log.e("ECO_OBD", "보안 소켓 실패: " + e2.getMessage());
        // After both attempts fail, btSocket is always left null and lastError holds the second
        // exception.
        try {
          if (activity.btSocket != null) activity.btSocket.close();
        } catch (Exception ignored) {
        }
        activity.btSocket = null;
        return false;
      }
    }
  }

    // Re-encodes images above 280 KiB as JPEG, lowering quality and then size until it fits.
    public static byte[] compressForUpload(byte[] raw) {
    // Null or empty input gives an empty array; callers should treat zero length as failure.
    if (raw == null || raw.length <= 0) return new byte[0];
    // 280 KiB is 286,720 bytes; anything up to that is returned unchanged, whatever its format.
    if (raw.length <= 280 * 1024) return raw;
    Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
    if (bmp == null) return new byte[0];
    try {
      // Quality steps 55, 47, 39, 31, 28; if 28 is still too big, the image shrinks to 82% and
      // quality resets to 50, then 42 and 34 across the eight tries.
      int q = 55;
      for (int tries = 0; tries < 8; tries++) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, q, outStream);
        byte[] out = outStream.toByteArray();
        if (out.length > 0 && out.length <= 280 * 1024) return out;
        if (q <= 28) {
          // Example: 4000x3000 scales to 3280x2460; repeated shrinks stop once either side would
          // drop below 320.
          int nw = Math.max(1, Math.round(bmp.getWidth() * 0.82f));
          int nh = Math.max(1, Math.round(bmp.getHeight() * 0.82f));
          // Gives up on scaling and returns the last oversized JPEG rather than shrinking further.
          if (nw < 320 || nh < 320) return out.length > 0 ? out : new byte[0];
          Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
          // createScaledBitmap may return the same instance, so the old bitmap is recycled only
          // when a new one was made.
          if (scaled != bmp) {
            bmp.recycle();
            bmp = scaled;
          }
          q = 50;
        } else {
          q = Math.max(28, q - 8);
        }
      }
      // Reached after eight tries without fitting; returns quality-28 output even if it exceeds
      // the limit.
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, 28, outStream);
      return outStream.toByteArray();
    } finally {
      try {
        // Recycles whichever bitmap is current, including a scaled copy made inside the loop.
        bmp.recycle();
      } catch (Exception ignored) {
      }
    }
  }

    private void startNativeLocationUpdates() {
    // Without permission it only emits PERM_WAIT and registers nothing.
    if (!hasLocationPermission()) {
      notifyJS("GPS_WATCH:PERM_WAIT");
      return;
    }
    // A non-null listener means updates are already running, so repeated calls do nothing.
    if (nativeLocationListener != null) return;
    try {
      if (nativeLocationManager == null)
        nativeLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (nativeLocationManager == null) {
        notifyJS("GPS_WATCH:ERR:NO_MANAGER");
        return;
      }
      String provider = chooseLocationProvider(nativeLocationManager);
      // A null provider means no usable provider is enabled.
      if (provider == null) {
        notifyJS("GPS_WATCH:ERR:PROVIDER_OFF");
        return;
      }
      try {
        // Removing the listener first keeps a repeated registration from delivering duplicate
        // updates.
        nativeLocationManager.removeUpdates(ecoNavLocationListener);
      } catch (Exception ignored) {
      }
      nativeLocationListener = ecoNavLocationListener;
      // Zero interval and zero distance ask for every fix, delivered on the main looper.
      nativeLocationManager.requestLocationUpdates(
          provider, 0L, 0f, nativeLocationListener, Looper.getMainLooper());
      // Network updates are an optional supplement; failures here are ignored.
      try {
        // Network updates at a two-second interval are added only when the primary provider is not
        // already the network provider.
        if (!LocationManager.NETWORK_PROVIDER.equals(provider)
            && nativeLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          nativeLocationManager.requestLocationUpdates(
              LocationManager.NETWORK_PROVIDER, 2000L, 0f, nativeLocationListener, Looper.getMainLooper());
        }
      } catch (Exception ignored) {
      }
      System.currentTimeMillis();
      notifyJS("GPS_WATCH:START:" + provider);
      // The last known fix is pushed at once so navigation has a position before the first new
      // update arrives.
      pushBestLastKnownForNav();
      requestNativeLocationFix();
    } catch (SecurityException se) {
      nativeLocationListener = null;
      notifyJS("GPS_WATCH:ERR:PERMISSION");
    } catch (Exception e) {
      nativeLocationListener = null;
      notifyJS("GPS_WATCH:ERR:" + e.getClass().getSimpleName());
    }
  }

    private void stopNativeLocationUpdates() {
    try {
      if (nativeLocationManager != null && nativeLocationListener != null) {
        nativeLocationManager.removeUpdates(nativeLocationListener);
      }
    } catch (Exception ignored) {
    } finally {
      // The finally block clears the listener even if removeUpdates throws, so a later start can
      // register again; STOP is always emitted.
      nativeLocationListener = null;
    }
    notifyJS("GPS_WATCH:STOP");
  }

    // Queues RPM/speed requests, replacing an older queued copy of the same command.
    public static void enqueueCommand(MainActivity activity, String cmd) {
    if (!activity.running2) return;
    String clean = cmd.trim();
    if (!clean.endsWith("\r")) clean += "\r";
    String upper = clean.replace("\r", "").toUpperCase(Locale.US);
    // Matching is case-insensitive after trimming, so "010c" is accepted while any other command
    // is dropped.
    if (!upper.equals("010C") && !upper.equals("010D")) return;

    synchronized (activity.queueLock) {
      // Removes the older queued copy so only the newest request stays, at the tail: queue [010C,
      // 010D] plus 010C becomes [010D, 010C].
      ArrayDeque<String> keep = new ArrayDeque<>();
      for (String existing : activity.commandQueue) {
        String ex = existing.trim().replace("\r", "").toUpperCase(Locale.US);
        if (!ex.equals(upper)) keep.addLast(existing);
      }
      activity.commandQueue.clear();
      activity.commandQueue.addAll(keep);
      activity.commandQueue.addLast(clean);
      // Starts runner action 4 only when none is pending, so many enqueues share one worker.
      if (!activity.commandPending) {
        activity.commandPending = true;
        new Thread(new MainActivityActionRunner(activity, 4)).start();
      }
    }
  }

    /**
   * Counts response lines that contain a standalone three-hex-digit token, skipping blank, OK,
   * STOPPED, SEARCHING and NODATA lines; for "7E8 06 41 0C" the token 7E8 matches, while two-digit
   * bytes and four-digit runs never do.
   */
    public static int countDataLines(String raw) {
    if (raw == null || raw.isEmpty()) return 0;
    int count = 0;
    for (String line : raw.split("[\\r\\n]+")) {
      String t = line.trim().toUpperCase(Locale.US);
      if (t.isEmpty() || t.equals("OK") || t.contains("STOPPED")
              || t.contains("SEARCHING") || t.contains("NODATA")) continue;
      if (t.matches(".*\\b[0-9A-F]{3}\\b.*")) count++;
    }
    return count;
  }

    public static void logoutSharePin(MainActivity activity, String phone) {
    try {
      // Keeps digits only, so the phone in the pref keys is the same whatever formatting was
      // typed.
      String p = phone == null ? "" : phone.replaceAll("\\D", "");
      String aid = activity.getAndroidId();
      SharedPreferences prefs = activity.getSharedPreferences("eco_share_auth", MODE_PRIVATE);
      String storedDev = prefs.getString("session_" + p, "");
      String storedTok = prefs.getString("session_token_" + p, "");
      // Only the device that owns the stored session contacts the server or clears prefs;
      // otherwise LOGOUT is still emitted and nothing is removed.
      if (aid.equals(storedDev)) {
        String api = activity.loadPinApiHost();
        if (api != null && !api.isEmpty() && storedTok != null && !storedTok.isEmpty()) {
          try {
            JSONObject req = new JSONObject();
            req.put("phone", p);
            req.put("sessionToken", storedTok);
            activity.putDeviceInfo(req);
            // Strips one trailing slash before the path is appended.
            String base = api.replaceAll("/$", "");
            postJson(req, base + "/api/share-pin/logout", storedTok);
          } catch (Exception e) {
            // A server failure is only logged; the local session is still removed below.
            Log.w("ECO_OBD", "logout share-pin server", e);
          }
        }

        prefs.edit().remove("session_" + p).remove("session_token_" + p).apply();
      }
      activity.notifyJS("SHARE_AUTH_LOGOUT");
    } catch (Exception e) {
      Log.e("ECO_OBD", "handleLogoutSharePin error", e);
    }
  }

    // Scales large images down to at most 1400 px before decoding; retries on the original if that fails.
    public static String encodeScaledBitmap(Bitmap bmp) {
    int w = bmp.getWidth(), h = bmp.getHeight();
    // Bitmaps under 8 px on either side return null without a decode attempt.
    if (w < 8 || h < 8) return null;
    Bitmap scaled = null;
    try {
      int maxDim = 1400;
      // Example: 2800x2100 gives min(0.5, 0.667) = 0.5 and decodes at 1400x1050; images within
      // 1400 px use scale at least 1 and are decoded as they are.
      float scale = Math.min((float) maxDim / w, (float) maxDim / h);
      scaled =
        scale < 1.0f
          ? Bitmap.createScaledBitmap(
              bmp, Math.max(8, Math.round(w * scale)), Math.max(8, Math.round(h * scale)), true)
          : bmp;
      String result = MainActivity.decodeQrCode(scaled);
      if (result != null) return result;
      // The full-size retry happens only when a scaled copy was tried first.
      if (scaled != bmp) return MainActivity.decodeQrCode(bmp);
      return null;
    } finally {
      // Only the scaled copy is recycled; the caller keeps ownership of bmp.
      if (scaled != null && scaled != bmp) scaled.recycle();
    }
  }

    public static void requestSharePin(MainActivity activity, String phone, String verifyCode) {
    try {
      String p = phone == null ? "" : phone.replaceAll("\\D", "");
      // After stripping non-digits, "010-1234-5678" has 11 digits and passes; fewer than 10 or
      // more than 11 is rejected.
      if (p.length() < 10 || p.length() > 11) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:INVALID_PHONE");
        return;
      }
      String verify = verifyCode == null ? "" : verifyCode.trim();
      if (verify.isEmpty()) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:MISSING_VERIFY_CODE");
        return;
      }

      // A fresh pool id per request is stored with the pool and later sent to the server on
      // verify.
      String poolId = UUID.randomUUID().toString();
      String api = activity.loadPinApiHost();
      boolean serverOk = api != null && !api.isEmpty();

      if (!serverOk) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:SERVER_NOT_CONFIGURED");
        return;
      }

      // Private or LAN hosts are refused here with MOBILE_DATA_LAN.
      if (isPrivateHost(api)) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:MOBILE_DATA_LAN");
        return;
      }

      SharePinServerResult srv = activity.fetchSharePinFromServer(p, poolId, verify);
      if (srv.errorCode != null) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:" + srv.errorCode);
        return;
      }

      String[] nums = srv.pool;
      String smsHint = srv.smsPin;
      // Names are set before the empty-pool check, so they stay set even when SERVER_OFFLINE is
      // reported.
      activity.memberName = srv.memberName != null ? srv.memberName : "";
      activity.deviceName = srv.keyNo != null ? srv.keyNo : "";
      if (nums == null || nums.length == 0) {
        activity.notifyJS("SHARE_AUTH_REQ_ERR:SERVER_OFFLINE");
        return;
      }
      // The pool is stored before SENT is emitted, so a quick verify finds it.
      activity.storePendingPool(p, nums, poolId);
      Log.d("ECO_OBD", "Share PIN delivery from server phone=" + p + " poolId=" + poolId);
      activity.notifyJS("SHARE_PIN_SENT");
      if (smsHint != null && !smsHint.isEmpty()) {
        activity.notifyJS("SHARE_PIN_HINT:" + smsHint);
      }
    } catch (Exception e) {
      Log.e("ECO_OBD", "handleRequestSharePin error", e);
      // The reported error text is the exception message, which may be "null".
      activity.notifyJS("SHARE_AUTH_REQ_ERR:" + e.getMessage());
    }
  }

    /**
   * Default settings, with millisecond values for keys ending in Ms; the catch falls back to an
   * empty object.
   */
    public static JSONObject defaultConfigJson() {
    try {
      JSONObject cfg = new JSONObject();
      cfg.put("atst", "96");
      cfg.put("canFirst", true);
      cfg.put("protocolDelayMs", 200);
      cfg.put("ecuPollTimeoutMs", 2800);
      cfg.put("ecuRetryMax", 40);
      cfg.put("vinFlowControl", true);
      cfg.put("vinDelayMs", 200);
      cfg.put("vinPromptWaitMs", 400);
      cfg.put("vinPreQuietMs", 250);
      cfg.put("vinCollectMs", 12000);
      cfg.put("vinMaxRounds", 2);
      cfg.put("vinRoundDelayMs", 900);
      cfg.put("elmInitTimeoutMs", 2800);
      return cfg;
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

    public static void verifySharePin(MainActivity activity, String phone, String pin) {
    try {
      String p = phone == null ? "" : phone.replaceAll("\\D", "");
      String inputPin = pin == null ? "" : pin.trim();
      if (inputPin.isEmpty()) {
        activity.notifyJS("SHARE_AUTH_ERR:INVALID_PIN");
        return;
      }

      SharedPreferences prefs = activity.getSharedPreferences("eco_share_auth", MODE_PRIVATE);
      // Expiry is the later of the stored pending expiry and the in-memory one for the same phone.
      long exp = prefs.getLong("pending_exp_" + p, 0);
      synchronized (activity.stateLock) {
        if (p.equals(activity.poolKey) && activity.authPoolExpiry > exp) {
          exp = activity.authPoolExpiry;
        }
      }
      // A missing or expired pool is reported as WRONG_PIN, not a separate code.
      if (exp == 0 || System.currentTimeMillis() > exp) {
        activity.notifyJS("SHARE_AUTH_ERR:WRONG_PIN");
        return;
      }

      String poolId = prefs.getString("pending_pool_id_" + p, "");
      String api = activity.loadPinApiHost();
      boolean serverOk = api != null && !api.isEmpty() && !isPrivateHost(api);
      // For a local pool match the PIN itself becomes the session token and the server is never
      // called, so srv stays null.
      String sessionToken = inputPin;
      SharePinVerifyResult srv = null;
      boolean poolHit = activity.isPendingPoolMember(p, inputPin);
      if (!poolHit) {
        if (!serverOk) {
          activity.notifyJS("SHARE_AUTH_ERR:WRONG_PIN");
          return;
        }
        srv = activity.verifySharePinOnServer(p, inputPin, poolId);
        if (!srv.ok) {
          String err = srv.errorCode != null && !srv.errorCode.isEmpty() ? srv.errorCode : "WRONG_PIN";
          // Only these server codes reach the web side unchanged; any other code becomes
          // WRONG_PIN.
          if ("PIN_LOCKED".equals(err) || "STOPPED".equals(err)
              || "DUPLICATE_DEVICE".equals(err) || "EXPIRED_OR_MISSING".equals(err)
              || "INVALID_INPUT".equals(err)) {
            activity.notifyJS("SHARE_AUTH_ERR:" + err);
          } else {
            activity.notifyJS("SHARE_AUTH_ERR:WRONG_PIN");
          }
          return;
        }
        if (srv.name != null && !srv.name.isEmpty()) activity.memberName = srv.name;
        if (srv.keyNo != null && !srv.keyNo.isEmpty()) activity.deviceName = srv.keyNo;
        if (srv.sessionToken != null && !srv.sessionToken.isEmpty()) {
          sessionToken = srv.sessionToken;
        }
      }

      String androidId = activity.getAndroidId();
      String stored = prefs.getString("session_" + p, "");
      // A session stored for another device id blocks this login with SHARE_AUTH_DUP.
      if (!stored.isEmpty() && !stored.equals(androidId)) {
        activity.notifyJS("SHARE_AUTH_DUP");
        return;
      }

      // The format check applies only to a server-issued token, not to a locally matched PIN.
      if (srv != null && srv.sessionToken != null && !srv.sessionToken.isEmpty()) {
        if (!EcoSecurityNative.sessionTokenOk(sessionToken)) {
          Log.w("ECO_OBD", "session token format rejected");
          activity.notifyJS("SHARE_AUTH_ERR:INVALID_SESSION");
          return;
        }
      }
      // commit writes synchronously, so the session is saved before the pending pool is cleared.
      prefs.edit().putString("session_" + p, androidId).putString("session_token_" + p, sessionToken).commit();
      activity.clearAuthPool(p);

      // Names are copied and then reset so they cannot carry into the next flow; the message
      // fields run phone|token|keyNo|name.
      final String outName = (activity.memberName == null) ? "" : activity.memberName;
      final String outKeyNo = (activity.deviceName == null) ? "" : activity.deviceName;
      activity.memberName = "";
      activity.deviceName = "";
      activity.notifyJS("SHARE_AUTH_OK:" + p + "|" + sessionToken + "|" + outKeyNo + "|" + outName);
    } catch (Exception e) {
      Log.e("ECO_OBD", "handleVerifySharePin error", e);
      activity.notifyJS("SHARE_AUTH_ERR:" + e.getMessage());
    }
  }

    public final ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();

    public long lastCommandMs = 0L;

    public volatile long lastRxMs = 0L;

    public volatile boolean pollActive = false;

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

    public volatile boolean ecuLinked = false;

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

    public int rangeStep = 0;

    public boolean rangeDone = false;

    public volatile String odoDid = "";

    public int odoStep = 0;

    /**
     * Once true, readOdometer stops calling nextOdometerRequest and reports ODO_DONE:FAIL instead
     * of ODO_PENDING when nothing was found.
     */
    public boolean odoDone = false;

    public volatile String secondaryHeader = "";

    public volatile String secondaryDid = "";

    public ArrayList secondaryCandidates = null;

    public int secondaryIndex = 0;

    public int secondaryStep = 0;

    public boolean secondaryDone = false;

    public volatile String tankDid = "";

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

    public String speechResult = null;

    /**
     * Static VIN step for one connection. It first reparses lastResponse through updateVin. With
     * mode 01 off it tries the light INIT read. Otherwise it starts reportOrReadVin and blocks while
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
                activity.reportOrReadVin();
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
            Matcher matcher = Pattern.compile("18D[AB][0-9A-F]{5}").matcher(normalizeResponse(value).toUpperCase(Locale.US));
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
    public static LinkedHashSet<String> extractEcuAddresses(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value != null && !value.isEmpty()) {
            Matcher matcher = Pattern.compile("7E[89ABCDEF][0-9A-F]").matcher(normalizeResponse(value));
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
     * Stops capture and empties lastSpeechText under the lock before the quiet sleep (vinPreQuietMs,
     * default 400 ms), so leftover text from earlier commands is not read as part of the next VIN
     * answer.
     */
    public final void awaitVinQuiet() {
        rxCapture = false;
        synchronized (lock) {
            lastSpeechText = "";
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
                runOnUiThread(new UiRunnable(this, chunk));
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
        boolean mode01Refused = normalizeResponse(functional).contains("7F0111");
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
            if (normalizeResponse(physical).contains("7F0111")) {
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
        if (normalizeResponse(rpm).contains("7F0111")) {
            mode01Off = true;
            sendLiveStatus();
            negative = true;
        }
        // The search timeout is min(timeout, 2200) when only UDS is possible, otherwise
        // min(timeout, 4200). For example, timeout 3000 gives 2200 or 3000. If no link is found
        // and UDS is not the only option, the method falls through to "".
        if (negative || isNegativeResponse(rpm)) {
            boolean udsOnly = mode01Off || normalizeResponse(rpm).contains("7F0111");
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
     * Moves lastSpeechText into builder in a polling loop until the read completes, is rejected, a VIN
     * answer is found, cancelled is set, input stays idle, or the window ends. The window is
     * max(400, min(timeoutMs, fastVinPoll ? 7000 : timeoutMs)): with fastVinPoll, 9000 becomes
     * 7000, and 200 is always raised to 400.
     */
    public final void collectVinResponse(int timeoutMs, StringBuilder builder) {
        long start = System.currentTimeMillis();
        int length = builder.length();
        int max = Math.max(400, Math.min(timeoutMs, fastVinPoll ? 7000 : timeoutMs));
        long lastGrowth = start;
        while (System.currentTimeMillis() - start < max && !cancelled) {
            synchronized (lock) {
                if (!lastSpeechText.isEmpty()) {
                    builder.append(lastSpeechText);
                    lastSpeechText = "";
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
            if (isVinResponse(compact) || isReadRejected(compact) || (!isDataLine(compact) && compact.contains("490201") && hasVinResponse(compact)
                    || (compact.contains("62F18C") || compact.contains("62F802") || compact.contains("62F190")) && extractResponseValue(compact) != null)) {
                break;
            }
            // When nothing new has arrived for 400 ms, and at least 400 ms have passed since the
            // start, onReadIdle is called and the method returns with whatever was collected.
            if (System.currentTimeMillis() - lastGrowth >= 400L && System.currentTimeMillis() - start >= 400L) {
                yieldToLive();
                return;
            }
            boolean hasUdsVin = compact.contains("62F18C");
            int pause = 50;
            // While a DID answer is still pending, the loop keeps waiting and skips the value
            // check below.
            if ((hasUdsVin || compact.contains("62F802") || compact.contains("62F190")) && isDataLine(compact)) {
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
        String compact = normalizeResponse(response);
        String lastPrefix = "4100";
        // Mode 01 counts as off when there is no 4100 answer and the response is negative or
        // contains any UDS 62F answer; the 62F check already covers 62F190 and 62F18C.
        if (!compact.contains("4100")
                && (isNegativeResponse(response) || normalizeResponse(response).contains("62F190") || normalizeResponse(response).contains("62F18C") || normalizeResponse(response).contains("62F"))) {
            mode01Off = true;
            notifyJS("STATUS:ECU_MODE01_OFF");
        }
        Iterator iterator = extractEcuAddresses(lastResponse).iterator();
        while (iterator.hasNext()) {
            String header = ecuHeaderFromReply((String) iterator.next());
            if (header != null) {
                updateActiveHeader(header);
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
            SharedPreferences sharedPreferences = getSharedPreferences("eco_clu_cache", MODE_PRIVATE);
            String prefix = clusterId.toUpperCase();
            String rangeHdr = sharedPreferences.getString(prefix + "_range_hdr", "");
            String rangeDidValue = sharedPreferences.getString(prefix + "_range_did", "");
            if (!rangeHdr.isEmpty() && !rangeDidValue.isEmpty()) {
                rangeHeader = rangeHdr;
                rangeDid = rangeDidValue;
                notifyJS("RANGE_SRC:" + rangeHdr + "/" + rangeDidValue + "/CACHE");
            }
            String odoHdr = sharedPreferences.getString(prefix + "_odo_hdr", "");
            String odoDidValue = sharedPreferences.getString(prefix + "_odo_did", "");
            if (!odoHdr.isEmpty() && !odoDidValue.isEmpty()) {
                odoHeader = odoHdr;
                odoDid = odoDidValue;
                notifyJS("ODO_SRC:" + odoHdr + "/" + odoDidValue + "/CACHE");
            }
            String tankHdr = sharedPreferences.getString(prefix + "_tank_hdr", "");
            String tankDidValue = sharedPreferences.getString(prefix + "_tank_did", "");
            if (!tankHdr.isEmpty() && !tankDidValue.isEmpty()) {
                tankHeader = tankHdr;
                tankDid = tankDidValue;
                notifyJS("TANK_SRC:" + tankHdr + "/" + tankDidValue + "/CACHE");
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
            emitPidResults("PIDMAP", "4100", response);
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
                    if (!parseEcuResponses(mapResponse, lastPrefix).isEmpty()) {
                        ArrayList ecus = parseEcuResponses(mapResponse, lastPrefix);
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
                mapResponse = sendCommand(mapRequests[i] + "\r", mapExpects[i], 3000L);
                String expectedPrefix = mapPrefixes[i];
                // An answer without the expected prefix ends the mapping, leaving lastPrefix at
                // the last range that was reported.
                if (!normalizeResponse(mapResponse).contains(expectedPrefix.replace(" ", "").toUpperCase())) {
                    break;
                }
                mergeEcuIds(mapResponse);
                emitPidResults(mapTags[i], mapPrefixes[i], mapResponse);
                lastPrefix = mapPrefixes[i];
            }
            // 0140 is queried again whenever the last reported prefix is not 4140, including when
            // the loop already went past that range.
            if (!"4140".equals(lastPrefix)) {
                try {
                    String range40 = sendCommand("0140\r", "41 40", 3000L);
                    if (normalizeResponse(range40).contains("4140".replace(" ", "").toUpperCase())) {
                        mergeEcuIds(range40);
                        emitPidResults("PIDMAP3", "4140", range40);
                    }
                } catch (Exception e) {}
            }
            notifyJS("PIDMAP_DONE");
        } else {
            notifyJS("PIDMAP:");
            notifyJS("PIDMAP_DONE");
        }
        notifyEcuHeaders();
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
        resetToDefaultEcu();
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
                    String[] headers = {resolveEcuAddress(), "7E0", "7E1", "7E8"};
                    String[] vinDids = {"22F802", "22F190", "22F18C", "22F1A0"};
                    for (int h = 0; h < 4; h++) {
                        String header = headers[h];
                        if (!running2) {
                            break vinProbe;
                        }
                        sendCommand("ATSH" + header + "\r", "OK", 700L);
                        sendCommand("1003\r", "50", 1200L);
                        for (int d = 0; d < 4; d++) {
                            String didResponse = sendCommand(vinDids[d] + "\r", "62", 4500L);
                            mergeEcuIds(didResponse);
                            updateVin(didResponse);
                            if (extractResponseValue(didResponse) != null) {
                                updateActiveHeader(header);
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
                    resetToDefaultEcu();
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
        startPollingIfIdle(this);
        // onVinReady runs only when ECU:CONNECTED was already sent early; its exceptions are
        // ignored.
        if (connectedEarly == 0) {
            notifyJS("ECU:CONNECTED");
        } else {
            try {
                reportOrReadVin();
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
            Map all = getSharedPreferences("eco_share_auth", MODE_PRIVATE).getAll();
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

    /**
     * Read by isHeaderAllowed, where a true value rejects addresses that isSpecialHeader matches.
     * Set true around each TPMS exchange and cleared in its finally block.
     */
    public volatile boolean bleConnected      = false;

    /**
     * Read by isHeaderAllowed, where a true value rejects addresses that isKnownEcuHeader matches.
     * True only while runBrakeSession is exchanging commands; cleared on both the normal and the
     * thrown exit.
     * True only while a UDS read is exchanging commands with the adapter; the finally block clears
     * it on every exit from that exchange.
     */
    public volatile boolean udsReadBusy            = false;

    /**
     * Set once every candidate header has been scanned, or when there are none. After that, later
     * calls skip the scan and finish with FE_DONE:FAIL unless an earlier plan succeeds.
     */
    public boolean inVinRound       = false;

    public volatile boolean batchRunning = false;

    /**
     * Tank command that last succeeded, stored the same way as tripSourceRequest so applySessionPrefix can
     * replay the session switch.
     */
    public volatile String  tankSourceRequest  = "";

    /**
     * Reference value for tryTankRead, which picks the decoded candidate closest to it and rejects
     * results more than 12 away, unless it is zero or negative.
     */
    public volatile int batchCount = 0;

    public volatile String extHeader = "";

    /**
     * Learned speed request, optionally prefixed "1003+". For example, "1003+22B001" opens a 1003
     * session and then sends "22B001\r".
     */
    public volatile String currentProtocol   = "";

    /**
     * Format name passed to parseByteValue; empty or "auto" skips that parse, and parseIntValue is
     * used instead.
     */
    public volatile String dpfHead           = "";

    /**
   * Start offset into the sorted cache keys for the next re-read batch.
   */
    public int     emissionRotation = 0;

    /**
     * tripSourceHeader and tripSourceRequest name the trip source; readTripKm returns null while either is
     * empty.
     * Header and remembered source for readTripDistance. tripSourceRequest may carry a "1003+" or
     * "1001+1003+" session prefix and is rewritten after a successful read.
     */
    // ---- Trip flow state ----
    public volatile String tripSourceHeader     = "";

    public BroadcastReceiver batteryReceiver    = null;

    public volatile String adapterVersion = "";

    /**
     * Immutable settings for one VIN attempt: transmit header, flow-control source, a flow-control
     * switch and a collection time in ms. readVinUds hands it to applyVinStrategy and uses
     * txHeader in its log line.
     * Immutable bundle handed to applyVinStrategy. readVinDualEcu builds it with the same address
     * as transmit and flow-control header, flow control on, and baseTimeout as the collect time.
     * Settings for one VIN attempt: the transmit header, the flow-control source, whether flow
     * control is set up at all, and a collection time.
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
     * Tries every header against every command for the given standard and stops at the first
     * non-empty value from tryRangeRead. The cost is headers × commands adapter round trips, for
     * example 5 × 12 = 60 in the default case. The extended session is never requested here.
     */
    public final String scanRangeStandard(String std) {
        notifyJS("RANGE_STD:" + std);
        String[] headers;
        String[] cmds;

        // The standard name is compared case-insensitively, so "j1939" selects this list. Null or
        // any unknown name falls through to the default lists.
        if ("J1939".equalsIgnoreCase(std)) {
            headers = new String[]{ "7E0","7E8", "7C6", "7B3" };
            cmds    = new String[]{
                "22F42F\r", "22F004\r", "22F005\r", "22B004\r", "22B008\r", "22F4CA\r"
            };
        } else if ("GB17691".equalsIgnoreCase(std)) {
            headers = new String[]{ "7E0", "7E8", "7DF", "7C6", "7B3" };
            cmds    = new String[]{
                "22F42F\r", "22F401\r", "22F005\r", "22F004\r",
                "22F010\r", "22F412\r", "22B004\r", "22B008\r", "22F4CA\r", "22FCA0\r"
            };
        } else {
            // 그 외 표준
            headers = new String[]{ "7E0", "7DF", "7E8", "7C6", "7B3" };
            cmds    = new String[]{
                "22F40D\r", "22F40C\r", "22F410\r", "22F412\r", "22F415\r",
                "22F42F\r", "22F401\r", "22F4CA\r", "22FCA0\r", "22B004\r",
                "22B008\r", "22B006\r"
            };
        }

        // Headers form the outer loop, so all commands run on one header before the next header is
        // tried.
        for (String h : headers) {
            for (String c : cmds) {
                String v = tryRangeRead(h, c, false);
                if (v != null && !v.isEmpty()) return v;
            }
        }

        // Reached only when every pair failed; the caller gets null, not an empty string.
        notifyJS("RANGE_STD_FAIL:" + std);
        return null;
    }

    /**
     * Opens this app's system details page by passing a package URI built from getPackageName. Any
     * exception from building or starting the intent shows a different toast.
     */
    public final void openAppSettings() {
        try {
            Intent i = new Intent(
                Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
            Toast.makeText(this, "\u6c85\ub6b0\ube33 ???\uafa9\ud282 ???\ub349\uc29c", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "?\u317c\uc819 ??????ECO ???\uafa9\ud282 ?\ub349\uc29c", Toast.LENGTH_LONG).show();
        }
    }

    // ─── ECU 주소 계산 (7E0~7EF)
    public final String resolveEcuAddress() {
        // Only uppercase 7E0 to 7EF is taken as it is; a lowercase header such as "7e0" falls
        // through to parsing lastResponse.
        String h = activeHeader;
        if (h != null && h.matches("7E[0-9A-F]")) return h;
        // Candidates are visited in extraction order, and the first one that ecuHeaderFromReply
        // maps to a non-null header is cached in activeHeader. If none maps, 7E0 is returned
        // without changing the field.
        Iterator it = extractEcuAddresses(lastResponse).iterator();
        while (it.hasNext()) {
            String hdr = ecuHeaderFromReply((String) it.next());
            if (hdr != null) {
                activeHeader = hdr;
                return hdr;
            }
        }
        return "7E0";
    }

    // ─── 단일 응답으로 레인지 추출 ────────────────────
    public final String tryRangeRead(String header, String cmd, boolean ext) {
        // Headers that isModuleHeader accepts are skipped before any command is sent.
        if (isModuleHeader(header)) return null;
        if (running3) {
            ext = false;
        }
        sendCommand("ATSH" + header + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }

        // Derives the DID from the request: "22F42F\r" becomes clean "22F42F" and did "F42F". A
        // command shorter than 6 characters is used whole.
        String clean = cmd.replace("\r", "").trim();
        String did = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        // A security-access denial is reported as an NRC 33 gateway block, and the fallbacks are
        // skipped.
        if (isSecurityAccessDenied(raw)) {
            notifyJS("RANGE_NRC:33/" + header + "/" + clean);
            notifyJS("STATUS:SGW_GATEWAY_BLOCK");
            return null;
        }
        // On success the header, command and candidate are recorded and the cache is saved before
        // the value is returned as a decimal string.
        Integer range = parseRangeResponse(raw, did);
        if (range != null) {
            rangeHeader = header;
            setPendingRangePid(clean, ext);
            addCandidate(header);
            notifyJS(
                "RANGE_SRC:" + header + "/" + rangeDid);
            saveCacheToPrefs();
            return String.valueOf(range);
        }

        // Diagnostic path: if the reply contains 62 plus the DID but gave no value, up to 56 hex
        // characters starting at that marker are sent to the web layer for inspection.
        if (raw != null && did != null && did.length() >= 4) {
            String compact = normalizeResponse(raw).toUpperCase();
            String marker = "62" + did.toUpperCase();
            if (compact.contains(marker)) {
                String hex = compact.replaceAll("[^0-9A-F]", "");
                int idx = hex.indexOf(marker);
                if (idx >= 0) {
                    String sample = hex.substring(idx);
                    if (sample.length() > 56) {
                        sample = sample.substring(0, 56);
                    }
                    notifyJS("RANGE_RAW:" + header + "/"
                        + did + "/" + sample);
                }
            }
        }

        // Reports the miss with the session prefix so the attempt can be told apart from a
        // default-session try.
        notifyJS("RANGE_TRY:" + header + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    // ══════════════════════════════════════════════════
    // 세션 준비
    public final void prepareSession(String ecu) {
        // Order matters: the header is set first, then the default session (1001) and then the
        // extended session (1003), with short pauses after each session switch.
        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
        sendCommand("1001\r", "OK", 1500);
        sleepMillis(80);
        sendCommand("1003\r", "OK", 1800);
        sleepMillis(120);
    }

    /**
     * Reads at most 512 bytes in a single read call, so a longer asset is cut. A missing or
     * unreadable asset leaves the host empty.
     */
    public final String loadPinApiHost() {
        String h = "";
        try {
            InputStream in = getAssets().open("share-pin-api-base.txt");
            byte[] buf = new byte[512];
            int n = in.read(buf);
            in.close();
            if (n > 0) {
                h = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) { }
        // The asset value is used only if it is non-empty and isPrivateHost accepts it; otherwise
        // the value from EcoSecurityNative.pinApiHostOrDefault is returned.
        if (!h.isEmpty() && isPrivateHost(h)) return h;
        return EcoSecurityNative.pinApiHostOrDefault();
    }

    /**
     * Decodes a tank value from a DID reply by trying several widths of the data bytes. Each
     * decoding passes only if isPlausibleRangeInt accepts it, and batchCount decides between the
     * candidates. The result is accepted when batchCount is unset or the value lies within 12 of
     * it.
     */
    public final String tryTankRead(String hdr, String cmd, boolean ext) {
        if (running3) ext = false;
        sendCommand("ATSH" + hdr + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        String clean   = cmd.replace("\r", "").trim();
        String cmdPart = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        Integer liters = null;
        if (raw != null && cmdPart != null && cmdPart.length() >= 4) {
            String response = normalizeResponse(raw).toUpperCase();
            Matcher m = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
                Pattern.CASE_INSENSITIVE).matcher(response);
            if (m.find()) {
                String data = m.group(1);
                if (data != null && data.length() >= 2) {
                    data = data.toUpperCase().replaceAll("[^0-9A-F]", "");
                    if (data.length() < 2) liters = null;
                    else {
                        if (data.length() >= 2) {
                            // First byte alone, for example 0x2D gives 45.
                            int single = Integer.parseInt(data.substring(0, 2), 16);
                            if (isPlausibleRangeInt(single)) liters = single;
                        }
                        if (data.length() >= 4) {
                            // A plausible 16-bit value replaces the single-byte value without any
                            // comparison.
                            int u16 = Integer.parseInt(data.substring(0, 4), 16);
                            if (isPlausibleRangeInt(u16)) liters = u16;
                            // Scaled by a tenth and rounded; for example u16 0x0190 = 400 gives
                            // 40. It replaces the current value only if none is set or, when
                            // batchCount > 0, it is closer to batchCount.
                            int scaled = Math.round(u16 / 10f);
                            if (isPlausibleRangeInt(scaled)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(scaled - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = scaled;
                                }
                            }
                            // Uses the last four hex digits; for four-digit data this is the same
                            // as u16.
                            int tail4 = Integer.parseInt(data.substring(data.length() - 4), 16);
                            if (isPlausibleRangeInt(tail4)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(tail4 - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = tail4;
                                }
                            }
                        }
                        if (data.length() >= 6) {
                            // Last six hex digits divided by 10 and rounded, so 0x0003E8 = 1000
                            // gives 100. It uses the same closest-to-batchCount rule.
                            int u24 = Math.round(Long.parseLong(data.substring(
                                data.length() - 6), 16) / 10f);
                            if (isPlausibleRangeInt(u24)) {
                                if (liters == null || (batchCount > 0
                                        && Math.abs(u24 - batchCount) < Math.abs(liters - batchCount))) {
                                    liters = u24;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (liters != null && isPlausibleRangeInt(liters)) {
            // Example: with batchCount 45, 40 passes (difference 5) and 60 fails (difference 15)
            // and falls through to the branches below.
            if (batchCount <= 0 || Math.abs(liters - batchCount) <= 12) {
                tankHeader = hdr;
                tankSourceRequest = (ext ? "1003+" : "") + clean;
                notifyJS("TANK_SRC:" + hdr + "/"
                    + tankSourceRequest);
                saveCacheToPrefs();
                return String.valueOf(liters);
            }
        }
        // A value rejected by the delta check but accepted by isPlausibleLoad is reported as a
        // cluster fuel value with one decimal, and the method returns null.
        if (liters != null && isPlausibleLoad(liters)) {
            notifyJS("FUEL_CLU_L:"
                + String.format(Locale.US, "%.1f", (double) liters));
            notifyJS("TANK_TRY:" + hdr + "/" + cmdPart + "?\ubb43EMAIN_L");
            return null;
        }
        if (liters != null && isPlausibleRangeInt(liters)) {
            notifyJS("TANK_WARN:VIN_DELTA:"
                + liters + "/" + batchCount);
        }
        // Builds the raw dump from the reply without forcing uppercase; the case-insensitive
        // pattern still matches lowercase hex.
        Matcher dm = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE).matcher(normalizeResponse(raw));
        if (dm.find()) {
            String dataStr = dm.group(1);
            if (dataStr.length() >= 4) {
                notifyJS("TANK_RAW:" + hdr + "/"
                    + cmdPart + "/"
                    + dataStr.substring(0, Math.min(dataStr.length(), 32)));
            }
        }
        notifyJS("TANK_TRY:" + hdr + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    public final boolean isDieselVehicle() {
        // Matches "DIESEL" in any case, or either of two fixed non-Latin markers compared as they
        // are. Null fuelType gives false.
        return fuelType != null && (
            fuelType.toUpperCase().contains("DIESEL")
            || fuelType.contains("?\ubdbf\uc82e")
            || fuelType.contains("\u5bc3\uc38c\uc440")
        );
    }

    public final void openRouteInMap(
        double fromLat, double fromLng,
        double toLat, double toLng,
        String fromName, String toName
    ) {
        // Any NaN coordinate stops the method with a toast before any intent is built.
        if (Double.isNaN(fromLat) || Double.isNaN(fromLng)
            || Double.isNaN(toLat) || Double.isNaN(toLng)) {
            Toast.makeText(this,
                "\u7570\uc495\ucefb\uca0c?\uafa9\uac11 \u91ab\ub6b0\ubab4\u5a9b\u0080 ?\ub181\ub4bf?\ub348\ub58e",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank or missing names are replaced with fixed defaults before they are URI-encoded into
        // the route link.
        String fn = trimOrDefault(fromName, "\u7570\uc495\ucefb\uf9de\u0080");
        String tn = trimOrDefault(toName, "?\uafa9\uac11\uf9de\u0080");

        String naverUrl = "nmap://route/car?slat=" + fromLat + "&slng=" + fromLng
            + "&dlat=" + toLat + "&dlng=" + toLng
            + "&sname=" + Uri.encode(fn) + "&dname=" + Uri.encode(tn);
        Intent naver = new Intent(Intent.ACTION_VIEW, Uri.parse(naverUrl));
        naver.setPackage("com.nhn.android.nmap");
        if (launchMapIntent(naver)) return;
        if (isPackageInstalled("com.nhn.android.nmap")
            && launchMapIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(naverUrl)))) {
            return;
        }

        // The second app receives only coordinates; the names are not part of this link.
        String kakaoUrl = "kakaomap://route?sp=" + fromLat + "," + fromLng
            + "&ep=" + toLat + "," + toLng;
        Intent kakao = new Intent(Intent.ACTION_VIEW, Uri.parse(kakaoUrl));
        kakao.setPackage("net.daum.android.map");
        if (launchMapIntent(kakao)) return;
        if (isPackageInstalled("net.daum.android.map")
            && launchMapIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(kakaoUrl)))) {
            return;
        }

        // Reached only when all four launch attempts failed.
        Toast.makeText(this, "네이버지도 또는 카카오맵 앱이 필요합니다",
            Toast.LENGTH_SHORT).show();
    }

    public final String parseTripProfile(String cmd) {
        // Expected form is "__TRIP__@hdr;did[;EXT]|hdr;did...#rest". The prefix check ignores
        // case, and a command shorter than 12 characters is rejected.
        if (cmd.length() < 12 || !cmd.toUpperCase(Locale.US).startsWith("__TRIP__@")) {
            return null;
        }
        // Text after the first '#' is dropped. A '#' at index 0 cannot occur once the prefix
        // matched.
        int hash = cmd.indexOf('#');
        String profile = hash > 0
            ? cmd.substring("__TRIP__@".length(), hash).trim()
            : cmd.substring("__TRIP__@".length()).trim();
        if (profile.isEmpty()) return null;
        notifyJS("TRIP_PROFILE:"
            + profile.substring(0, Math.min(profile.length(), 64)));
        // Example: "7E0;F40D;EXT|7C6;22B004" tries 7E0 with "22F40D\r" in the extended session,
        // then 7C6 with "22B004\r". Chunks with fewer than two fields are skipped, and the first
        // non-empty value wins.
        for (String chunk : profile.split("\\|")) {
            String part = chunk.trim();
            if (part.isEmpty()) continue;
            String[] seg = part.split(";");
            if (seg.length < 2) continue;
            String hdr = seg[0].trim().toUpperCase();
            String c = seg[1].trim().toUpperCase();
            if (!c.startsWith("22")) c = "22" + c;
            if (!c.endsWith("\r")) c = c + "\r";
            boolean ext = seg.length >= 3 && "EXT".equalsIgnoreCase(seg[2].trim());
            String val = tryTripRead(hdr, c, ext);
            if (val != null && !val.isEmpty()) return val;
        }
        return null;
    }

    public final boolean hasMultipleEcus() {
        // True when 7E8 and 7E9 both appear, or 7E9 and 7EE both appear, in lastResponse. Null
        // counts as empty.
        String up = lastResponse == null ? "" : lastResponse.toUpperCase(Locale.US);
        return (up.contains("7E8") && up.contains("7E9"))
            || (up.contains("7E9") && up.contains("7EE"));
    }

    public final String tryTripRead(String ecu, String cmd, boolean ext) {
        if (isModuleHeader(ecu)) return null;
        // The running3 override applies only while batchRunning is false. batchRunning then takes
        // this call's ext, so the flag carries from one tryTripRead call to the next.
        if (running3 && !batchRunning) ext = false;
        batchRunning = ext;
        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
        if (ext) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        String clean   = cmd.replace("\r", "").trim();
        String cmdPart = clean.length() >= 6
            ? clean.substring(2, 6).toUpperCase()
            : clean.toUpperCase();
        String raw = readExtendedResponse(cmd, 3800);
        // A parsed trip is rounded to two decimals, for example 12.345 → round(1234.5) = 1235 →
        // 12.35. The header and the prefixed command are recorded for later replay.
        Double trip = parseDoubleValue(raw, cmdPart);
        if (trip != null) {
            tripSourceHeader = ecu;
            tripSourceRequest     = (ext ? "1003+" : "") + clean;
            notifyJS("TRIP_SRC:" + ecu + "/"
                + tripSourceRequest);
            return String.valueOf(Math.round(trip * 100) / 100.0);
        }
        // On a miss, up to 32 characters of reply data after 62 plus the DID are reported when at
        // least 4 are present.
        Matcher dm = Pattern.compile("62" + cmdPart + "([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE).matcher(normalizeResponse(raw));
        if (dm.find()) {
            String dataStr = dm.group(1);
            if (dataStr.length() >= 4) {
                notifyJS("TRIP_RAW:" + ecu + "/"
                    + cmdPart + "/"
                    + dataStr.substring(0, Math.min(dataStr.length(), 32)));
            }
        }
        notifyJS("TRIP_TRY:" + ecu + "/"
            + (ext ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    public final boolean sendAndExpectOk(int timeout, String cmd) {
        // Success needs OK in the reply and neither ERROR nor UNABLE, compared after removing
        // spaces and uppercasing. A null reply gives false.
        String response = sendCommand(cmd, "OK", timeout);
        if (response == null) return false;
        String normalized = response.replace(" ", "").toUpperCase(Locale.US);
        return normalized.contains("OK")
            && !normalized.contains("ERROR")
            && !normalized.contains("UNABLE");
    }

    public final boolean isHeaderAllowed(String header) {
        // Accepts only an ATSH command. Spaces, CR and LF are removed and the first three address
        // characters are checked, so "atsh 7c6\r" gives "7C6".
        if (header == null) return false;
        String t = header.toUpperCase(Locale.US).replace(" ", "")
            .replace("\r", "").replace("\n", "");
        if (!t.startsWith("ATSH")) return false;
        String addr = t.substring("ATSH".length());
        if (addr.length() < 3) return false;
        addr = addr.substring(0, 3);
        // The bleConnected and udsReadBusy exclusions are checked before the final isModuleHeader
        // decision.
        if (bleConnected && isSpecialHeader(addr)) return false;
        if (udsReadBusy && isKnownEcuHeader(addr)) return false;
        return isModuleHeader(addr);
    }

    /**
     * Reads the VIN through UDS with up to three requests and keeps the longest reply text.
     * awaitVinQuiet and applyVinStrategy run first so the adapter is set up before 22F190 is sent.
     */
    public final String readVinUds(VinStrategy strategy, boolean extended) {
        try {
            awaitVinQuiet();
            applyVinStrategy(strategy);
            // Collection time is the configured vinCollectMs (15000 if absent), capped at 8000 or
            // 12000 ms. For example, a configured 15000 with extendedMode false gives 8000.
            int baseMs = Math.min(getConfigInt(15000, "vinCollectMs"),
                extendedMode ? 12000 : 8000);
            if (extended) {
                sendCommand("1003\r", "50", 2200);
                sleepMillis(150);
            }
            String out = sendCommandAndRead(baseMs, "22F190\r");
            String check = out.replace(" ", "").replace("\r", "").replace("\n", "")
                .toUpperCase();
            // If F190 gave no VIN reply, F1A0 is tried for at most 9000 ms. The retry replaces the
            // first reply only if it is longer.
            if (!hasVinResponse(check) || !check.contains("62F190")) {
                String retry = sendCommandAndRead(
                    Math.min(baseMs, 9000),
                    "22F1A0\r");
                if (retry.length() > out.length()) out = retry;
                check = out.replace(" ", "").replace("\r", "").replace("\n", "")
                    .toUpperCase();
            }
            // Last resort in the extended case is the OBD service 09 PID 02 request, collected for
            // baseMs + 2000, at most 14000 ms. With baseMs 8000 that is 10000 ms.
            if (extended && !hasVinResponse(check)) {
                int tryMs = Math.min(baseMs + 2000, 14000);
                String retry = sendCommandAndRead(tryMs, "0902\r");
                if (retry.length() > out.length()) out = retry;
            }
            return out.trim();
        } catch (Exception e) {
            Log.w("ECO_OBD", "UDS F190 " + strategy.txHeader + ": " + e.getMessage());
            return "";
        }
    }

    public final void ensureSpeechRecognizer() {
        // Safe to call repeatedly; each of the two objects is created only if it is still null.
        if (speechRecognizer != null && speechIntent != null) return;
        try {
            if (speechRecognizer == null) {
                // The listener only forwards status and results to the web layer as prefixed
                // strings; it does not start listening itself.
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(
                    new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle p) {
                        notifyJS("STATUS:listening");
                    }
                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float rms) {
                    }

                    @Override
                    public void onBufferReceived(byte[] b) {
                    }
                    @Override
                    public void onEndOfSpeech() {
                        notifyJS("STATUS:processing");
                    }
                    @Override
                    public void onError(int err) {
                        String msg = "인식 오류";
                        // Four error codes get specific messages; any other code keeps the generic
                        // one. Every error is followed by a status update.
                        switch (err) {
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                msg = "말소리를 인식하지 못했어요";
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                msg = "말이 없었어요 다시 눌러주세요";
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                msg = "마이크 권한을 허용해주세요";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                msg = "인터넷 연결을 확인해주세요";
                                break;
                        }
                        notifyJS("ON_VOICE_ERROR:" + msg);
                        notifyJS("STATUS:등록");
                    }
                    @Override
                    public void onResults(Bundle r) {
                        // Only the first candidate is sent; a missing or empty list sends an empty
                        // result after the prefix.
                        ArrayList<String> opt = r.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                        String best = opt != null && !opt.isEmpty()
                            ? opt.get(0) : "";
                        notifyJS("ON_VOICE_END:" + best);
                    }
                    @Override
                    public void onPartialResults(Bundle r) {
                    }
                    @Override
                    public void onEvent(int t, Bundle p) {
                    }
                });
            }
            // Requests free-form Korean recognition with no partial results and one result, which
            // matches onPartialResults being empty.
            if (speechIntent == null) {
                speechIntent = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
                speechIntent.putExtra(
                    RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "ensureSpeechRecognizer", e);
        }
    }

    // ══════════════════════════════════════════════════
    // 세션 접두사 처리
    public final void applySessionPrefix(String resp) {
        // Replays the session switches saved as a command prefix by the tank and trip reads.
        // "1001+1003+" sends 1001 then 1003, "1003+" sends only 1003, and any other text sends
        // nothing.
        if (resp == null) return;
        if (resp.startsWith("1001+1003+")) {
            sendCommand("1001\r", "OK", 1500);
            sleepMillis(80);
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        } else if (resp.startsWith("1003+")) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
    }

    public int tpmsRereadIndex = 0;

    public volatile String lastTestedProtocol = "";

    /**
     * Multi-stage ECU detection:
     * 1. Try the CAN protocols fast, then the configured protocol order
     * 2. If that fails: reset the adapter with ATD/ATWS and retry CAN
     * 3. If that fails: truck mode with ATAT2/ATSTFF, UDS link and automatic protocol
     * Returns the ECU response, or an empty string when no ECU answered.
     */
    // ECU Detection and Configuration Methods
    public final String detectEcu() {
        notifyJS("STATUS:ECU_CHECK");
        int cpuTimeout = getConfigInt(5000, "ecuPollTimeoutMs");
        int cpuDelay = getConfigInt(400, "protocolDelayMs");
        // Fast CAN scan with half the configured timeouts
        int fastTimeout = Math.min(2200, Math.max(1400, cpuTimeout / 2));
        int fastDelay = Math.min(220, Math.max(100, cpuDelay / 2));
        // Only the two CAN protocols get this quick pass; the first non-empty reply ends
        // detection.
        for (String p : new String[]{"ATSP6\r", "ATSP7\r"}) {
            if (!running2) return "";
            String v = detectEcuProtocol(p, true, fastTimeout, fastDelay);
            if (!v.isEmpty()) {
                Log.d("ECO_OBD", "ECU OK fast via " + p.trim());
                notifyJS("STATUS:ECU_OK=" + p.trim());
                return v;
            }
        }

        // A missing key, a missing config or an unreadable value all fall back to true, so CAN is
        // tried early unless the config explicitly says false.
        boolean canFirst;
        try {
            if (config != null && config.has("canFirst")) {
                canFirst = config.getBoolean("canFirst");
            } else {
                canFirst = true;
            }
        } catch (Exception e) {
            canFirst = true;
        }
        // Both orders start with automatic selection (ATSP0) and differ only in whether CAN 6/7
        // come before or after 5/3/4.
        String[] protocols = canFirst
                ? new String[]{"ATSP0\r", "ATSP6\r", "ATSP7\r", "ATSP5\r", "ATSP3\r", "ATSP4\r"}
                : new String[]{"ATSP0\r", "ATSP5\r", "ATSP3\r", "ATSP4\r", "ATSP6\r", "ATSP7\r"};
        for (String p : protocols) {
            if (!running2) return "";
            // The second argument is false only for the automatic ATSP0 entry and true for every
            // fixed protocol.
            String v = detectEcuProtocol(p, !"ATSP0\r".equals(p), cpuTimeout, cpuDelay);
            if (!v.isEmpty()) {
                Log.d("ECO_OBD", "ECU OK via " + p.trim());
                notifyJS("STATUS:ECU_OK=" + p.trim());
                return v;
            }
        }
        if (!running2) return "";

        // Adapter reset, then retry CAN
        notifyJS("STATUS:ECU_RESET");
        // ATD and ATWS return the adapter to its defaults, so echo, linefeeds, spaces, long
        // messages, headers, adaptive timing and timeout must be set again before CAN is retried.
        sendCommand("ATD\r", "OK", 900);
        sleepMillis(120);
        sendCommand("ATWS\r", "ELM", 1600);
        sleepMillis(180);
        sendCommand("ATE0\r", "OK", 400);
        sendCommand("ATL0\r", "OK", 350);
        sendCommand("ATS0\r", "OK", 350);
        sendCommand("ATAL\r", "OK", 300);
        sendCommand("ATH1\r", "OK", 350);
        sendCommand("ATAT1\r", "OK", 350);
        sendCommand("ATST" + getConfigString("62") + "\r", "OK", 350);
        // The post-reset retry keeps the full timeout but uses a fixed 180 ms delay in place of
        // the configured one.
        String sp6 = detectEcuProtocol("ATSP6\r", true, cpuTimeout, 180);
        if (!sp6.isEmpty()) {
            notifyJS("STATUS:ECU_OK=ATSP6_RESET");
            return sp6;
        }
        String sp7 = detectEcuProtocol("ATSP7\r", true, cpuTimeout, 180);
        if (!sp7.isEmpty()) {
            notifyJS("STATUS:ECU_OK=ATSP7_RESET");
            return sp7;
        }
        if (!running2) return "";

        // Truck mode: longer timeouts and maximum receive timer
        notifyJS("STATUS:ECU_TRUCK");
        // Example: 5000 × 2 = 10000, capped at 8000 ms; a 2000 ms config gives 4000, raised to the
        // 4500 ms floor.
        int truckTimeout = Math.max(4500, Math.min(8000, cpuTimeout * 2));
        sendCommand("ATAT2\r", "OK", 400);
        sendCommand("ATSTFF\r", "OK", 400);
        sendCommand("ATAL\r", "OK", 350);
        sendCommand("ATH1\r", "OK", 350);
        sendCommand("ATCAF1\r", "OK", 800);
        for (String p : new String[]{"ATSP6\r", "ATSP7\r", "ATSP5\r", "ATSP3\r"}) {
            if (!running2) return "";
            String v = detectEcuProtocol(p, true, truckTimeout, 320);
            if (!v.isEmpty()) {
                notifyJS("STATUS:ECU_OK=TRUCK_" + p.trim());
                return v;
            }
        }
        if (!running2) return "";

        // The UDS link search runs on CAN protocol 6 with truck timing applied again after the
        // protocol switch.
        sendCommand("ATSP6\r", "OK", 1500);
        sleepMillis(200);
        sendCommand("ATAT2\r", "OK", 350);
        sendCommand("ATSTFF\r", "OK", 350);
        String uds = findUdsLink(truckTimeout, true);
        if (uds != null && !uds.isEmpty()) {
            notifyJS("STATUS:ECU_OK=TRUCK_UDS");
            return uds;
        }

        sendCommand("ATSP0\r", "OK", 1500);
        sleepMillis(300);
        String auto = detectEcuProtocol(null, true, truckTimeout, 200);
        if (auto != null && !auto.isEmpty()) {
            notifyJS("STATUS:ECU_OK=TRUCK_SP0");
            return auto;
        }
        // Before reporting failure, normal adaptive timing and the configured timeout are
        // restored, so the adapter does not stay in truck mode. Callers must treat "" as no ECU
        // found.
        sendCommand("ATAT1\r", "OK", 350);
        sendCommand("ATST" + getConfigString("62") + "\r", "OK", 350);
        return "";
    }

    public final String findUdsLink(long totalTimeout, boolean fast) {
        // Per-request timeout clamp. The fast path uses 900..1600 ms, so the 8000 ms truck budget
        // gives 1600; the slow path uses 1800..4200 ms.
        long perCmd = fast ? Math.max(900, Math.min(1600, totalTimeout)) : Math.max(1800, Math.min(4200, totalTimeout));
        notifyJS("STATUS:ECU_UDS_LINK");
        // Set as soon as the fast path starts, before any reply is seen.
        if (fast) vinReady = true;
        sendCommand("ATCAF1\r", "OK", fast ? 400 : 600);
        sendCommand("ATAL\r", "OK", fast ? 250 : 350);
        // The fast path probes two targets with one DID. The slow path probes three targets with
        // three DIDs and also tries mode 09.
        String[] targets = fast ? new String[]{"7E1", "7E0"} : new String[]{"7E0", "7E1", "7E9"};
        String[] vinDids = fast ? new String[]{"22F802"} : new String[]{"22F802", "22F190", "22F18C"};
        String fallback = "";

        for (String ecu : targets) {
            if (!running2) return "";
            sendCommand("ATSH" + ecu + "\r", "OK", fast ? 400 : 600);
            if (fast) {
                // Only the fast path configures manual flow control, addressed to the same header
                // as the request.
                sendCommand("ATFCSH" + ecu + "\r", "OK", 300);
                sendCommand("ATFCSM1\r", "OK", 200);
                sendCommand("ATFCSD300000\r", "OK", 200);
            }
            // UDS extended diagnostic session request (10 03); the positive reply starts with 50.
            sendCommand("1003\r", "50", Math.min(fast ? 900 : 1200, perCmd));
            sleepMillis(40);

            for (String did : vinDids) {
                notifyJS("STATUS:DIAG=LINK_DID:" + did + "@" + ecu);
                // ReadDataByIdentifier (22 + DID), whose positive reply starts with 62.
                String resp = sendCommand(did + "\r", "62", perCmd);
                // Every reply updates the ECU id set and the VIN store before the hit test, so a
                // VIN can be captured even when this DID does not count as a hit.
                mergeEcuIds(resp);
                updateVin(resp);
                String value = extractResponseValue(resp);
                if (value != null) {
                    // A reply seen from 7E9 is mapped to request header 7E1, since on 11-bit OBD
                    // CAN the reply address is the request address plus 8.
                    updateActiveHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    try { sendRawVin(resp.trim()); } catch (Exception ignored) {}
                    notifyJS("STATUS:ECU_LINK=" + did + "@" + ecu);
                    return resp;
                }
                // Any supported 62 reply is kept as fallback, with or without recognised DID data
                if (isSupportedResponse(resp)) {
                    // Compact uppercase form, so the positive-reply fragments below can be found
                    // with plain indexOf.
                    String cleaned = normalizeResponse(resp);
                    boolean vehicleDataInBuffer = false;

                    // Positive-reply prefixes (62 + DID) whose following bytes count as real
                    // vehicle data.
                    String[] dataFrags = {"62F190", "62F18C", "62F802", "62F1A0"};
                    for (String frag : dataFrags) {
                        int idx = cleaned.indexOf(frag);
                        if (idx < 0) continue;
                        String rest = cleaned.substring(idx + frag.length());
                        // Cuts the tail at the first non-hex character. Example: "1A2B>…" keeps
                        // "1A2B", which passes the check below; "0000" is rejected as all zeros.
                        rest = rest.replaceAll("[^0-9A-F].*$", "");
                        if (rest.length() >= 4 && !rest.matches("0+")) {
                            vehicleDataInBuffer = true;
                            break;
                        }
                    }
                    if (!vehicleDataInBuffer) {
                        // When no DID fragment carries data, replies to F40C or F40D still count
                        // as vehicle data.
                        vehicleDataInBuffer = cleaned.contains("62F40C") || cleaned.contains("62F40D");
                    }

                    if (vehicleDataInBuffer || isSupportedResponse(resp)) {
                        // Only the first qualifying reply is kept as the fallback, but the header
                        // follows the latest ECU that gave one.
                        if (fallback.isEmpty()) fallback = resp;
                        updateActiveHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    }
                }
            }

            if (!fast) {
                // The slow path also asks mode 09 PID 02 (VIN), whose reply starts with 49; a
                // supported reply ends the search immediately.
                String r0902 = sendCommand("0902\r", "49", Math.min(perCmd, 2500));
                if (isSupportedResponse(r0902)) {
                    updateActiveHeader("7E9".equals(ecu) ? "7E1" : ecu);
                    notifyJS("STATUS:ECU_LINK=0902@" + ecu);
                    updateVin(r0902);
                    return r0902;
                }
            } else if (vin != null && vin.length() == 17) {
                break;
            }
        }

        // Both branches return the fallback and differ only in the reported status, which tells
        // whether a full 17-character VIN was obtained from it.
        if (!fallback.isEmpty()) {
            updateVin(fallback);
            if (vin != null && vin.length() == 17) {
                notifyJS("STATUS:ECU_LINK=VIN_HAVE");
                return fallback;
            }
            notifyJS("STATUS:ECU_LINK=UDS_WEAK");
            return fallback;
        }
        // On a total miss, the request header is set back to 7E0 before returning "".
        sendCommand("ATSH7E0\r", "OK", fast ? 350 : 500);
        return "";
    }

    /**
     * Restores normal adaptive timing and the configured timeout. It does nothing once running2 is
     * false, and command errors are swallowed so it can run on any exit path.
     */
    public final void resetKeepAlive() {
        if (!running2) return;
        try {
            sendCommand("ATAT1\r", "OK", 350);
            sendCommand("ATST" + getConfigString("96") + "\r", "OK", 350);
        } catch (Exception ignored) {}
    }

    /**
     * The first argument is sent as the request header (ATSH). The second, when non-empty, becomes
     * the manual flow-control header; without it the adapter's automatic flow control is used. It
     * returns "" for module headers or on any exception, so callers only have to check for empty.
     */
    public final String readVinFrom(int timeoutMs, String rxHeader, String flowHeader) {
        // Module headers are not queried here
        if (isModuleHeader(rxHeader)) {
            return "";
        }
        try {
            sendCommand("ATSH" + rxHeader + "\r", "OK", 1000);
            if (flowHeader != null && !flowHeader.isEmpty()) {
                sendCommand("ATFCSH" + flowHeader + "\r", "OK", 1000);
                sendCommand("ATFCSM1\r", "OK", 1000);
                sendCommand("ATFCSD30A000\r", "OK", 1000);
                sendCommand("ATCEA7\r", "OK", 500);
            } else {
                // ATFCSM0: adapter sends flow control automatically; ATCEA: no extended address
                sendCommand("ATFCSM0\r", "OK", 500);
                sendCommand("ATCEA\r", "OK", 500);
            }

            // Short pause so the header and flow-control changes settle before frames are
            // collected.
            sleepMillis(300);
            String vinResp = readVinFrames(timeoutMs);

            return vinResp != null ? vinResp.trim() : "";
        } catch (Exception e) {
            Log.e("ECO_OBD", "VIN " + rxHeader + "/" + flowHeader + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Re-targets the resolved ECU address with CAN auto-formatting on.
     */
    public final void resetEcuSession() {
        String highEcu = resolveEcuAddress();

        sendCommand("ATCAF1\r", "OK", 600);
        // Once the UDS link is up, go straight to the ECU header;
        // otherwise pass through the functional 7DF header first.
        if (vinReady) {
            sendCommand("ATSH" + highEcu + "\r", "OK", 800);
        } else {
            sendCommand("ATSH7DF\r", "OK", 800);
            sendCommand("ATSH" + highEcu + "\r", "OK", 800);
        }

        // Clear active ECU session to enable new session
        adapterReady = false;
        // Resets session state so the next exchange starts fresh; lastSpeechText is cleared under
        // lock to match the other writers.
        synchronized (lock) {
            lastSpeechText = "";
        }

        // Small pause after header change
        sleepMillis(120);
    }

    /**
     * Tries VIN sources in a fixed order: an optional 7EE ECU, then per-ECU UDS F190, mode 09,
     * F18C and F802, then mode 09 header pairs. Each result is merged through chooseVin, and the
     * first merge that hasDataResponse accepts is stored and returned. Deadline and cancel are
     * checked between steps, and whatever was collected is returned.
     */
    public final String readVinDualEcu() {
        String fallback = "";
        notifyJS("VIN_PHASE:DUAL_ECU");
        lastActivityTime = 0;
        sendVinHeartbeat("DUAL_ECU");

        boolean fastHelp = retryLevel <= 1;
        // The deadline is 14 s at retry level 1 and 50 s from level 2 on.
        long deadline = System.currentTimeMillis() + (retryLevel >= 2 ? 50000L : 14000L);

        // Collection timeout grows with the retry level
        int baseTimeout = fastHelp
            ? Math.max(4500, Math.min(6500, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500))
            : Math.max(8000, Math.min(12000, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500));
        // Example with the default 15000 ms: at level 1 the base clamps to 6500 and frame-only
        // reads use 2200; at level 2, 20500 clamps to 12000 and frame-only reads use min(12000,
        // 9000) = 9000.
        int frameOnly = fastHelp ? 2200 : Math.min(baseTimeout, 9000);

        try {

            extendedMode = true;

            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);

            pulseVinDash();

            // Try 7EE first when it showed up in the last response
            String lastLower = lastResponse != null ? lastResponse.toUpperCase(Locale.US) : "";
            // The 7EE attempt runs only on retries, only before the deadline and without a cancel,
            // and only when the last raw response contained 7EE.
            boolean ecm7ee = !fastHelp && lastLower.contains("7EE") && System.currentTimeMillis() <= deadline && !cancelled;
            if (ecm7ee) {
                sendVinHeartbeat("DUAL_7EE");
                configureEcuHeaders("7EE", "7EE");
                sendCommand("1003\r", "50", 2800);
                sleepMillis(180);
                String ecm = readVinFrom(baseTimeout, "7EE", "7EE");
                // chooseVin merges the new read into the running fallback; success is judged on
                // the merged value, not the single read.
                fallback = pickBetterResponse(fallback, ecm);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_7EE→OK");
                    return fallback.trim();
                }
                ecm = sendCommandAndRead(baseTimeout, "22F190\r");
                fallback = pickBetterResponse(fallback, ecm);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_7EE→OK");
                    return fallback.trim();
                }
                pulseVinDash();
                sleepMillis(120);
            }

            // UDS VIN DID first (fast path)
            String[] udsEcus = {"7E8", "7E9", "7E0"};
            for (String ecu : udsEcus) {
                if (cancelled || System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendVinHeartbeat("DUAL_ECU");
                applyVinStrategy(new VinStrategy(ecu, ecu, true, baseTimeout));
                sendCommand("1003\r", "50", fastHelp ? 1800 : 2800);
                sleepMillis(fastHelp ? 100 : 180);
                String uds = sendCommandAndRead(baseTimeout, "22F190\r");
                fallback = pickBetterResponse(fallback, uds);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_UDS→OK");
                    return fallback.trim();
                }
                // Spaces and line breaks are stripped so isValidResponse sees compact hex. The
                // SOFT status is only a report and does not end the loop.
                String udsNorm = uds.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(udsNorm)) {
                    notifyJS("VIN_TRY:DUO_UDS→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                if (System.currentTimeMillis() <= deadline && !cancelled) {
                    // Mode 09 read timeout example: fast-help gives min(6500, 5500) = 5500 ms;
                    // otherwise min(12000, 10000) = 10000 ms.
                    String mode09 = readVinFrom(Math.min(baseTimeout, fastHelp ? 5500 : 10000), ecu, ecu);
                    fallback = pickBetterResponse(fallback, mode09);
                    if (hasDataResponse(fallback)) {
                        updateVin(fallback);
                        notifyJS("VIN_TRY:DUO_0902→OK");
                        return fallback.trim();
                    }
                }
                pulseVinDash();
                if (System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendCommand("1003\r", "50", fastHelp ? 1200 : 2200);
                sleepMillis(fastHelp ? 60 : 120);
                // F18C and F802 use the shorter frame-only timeout, each after a fresh
                // extended-session request.
                String u18c = sendCommandAndRead(frameOnly, "22F18C\r");
                fallback = pickBetterResponse(fallback, u18c);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_F18C→OK");
                    return fallback.trim();
                }
                if (isValidResponse(u18c.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())) {
                    notifyJS("VIN_TRY:DUO_F18C→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                String u802 = sendCommandAndRead(frameOnly, "22F802\r");
                fallback = pickBetterResponse(fallback, u802);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_F802→OK");
                    return fallback.trim();
                }
                if (isValidResponse(u802.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())) {
                    notifyJS("VIN_TRY:DUO_F802→SOFT");
                }
                if (cancelled) {
                    notifyJS("VIN_TRY:DUO→CANCEL");
                    return fallback.trim();
                }
                pulseVinDash();
            }

            // Mode 09 VIN over header / flow-control pairs for 7E8 and 7E9
            String[][] duoMode09 = {
                {"7E8", "7E8"},
                {"7E0", "7E8"},
                {"7DF", "7E8"},
                {"7E9", "7E9"},
                {"7E0", "7E9"},
                {"7DF", "7E9"}
            };
            // Each pair is request header then flow-control header; 7DF is the functional
            // broadcast header, tried last for each reply address.
            for (String[] pair : duoMode09) {
                if (cancelled || System.currentTimeMillis() > deadline) {
                    notifyJS("VIN_TRY:DUO→TIME");
                    break;
                }
                sendVinHeartbeat("DUAL_0902");
                String response = readVinFrom(Math.min(baseTimeout, fastHelp ? 5000 : 10000), pair[0], pair[1]);
                fallback = pickBetterResponse(fallback, response);
                if (hasDataResponse(fallback)) {
                    updateVin(fallback);
                    notifyJS("VIN_TRY:DUO_0902→OK");
                    return fallback.trim();
                }
                pulseVinDash();
                sleepMillis(fastHelp ? 80 : 200);
            }

            // All attempts failed - return best-effort
            notifyJS("VIN_TRY:DUO→NO");
            // Best-effort result, possibly "", after every source has been tried or the deadline
            // or cancel cut the loop.
            return fallback.trim();
        } catch (Exception e) {
            Log.e("ECO_OBD", "VIN dual ECU early: " + e.getMessage());
            notifyJS("VIN_TRY:DUO→ERR");
            // Any exception still returns the partial fallback collected so far.
            return fallback.trim();
        }
    }

    /**
     * Returns to the default 7E0 request header with auto-formatting on and clears the same
     * session state as resetEcuSession.
     */
    public final void resetToDefaultEcu() {
        sendCommand("ATCAF1\r", "OK", 400);
        sendCommand("ATSH7E0\r", "OK", 400);

        adapterReady = false;
        synchronized (lock) {
            lastSpeechText = "";
        }

        sleepMillis(120);
    }

    /**
     * Scans nine request/flow-control header pairs with a longer collect window. The first reply
     * that isValidResponse accepts is returned; otherwise the longest raw reply is returned.
     */
    public final String readVinScan() {
        notifyJS("VIN_TRY:E6/승합KMJ");
        try {
            awaitVinQuiet();
            sendCommand("ATH1\r", "OK", 1000);
            sendCommand("ATCAF1\r", "OK", 1000);

            // Example: at level 1 with the default, 15000 + 0 + 2000 = 17000 ms; at level 2, 22500
            // is capped to 22000 ms.
            int vinScanTimeout = Math.min(22000, getConfigInt(15000, "vinCollectMs") + (retryLevel - 1) * 5500 + 2000);
            extendedMode = true;

            String fallback = "";
            String[][] pairs = {
                {"7E9", "7E9"},
                {"7E8", "7E8"},
                {"7E0", "7E9"},
                {"7E0", "7E8"},
                {"7DF", "7E9"},
                {"7DF", "7E8"},
                {"7E4", "7EC"},
                {"7E1", "7E9"},
                {"7E2", "7EA"}
            };

            for (String[] p : pairs) {
                // A disconnect or cancel ends the scan between pairs.
                if (!running2 || cancelled) break;
                // Per pair: set the headers, send an RPM request (01 0C, expecting "41 0C"), open
                // the extended session, then collect frames.
                sendCommand("ATSH" + p[0] + "\r", "OK", 1000);
                if (p[1] != null) {
                    sendCommand("ATFCSH" + p[1] + "\r", "OK", 1000);
                    sendCommand("ATFCSM1\r", "OK", 1000);
                    sendCommand("ATFCSD30A000\r", "OK", 1000);
                    sendCommand("ATCEA7\r", "OK", 500);
                } else {
                    sendCommand("ATFCSM0\r", "OK", 500);
                }
                sendCommand("010C\r", "41 0C", 2000);
                sleepMillis(200);
                sendCommand("1003\r", "50", 2200);
                sleepMillis(150);
                String response = readVinFrames(vinScanTimeout);

                // The longest raw reply is kept, so the fallback is the most complete data seen
                // even if none validated.
                if (response.length() > fallback.length()) fallback = response;

                String norm = response.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                if (isValidResponse(norm)) {
                    notifyJS("VIN_TRY:E6→OK");
                    // extendedMode is cleared on every exit path of this method, including the
                    // error path.
                    extendedMode = false;
                    return response.trim();
                }
                sleepMillis(300);
            }

            extendedMode = false;

            notifyJS("VIN_TRY:E6→NO");
            return fallback.trim();
        } catch (Exception e) {
            extendedMode = false;

            Log.e("ECO_OBD", "VIN van KMJ: " + e.getMessage());
            notifyJS("VIN_TRY:E6→ERR");
            // Unlike the normal exit, an exception returns "" and discards the longest reply
            // collected so far.
            return "";
        }
    }

    /**
     * Returns false for an empty name or when the package manager throws NameNotFoundException; a
     * null name throws before the lookup.
     */
    public final boolean isPackageInstalled(String pkg) {
        if (pkg.isEmpty()) return false;
        try {
            getPackageManager().getPackageInfo(pkg, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes the bridge WebView visible and restarts its lifecycle and timers. It does nothing when
     * no WebView exists and only logs failures.
     */
    public final void resumeWebView() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
            webView.resumeTimers();
        } catch (Exception e) {
            Log.e("ECO_OBD", "resumeWebViewForForeground: " + e.getMessage());
        }
    }

    /**
     * Applies an adapter receive-address filter (ATCRA); a null header or one shorter than 3
     * characters leaves the filter unchanged.
     */
    public final void setReceiveFilter(String header) {
        if (header != null && header.length() >= 3) {
            sendCommand("ATCRA" + header + "\r", "OK", 600);
        }
    }

    public int tripRequestStep = 0;

    public boolean tankScanDone = false;

    public long lastEventMs = 0L;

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
        List<String[]> queries = new ArrayList<>();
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
                    sendCommand("ATCEA\r", "OK", 500);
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
                        best2 = pickBetterResponse(best2, multi);
                    } else {
                        sendCommand("1003\r", "50", 2000);
                        sleepMillis(100);
                        String d22fIso = svc + "\r";
                        best2 = pickBetterResponse(best2, sendCommandAndRead(vinWaitMs,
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
                        best2 = pickBetterResponse(best2, sendCommandAndRead(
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
            String best = pickBetterResponse(multi, did190);
            String bestClean = best.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
            if (isValidResponse(bestClean)) {
                notifyJS("VIN_TRY:E7→OK");
                clearReceiveAddress();
                extendedMode = false;
                return best.trim();
            }

            // The last fallback identifier gets a shorter wait, at most 14000 ms.
            String did18c = sendCommandAndRead(Math.min(vinWaitMs, 14000), "22F18C\r");
            best = pickBetterResponse(best, did18c);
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
            best = pickBetterResponse(best, readVinScan());
            if (hasDataResponse(best)) return best;
            best = pickBetterResponse(best, readEcuE7Vin());
            if (hasDataResponse(best)) return best;
            best = pickBetterResponse(best, readVinFilterE9());
            if (hasDataResponse(best)) return best;
            best = pickBetterResponse(best, readVinClusterE8());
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
            if (!running2 || cancelled) break;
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
                e8Combined = pickBetterResponse(e8Combined, part);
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
                e8Combined = pickBetterResponse(e8Combined, frame22);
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
                    // Without flow control the mode goes back to 0 and extended addressing is
                    // turned off, undoing custom settings left by an earlier attempt.
                    sendCommand("ATFCSM0\r", bmwOk, 500);
                    sendCommand("ATCEA\r", bmwOk, 500);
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
                e9Best = pickBetterResponse(e9Best, part);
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
            targets.add(String.format(Locale.US, "7E%X", i));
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
        // The odometer DID is taken from customSession and the tank DID from tankSourceRequest.
        if (odoHeader != null && !odoHeader.isEmpty() && customSession != null && !customSession.isEmpty()) {
            ed.putString(cid + "_odo_hdr", odoHeader);
            ed.putString(cid + "_odo_did", customSession);
        }
        if (tankHeader != null && !tankHeader.isEmpty() && tankSourceRequest != null && !tankSourceRequest.isEmpty()) {
            ed.putString(cid + "_tank_hdr", tankHeader);
            ed.putString(cid + "_tank_did", tankSourceRequest);
        }
        // apply() writes in the background, so the method returns before the data reaches storage.
        ed.apply();
    }

    /**
     * extended gives min(4, retryLevel + 2) and ignores min: level 1 gives 3, level 2 and up give
     * 4. Otherwise min = 2 gives 2 at level 1, 4 at level 2, and 6 from level 3, the cap.
     */
    public final int computeAttemptCount(int min, boolean extended) {
        if (extended) return Math.min(4, retryLevel + 2);
        return Math.min(6, min + (retryLevel - 1) * 2);
    }

    /**
     * Holds the request behind odoHeader, optionally prefixed by "1001+1003+" or "1003+", for
     * example "1003+22B002"; readOdometer picks its session handling from that prefix.
     * A "1003+" or "1001+1003+" prefix makes resolveValue ask readOdometerB002 for a diagnostic
     * session.
     */
    public volatile String customSession = "";

    public boolean stateFlag = false;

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
                            String early = extractDidC101Hex(snapshot);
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
                        if (hasMainHdr && msSinceLastTextChange >= 400L && hasLowNibbleInRange(parseSupportedPids(snapshot))) {
                            synchronized (lock) { lastSpeechText = ""; }
                            return snapshot;
                        }
                        // Prompt seen, the buffer has been stable for 200 ms, and a long payload
                        // has no fault bits, so the reply is treated as complete.
                        if (hasMainHdr && hasPrompt && msSinceLastTextChange >= 200L && isLongHexFrame(pay) && !hasLowNibbleInRange(parseSupportedPids(snapshot))) {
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
                                && (hasFirstFrameResponse(upperSnap) || upperSnap.contains("62F"))) {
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

    /**
     * Set when plan 3 has run out of header and method pairs or found no headers; while set, plan
     * 3 is skipped and the run goes straight to plans 4 and 5.
     */
    public boolean battExhausted = false;

    /**
     * Scan state for plan 3 of runDiagnosticPlan. These fields persist between calls so each call
     * continues where the last one stopped.
     */
    public ArrayList<String> candidateProfiles = null;

    /**
     * handleTpmsMessage acts only while this is null or empty, and replaces it with the filtered
     * TPMS addresses.
     */
    public ArrayList<String> devices = null;

    /**
     * Insertion-ordered set of combo keys that have already been reported by
     * notifyComboStoppedOnce.
     */
    public final LinkedHashSet<String> knownEcuIds = new LinkedHashSet<>();

    /**
     * isKmhjVin stores a matching normalized VIN here, so a later call still matches after vin
     * changes.
     */
    public volatile String ecuLastReply = "";

    /**
     * Returns the first queued command that isRpmOrSpeedRequest accepts and removes it from the
     * queue. Returns null when no such command is queued.
     */
    public final String takeQueuedResponse() {
        synchronized (queueLock) {
            for (String cmd : commandQueue) {
                if (isRpmOrSpeedCommand(cmd)) {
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
            String clean = normalizeResponse(resp);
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
                        // A chunk is taken only if it contains a prompt or has more than 4
                        // compact characters. Shorter chunks stay in lastSpeechText and are
                        // seen again, possibly longer, on the next poll. A taken chunk is
                        // cleared under the same lock hold, so text appended after the copy
                        // is not wiped unread.
                        boolean taken;
                        synchronized (this.lock) {
                            speech = this.lastSpeechText;
                            String cleanSpeech = normalizeResponse(speech);
                            taken = cleanSpeech.contains(">") || cleanSpeech.length() > 4;
                            if (taken) this.lastSpeechText = "";
                        }

                        if (taken) {
                            resp = resp + speech;
                            int curLen = normalizeResponse(resp).length();
                            // Stops as soon as the combined compact length reaches the target.
                            // For example, with a target of 28, a 16-character reply followed
                            // by a 14-character chunk gives 30 and ends the wait.
                            if (curLen >= needed) break;
                            if (curLen > prevLen) prevLen = curLen;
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
        if (cmd != null && !isRpmOrSpeedCommand(cmd)) {
            Iterator<String> it = this.commandQueue.iterator();
            while (it.hasNext()) {
                String queued = it.next();
                if (isRpmOrSpeedCommand(queued)) {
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
                                yieldToLive();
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
                        // Data arrived, but maybe only the first frame (a multi-frame CAN VIN's later frames come late)
                        // Wait one more round to check whether the data is complete
                        if (this.isDataLine(afterPrompt)) {
                            // Multi-frame VINs of multi-ECU vehicles wait longer
                            int extraWait = (this.extendedMode && this.hasMultipleEcus()) ? 7000 : 5500;
                            // A data line after the prompt may be only the first frame of a
                            // multi-frame reply. The extra window is 7000 ms with multiple ECUs in
                            // extended mode, and 5500 ms otherwise.
                            collectVinResponse(extraWait, raw);
                            if (this.cancelled) break;
                            afterPrompt = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                            // Second check: the first round got data but still ends on a data line, so wait one more round
                            if (this.isDataLine(afterPrompt)) {
                                sleepMillis(400);
                                // The second window is half the first, capped at 3500 ms. For
                                // example, 7000 gives 3500 and 5500 gives 2750.
                                collectVinResponse(Math.min(extraWait / 2, 3500), raw);
                                afterPrompt = raw.toString().replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase();
                            }
                        }
                        if (this.isVinResponse(afterPrompt) || (this.isEngineResponse(afterPrompt) && !this.extendedMode) || this.extractResponseValue(afterPrompt) != null) {
                            break;
                        }
                        // No data line received at all → really no reply
                        if (!this.isDataLine(afterPrompt)) {
                            // With no data line after the prompt, the adapter gave no usable
                            // answer, so the loop stops.
                            this.adapterReady = false;
                            break;
                        }
                        // Data lines present but the multi-frame reply is incomplete: keep waiting
                        this.adapterReady = false;
                    }
                    if (raw.length() != lastLen) {
                        lastLen = raw.length();
                        lastLenChange = System.currentTimeMillis();
                    }
                    // Ends when the buffer has not grown for 400 ms. The start check keeps the
                    // first 400 ms from counting as silence before any text arrives.
                    if (System.currentTimeMillis() - lastLenChange >= 400L && System.currentTimeMillis() - startTime >= 400L) {
                        yieldToLive();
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
     * Multi-frame VIN read: a multi-ECU vehicle's VIN may span frames that arrive over a longer time.
     * Includes a second attempt: switch to ATSTFF and re-read, and wait longer after resending.
     */
    public final String readVinFrames(int timeoutMs) {
        // Multi-ECU vehicles get a longer wait so that every ECU's VIN frames have time to arrive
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
                // Third attempt: still incomplete → switch to ATSTFF and re-read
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
                    // One last try of 0902 with a longer timeout
                    sleepMillis(900);
                    awaitVinQuiet();
                    // The fourth read is returned, joined with the earlier ones, whenever it is
                    // non-empty, without another completeness check.
                    String fourth = sendCommandAndRead(Math.max(14000, timeoutMs), cmd);
                    if (fourth != null && !fourth.isEmpty()) {
                        return (r + "\r\n" + second + "\r\n" + third + "\r\n" + fourth).trim();
                    }
                    // Incomplete after three tries, but r+second+third hold part of a VIN: return it anyway
                    String partial = (r + "\r\n" + second + "\r\n" + third).trim();
                    // When the fourth read is empty but the third had text, the first three reads
                    // are returned. Otherwise the method falls through to the joined first and
                    // second reads.
                    if (third != null && !third.isEmpty()) return partial;
                }
            }
            // Second read has data but is incomplete: return the merged result anyway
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
            sendCommand("ATSH" + header + "\r", "OK", 600L);
            sendCommand("ATAT1\r", "OK", 350L);
            sendCommand("ATST96\r", "OK", 300L);
        } else {
            // The full setup turns headers off, allows long messages, enables CAN formatting, sets
            // the header, and turns spaces and linefeeds off so replies stay compact. It also
            // enables adaptive timing, and sets the timeout only when vinReady is set.
            sendCommand("ATH0\r", "OK", 1000L);
            sendCommand("ATAL\r", "OK", 500L);
            sendCommand("ATCAF1\r", "OK", 800L);
            sendCommand("ATSH" + header + "\r", "OK", 1000L);
            sendCommand("ATS0\r", "OK", 500L);
            sendCommand("ATL0\r", "OK", 500L);
            sendCommand("ATAT1\r", "OK", 500L);
            if (vinReady) {
                sendCommand("ATST96\r", "OK", 400L);
            }
        }
    }

    /**
     * Asks the server for a share PIN pool.
     * On hard error codes (NOT_REGISTERED and the like) returns that error code.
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
        sendCommand("ATSH" + devEcuId + "\r", "OK", 1000L);
        if (extId != null && !extId.isEmpty()) {
            sendCommand("ATFCSH" + extId + "\r", "OK", 1000L);
            sendCommand("ATFCSM1\r", "OK", 1000L);
            sendCommand("ATFCSD30A000\r", "OK", 1000L);
            sendCommand("ATCEA7\r", "OK", 500L);
        } else {
            sendCommand("ATFCSM0\r", "OK", 500L);
            sendCommand("ATCEA\r", "OK", 500L);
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

    public Thread ioThread = null;

    /**
     * Set for the whole run of each sentinel handler and cleared in a finally block, so it drops
     * even when the handler throws.
     */
    public volatile boolean commandBusy = false;

    public int tankRequestStep = 0;

    /**
     * Raised right after a 010D (vehicle speed) request; the next non-RPM/speed command then goes
     * through replaceWithQueued, provided no RPM or speed request is still queued.
     */
    public boolean cluFollowUp = false;

    /**
     * Raised when the replacement chosen after a speed follow-up is a brake request; the next
     * eligible command then goes through nextCommand.
     */
    public boolean awaitingReply = false;

    public long lastLiveStatusTime = 0;

    public volatile boolean barcodeBusy = false;

    /** Runs the JS command queue: routes special commands, sends others to the adapter, awaits the reply. */
    public final void processCommandQueue() {
        // Exactly one command is chosen per pass, and an empty JS queue ends the loop instead of
        // waiting.
        while (running2) {
            String cmd;
            boolean usedFallback = false;
            // During VIN, init or DTC work the JS queue is left alone. If nothing is handed back
            // and live polling is not ready, the loop idles 40 ms; otherwise it falls back to an
            // RPM poll.
            if (vinBusy || initializing || dtcScanActive) {
                cmd = takeQueuedResponse();
                if (cmd == null && !isLiveReady()) {
                    sleepMillis(40);
                    continue;
                }
                if (cmd == null) {
                    enqueueWithPoll(null);
                    cmd = "010C\r";
                }
            } else {
                synchronized (queueLock) {
                    if (commandQueue.isEmpty()) { commandPending = false; break; }
                    cmd = commandQueue.removeFirst();
                    // After a speed request, a non-RPM command is swapped for the command
                    // replaceWithQueued picks. If an RPM or speed request is still waiting, the
                    // follow-up stays pending instead.
                    if (!isRpmOrSpeedCommand(cmd) && cluFollowUp) {
                        boolean hasRpm = false;
                        for (final String s : commandQueue) { if (isRpmOrSpeedCommand(s)) { hasRpm = true; break; } }
                        if (!hasRpm) {
                            usedFallback = true;
                            cmd = replaceWithQueued(cmd);
                            cluFollowUp = false;
                            if (isBrakeRequest(cmd)) awaitingReply = true;
                        }
                    }
                    // Second-stage follow-up after a brake pick; nextCommand may return null,
                    // which leaves usedFallback false and falls through to the RPM default below.
                    if (!usedFallback && !isRpmOrSpeedCommand(cmd) && awaitingReply) {
                        boolean hasCluster = false;
                        for (final String s : commandQueue) { if (isRpmOrSpeedCommand(s)) { hasCluster = true; break; } }
                        if (!hasCluster) {
                            cmd = nextCommand(cmd);
                            awaitingReply = false;
                            if (cmd != null) usedFallback = true;
                        }
                    }
                    // Ordinary commands can still be exchanged with another queued entry; RPM and
                    // speed requests and fallback picks keep their place.
                    if (cmd != null && !usedFallback && !isRpmOrSpeedCommand(cmd)) cmd = swapWithQueued(cmd);
                }
                // A null pick never reaches the adapter; enqueueWithPoll(null) is called and a
                // 010C (engine RPM) request is sent instead.
                if (cmd == null) {
                    enqueueWithPoll(null);
                    cmd = "010C\r";
                }
                // When live data is ready and no follow-up is pending, the chosen command goes
                // back through enqueueWithPoll and an RPM request is sent first, so RPM gets
                // refreshed between other requests.
                if (!usedFallback && !isRpmOrSpeedCommand(cmd) && isLiveReady() && !cluFollowUp && !awaitingReply) {
                    enqueueWithPoll(cmd);
                    cmd = "010C\r";
                }
            }

            try {
                // The sentinel checks use this stripped copy, while the raw send uses cmd with its
                // carriage return kept.
                String cmdOnly = cmd.replace("\r", "").trim();
                // CAN-monitor commands are dropped silently when isKmhjVin holds; this continue,
                // like every one below, skips the 80 ms pause at the end of the pass.
                if (isCanMonitorCommand(cmdOnly) && isKmhjVin()) { continue; }
                if (isClusterCommand(cmdOnly)) {
                notifyJS("STATUS:CLUSTER_BLOCKED:" + cmdOnly);
                continue;
            }
            if ("__RESTORE_HDR__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) { resetEcuSession(); }
                notifyJS("STATUS:HDR_RESTORED");
                continue;
            }
            if ("__BATT__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { runBatteryPlan(); } finally { commandBusy = false; }
                }
                continue;
            }
            // Prefix match made case-insensitive through toUpperCase; __RANGE_SKIP__ has its own
            // branch, which calls resetRangeState.
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__RANGE__")
                && !"__RANGE_SKIP__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleRangeCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__RANGE_SKIP__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { resetRangeState(); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__ODO__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { readOdometer(); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__TANK__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { runTankPlan(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__FUEL_CLU__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleFuelCluCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__FE__")) {
                synchronized (commandLock) { commandBusy = true; try { runDiagnosticPlan(cmdOnly); } finally { commandBusy = false; } }
                continue;
            }
            if (cmdOnly != null && cmdOnly.toUpperCase().startsWith("__TRIP__")) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        handleTripRequest(cmdOnly);
                    } finally {
                        commandBusy = false;
                    }
                }
                continue;
            }
            if ("__CLU_BATCH__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { readClusterBatch(); } finally { commandBusy = false; }
                }
                continue;
            }
            if ("__SPEED__".equalsIgnoreCase(cmdOnly)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        pollSpeed();
                    } finally { commandBusy = false; }
                }
                continue;
            }
            // The text after the first colon becomes fuelType: "__EMISSION__:diesel" gives
            // "diesel" and "__EMISSION__" gives "". Unlike the branches above, this prefix test is
            // case-sensitive.
            if (cmdOnly.startsWith("__EMISSION__")) {
                fuelType = cmdOnly.contains(":") ? cmdOnly.split(":", 2)[1].trim() : "";
                synchronized (commandLock) {
                    commandBusy = true;
                    try { pollEmissionData(); } finally { commandBusy = false; }
                }
                continue;
            }
            // regionMatches with ignoreCase compares only the given number of leading characters
            // and returns false when cmdOnly is shorter, so shorter text falls through to the raw
            // send.
            if (cmdOnly.regionMatches(true, 0, "__TPMS_ECU__", 0, 12)
                || cmdOnly.regionMatches(true, 0, "__TPMS_UDS22__", 0, 14)
                || cmdOnly.regionMatches(true, 0, "__TPMS_CANMON__", 0, 15)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleTpmsCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly.regionMatches(true, 0, "__TPMS__", 0, 8)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        handleTpmsMessage(cmdOnly);
                        pollTpms();
                    } finally {
                        commandBusy = false;
                    }
                }
                continue;
            }
            // All of these brake, cruise and auto-hold prefixes share one handler, which receives
            // the full command text.
            if (cmdOnly.regionMatches(true, 0, "__BRAKE_UDS22__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANID__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_SESS__", 0, 13)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANMON__", 0, 16)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANRAW__", 0, 16)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANSNAP__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_CANSNIFF__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_HYD_CAN2__", 0, 18)
                || cmdOnly.regionMatches(true, 0, "__BRAKE_KWP__", 0, 13)
                || cmdOnly.regionMatches(true, 0, "__CRUISE_CAN__", 0, 14)
                || cmdOnly.regionMatches(true, 0, "__AUTOHOLD_CAN__", 0, 16)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try { handleCommand(cmdOnly); } finally { commandBusy = false; }
                }
                continue;
            }
            if (cmdOnly.regionMatches(true, 0, "__COOLANT_UDS22__", 0, 17)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_CANMON__", 0, 18)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_KWP__", 0, 15)
                || cmdOnly.regionMatches(true, 0, "__COOLANT_0105__", 0, 16)) {
                synchronized (commandLock) {
                    commandBusy = true;
                    try {
                        // Locale.US keeps the upper-casing independent of the device language. The
                        // 0105, CANMON and KWP prefixes are tested first, and any other coolant
                        // match goes to handleCoolantUds.
                        String up = cmdOnly.trim().toUpperCase(Locale.US);
                        if (up.startsWith("__COOLANT_0105__")) readCoolantTemp();
                        else if (up.startsWith("__COOLANT_CANMON__")) readCoolantCan();
                        else if (up.startsWith("__COOLANT_KWP__")) handleCoolantKwp(cmdOnly);
                        else handleCoolantUds(cmdOnly);
                    } finally { commandBusy = false; }
                }
                continue;
            }

            // Send the command to the adapter and wait for the reply.
            synchronized (commandLock) {
                // A carriage return is added only when missing, and mapPidToExtended may then
                // rewrite the request; the mapped text is what gets written and inspected below.
                String out = mapPidToExtended(cmd.endsWith("\r") ? cmd : (cmd + "\r"));
                // Once a VIN is known, 22F4 requests are preceded by an ATSH header change to the
                // value from resolveEcuAddress.
                if (vinReady && out.startsWith("22F4")) {
                    sendCommand("ATSH" + resolveEcuAddress() + "\r", "OK", 500L);
                }
                // Clearing the flag and the buffer before writing keeps a prompt left over from an
                // earlier exchange from ending this wait at once.
                adapterReady = false;
                synchronized (lock) { lastSpeechText = ""; }

                if (btOutput != null && running2) {
                    // ISO-8859-1 maps each character to exactly one byte. With no stream or a
                    // stopped loop nothing is written, but the wait below still runs until its
                    // timeout.
                    btOutput.write(out.getBytes("ISO-8859-1"));
                    btOutput.flush();
                }

                long startTime = System.currentTimeMillis();
                boolean isStdPid = cmdOnly.equalsIgnoreCase("010C") || cmdOnly.equalsIgnoreCase("010D");
                isStdPid = isStdPid || out.toUpperCase(Locale.US).contains("22F40C") || out.toUpperCase(Locale.US).contains("22F40D");
                boolean isRpm = cmdOnly.equalsIgnoreCase("010C") || out.toUpperCase(Locale.US).contains("22F40C");
                // Worked values: 010C or 22F40C waits 900 ms, 010D or 22F40D waits 1100 ms, and
                // anything else waits 2800 ms; a cmd starting with 09 (OBD-II mode 09) raises this
                // to 5000 ms.
                long timeout = isRpm ? 900 : (isStdPid ? 1100 : 2800);
                if (cmd.startsWith("09")) timeout = 5000;

                // The reply text is not parsed here; the loop only waits for the exchange to
                // finish.
                while (System.currentTimeMillis() - startTime < timeout) {
                    if (adapterReady) {
                        adapterReady = false;
                        synchronized (lock) { lastSpeechText = ""; }
                        break;
                    }
                    String st;
                    synchronized (lock) { st = lastSpeechText; }
                    // Spaces are removed before matching, so "NO DATA" matches NODATA.
                    String stU = st.replace(" ", "").toUpperCase();
                    if (st.contains(">")) { adapterReady = false; synchronized (lock) { lastSpeechText = ""; } break; }
                    // Error words end the wait but, unlike the prompt, leave the buffer uncleared.
                    if (stU.contains("NODATA") || stU.contains("ERROR") || stU.contains("UNABLE") || stU.contains("STOPPED")) break;
                    Thread.sleep(20);
                }
            }

            // ── Post-send flow control ─────────────────────────────────────────
            if ("010D".equalsIgnoreCase(cmdOnly) && running2) {
                // Set only after the send finishes without an exception, so the next pass runs the
                // speed follow-up logic.
                cluFollowUp = true;
            }

            } catch (Exception e) {
                // Any failure in the pass, including an interrupted sleep or a write error, is
                // logged, and the loop goes on unless running2 is already false.
                Log.e("ECO_OBD", "processJsCmdQueue error", e);
                if (!running2) break;
            }
            // Throttles RPM and speed polls while VIN, init or DTC work shares the adapter.
            if (isRpmOrSpeedCommand(cmd) && (vinBusy || initializing || dtcScanActive)) {
                sleepMillis(80);
            }
        }
        // The empty-queue break also lands here, so the flag is cleared on every exit.
        synchronized (queueLock) { commandPending = false; }
    }

    /** Sets the header and flow control for a VIN read, then waits for a quiet bus. */
    public final void applyVinStrategy(final VinStrategy st) throws InterruptedException {
        // Turns header display and CAN auto-formatting on, then sets the transmit header from the
        // strategy; each step is sent with "OK" and a limit.
        sendCommand("ATH1\r", "OK", 1000L);
        sendCommand("ATCAF1\r", "OK", 1000L);
        sendCommand("ATSH" + st.txHeader + "\r", "OK", 1000L);
        // Flow control is configured only when requested and when a source header is given;
        // otherwise ATFCSM0 is sent.
        if (st.flowControl && st.fcSource != null) {
            sendCommand("ATFCSH" + st.fcSource + "\r", "OK", 1000L);
            sendCommand("ATFCSM1\r", "OK", 1000L);
            sendCommand("ATFCSD30A000\r", "OK", 1000L);
            // Header length picks the ATCEA form: a header longer than six characters gets plain
            // ATCEA, and a three-character one gets ATCEA7.
            sendCommand(st.txHeader.length() > 6 ? "ATCEA\r" : "ATCEA7\r", "OK", 500L);
        } else {
            sendCommand("ATFCSM0\r", "OK", 500L);
            sendCommand("ATCEA\r", "OK", 500L);
        }
        // The quiet time comes from getConfigInt under "vinPreQuietMs", with 400 passed; an
        // interrupt here propagates to the caller.
        Thread.sleep(getConfigInt(400, "vinPreQuietMs"));
    }

    /** Reports the speed source to JS on the SPD_SRC channel. */
    public final String reportSpeedSource(final String source, final String mode, final boolean had1003,
                                          final String extra, final int value) {
        adapterInfo = source;
        // mode must be non-null, because it is stripped of carriage returns and trimmed without a
        // check.
        currentProtocol = (had1003 ? "1003+" : "") + mode.replace("\r", "").trim();
        dpfHead = extra != null ? extra : "";
        // Example: source "A", mode "X\r", had1003 true, extra null and value 42 send
        // "SPD_SRC:A/1003+X" and return "42". An empty extra also adds no trailing slash.
        notifyJS("SPD_SRC:" + source + "/" + currentProtocol + (extra != null && !extra.isEmpty() ? "/".concat(extra) : ""));
        return String.valueOf(value);
    }

    public static final String[] canIds = {"329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"};

    public int requestCount = 0;

    public int frameCount = 0;

    public volatile String deviceAddress = "";

    public boolean reconnecting = false;

    public String modelCode = null;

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
            refreshEcuBeforeVin();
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
                    best = pickBetterResponse(best, readVinScan());
                else
                    notifyJS("VIN_TRY:VAN_SKIP_A1");
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = pickBetterResponse(best, readEcuE7Vin());
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = pickBetterResponse(best, readVinFilterE9());
                bestN = best.replace(" ","").replace("\r","").replace("\n","").toUpperCase();
            }

            if (!cancelled && !hasDataResponse(best) && !hasDataResponse(best) && hasMultipleEcus() && retryLevel >= 2) {
                best = pickBetterResponse(best, readVinClusterE8());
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
        LinkedHashSet known = new LinkedHashSet<>();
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
        for (String h : extractEcuAddresses(lastResponse)) {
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
        sendCommand("ATSH" + txHeader + "\r", "OK", 800L);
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

    /**
     * Header of the last battery source that gave a valid voltage; with batterySourceRequest it picks
     * what plan 1 of runBatteryPlan retries, and plan 1 is skipped while either is empty.
     * Written together with batterySourceRequest whenever a battery read finds a valid voltage, so the
     * pair always names the header and request that produced it.
     */
    public volatile String batterySourceHeader = "";

    /**
     * Values set or matched here are "0142", the prefixes "1003+" and "220042", and "ATRV"; ATRV
     * makes plan 1 skip because that reading comes from the adapter rather than from a header.
     */
    public volatile String batterySourceRequest = "";

    public int rangeRequestStep = 0;

    public int feRetryIndex = 0;

    /**
     * Tries up to five plans in order, stops at the first that gives a voltage, and announces each
     * with BATT_PLAN:n and scores it with notifyPlanResult. Plan 1 reuses the remembered source, 2
     * asks 7E0 and then broadcasts 0142 on 7DF, 3 steps the saved candidate cursor at most twice
     * per call, 4 sweeps every header other than 7E0, and 5 asks the adapter through ATRV.
     */
    public final void runBatteryPlan() {
        notifyJS("BATT_PLAN:1");
        String voltage = null;
        // The service prefix picks the read method; any other remembered value leaves voltage null
        // and falls through to plan 2.
        if (batterySourceHeader != null && !batterySourceHeader.isEmpty()
                && batterySourceRequest != null && !batterySourceRequest.isEmpty()
                && !"ATRV".equals(batterySourceRequest)) {
            if ("0142".equals(batterySourceRequest)) {
                voltage = readBatteryVoltage(batterySourceHeader);
            } else if (batterySourceRequest.startsWith("1003+")) {
                voltage = readBatteryExtended(batterySourceHeader, true);
            } else if (batterySourceRequest.startsWith("220042")) {
                voltage = readBatteryExtended(batterySourceHeader, false);
            }
        }
        notifyPlanResult("BATT", 1, voltage != null);
        if (voltage == null) {
            notifyJS("BATT_PLAN:2");
            voltage = readBatteryVoltage("7E0");
            if (voltage == null) {
                // Broadcast fallback: waits up to 3 s for "41 42", takes the bytes after 4142, and
                // remembers 7DF/0142 only when isValidVoltage accepts the parsed value, so plan 1
                // starts there on the next run.
                sendCommand("ATSH7DF\r", "OK", 1000L);
                String resp = sendCommand("0142\r", "41 42", 3000L);
                voltage = findResponseData(resp, "4142");
                Double v = parseVoltage(voltage);
                if (v != null && isNormalBatteryVoltage(v)) {
                    double v2 = v;
                    batterySourceHeader = "7DF";
                    batterySourceRequest = "0142";
                    notifyJS("BATT_SRC:7DF/0142");
                    notifyJS("BATT_V:" + formatVoltageReading(v2, true, "7DF/0142"));
                } else {
                    notifyJS("BATT_TRY:7DF/0142→NO");
                    // A string that parsed to an invalid or null voltage must not count as
                    // success, so it is cleared here and the later plans still run.
                    voltage = null;
                }
            }
            notifyPlanResult("BATT", 2, voltage != null);
        }
        if (voltage == null && !battExhausted) {
            notifyJS("BATT_PLAN:3");
            int attempts = 0;
            // Walks the candidate ECUs, one header per call, cycling through three read methods
            while (attempts < 2 && voltage == null && !battExhausted) {
                // The list is built once and the cursor is reset only when it is built, so
                // successive calls continue the same walk instead of starting over.
                if (frameBuffer == null) {
                    frameBuffer = new ArrayList(buildEcuAddressSet());
                    retryCount = 0;
                    batteryReadMethod = 0;
                }
                if (!frameBuffer.isEmpty()) {
                    // With three headers the first call tries index 0 and 1 with method 0; the
                    // second tries index 2, wraps to retryCount 0 with batteryReadMethod 1, then index 0
                    // with method 1; after nine tries over five calls batteryReadMethod reaches 3 and
                    // the plan is exhausted.
                    String header = frameBuffer.get(retryCount);
                    if (batteryReadMethod == 0) {
                        voltage = readBatteryVoltage(header);
                    } else if (batteryReadMethod == 1) {
                        voltage = readBatteryExtended(header, true);
                    } else {
                        voltage = readBatteryExtended(header, false);
                    }
                    retryCount++;
                    if (retryCount >= frameBuffer.size()) {
                        retryCount = 0;
                        batteryReadMethod++;
                        if (batteryReadMethod >= 3) {
                            battExhausted = true;
                        }
                    }
                } else {
                    // No candidate headers at all means nothing can ever succeed here, so the plan
                    // is marked exhausted at once.
                    battExhausted = true;
                }
                attempts++;
                if (running3) {
                    pollRpmAndSpeed();
                }
            }
            notifyPlanResult("BATT", 3, voltage != null);
            // Not exhausted yet, so plans 4 and 5 wait; BATT_PENDING asks the caller to run again
            // and resume the cursor, and the ECU session is reset before leaving.
            if (voltage == null && !battExhausted) {
                if (running3) pollRpmAndSpeed();
                resetEcuSession();
                notifyJS("BATT_PENDING");
                return;
            }
        }
        // Reached with a null voltage only when battExhausted is set, because a non-exhausted plan
        // 3 either succeeds or returns early.
        if (voltage == null) {
            notifyJS("BATT_PLAN:4");
            int tries = 0;
            Iterator it = buildEcuAddressSet().iterator();
            while (it.hasNext()) {
                String h = (String) it.next();
                // 7E0 is skipped because plan 2 already asked it.
                if (!"7E0".equalsIgnoreCase(h)) {
                    voltage = readBatteryVoltage(h);
                    if (running3) {
                        // tries counts only while running3 is set, so the poll runs after every
                        // second header tried (tries 1, 3, 5 and so on).
                        if (tries % 2 == 1) pollRpmAndSpeed();
                        tries++;
                    }
                    if (voltage != null) break;
                }
            }
            notifyPlanResult("BATT", 4, voltage != null);
        }
        if (voltage == null) {
            notifyJS("BATT_PLAN:5");
            String resp = sendCommand("ATRV\r", "V", 3000L);
            if (resp != null && !resp.isEmpty() && !resp.contains("ERROR")) {
                // Keeps only digits and dots, so a reply of "12.6V" becomes "12.6"; values outside
                // 9.0 to 16.0 are rejected, and a string such as "1.2.3" fails to parse and leaves
                // voltage null.
                String num = resp.replaceAll("[^0-9.]", "").trim();
                if (!num.isEmpty()) {
                    try {
                        double v = Double.parseDouble(num);
                        if (v >= 9.0 && v <= 16.0) {
                            batterySourceRequest = "ATRV";
                            notifyJS("BATT_SRC:ATRV");
                            notifyJS("BATT_V:" + formatVoltageReading(v, false, "ATRV"));
                            voltage = num;
                        }
                    } catch (Exception e) { /* keep voltage null */ }
                }
            }
            notifyPlanResult("BATT", 5, voltage != null);
        }
        // Every run that does not return early ends with a poll and a session reset; failure is
        // reported as final only when plan 3 is exhausted.
        if (running3) pollRpmAndSpeed();
        resetEcuSession();
        if (voltage == null) {
            if (battExhausted) {
                notifyJS("BATT_DONE:FAIL");
            } else {
                notifyJS("BATT_PENDING");
            }
        }
    }

    // ── Yields one round of live polling on the calling thread.
    //     Guarded by inCommand so yields are never nested.
    public final void yieldToLive() {
        // Also skipped when less than 250 ms has passed since elapsedMs.
        if (!this.running2 || !isLiveReady()) return;
        if (Boolean.TRUE.equals(inCommand.get())) return;
        // The flag is set before any command, so a yield reached again on this thread from inside
        // sendCommand or pollRpmAndSpeed returns at the check above instead of nesting.
        inCommand.set(Boolean.TRUE);
        try {
            // Points the adapter back at header 7E0 with a short 80 ms wait before the live poll.
            sendCommand("ATSH7E0\r", "OK", 80L);
            pollRpmAndSpeed();
        } catch (Exception e) {
            Log.w("ECO_OBD", "live yield: " + e.getMessage());
        } finally {
            inCommand.set(Boolean.FALSE);
        }
    }

    /**
     * Whitelist check of whether a DID may be requested from a header; both are trimmed and
     * upper-cased with Locale.US, so " 7d1 " matches "7D1", and a null pid gives false.
     */
    public final boolean isSupportedPid(String header, String pid) {
        if (pid == null) return false;
        
        String cleanHeader = header.trim().toUpperCase(Locale.US);
        String cleanPid = pid.trim().toUpperCase(Locale.US);
        
        // Check KMHJ patterns first
        if (this.isKmhjVin() && (cleanHeader != null && cleanPid != null)) {
            String trimmedUpperPid = cleanPid.trim().toUpperCase(Locale.US);
            boolean inKmhjList = " BC05 BC06 C101 C104 C105 C108 2B00 2B01 2B06 2101 BC00 BC01 BC02 BC03 BC04 BC07 BC08 BC09 BC0A BC0B BC0C BC0D BC0E BC0F C100 C102 C103 C106 C107 C109 C10A C10B C10C C10D C10E C10F C110 C111 C112 C113 2B02 2B03 2B04 2B05 2B07 2B08 2B09 2B0A 2B0B 2B0C 2B0D 2B0E 2B0F 2B10 2B11 2B12 2B13 2B14 2B15 2B16 2100 2102 2103 2104 2105 2106 2107 2108 2109 210A 210B 210C 210D 210E 210F F400 F401 F402 F403 F404 F405 F406 F407 F408 F409 F40A F40B F40C F40D F40E F40F C114 C115 C116 C117 2B17 2B18 2B19 2B1A 2B1B ".indexOf(" " + trimmedUpperPid + " ") >= 0;
            
            if (inKmhjList) {
                if (trimmedUpperPid.startsWith("BC")) {
                    if ("770".equals(cleanHeader)) return true;
                } else if ("7D1".equals(cleanHeader)) {
                    return true;
                }
            }
        }
        
        // Check specific headers
        if ("7D1".equals(cleanHeader)) {
            if ("C101".equals(cleanPid) || "F186".equals(cleanPid) || "C104".equals(cleanPid) || 
                "C105".equals(cleanPid) || "0103".equals(cleanPid) || "0104".equals(cleanPid) ||
                "0105".equals(cleanPid) || "01A0".equals(cleanPid) || "01A1".equals(cleanPid) ||
                "F400".equals(cleanPid) || "F401".equals(cleanPid) || "2101".equals(cleanPid) ||
                "2102".equals(cleanPid) || "2B00".equals(cleanPid) || "2B02".equals(cleanPid) ||
                "F402".equals(cleanPid) || "F403".equals(cleanPid) || "F404".equals(cleanPid) ||
                "F410".equals(cleanPid) || "F411".equals(cleanPid) || "F412".equals(cleanPid) ||
                "F501".equals(cleanPid) || "F502".equals(cleanPid) || "F503".equals(cleanPid) ||
                "F504".equals(cleanPid) || "3001".equals(cleanPid) || "3002".equals(cleanPid) ||
                "D010".equals(cleanPid) || "D011".equals(cleanPid) || "6101".equals(cleanPid) ||
                "6102".equals(cleanPid)) {
                return true;
            }
        }
        
        // Besides its fixed IDs, 770 accepts anything isValidPidCode approves.
        if ("770".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "BC05".equals(cleanPid) || "BC06".equals(cleanPid) ||
                "BC07".equals(cleanPid) || "BC08".equals(cleanPid) || isValidPidCode(cleanPid)) {
                return true;
            }
        }
        
        // This list holds every 7E0 entry plus extra F3xx, F40x and 01xx codes.
        if ("7E1".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "01A0".equals(cleanPid) || "01A1".equals(cleanPid) ||
                "0104".equals(cleanPid) || "0105".equals(cleanPid) || "0106".equals(cleanPid) ||
                "019F".equals(cleanPid) || "F400".equals(cleanPid) || "F401".equals(cleanPid) ||
                "2B01".equals(cleanPid) || "F402".equals(cleanPid) || "F403".equals(cleanPid) ||
                "F404".equals(cleanPid) || "F3DC".equals(cleanPid) || "F3DD".equals(cleanPid) ||
                "F3F1".equals(cleanPid) || "F3F2".equals(cleanPid) || "F3DE".equals(cleanPid) ||
                "F3DF".equals(cleanPid) || "F3E0".equals(cleanPid) || "F3E1".equals(cleanPid) ||
                "F3E2".equals(cleanPid) || "F3E3".equals(cleanPid) || "F3E4".equals(cleanPid) ||
                "F3E5".equals(cleanPid) || "F3E6".equals(cleanPid) || "F3E7".equals(cleanPid) ||
                "F3E8".equals(cleanPid) || "F3E9".equals(cleanPid) || "010B".equals(cleanPid) ||
                "010A".equals(cleanPid) || "0101".equals(cleanPid) || "0102".equals(cleanPid) ||
                "011C".equals(cleanPid) || "F010".equals(cleanPid) || "F40D".equals(cleanPid) ||
                "2B11".equals(cleanPid) || "2B04".equals(cleanPid) || "2B05".equals(cleanPid) ||
                "2B02".equals(cleanPid) || "2B10".equals(cleanPid) || "2B03".equals(cleanPid) ||
                "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        if ("7E0".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "010B".equals(cleanPid) || "010A".equals(cleanPid) ||
                "0101".equals(cleanPid) || "0102".equals(cleanPid) || "011C".equals(cleanPid) ||
                "F010".equals(cleanPid) || "F40D".equals(cleanPid) || "2B11".equals(cleanPid) ||
                "2B04".equals(cleanPid) || "2B05".equals(cleanPid) || "2B02".equals(cleanPid) ||
                "2B10".equals(cleanPid) || "2B03".equals(cleanPid) || "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        if ("7A0".equals(cleanHeader)) {
            if ("F186".equals(cleanPid) || "010B".equals(cleanPid) || "0101".equals(cleanPid) ||
                "0100".equals(cleanPid) || "0102".equals(cleanPid) || "F010".equals(cleanPid) ||
                isValidPidCode(cleanPid) || "2B11".equals(cleanPid) || "2B04".equals(cleanPid) ||
                "2B05".equals(cleanPid) || "2B02".equals(cleanPid) || "2B10".equals(cleanPid) ||
                "2B03".equals(cleanPid) || "F407".equals(cleanPid)) {
                return true;
            }
        }
        
        // These two headers rely only on isValidPidCode.
        if ("7C6".equals(cleanHeader) || "7B3".equals(cleanHeader)) {
            if (isValidPidCode(cleanPid)) {
                return true;
            }
        }
        
        // Any header not handled above is refused.
        return false;
    }

    // Listens for raw CAN frames on one ID (ATCRA + monitor) and reports what was captured
    public final void runBrakeTest(String data) {
        // The first 15 characters are a command prefix; the rest reads "#ID#ms", so a suffix of
        // "#38D#600" listens on 38D for 600 ms.
        String payload = data.length() > 15 ? data.substring(15) : "";
        if (payload.startsWith("#")) payload = payload.substring(1);
        String[] parts = payload.split("#");
        String txId = "394";
        if (parts.length >= 1 && parts[0].length() > 0) {
            // Only IDs from the fixed list are used; anything else keeps the default 394.
            String t = parts[0].replaceAll("[^0-9A-F]", "").trim().toUpperCase(Locale.US);
            if ("394".equals(t) || "38D".equals(t) || "220".equals(t) ||
                "329".equals(t) || "4F0".equals(t) || "545".equals(t) ||
                "160".equals(t) || "161".equals(t) || "1A0".equals(t) ||
                "2B0".equals(t) || "43F".equals(t) || "4A0".equals(t)) txId = t;
        }
        int timeoutMs = 500;
        if (parts.length >= 2) {
            try { timeoutMs = Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); }
            catch (Exception ignored) {}
        }
        // The listen time is held between 400 and 700 ms: "900" becomes 700, and "abc" strips to
        // an empty string, fails to parse and keeps 500.
        if (timeoutMs < 400) timeoutMs = 400;
        if (timeoutMs > 700) timeoutMs = 700;
        if (running3) pollRpmAndSpeed();
        String raw = "";
        int nonzeroCount = 0;
        String result;
        try {
            // Turns on headers and spaces, allows long messages, sets the response timeout, turns
            // CAN auto-formatting off so raw frames come through, and sets the receive filter to
            // txId last, just before frames are collected.
            sendAndExpectOk(300, "ATSP6\r");
            sendAndExpectOk(200, "ATH1\r");
            sendAndExpectOk(200, "ATS1\r");
            sendAndExpectOk(200, "ATAL\r");
            sendAndExpectOk(200, "ATST96\r");
            sendAndExpectOk(200, "ATCAF0\r");
            sendAndExpectOk(200, "ATCRA" + txId + "\r");
            raw = collectFrames(timeoutMs);
            // parseCanFrames receives the limit 80 and the raw capture; any count above zero
            // counts as FRAMES.
            nonzeroCount = parseCanFrames(80, raw);
            result = nonzeroCount > 0 ? "FRAMES" : "EMPTY";
        } catch (Exception e) {
            // A failure during setup or capture still reaches the restore and report steps below.
            result = "BUSY";
        } catch (Throwable th) {
            try {
                sendAndExpectOk(200, "ATCRA\r");
                sendAndExpectOk(200, "ATCAF1\r");
                sendAndExpectOk(300, "ATSP6\r");
            } catch (Exception e) { /* ignore */ }
            notifyJS("BRAKE_LOG:1:CANID:" + txId + ":TIMEOUT:n=" + nonzeroCount + ":RAW=" + truncateText(240, raw));
            notifyBrakeMeta("ATCRA", txId, "-", "ATMA", txId, "TIMEOUT:N=" + nonzeroCount, raw);
            if (running3) pollRpmAndSpeed();
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:1");
            throw th;
        }
        // Restore the adapter's default filter and protocol
        try {
            // ATCRA with no address clears the filter and ATCAF1 turns formatting back on;
            // failures here are ignored so the report is still sent.
            sendAndExpectOk(200, "ATCRA\r");
            sendAndExpectOk(200, "ATCAF1\r");
            sendAndExpectOk(300, "ATSP6\r");
        } catch (Exception e) { /* ignore */ }
        int count = nonzeroCount;
        String rawtrim = truncateText(240, raw);
        notifyJS("BRAKE_LOG:1:CANID:" + txId + ":" + result + ":n=" + count + ":RAW=" + rawtrim);
        // Reported as BUSY:N=, TIMEOUT:N=, FRAMES:N= or EMPTY:N= followed by the count, with the
        // raw capture cut to 240 characters in the BRAKE_LOG line.
        notifyBrakeMeta("ATCRA", txId, "-", "ATMA", txId,
            "BUSY".equals(result) ? "BUSY:N=" + count : result + ":N=" + count, raw);
        if (running3) pollRpmAndSpeed();
        resetToDefaultEcu();
        notifyJS("BRAKE_DONE:1");
    }

    public final boolean isLiveReady() {
        // With elapsedMs 1000, a time of 1200 gives false and 1250 gives true.
        if (elapsedMs == 0) return true;
        return System.currentTimeMillis() - elapsedMs >= 250;
    }

    // ── Runs one live dashboard poll while DTC reads are in progress
    public final void pulseDtcDash() {
        if (!this.running2) { return; }
        try {
            // Any failure is logged and swallowed so the DTC read that called this carries on.
            resetEcuSession();
            pollRpmAndSpeed();
        } catch (Exception e) {
            Log.e("ECO_OBD", "dtc dash pulse: " + e.getMessage());
        }
    }

    // Opens a diagnostic session (service 10) on the given ECU and reports the response
    public final void runBrakeSession(String data) {
        // 13-character prefix, then "#header#subfunction"; the header must be three characters and
        // pass isKnownEcuHeader or 7D1 is used, and only 01 or 03 replace the default 03.
        String payload = data.length() > 13 ? data.substring(13) : "";
        if (payload.startsWith("#")) payload = payload.substring(1);
        String[] parts = payload.split("#");
        String ecuHeader = "7D1";
        if (parts.length >= 1 && parts[0].length() == 3 && isKnownEcuHeader(parts[0])) {
            ecuHeader = parts[0];
        }
        String subFunc = "03"; // default: extended session
        if (parts.length >= 2) {
            String sf = parts[1].replaceAll("[^0-9A-F]", "");
            if ("01".equals(sf) || "03".equals(sf)) subFunc = sf;
        }
        // With a KMHJ VIN, 7C6 and 7E6 are not asked at all; the probe is reported as SKIP and the
        // adapter reset.
        boolean isPrivileged = "7C6".equals(ecuHeader) || "7E6".equals(ecuHeader);
        if (isKmhjVin() && isPrivileged) {
            notifyJS("BRAKE_SESS:" + ecuHeader + ":SKIP:CLU");
            notifyBrakeMeta(ecuHeader, computeResponseAddress(ecuHeader), "DEFAULT", "10", 
                "10" + subFunc, "SKIP", "");
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:2");
            return;
        }
        udsReadBusy = true;
        String sessionType = "03".equals(subFunc) ? "EXT" : "DEFAULT";
        String type2 = "DEFAULT";
        String resp = "";
        String finalResp = "";
        try {
            // Automatic receive address, CAN formatting on, header set, then the session request
            // with a 400 ms wait and no expected text.
            sendCommand("ATAR\r", "OK", 150L);
            sendCommand("ATCAF1\r", "OK", 250L);
            sendCommand("ATSH" + ecuHeader + "\r", "OK", 250L);
            resp = sendCommand("10" + subFunc + "\r", "", 400L);
            // Spaces and line breaks are stripped and the text upper-cased, so "50 03" matches
            // "5003".
            finalResp = resp != null ? resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US) : "";
            // A positive reply to 10xx is 50xx; either 5001 or 5003 counts as success and is
            // labelled with the requested session type.
            if (finalResp.contains("50" + subFunc)
             || finalResp.contains("5003")
             || finalResp.contains("5001")) {
                type2 = sessionType;
            } else if (finalResp.contains("7F10")) {
                // Negative response: take the 7F10 marker and the code bytes after it
                int idx = finalResp.indexOf("7F10");
                String nrc = "7F10";
                // The 7F10 marker plus up to four more characters: a reply "7F1022" gives
                // "7F1022", longer tails are cut at eight characters, and fewer than six
                // characters leaves just "7F10".
                if (idx >= 0 && finalResp.length() >= idx + 6) {
                    nrc = finalResp.substring(idx, Math.min(finalResp.length(), idx + 8));
                }
                type2 = "NRC:" + nrc;
            } else if (finalResp.contains("NODATA") || finalResp.contains("UNABLE") || finalResp.isEmpty()) {
                type2 = "NODATA";
            } else {
                type2 = "OTHER";
            }
        } catch (Throwable th) {
            udsReadBusy = false;
            notifyJS("BRAKE_SESS:" + ecuHeader + ":TIMEOUT");
            notifyBrakeMeta(ecuHeader, checkPidResponse(ecuHeader, resp), 
                sessionType, "10", "10" + subFunc, "TIMEOUT", resp);
            resetToDefaultEcu();
            notifyJS("BRAKE_DONE:2");
            throw th;
        }
        udsReadBusy = false;
        notifyJS("BRAKE_SESS:" + ecuHeader + ":" + type2);
        notifyBrakeMeta(ecuHeader, checkPidResponse(ecuHeader, resp), 
            sessionType, "10", "10" + subFunc, type2, resp);
        resetToDefaultEcu();
        notifyJS("BRAKE_DONE:2");
    }

    // Polls RPM and speed for the dashboard at most every 2.8 s
    public final void pulseVinDash() {
        if (!this.running2) return;
        long now = System.currentTimeMillis();
        // With the last run at 10,000 ms, a call at 12,000 is skipped and one at 12,800 runs.
        if (now - lastSpeechTime < 2800) return;
        lastSpeechTime = now;
        try {
            // Only non-empty extracted values are sent as DATA lines; any failure is logged and
            // never thrown to the caller.
            resetEcuSession();
            // ── RPM (010C) ───────────────────────────────────────────────
            String rr = extractPidResponse(sendRequestForMode("010C\r", 900L));
            if (!rr.isEmpty()) notifyJS("DATA:" + rr);
            // ── Speed (010D) ─────────────────────────────────────────────
            String sr = extractPidResponse(sendRequestForMode("010D\r", 900L));
            if (!sr.isEmpty()) notifyJS("DATA:" + sr);
        } catch (Exception e) {
            Log.e("ECO_OBD", "vin dash pulse: " + e.getMessage());
        }
    }

    /**
     * Picks the first matching prefix and returns. Apart from __CRUISE_CAN__, each branch ends by
     * sending a BRAKE_DONE marker with its channel number, so the JS side can close the request.
     */
    public final void handleCommand(String rawCommand) {
        try {
            // Trimming and upper-casing make prefix matching case-insensitive. They also mean
            // payload hex is already upper-case, which suits the later [^0-9A-F] filters.
            String rawUpper = rawCommand.trim().toUpperCase(Locale.US);

            if (rawUpper.startsWith("__BRAKE_CANID__")) {
                runBrakeTest(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__BRAKE_SESS__")) {
                runBrakeSession(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__CRUISE_CAN__")) {
                // Returns with no notification at all, so no BRAKE_DONE marker is sent for this
                // prefix.
                return;
            }

            if (rawUpper.startsWith("__AUTOHOLD_CAN__")) {
                runAutoholdCan(rawUpper);
                return;
            }

            if (rawUpper.startsWith("__BRAKE_CANSNAP__")) {
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANSNIFF__")) {
                notifyJS("BRAKE_DIAG:[경고등우회] CAN ATMA 생략 · 7D1 C101 유지");
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_HYD_CAN2__")) {
                // Speed and rpm are polled before the probes and again after the protocol is
                // restored, but only while running3 is set.
                if (running3) pollRpmAndSpeed();
                int hs = 0;
                int ms;
                try {
                    hs = probeBrakeHs();
                    ms = probeBrakeMs();
                } catch (Exception e) {
                    try {
                        // Restore failures are swallowed so that the log and the DONE marker still
                        // go out.
                        sendAndExpectOk(300, "ATSP6\r");
                        sendAndExpectOk(200, "ATCAF1\r");
                    } catch (Exception ex) { }
                    if (running3) pollRpmAndSpeed();
                    notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=" + hs + ":MS=0");
                    resetToDefaultEcu();
                    notifyJS("BRAKE_DONE:1");
                    return;
                } catch (Throwable t) {
                    try {
                        sendAndExpectOk(300, "ATSP6\r");
                        sendAndExpectOk(200, "ATCAF1\r");
                    } catch (Exception ex) { }
                    if (running3) pollRpmAndSpeed();
                    notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=" + hs + ":MS=0");
                    resetToDefaultEcu();
                    notifyJS("BRAKE_DONE:1");
                    throw t;
                }
                try {
                    sendAndExpectOk(300, "ATSP6\r");  // CAN500으로 원상복구
                    sendAndExpectOk(200, "ATCAF1\r");
                } catch (Exception ex) { }
                if (running3) pollRpmAndSpeed();
                notifyJS("BRAKE_LOG:1:CAN:HYD2:HS=" + hs + ":MS=" + ms);
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANRAW__")) {
                // Drops the 16-character prefix, so "__BRAKE_CANRAW__#MS2#100" gives "#MS2#100",
                // which splits into ["MS2","100"].
                String pay = rawUpper.length() > 16 ? rawUpper.substring(16) : "";
                // 인자는 형식만 확인하고 CAN 청취는 하지 않음
                if (pay.startsWith("#")) {
                    String inner = pay.substring(1);
                    String[] parts = inner.split("#");
                    if (parts.length >= 1 && parts[0].length() > 0) {
                        // Parsed numbers are thrown away, so malformed arguments never change the
                        // reply.
                        String ecu = parts[0].replaceAll("[^0-9A-Z]", "");
                        if (ecu.startsWith("MS")) {
                            if (parts.length >= 2) {
                                try { Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                            }
                        } else if (ecu.equals("HS")) {
                            if (parts.length >= 2) {
                                try { Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                            }
                        } else {
                            try { Integer.parseInt(ecu.replaceAll("[^0-9]", "")); } catch (Exception ex) { }
                        }
                    }
                }
                notifyJS("BRAKE_DIAG:[경고등우회] CAN ATMA 생략 · 7D1 C101 유지");
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_CANMON__")) {
                notifyJS("BRAKE_LOG:1:CAN:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:1");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_KWP__")) {
                notifyJS("BRAKE_LOG:3:KWP:SKIP:WARNLAMP_BYPASS:RAW=");
                resetToDefaultEcu();
                notifyJS("BRAKE_DONE:3");
                return;
            }
            if (rawUpper.startsWith("__BRAKE_UDS22__")) {
                // Drops the 15-character prefix. For "__BRAKE_UDS22__#ABS#C101", pay becomes
                // "ABS#C101", module becomes "ABS" and did becomes "C101".
                String pay = rawUpper.length() > 15 ? rawUpper.substring(15) : "";
                if (pay.startsWith("#")) pay = pay.substring(1);
                String module;
                String did;
                int sep = pay.indexOf('#');
                String defMod = "UDS";
                if (sep >= 0) {
                    module = pay.substring(0, sep).replaceAll("[^0-9A-Z]", "");
                    did = pay.substring(sep + 1);
                    String[] knownMods = {"ABS", "UDS"};
                    boolean is2Ch = false;
                    for (String mk : knownMods) {
                        if (mk.equals(module)) { is2Ch = true; break; }
                    }
                    // A named alias is kept as defMod for reporting, and the request itself is
                    // sent to header 7D1.
                    if (is2Ch) {
                        defMod = module;
                        module = "7D1";
                    } else if (module.length() == 3) {
                        if (!isKnownEcuHeader(module)) {
                            String pidX = did.replaceAll("[^0-9A-F]", "");
                            if (pidX.length() > 4) pidX = pidX.substring(0, 4);
                            notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pidX + ":REJECT:TX");
                            notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pidX + ":REJECT:TX");
                            notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                        }
                    } else {
                        module = "7D1";
                    }
                } else {
                    module = "7D1";
                    did = pay;
                }
                did = did.replaceAll("[^0-9A-F]", "");
                // Keeps the first four hex characters, so did "C101FF" gives "C101". A shorter did
                // fails the length-4 check below and is rejected.
                String pid = did.length() > 4 ? did.substring(0, 4) : did;
                // 허용 판정: 모듈별 목록 → 공통 목록 → 형식 검사 순
                boolean onWl = false;
                if (isKnownEcuHeader(module)) {
                    if (pid != null && pid.length() == 4) {
                        // ABS requests check WHITELIST_PIDS first. Every other module checks
                        // extendedPidList first.
                        String[] bodyAllow = "ABS".equals(defMod) ? WHITELIST_PIDS : extendedPidList;
                        for (String w : bodyAllow) {
                            if (w.equals(pid)) { onWl = true; break; }
                        }
                        if (!onWl) {
                            for (String w : WHITELIST_PIDS) {
                                if (w.equals(pid)) { onWl = true; break; }
                            }
                        }
                        if (!onWl && isValidPidCode(pid)) onWl = true;
                    }
                }
                // A pid is rejected when no list or format check allows it. It is also rejected
                // when isKnownUdsService recognises "22"+pid, even if a list allowed it.
                if (!onWl || isKnownUdsService("22" + pid)) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":REJECT:WHITELIST");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":REJECT:WHITELIST");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // Skips module 7D1 when the pid is unsupported, always skips 7D4 and 7B0, and on a
                // KMHJ VIN skips 7E1, 7A0 and 7E0 when the pid is unsupported.
                if (("7D1".equals(module) && !isSupportedPid(module, pid)) || "7D4".equals(module) || "7B0".equals(module) || ((isKmhjVin()) && ("7E1".equals(module) || "7A0".equals(module) || "7E0".equals(module)) && !isSupportedPid(module, pid))) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":SKIP:WARNLAMP_BYPASS");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":SKIP:WARNLAMP_BYPASS");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // C103 is answered as STATIC without sending anything to the adapter.
                if ("C103".equals(pid)) {
                    notifyJS("BRAKE_LOG:2:UDS:" + module + ":" + pid + ":STATIC:RAW=");
                    notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":STATIC");
                    notifyJS("BRAKE_DONE:2"); resetToDefaultEcu(); return;
                }
                // Set before the try so that the finally block always clears it.
                udsReadBusy = true;
                // C101 uses shorter timeouts and turns headers off with ATH0, and passes
                // "C101PAY39" to sendCommand as the expected token instead of an empty one.
                boolean udsCan = "C101".equals(pid);
                try {
                    if (udsCan) {
                        sendCommand("ATCAF1\r", "OK", 150); sendCommand("ATCFC1\r", "OK", 120);
                        sendCommand("ATAL\r", "OK", 80); if (!stopRequested) stopRequested = true; sendCommand("ATH0\r", "OK", 80);
                    } else {
                        sendCommand("ATCAF1\r", "OK", 250); sendCommand("ATAR\r", "OK", 150);
                    }
                    long btSh = udsCan ? 150 : 250;
                    sendCommand("ATSH" + module + "\r", "OK", btSh);
                    String raw = sendCommand("22" + pid + "\r", udsCan ? "C101PAY39" : "", udsCan ? 400 : 500);
                    // Spaces and line breaks are stripped so that markers such as 7F22 or 62C101
                    // still match when the adapter splits or spaces its output.
                    String hx = raw == null ? "" : raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
                    String rawLog = truncateText(1200, raw);
                    String payOnly = readHexResponse(raw, pid);
                    String logPfx = "BRAKE_LOG:2:UDS:" + module + ":" + pid + ":";
                    String ecuName = checkPidResponse(module, raw);
                    if (hx.contains("7F22")) {
                        int nrcAt = hx.indexOf("7F22");
                        // Takes up to 8 characters from the marker. For hx "...7F2231", nrc is
                        // "7F2231" and nrcCode is "31", which maps to NRC31. With fewer than two
                        // characters after the marker, nrc stays "7F22" and the result becomes
                        // "NRC:7F22".
                        String nrc = nrcAt >= 0 && hx.length() >= nrcAt + 6
                                ? hx.substring(nrcAt, Math.min(hx.length(), nrcAt + 8)) : "7F22";
                        String nrcCode = nrc.length() >= 6 ? nrc.substring(4, 6) : "";
                        String nrcr = "31".equals(nrcCode) ? "NRC31"
                                : "33".equals(nrcCode) ? "NRC33"
                                : "7E".equals(nrcCode) ? "NRC7E" : "NRC:" + nrc;
                        notifyJS(logPfx + "NRC:" + nrc + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":NRC:" + nrc + ":RAW=" + rawLog);
                        notifyBrakeMeta(module, ecuName, "DEFAULT", "22", pid, nrcr, rawLog);
                        return;
                    }
                    if (hx.contains("NODATA") || hx.contains("UNABLE") || hx.contains("ERROR") || hx.isEmpty()) {
                        // An empty reply is stored as TIMEOUT and adapter error text as NODATA,
                        // although JS receives NODATA in both cases.
                        String noData = hx.isEmpty() ? "TIMEOUT" : "NODATA";
                        notifyJS(logPfx + "NODATA:RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":NODATA:RAW=" + rawLog);
                        notifyBrakeMeta(module, ecuName, "DEFAULT", "22", pid, noData, rawLog);
                        return;
                    }
                    String missing = parseSupportedPids(raw);
                    boolean multi = hasIsoTpFrames(raw);
                    // 완전 응답: 누락 없이 62+DID 양성응답, 또는 누락 목록이 비고 페이로드가 있음
                    boolean complete = (missing == null && hx.contains("62" + pid))
                            || (missing != null && missing.isEmpty() && !payOnly.isEmpty());
                    if (udsCan) {
                        // For C101 the earlier verdict is replaced. The reply is complete only
                        // when the payload passes isValidPayload and the raw text contains the '>'
                        // prompt; any listed missing field makes it incomplete.
                        if (missing == null || missing.isEmpty()) {
                            if (payOnly.isEmpty()) payOnly = extractPidData(raw, pid);
                            complete = isMultiFrameLength(payOnly) && raw != null && raw.contains(">");
                        } else {
                            complete = false;
                        }
                    }
                    if (!complete && multi && !udsCan) {
                        // Multi-frame replies that are not C101 report the missing fields, or SN
                        // when no list was returned.
                        String missTok = (missing == null || missing.isEmpty()) ? "SN" : missing;
                        notifyJS("BRAKE_INCOMPLETE:" + module + ":" + pid + ":MISS=" + missTok + ":RAW=" + rawLog);
                        notifyJS(logPfx + "INCOMPLETE:MISS=" + missTok + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":INCOMPLETE:MISS=" + missTok + ":RAW=" + rawLog);
                        notifyBrakeMeta(module, ecuName, "DEFAULT", "22", pid, "INCOMPLETE:MISS=" + missTok, rawLog);
                        return;
                    }
                    // A C101 reply that is not complete always ends here. Other incomplete replies
                    // end here only when there is neither a 62+pid marker nor a payload, and
                    // otherwise go on to POS.
                    if (!complete && (udsCan || !hx.contains("62" + pid) && payOnly.isEmpty())) {
                        notifyJS("BRAKE_INCOMPLETE:" + module + ":" + pid + ":RAW=" + rawLog);
                        notifyJS(logPfx + "OTHER:RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OTHER:RAW=" + rawLog);
                        notifyBrakeMeta(module, ecuName, "DEFAULT", "22", pid, "OTHER", rawLog);
                        return;
                    }
                    // Only non-C101 reads are turned into a number. When the payload is empty,
                    // extractPidData is used as a fallback unless it returns a negative token.
                    Double pos = udsCan ? null : parseSensorValue(raw, pid);
                    String pds = payOnly;
                    if (pds.isEmpty()) {
                        String ep = extractPidData(raw, pid);
                        if (!isEmptyOrNegativeResponse(ep)) pds = ep;
                    }
                    // Left empty when there is no payload, so the PAY field is simply left out of
                    // the messages.
                    String sl = pds.isEmpty() ? "" : ":PAY=" + pds;
                    notifyJS("BRAKE_POS:" + module + ":" + pid + sl + ":RAW=" + rawLog);
                    if (pos != null) {
                        notifyJS(logPfx + "OK:" + String.format(Locale.US, "%.1f", pos) + sl + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OK:" + String.format(Locale.US, "%.1f", pos) + sl + ":RAW=" + rawLog);
                    } else {
                        notifyJS(logPfx + "OKRAW" + sl + ":RAW=" + rawLog);
                        notifyJS("BRAKE_UDS:" + defMod + ":" + module + ":" + pid + ":OKRAW" + sl + ":RAW=" + rawLog);
                    }
                    notifyBrakeMeta(module, ecuName, "DEFAULT", "22", pid, "POS", sl + ":RAW=" + rawLog);
                } finally {
                    // This block also runs after the NRC, NODATA and INCOMPLETE returns. C101
                    // restores the timeout, auto-formatting, headers-off and header 7E0 itself;
                    // other pids use resetToDefaultEcu. BRAKE_DONE:2 is sent once per read.
                    udsReadBusy = false;
                    if (udsCan) {
                        sendCommand("ATST96\r", "OK", 50); sendCommand("ATCAF1\r", "OK", 50);
                        sendCommand("ATH0\r", "OK", 50);
                        sendCommand("ATSH7E0\r", "OK", 80);
                    } else {
                        resetToDefaultEcu();
                    }
                    notifyJS("BRAKE_DONE:2");
                }
                return;
            }
        } catch (Throwable thrown) {
            // Every throwable leaves as an unchecked throw through sneakyThrow, including the
            // rethrown probe errors.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the key with comboKey. An empty key is never recorded or reported. The first call for
     * a key adds it to knownEcuIds and logs the stop, and later calls with the same header and DID
     * do nothing.
     */
    public final void notifyComboStoppedOnce(String header, String did, String reason) {
        String key = makeKey(header, did);
        if (!key.isEmpty()) {
            if (!knownEcuIds.contains(key)) {
                knownEcuIds.add(key);
                notifyJS("TPMS_LOG:2:UDS:" + header + ":" + did + ":" + reason
                        + ":이 조합만 중단 (DID번호사냥금지)");
            }
        }
    }

    public boolean emissionDone = false;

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
            Log.e("ECO_OBD", "dash rpm/spd pulse: " + e.getMessage());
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
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.92f);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "eco-greet");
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
                sendCommand("ATSH" + hdr + "\r", "OK", 1000);

                // Odometer (ODO): 클러스터 22B002 단일
                if (odoValue == null) {
                    // A null from parseIntegerResponse leaves odoValue unset and the odometer
                    // source fields untouched.
                    String raw = readExtendedResponse("22B002\r", 3800);
                    Integer odoKm = parseIntegerResponse(raw, "B002");
                    if (odoKm != null) {
                        odoValue = String.valueOf(odoKm);
                        odoHeader = hdr; customSession = "22B002";
                        notifyJS("ODO_SRC:" + hdr + "/" + customSession);
                    }
                }

                // Range (RANGE): 후보 DID 순서대로 시도
                if (rangeValue == null) { for (String pid : pids) {
                    String clean = pid.replace("\r", "").trim();
                    // Derives the identifier the reply is parsed against: "22F4CA" gives "F4CA",
                    // and a request shorter than six characters is used whole.
                    String did = clean.length() >= 6 ? clean.substring(2, 6).toUpperCase() : clean.toUpperCase();
                    String raw = readExtendedResponse(pid, 3800);
                    Integer rangeKmNum = parseRangeResponse(raw, did);
                    if (rangeKmNum != null) {
                        rangeValue = String.valueOf(rangeKmNum);
                        rangeHeader = hdr; rangeDid = clean;
                        addCandidate(hdr);

                        notifyJS("RANGE_SRC:" + hdr + "/" + rangeDid);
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
                            tripSourceHeader = hdr; tripSourceRequest = clean;
                            notifyJS("TRIP_SRC:" + hdr + "/" + tripSourceRequest);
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
    public final void putDeviceInfo(JSONObject ticket) throws JSONException {
        ticket.put("deviceId", getAndroidId());
        ticket.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        ticket.put("androidVer", Build.VERSION.RELEASE);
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
            String h = raw1 == null ? "" : raw1.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
            // 응답 없음·오류·7F01(NRC)이면 브로드캐스트 헤더 7DF로 재시도
            boolean retry = h.contains("NODATA") || h.contains("UNABLE") || h.contains("ERROR") || h.isEmpty() || h.contains("7F01");
            if (retry) {
                sendCommand("ATSH7DF\r", "OK", 400);
                String rs2 = sendCommand("0105\r", "", 900);
                // The retry reply replaces the first only when it is non-empty; otherwise the
                // first reply is classified.
                if (rs2 != null && rs2.length() > 0) { raw1 = rs2; h = raw1.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US); }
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
        if (tripSourceHeader == null || tripSourceHeader.isEmpty()
                || tripSourceRequest == null || tripSourceRequest.isEmpty()) return null;
        if (!"22B007".equals(stripSessionPrefix(tripSourceRequest).toUpperCase())) return null;

        // A "1001+1003+" prefix also sets shortStream. While running3 is set, either session
        // prefix reads through tryTripRead with false; otherwise a non-full prefix passes
        // shortStream, and only a full prefix reaches the direct read below.
        boolean fullStream = tripSourceRequest.startsWith("1001+1003+");
        boolean shortStream = fullStream || tripSourceRequest.startsWith("1003+");
        String tripCmd = stripSessionPrefix(tripSourceRequest) + "\r";
        if (running3 && (fullStream || shortStream)) return tryTripRead(tripSourceHeader, tripCmd, false);
        if (!fullStream) return tryTripRead(tripSourceHeader, tripCmd, shortStream);

        // 1001+1003 세션: 세션 준비 후 직접 읽기
        prepareSession(tripSourceHeader);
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
            notifyJS("BRAKE_DIAG:STP" + stpBase + "=" + (stpOk ? "OK" : "FAIL"));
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
            notifyJS("BRAKE_DIAG:Monitor 시작=성공(MS STP" + stpBase + (with500 ? "+500k" : "") + ")");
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
            sendCommand("ATCRA\r", "OK", 200);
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
        LinkedHashSet before = extractEcuAddresses(lastResponse);
        lastResponse = (lastResponse != null ? lastResponse : "") + " " + r;
        LinkedHashSet after = extractEcuAddresses(lastResponse);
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
        sendCommand("ATSH" + hdr + "\r", "OK", 1000);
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
            Matcher m = Pattern.compile("62" + didCompact.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE).matcher(normalizeResponse(respHex));
            if (m.find()) cUpper = m.group(1);
        }
        String h = cUpper;
        if (h == null) {
            // 응답 없음: 시도한 헤더/DID를 진단 로그로 보냄
            notifyJS("EM_TRY:" + hdr + "/" + (needS3 ? "1003+" : "") + didReq + ":" + ek);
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

    public volatile boolean scanActive = false;

    public int tankEcuIndex = 0;

    /**
     * Cached header and request read by the fallback plan in runDiagnosticPlan. An extHeader
     * starting with "1003+" selects the extended mode for that read.
     */
    public volatile String ecuHeader = "";

    public int profileIndex = 0;

    public int scanIndex = 0;

    /**
     * Step within one ECU, 0 to 11: the DID index is attemptIndex/2, and even values add a
     * session.
     */
    public int attemptIndex = 0;

    /**
   * Alternates 0 and 1: 0 sends a table entry with the flag set, 1 sends it without and then moves
   * on to the next ECU.
   */
    public int emissionStep = 0;

    /**
   * Counts polls only while a finished diesel scan has cached nothing; every sixth one restarts
   * the scan.
   */
    public int emissionTicks = 0;

    public final Object lock3 = new Object();

    // Reads a whitelisted KWP local identifier from 7E0 and reports the coolant result.
    public final void handleCoolantKwp(String data) {
    // Trimming and upper-casing make the prefix check case-insensitive.
    String upper = data.trim().toUpperCase(Locale.US);
    String payload = "";
    // The prefix is 15 characters long, so "__coolant_kwp__#2101" leaves "#2101" and then "2101".
    if (upper.startsWith("__COOLANT_KWP__") && upper.length() > 15) payload = upper.substring(15);
    if (payload.startsWith("#")) payload = payload.substring(1);
    // Non-hex characters are dropped before truncation: "21-01X9" becomes "21019" and then "2101".
    String pid = payload.replaceAll("[^0-9A-F]", "");
    if (pid.length() > 4) pid = pid.substring(0, 4);

    boolean allowed = false;
    for (String p : dataPids) if (p.equals(pid)) { allowed = true; break; }
    // A rejected request still resets the session and sends COOLANT_DONE:2, so the JS side always
    // gets a finishing message.
    if (!allowed) {
      notifyJS("COOLANT_LOG:2:KWP:" + pid + ":REJECT:WHITELIST");
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
      return;
    }

    try {
      // ATCAF1 turns on CAN auto-formatting, then ATSH fixes the request header to 7E0.
      sendCommand("ATCAF1\r", "OK", 400);
      sendCommand("ATSH7E0\r", "OK", 400);
      String resp = sendCommand(pid + "\r", "", 900);
      // Spaces and line breaks are removed so that markers still match when the adapter splits its
      // output across lines.
      String clean = resp == null ? "" : resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
      String raw = truncateText(180, resp);
      // 7F21 is a negative response to service 21. If clean is "7F2112", idx is 0 and length 6 ≥
      // 6, so the NRC is "7F2112", capped at eight characters.
      if (clean.contains("7F21")) {
        int idx = clean.indexOf("7F21");
        String nrc = (idx >= 0 && clean.length() >= idx + 6) ? clean.substring(idx, Math.min(clean.length(), idx + 8)) : "7F21";
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":NRC:" + nrc + ":RAW=" + raw);
      } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.contains("ERROR") || clean.isEmpty()) {
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":NODATA:RAW=" + raw);
      } else if (clean.contains("61" + pid.substring(Math.max(0, pid.length() - 2)))) {
        Integer value = parseMode61Value(resp, pid);
        if (value != null) notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OK:" + value + ":RAW=" + raw);
        else notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OKRAW:RAW=" + raw);
      } else {
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OTHER:RAW=" + raw);
      }
    } finally {
      // The finally block runs even when sendCommand throws, so the ECU session is reset and DONE
      // is sent on every path.
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
    }
  }

    // Reads one TPMS DID and reports the tyre pressure in psi.
    public final void readTpmsPressure(String header, String cmd, String sensorId) {
    // Returns without sending any message when isSpecialHeader rejects the header.
    if (!isSpecialHeader(header)) return;

    String ackCmd = "ATSH" + header + "\r";
    sendCommand(ackCmd, "OK", 150);

    String cleanCmd = cmd.replace("\r", "").trim();
    String did = extractDataWord(cmd);
    String sendCmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
    // The UDS positive reply to 0x22 starts with 62, which is passed as the expected text.
    String resp = sendCommand(sendCmd, "62", 450);
    String clean = null;
    if (resp != null && did != null) {
      // Matches "62" plus the DID in the compacted hex and captures the data bytes that follow;
      // without a DID no match is tried and the read counts as failed.
      Matcher matcher = Pattern.compile("62" + did.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
          .matcher(normalizeResponse(resp));
      if (matcher.find()) clean = matcher.group(1);
    }
    if (clean == null) {
      String raw = clampText(180, resp);
      // NRC 31 (request out of range) is recorded apart from plain no-data, so that DID can be
      // told apart later.
      if (isRequestOutOfRange(resp)) {
        notifyComboStoppedOnce(header, did, "NRC31");
        notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192NRC31 RAW=" + raw);
        return;
      }
      notifyComboStoppedOnce(header, did, "NODATA");
      notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192NO RAW=" + raw);
      return;
    }

    Double psiVal = null;
    if (clean.length() >= 2) {
      String d = clean.replaceAll("[^0-9A-F]", "").toUpperCase();
      try {
        int raw1 = Integer.parseInt(d.substring(0, 2), 16);
        // Pressure in kPa, taken from the second byte, the 16-bit word or the first byte
        int kpa;
        // Trace: "00E6" gives raw1=0 and kpa=230, so the test below is false and 230 kPa is kept;
        // "0960" gives raw16=2400, so kpa=240; "0120" gives raw1=1 and raw16=288, so kpa=288.
        if (d.length() >= 4) {
          kpa = Integer.parseInt(d.substring(2, 4), 16);
          int raw16 = (raw1 << 8) | kpa;
          // A zero first byte with a second byte from 80 to 500 is taken as kPa unchanged.
          if (raw1 != 0 || kpa < 80 || kpa > 500) {
            if (raw16 >= 800 && raw16 <= 5000) {
              kpa = (int) Math.round(raw16 / 10.0);
            } else if ((raw1 < 80 || raw1 > 500) && raw16 >= 80 && raw16 <= 500) {
              kpa = raw16;
            } else {
              kpa = raw1;
            }
          }
        } else {
          kpa = raw1;
        }

        if (kpa >= 80 && kpa <= 500) {
          // kPa to psi, rounded to one decimal: 230 × 0.145038 = 33.36, which gives 33.4.
          psiVal = Math.round(kpa * 0.145038 * 10.0) / 10.0;
        } else {
          // Otherwise accept a value that is already in psi
          if (d.length() >= 4) {
            int b3 = Integer.parseInt(d.substring(2, 4), 16);
            // Trace: "001E" ends with kpa=0, out of range; b3=30 with raw1=0 makes raw1=30, which
            // is reported as 30.0 psi.
            if (raw1 == 0 && b3 >= 20 && b3 <= 60) raw1 = b3;
          }
          if (raw1 >= 20 && raw1 <= 60) psiVal = (double) raw1;
          else psiVal = null;
        }
      } catch (Exception e) {
        psiVal = null;
      }
    }

    if (psiVal == null) {
      notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192BAD");
      return;
    }
    // The working header and command are stored only after a pressure has been decoded.
    tpmsValues.put(sensorId, header + "|" + cleanCmd);
    notifyJS("TPMS_SRC:" + sensorId + ":" + header + "/" + cleanCmd);
    notifyJS("TPMS_VAL:" + sensorId + ":" + psiVal);
  }

    // Returns the command if it is an ordinary one; otherwise takes the first ordinary
    // command from the queue and puts the given one back at the front.
    public final String nextCommand(String commandToQueue) {
    // An ordinary command is one that none of the RPM/speed, brake or CAN-monitor checks match.
    if (commandToQueue != null
        && !isRpmOrSpeedCommand(commandToQueue)
        && !isBrakeRequest(commandToQueue)
        && !isCanMonitorCommand(commandToQueue)) {
      return commandToQueue;
    }
    // Searches from the front for the first ordinary queued command.
    Iterator iterator = commandQueue.iterator();
    while (iterator.hasNext()) {
      String candidate = (String) iterator.next();
      if (!isRpmOrSpeedCommand(candidate)
          && !isBrakeRequest(candidate)
          && !isCanMonitorCommand(candidate)) {
        iterator.remove();
        // Queue [RPM, X] with a monitor command M returns X and leaves [M\r, RPM]. A null argument
        // just pulls a command, because enqueueCommand ignores null.
        enqueueCommand(commandToQueue);
        return candidate;
      }
    }
    // With no ordinary command queued, the given one goes back to the front and the caller gets
    // null.
    enqueueCommand(commandToQueue);
    return null;
  }

    // Resets all scan state, stops the foreground service and closes the Bluetooth connection.
    public final void resetSession() {
    try {
      sessionOpen = false;
      ecuRetrying = false;
      vinReady = false;
      activeHeader = "7E0";
      vin = null;
      ecuLastReply = "";
      frameBuffer = null;
      retryCount = 0;
      batteryReadMethod = 0;
      battExhausted = false;
      batterySourceHeader = "";
      batterySourceRequest = "";
      rangeEcuQueue = null;
      rangeEcuIndex = 0;
      rangeRequestStep = 0;
      rangeDone = false;
      rangeHeader = "";
      rangeDid = "";
      candidateProfiles = null;
      profileIndex = 0;
      scanIndex = 0;
      inVinRound = false;
      extHeader = "";
      ecuHeader = "";
      odoCandidates = null;
      feQueueIndex = 0;
      feRetryIndex = 0;
      odoDone = false;
      odoHeader = "";
      customSession = "";

      resetPidState();
      tankEcuQueue = null;
      tankEcuIndex = 0;
      tankRequestStep = 0;
      tankScanDone = false;

      tankHeader = "";
      tankSourceRequest = "";
      batchCount = 0;
      candidateEcus = null;
      errorCount = 0;
      attemptIndex = 0;
      busy = false;
      currentProtocol = "";
      dpfHead = "";
      adapterInfo = "";
      tpmsValues.clear();
      devices = null;
      connected = false;
      tpmsRereadIndex = 0;
      knownEcuIds.clear();
      lastPollTime = 0L;
      bleConnected = false;
      udsReadBusy = false;
      stopRequested = false;
      scanActive = false;
      // The queue and commandPending are cleared together under queueLock, the same lock other
      // queue users take.
      synchronized (queueLock) {
        commandQueue.clear();
        commandPending = false;
      }
      cluFollowUp = false;
      awaitingReply = false;
      adapterReady = false;
      lastSpeechText = "";

      // The timers are cancelled before the link is closed, so no poll starts against closed
      // streams.
      if (pollTimer != null) {
        pollTimer.cancel();
        pollTimer = null;
      }
      if (watchdogTimer != null) {
        watchdogTimer.cancel();
        watchdogTimer = null;
      }

      // Stop foreground service
      try {
        // The foreground service is stopped by sending it the STOP action through startService,
        // and a failure is only logged.
        Intent svc = new Intent(this, ObdConnectionService.class);
        svc.setAction("com.galletix.obd.STOP_OBD_FG");
        startService(svc);
      } catch (Exception e) {
        Log.w("ECO_OBD", "ObdConnectionService stop: " + e.getMessage());
      }
      // The reader thread is interrupted before its input stream and the socket are closed.
      if (readerThread != null) {
        readerThread.interrupt();
        readerThread = null;
      }
      if (btInput != null) {
        btInput.close();
        btInput = null;
      }
      if (btOutput != null) {
        btOutput.close();
        btOutput = null;
      }
      if (btSocket != null) {
        btSocket.close();
        btSocket = null;
      }
    } catch (Exception e) {
      Log.e("ECO_OBD", "cleanup error", e);
    }
  }

    // Reads a whitelisted UDS 0x22 DID from a whitelisted ECU and reports the coolant result.
    public final void handleCoolantUds(String data) {
    String cmd = data.trim().toUpperCase(Locale.US);
    // Unlike the KWP path, a missing prefix returns without sending COOLANT_DONE.
    if (!cmd.startsWith("__COOLANT_UDS22__")) return;
    // The prefix is 17 characters long.
    String payload = cmd.length() > 17 ? cmd.substring(17) : "";
    if (payload.startsWith("#")) payload = payload.substring(1);

    String target = "7E0";
    String didClean;
    // "7E1#F405" gives target 7E1 and DID F405. "F405#X" keeps target 7E0 and uses F405 as the
    // DID, because the first part is not a known header.
    String[] parts = payload.split("#");
    if (parts.length >= 2) {
      String maybeTarget = parts[0].replaceAll("[^0-9A-F]", "");
      String maybeDid = parts[1].replaceAll("[^0-9A-F]", "");
      // The first part counts as the target only if it is a known ECU header
      didClean = maybeTarget;
      if (maybeTarget.length() == 3) {
        for (String t : ecuHeaders) {
          if (t.equals(maybeTarget)) {
            target = maybeTarget;
            didClean = maybeDid;
            break;
          }
        }
      }
    } else {
      // With one part, the whole payload is the DID and the target stays 7E0.
      didClean = payload.replaceAll("[^0-9A-F]", "");
    }

    if (didClean.length() > 4) didClean = didClean.substring(0, 4);

    boolean allowed = false;
    for (String t : ecuHeaders) {
      if (t.equals(target)) {
        allowed = true;
        break;
      }
    }
    if (allowed) {
      allowed = false;
      // The DID must be exactly four hex digits, not on the short blocklist, and listed in
      // headerCodes.
      if (didClean != null && didClean.length() == 4
          && !"F462".equals(didClean) && !"0105".equals(didClean) && !"0005".equals(didClean)) {
        for (String t : headerCodes) {
          if (t.equals(didClean)) {
            allowed = true;
            break;
          }
        }
      }
    }
    // A DID is also rejected when "22"+DID is a known UDS service.
    if (allowed && isKnownUdsService("22" + didClean)) {
      allowed = false;
    }
    if (!allowed) {
      notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":REJECT:WHITELIST");
      notifyJS("COOLANT_DONE:2");
      resetEcuSession();
      return;
    }

    try {
      sendCommand("ATCAF1\r", "OK", 400);
      sendCommand("ATSH" + target + "\r", "OK", 400);
      // These three DIDs get a longer wait (1600 instead of 900) and a longer raw excerpt (1200
      // instead of 280 characters).
      boolean slowLookup = "E001".equals(didClean) || "E006".equals(didClean) || "E004".equals(didClean);
      int timeout = slowLookup ? 1600 : 900;
      int maxLen = slowLookup ? 1200 : 280;
      String resp = sendCommand("22" + didClean + "\r", "", timeout);
      String clean = resp == null ? "" : resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
      String raw = truncateText(maxLen, resp);
      if (clean.contains("7F22")) {
        int idx = clean.indexOf("7F22");
        // Same NRC extraction as the KWP path, keyed on 7F22.
        String nrc = (idx >= 0 && clean.length() >= idx + 6) ? clean.substring(idx, Math.min(clean.length(), idx + 8)) : "7F22";
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":NRC:" + nrc + ":RAW=" + raw);
      } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.contains("ERROR") || clean.isEmpty()) {
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":NODATA:RAW=" + raw);
      } else if (clean.contains("62" + didClean)) {
        Integer value = parseUdsTemperature(resp, didClean);
        if (value != null) notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OK:" + value + ":RAW=" + raw);
        else notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OKRAW:RAW=" + raw);
      } else {
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OTHER:RAW=" + raw);
      }
    } finally {
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
    }
  }

    // Puts a non-blank command back at the front of the queue, terminated with \r.
    public final void enqueueCommand(String commandToQueue) {
    // Null or whitespace-only commands are ignored.
    if (commandToQueue == null || commandToQueue.trim().isEmpty()) return;
    String normalized = commandToQueue.endsWith("\r")
        ? commandToQueue
        : commandToQueue + "\r";
    // addFirst makes the command the next one scanned, ahead of older entries.
    commandQueue.addFirst(normalized);
  }

    // Clears the pending auth pool for the given key, in memory and in preferences.
    public final void clearAuthPool(String key) {
    // The in-memory pool is cleared only if it belongs to this key, and the key must not be null.
    synchronized (stateLock) {
      if (key.equals(poolKey)) {
        poolKey = "";
        pendingCommands = null;
        authPoolExpiry = 0L;
      }
    }
    // The stored entries are removed for this key even when it is not the active one; commit
    // writes them synchronously.
    getSharedPreferences("eco_share_auth", Context.MODE_PRIVATE)
        .edit()
        .remove("pending_pool_" + key)
        .remove("pending_pool_id_" + key)
        .remove("pending_exp_" + key)
        .commit();
  }

    // Scans the emission table over the candidate ECUs, then re-reads the cached sources in rotation.
    public final void pollEmissionData() {
    // The retry counter only advances once a diesel scan has finished without caching anything.
    if (emissionDone && cacheByHeader.isEmpty() && isDieselVehicle()) {
      emissionTicks++;
      if (emissionTicks % 6 == 0) {
        // Nothing found so far: start a new scan every sixth poll
        emissionDone = false;
        counter = 0;
        emissionPidIndex = 0;
        emissionStep = 0;
        ecuList = null;
      }
    }
    if (!emissionDone) {
      // Diesel vehicles make up to 14 calls per poll and others make one. With 3 ECUs, each table
      // row takes 6 calls, so a diesel poll covers more than two rows.
      int maxPerTick = isDieselVehicle() ? 14 : 1;
      for (int i = 0; i < maxPerTick && !emissionDone; i++) {
        // The fuel check runs on each pass, so a gasoline vehicle finishes at once with
        // EM_DONE:GAS.
        if (!"GAS".equalsIgnoreCase(fuelType)
            && !"GASOLINE".equalsIgnoreCase(fuelType)) {
          // 7E0 comes first, then 7E headers derived from the last response, then 7E1 and 7E2; the
          // LinkedHashSet drops duplicates and keeps first-seen order.
          if (ecuList == null) {
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            ordered.add("7E0");
            for (Object address : extractEcuAddresses(lastResponse)) {
              String target = ecuHeaderFromReply((String) address);
              if (target != null && target.startsWith("7E")) {
                ordered.add(target);
              }
            }
            ordered.add("7E1");
            ordered.add("7E2");
            ecuList = new ArrayList<>(ordered);
            counter = 0;
            emissionPidIndex = 0;
            emissionStep = 0;
          }
          if (!ecuList.isEmpty() && counter < dpfPidTable.length) {
            String[] pid = dpfPidTable[counter];
            String targetHeader = ecuList.get(emissionPidIndex);
            // Each entry is tried on each ECU twice: first with the flag set, then without
            boolean sendModeThree = emissionStep == 0;
            readEmissionPid(targetHeader, pid[1], pid[0], sendModeThree);
            // Order: row, then ECU, then the two flag steps, so the scan sends rows × ECUs × 2
            // requests in total.
            if (sendModeThree) {
              emissionStep = 1;
            } else {
              emissionStep = 0;
              emissionPidIndex++;
              if (emissionPidIndex >= ecuList.size()) {
                emissionPidIndex = 0;
                counter++;
                if (counter >= dpfPidTable.length) {
                  emissionDone = true;
                  // Each table key with no cached entry is reported as unsupported before
                  // EM_DONE:SCAN.
                  for (String[] row : dpfPidTable) {
                    if (!cacheByHeader.containsKey(row[0])) {
                      notifyJS("EM_UNSUPPORT:" + row[0]);
                    }
                  }
                  notifyJS("EM_DONE:SCAN");
                }
              }
            }
          } else {
            // Reached when the ECU list is empty or the row index is already past the table; it
            // reports the same way as normal completion.
            emissionDone = true;
            for (String[] row : dpfPidTable) {
              if (!cacheByHeader.containsKey(row[0])) {
                notifyJS("EM_UNSUPPORT:" + row[0]);
              }
            }
            notifyJS("EM_DONE:SCAN");
          }
        } else {
          emissionDone = true;
          notifyJS("EM_DONE:GAS");
        }
      }
    } else if (!cacheByHeader.isEmpty()) {
      // Cached entries are "header|command"; a "1003+" prefix sets the flag
      ArrayList keys = new ArrayList<>(cacheByHeader.keySet());
      // Sorting gives a stable order, so the rotation offset points at the same keys from one poll
      // to the next.
      Collections.sort(keys);
      if (!keys.isEmpty()) {
        final int size = keys.size();
        // With 10 keys, a diesel vehicle reads 0–5 and then 6,7,8,9,0,1; with 4 keys it reads all
        // four each poll and the offset stays 0.
        final int batchSize = isDieselVehicle() ? Math.min(6, size) : 1;
        for (int rr = 0; rr < batchSize; rr++) {
          int ri = (emissionRotation + rr) % size;
          String rk = (String) keys.get(ri);
          String entry = (String) cacheByHeader.get(rk);
          if (entry == null || !entry.contains("|")) continue;
          String[] parts = entry.split("\\|", 2);
          String h = parts[0];
          String lastCmd = parts[1];
          // "7E1|1003+CMD" sends "CMD\r" to 7E1 with the flag set; substring(5) removes the
          // "1003+" marker.
          boolean useModeThree = lastCmd.startsWith("1003+");
          String dispatchCmd = useModeThree ? lastCmd.substring(5) + "\r" : lastCmd + "\r";
          readEmissionPid(h, dispatchCmd, rk, useModeThree);
        }
        emissionRotation = (emissionRotation + batchSize) % size;
      }
      // EM_DONE:OK is sent on every rotation poll, whether or not a read worked.
      notifyJS("EM_DONE:OK");
    } else if ("GAS".equalsIgnoreCase(fuelType) || "GASOLINE".equalsIgnoreCase(fuelType)) {
      notifyJS("EM_DONE:GAS");
    } else {
      notifyJS("EM_DONE:NODATA");
    }
    // Every path ends by resetting the ECU session, including gasoline and no-data results.
    resetEcuSession();
  }

    /**
   * ATCRA with no address clears the adapter's receive-address filter so replies from any ID are
   * accepted again.
   */
    public final void clearReceiveAddress() {
    sendCommand("ATCRA\r", "OK", 600);
  }

    public volatile String rawResponse = "";

    public String lastAddress = "";

    public String[] pendingPids = null;

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            resumeWebView();
            long last = surfaceRecoveryPausedUntil;
            if (System.currentTimeMillis() < last) return;
            recoverWebViewSurface();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4242 && resultCode == RESULT_OK && data != null) {
            // The message text is read from the SMS Retriever API extra of Google Play services.
            String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
            if (message != null) {
                String pin = null;
                // The search runs in a fixed order and stops at the first hit. It tries a 15-digit
                // run that may follow one of the keywords, then a standalone 15-digit number, then
                // the same two forms with 6 digits. Longer codes are therefore preferred over
                // shorter ones.
                Matcher matcher = Pattern.compile("(?:\\?\uba84\ucb06|PIN|\u8e30\ub34a\uc0c7|\u8084\ubdbe\ubc76)?[^0-9]{0,8}(\\d{15})").matcher(message);
                if (matcher.find()) {
                    pin = matcher.group(1);
                } else {
                    Matcher fallback = Pattern.compile("\\b(\\d{15})\\b").matcher(message);
                    if (fallback.find()) {
                        pin = fallback.group(1);
                    } else {
                        Matcher extra = Pattern.compile("(?:\\?\uba84\ucb06|PIN|\u8e30\ub34a\uc0c7|\u8084\ubdbe\ubc76)?[^0-9]{0,8}(\\d{6})").matcher(message);
                        if (extra.find()) {
                            pin = extra.group(1);
                        } else {
                            Matcher smsMatcher = Pattern.compile("\\b(\\d{6})\\b").matcher(message);
                            if (smsMatcher.find()) {
                                pin = smsMatcher.group(1);
                            }
                        }
                    }
                }
                // If none of the four patterns matches, nothing is sent to the page.
                if (pin != null) notifyJS("SHARE_PIN_SMS:" + pin);
            }
        } else if (requestCode == 4243 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // The third argument is 0 for this request and 1 for 4244. The two requests also
                // report different error tags when no URI is returned.
                new Thread(new PickedImageTask(this, uri, 0)).start();
            } else {
                notifyJS("SHARE_BARCODE_ERR:EMPTY");
            }
        } else if (requestCode == 4244 && resultCode == RESULT_OK && data != null) {
            Uri uri2 = data.getData();
            if (uri2 != null) {
                new Thread(new PickedImageTask(this, uri2, 1)).start();
            } else {
                notifyJS("VIN_PLATE_ERR:EMPTY");
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        surfaceRecoveryPausedUntil = System.currentTimeMillis() + 1500;
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.setVisibility(View.VISIBLE);
                wv.invalidate();
                wv.resumeTimers();
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "onConfigurationChanged light: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate, because the bridge is built there
        // and plugins added later would not be loaded.
        registerPlugin(com.bluetoothserial.plugin.BluetoothSerialPlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        wv.setKeepScreenOn(true);
        wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        wv.getSettings().setGeolocationEnabled(true);
        // Only a fresh launch clears the cache and history. A recreated instance keeps them, so
        // the restored page state survives.
        if (savedInstanceState == null) {
            wv.clearCache(true);
            wv.clearHistory();
        }

        wv.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                // Web geolocation requests get the app's native location permission state, and the
                // final false means the answer is not remembered for that origin.
                callback.invoke(origin, hasLocationPermission(), false);
            }
        });

        wv.setLongClickable(false);
        wv.setOnLongClickListener(new WebViewLongClickListener());
        wv.setHapticFeedbackEnabled(false);
        try {
            // The Throwable catch covers platform versions where this setting is missing, so
            // WebView setup still completes.
            wv.getSettings().setDisabledActionModeMenuItems(
                android.webkit.WebSettings.MENU_ITEM_SHARE
                    | android.webkit.WebSettings.MENU_ITEM_WEB_SEARCH
                    | android.webkit.WebSettings.MENU_ITEM_PROCESS_TEXT);
        } catch (Throwable ignored) {}
        wv.setOnCreateContextMenuListener(new WebViewContextMenuListener());

        // Despite its name, this receiver handles Bluetooth discovery. Each found device is sent
        // to the page at once, and the collected list is sent when discovery finishes.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(intentAction)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        try {
                            // A device with no name is reported as "Unknown"; its address serves
                            // as both address and id.
                            String name = device.getName() != null ? device.getName() : "Unknown";
                            String btAddress = device.getAddress();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", name);
                            jsonObject.put("address", btAddress);
                            jsonObject.put("id", btAddress);
                            // Devices build up in discoveredDevices, so the BT_SCAN_DONE payload
                            // holds every device collected so far.
                            discoveredDevices.put(jsonObject);
                            relayNotify(MainActivity.this, "BT_FOUND:" + jsonObject.toString());
                        } catch (Exception e) {
                            Log.e("ECO_OBD", "BT_FOUND error", e);
                        }
                    }
                } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intentAction)) {
                    relayNotify(MainActivity.this, "BT_SCAN_DONE:" + discoveredDevices.toString());
                }
            }
        };
        android.content.IntentFilter btFilter = new android.content.IntentFilter();
        btFilter.addAction(BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(batteryReceiver, btFilter);
        // The null check keeps the SMS receiver from being registered twice.
        if (bluetoothReceiver == null) {
            int sdk = Build.VERSION.SDK_INT;
            bluetoothReceiver = new SmsRetrievedReceiver(this);
            android.content.IntentFilter smsFilter =
                new android.content.IntentFilter(
                    "com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            String smsSenderPermission =
                "com.google.android.gms.auth.api.phone.permission.SEND";
            // From API 33 onward the flag overload is used, and the receiver is exported so Play
            // services can deliver the broadcast. Passing the sender permission limits delivery to
            // senders that hold it.
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bluetoothReceiver, smsFilter, smsSenderPermission, null,
                    Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(bluetoothReceiver, smsFilter, smsSenderPermission, null);
            }
        }

        attachBridge();
        // Any earlier callback is removed before a new BackPressHandler is added, so only one
        // handler responds to back presses. onResume repeats the same steps.
        if (backPressCallback != null) {
            backPressCallback.remove();
            backPressCallback = null;
        }
        backPressCallback = new BackPressHandler(this, true);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onDestroy() {
        if (!isChangingConfigurations()) {
            dispatchJsLifecycle("onAppExit");
        }
        super.onDestroy();
        stopNativeLocationUpdates();
        // Timers started by a pause during a session are stopped here when no resume came.
        if (watchdogTimer != null) { watchdogTimer.cancel(); watchdogTimer = null; }
        if (heartbeatTimer != null) { heartbeatTimer.cancel(); heartbeatTimer = null; }
        running3 = false;
        // pendingCommand is cleared under locationLock so that other code holding the same lock
        // never sees a half-cleared command.
        synchronized (locationLock) {
            pendingCommand = null;
        }
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
            try { tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        if (speechRecognizer != null) {
            try { speechRecognizer.destroy(); } catch (Exception ignored) {}
            speechRecognizer = null;
        }
        // Each unregister is wrapped in try because unregisterReceiver throws if the receiver is
        // not registered.
        if (batteryReceiver != null) {
            try { unregisterReceiver(batteryReceiver); } catch (Exception ignored) {}
        }
        if (bluetoothReceiver != null) {
            try { unregisterReceiver(bluetoothReceiver); } catch (Exception ignored) {}
            bluetoothReceiver = null;
        }
    }

    @Override
    public void onPause() {
        if (running2) {
            // The null checks stop repeated pauses from stacking extra timers.
            if (watchdogTimer == null && running2) {
                watchdogTimer = new Timer();
                watchdogTimer.scheduleAtFixedRate(new WatchdogTask(this), 800, 1200);
            }
            if (heartbeatTimer == null && running2) {
                heartbeatTimer = new Timer();
                heartbeatTimer.scheduleAtFixedRate(
                    new HeartbeatTask(this), 5000, 20000);
            }
        }
        if (System.currentTimeMillis() >= surfaceRecoveryPausedUntil) {
            dispatchJsLifecycle("onAppBackgroundPause");
            try {
                // Keep the WebView running while a diagnostic session is active.
                if (!running2) {
                    WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        wv.onPause();
                    }
                }
            } catch (Exception e) {
                Log.w("ECO_OBD", "pauseWebViewForBackground: " + e.getMessage());
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1004) {
            gpsDialogShowing = false;
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                deliverNavLocationPermissionGranted();
                return;
            }
            notifyJS("GPS_FIX:ERR:PERMISSION_DENIED");
            // When shouldShowRequestPermissionRationale returns true, only a toast is shown. Otherwise a different toast is shown
            // and the app settings screen is opened.
            if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                Toast.makeText(this,
                        "\uc704\uce58 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \ub2e4\uc2dc \ud5c8\uc6a9\ud574 \uc8fc\uc138\uc694",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    "\uc124\uc815\uc5d0\uc11c \uc704\uce58 \uad8c\ud55c\uc744 \ud5c8\uc6a9\ud574 \uc8fc\uc138\uc694",
                    Toast.LENGTH_LONG).show();
            openAppSettings();
            return;
        }
        if (requestCode == 1001) {
            btPermissionPending = false;
            // A null or empty grantResults array has no denied entry, so it reports BT_PERM:OK.
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        notifyJS("BT_PERM:DENIED");
                        return;
                    }
                }
            }
            notifyJS("BT_PERM:OK");
            return;
        }
        if (requestCode == 1002) {
            // Only the first result is checked because the request asks for RECORD_AUDIO alone. If
            // voice input was waiting on this grant, it is started again; otherwise the recognizer
            // is just prepared.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (voiceListening) {
                    voiceListening = false;
                    requestVoiceInput(this);
                    return;
                }
                ensureSpeechRecognizer();
                return;
            }
            voiceListening = false;
            notifyJS("VOICE_INPUT_ERR:denied");
            Toast.makeText(this, "\ub9c8\uc774\ud06c \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (watchdogTimer != null) { watchdogTimer.cancel(); watchdogTimer = null; }
        if (heartbeatTimer != null) { heartbeatTimer.cancel(); heartbeatTimer = null; }
        resumeWebView();
        dispatchJsLifecycle("onAppForegroundResume");
        if (System.currentTimeMillis() >= surfaceRecoveryPausedUntil) {
            recoverWebViewSurface();
        }
        attachBridge();

        if (backPressCallback != null) {
            backPressCallback.remove();
            backPressCallback = null;
        }
        backPressCallback = new BackPressHandler(this, true);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                ensureSpeechRecognizer();
            } else if (!ttsEnabled && !gpsDialogShowing && !btPermissionPending) {
                ttsEnabled = true;
                voiceListening = false;
                requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1002);
            }
        }
    }

    public volatile String feBuf = "";

    /**
     * Collects discovered Bluetooth devices as JSON objects with name, address and id.
     */
    // Bluetooth discovery/broadcast cache
    public JSONArray discoveredDevices = new JSONArray();

    /**
     * Tries plans in a fixed order and stops at the first non-empty value. The order is the
     * "__FE__#DISCOVER" or "__FE__@" plan from the command, J1979/STD tokens after '#', the cached
     * ecuHeader/extHeader, fixed header 7C6, then an incremental scan across CAN ids. Each plan
     * reports FE_PLAN and its result, and the session is reset at the end. The page then gets
     * FE_KM with the value, FE_DONE:FAIL, or FE_PENDING when the scan still has combinations left
     * for a later call.
     */
    public final void runDiagnosticPlan(String command) {
        // The command is upper-cased before its null checks, so a null command throws here. Quick
        // mode ends the run after the cached plan and skips the fixed and scan plans.
        final boolean quickMode = command.toUpperCase().contains("#QUICK");
        if (quickMode) {
            command = command.replace("#QUICK", "").replace("#quick", "");
        }
        String feResult = null;

        // Discovery accepts only a value that passes isValidLowVoltage, and the first valid one
        // stops both loops. The single-element array holds the result across the nested loops.
        if (command != null && "__FE__#DISCOVER".equalsIgnoreCase(command.trim())) {
            notifyJS("FE_PLAN:2");
            String[] found = {null};
            for (String head : HEADERS_PRIMARY) {
                if (found[0] != null) break;
                sendCommand("ATSH" + head + "\r", "OK", 1000);
                for (String pid : EXTENDED_PIDS_BASE) {
                    if (found[0] != null) break;
                    String did2 = pid.replace("\r", "").trim();
                    // For example, "22B00A\r" trims to "22B00A", and characters 2 to 6 give the
                    // DID "B00A" passed to parseFloatResponse.
                    if (did2.length() >= 6) did2 = did2.substring(2, 6);
                    did2 = did2.toUpperCase();
                    String rtxT = readExtendedResponse(pid, 3800);
                    notifyJS("FE_TRY:" + head + "/" + did2);
                    Double battV = parseFloatResponse(rtxT, did2);
                    if (battV != null && isValidLowVoltage(battV)) {
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale. A reading of 12.46 becomes "12.5".
                        found[0] = String.format(Locale.US, "%.1f", battV);
                    }
                }
            }
            feResult = found[0];
            notifyPlanResult("FE", 2, feResult != null && !feResult.isEmpty());
        } else if (command != null && command.toUpperCase().startsWith("__FE__@")) {
            notifyJS("FE_PLAN:1");
            // Profile format: HEADER;DID[;EXT] entries separated by '|'
            if (command.length() >= 10 && command.toUpperCase().startsWith("__FE__@")) {
                String specs = command.substring(7).trim();
                if (!specs.isEmpty()) {
                    notifyJS("FE_PROFILE:" + specs);
                    for (String spec2 : specs.split("\\|")) {
                        String[] parts = spec2.trim().split(";");
                        if (parts.length < 2) continue;
                        String hdr = parts[0].trim().toUpperCase();
                        String did2 = parts[1].trim().toUpperCase();
                        // Each DID is normalised to a full request. For example, "B00A" becomes
                        // "22B00A\r", and a third field "EXT" turns on the extended mode.
                        if (!did2.startsWith("22")) did2 = "22" + did2;
                        if (!did2.endsWith("\r")) did2 += "\r";
                        boolean can3B = parts.length >= 3 && "EXT".equalsIgnoreCase(parts[2].trim());
                        String battCmd = did2;
                        String v = readFeValue(hdr, battCmd, can3B);
                        if (v != null && !v.isEmpty()) {
                            feResult = v;
                            break;
                        }
                    }
                }
            }
            notifyPlanResult("FE", 1, feResult != null && !feResult.isEmpty());
        }

        // This block runs only when no value has been found yet and the command holds '#'. The
        // text after the first '#' is split on ';'. For "__FE__#DISCOVER" with no result, the
        // token "DISCOVER" is not a standard token, so nothing runs here.
        hashPlans: {
            if (feResult != null && !feResult.isEmpty()) break hashPlans;
            if (command == null || !command.contains("#")) break hashPlans;

            int sepIdx = command.indexOf('#');
            if (sepIdx < 0) break hashPlans;

            String specs = command.substring(sepIdx + 1).trim();
            if (specs.isEmpty()) break hashPlans;

            String[] specList = specs.split(";");
            for (String tok : specList) {
                String u = tok.trim().toUpperCase();
                boolean isStd = "J1979".equals(u) || "STD".equals(u);
                if (!isStd) continue;

                notifyJS("FE_PLAN:8");
                notifyJS("FE_STD:J1979");

                // The labeled break ends both loops at the first header and request pair that
                // returns a value.
                String[] headers = {"7C6","7B3","7E0","7DF","7E8"};

                std: for (String hdr : headers) {
                    for (String pid3 : EXTENDED_PIDS_WIDE) {
                        String v = readFeValue(hdr, pid3, false);
                        if (v != null && !v.isEmpty()) {
                            feResult = v;
                            break std;
                        }
                    }
                }

                if (feResult == null || feResult.isEmpty()) {
                    notifyJS("FE_STD_FAIL:J1979");
                }

                notifyPlanResult("FE", 8, feResult != null && !feResult.isEmpty());
                if (feResult != null && !feResult.isEmpty()) break hashPlans;
            }
        }

        if (feResult == null || feResult.isEmpty()) {
            notifyJS("FE_PLAN:1");
            if (ecuHeader != null && !ecuHeader.isEmpty() &&
                    extHeader != null && !extHeader.isEmpty()) {
                // The "1003+" prefix on the cached request selects the extended mode. The request
                // passes through stripCanPrefix and gets a carriage return before it is sent.
                boolean can3Be4 = extHeader.startsWith("1003+");
                String battCmd = stripSessionPrefix(extHeader) + "\r";
                String v = readFeValue(ecuHeader, battCmd, can3Be4);
                feResult = (v != null && !v.isEmpty()) ? v : null;
            }
            notifyPlanResult("FE", 1, feResult != null && !feResult.isEmpty());
        }

        // Quick mode stops after the explicit and cached plans.
        if (quickMode && (feResult == null || feResult.isEmpty())) {
            resetEcuSession();
            notifyJS("FE_DONE:FAIL");
            return;
        }

        if (feResult == null || feResult.isEmpty()) {
            notifyJS("FE_PLAN:2");
            // Each request is tried on 7C6, first without and then with the extended mode. The
            // loop stops at the first non-null reply.
            for (String bmsCmd : EXTENDED_PIDS_WIDE) {
                feResult = readFeValue("7C6", bmsCmd, false);
                if (feResult != null) break;
                feResult = readFeValue("7C6", bmsCmd, true);
                if (feResult != null) break;
            }
            notifyPlanResult("FE", 2, feResult != null && !feResult.isEmpty());
        }
        if (feResult == null || feResult.isEmpty()) {
            notifyJS("FE_PLAN:3");
            // Scan a few header/DID combinations per call; progress is kept across calls.
            if (!inVinRound) {
                // At most 8 attempts are made per call so a single call stays short. With 10
                // attempts per header, the first call covers attempts 0 to 7 of the first header,
                // and the next call finishes that header and starts the following one.
                for (int tick = 0; tick < 8 && feResult == null; tick++) {
                if (inVinRound) break;
                if (!inVinRound) {
                    // The candidate list is built once from getRequestCanIds and reused by later
                    // calls.
                    if (candidateProfiles == null) {
                        candidateProfiles = new ArrayList(getRequestCanIds());
                        profileIndex = 0;
                        scanIndex = 0;
                    }
                    if (candidateProfiles.isEmpty()) {
                        inVinRound = true;
                    } else {
                        String head = candidateProfiles.get(profileIndex);
                        int cnt = scanIndex;
                        // Even scanIndex values use plain mode and odd values use extended mode on
                        // the same request. For example, scanIndex 3 gives pIdx 1, which is
                        // "22B009\r" with the extended mode.
                        int pIdx = cnt / 2;
                        boolean can3BVin = (cnt % 2) != 0;
                        feResult = pIdx < EXTENDED_PIDS_WIDE.length
                            ? readFeValue(head, EXTENDED_PIDS_WIDE[pIdx], can3BVin) : null;
                        // After all 10 attempts on a header, the scan moves to the next header.
                        // Moving past the last header marks the scan as exhausted.
                        if (++scanIndex >= EXTENDED_PIDS_WIDE.length * 2) {
                            profileIndex++;
                            scanIndex = 0;
                            if (profileIndex >= candidateProfiles.size()) {
                                inVinRound = true;
                            }
                        }
                    }
                }
                }
            }
            notifyPlanResult("FE", 3, feResult != null && !feResult.isEmpty());
        }

        // The session is reset on every path that reaches this point. FE_PENDING means the scan is
        // not yet finished and the caller can run the plan again.
        resetEcuSession();
        if (feResult != null && !feResult.isEmpty()) { notifyJS("FE_KM:" + feResult); return; }
        if (inVinRound) { notifyJS("FE_DONE:FAIL"); return; }
        notifyJS("FE_PENDING");
    }

    /**
     * Stores the request without its carriage return. The "1003+" prefix marks extended mode: for
     * example, ("22B00A\r", true) gives "1003+22B00A".
     */
    public final void setPendingRangePid(String pid, boolean can3B) {
        rangeDid = (can3B ? "1003+" : "") + pid.replace("\r","").trim();
    }

    // ==================== FUEL CLUSTER OPERATIONS ====================
    public final void handleFuelCluCommand(String command) {
        // Both stay null when the command matches neither form, so the method still resets the
        // session and ends with FUEL_CLU_DONE:FAIL.
        String pct = null;
        String litres = null;
        
        if ("__FUEL_CLU__#DISCOVER".equalsIgnoreCase(command.trim())) {
            notifyJS("FUEL_CLU_PLAN:2");
            // One-element arrays act as holders for the percent and litre results found inside the
            // nested loops.
            String[] pcts = new String[1];
            String[] litreValues = new String[1];
            
            for (String header : clusterHeaders) {
                // Both loops stop as soon as percent and litres are each found, so later headers
                // and identifiers are never queried.
                if (pcts[0] != null && litreValues[0] != null) break;
                sendCommand("ATSH" + header + "\r", "OK", 1000L);
                
                for (String req : dataIdRequests) {
                    if (pcts[0] != null && litreValues[0] != null) break;
                    String compact = req.replace("\r", "").trim();
                    // Derives the identifier from the request by dropping the leading service
                    // byte, for example "22F402\r" becomes "F402"; a compact request shorter than
                    // 6 characters is used whole.
                    String pid = (compact.length() >= 6) ? 
                        compact.substring(2, 6).toUpperCase() : 
                        compact.toUpperCase();
                    String resp = readExtendedResponse(req, 3800L);
                    notifyJS("FUEL_CLU_TRY:" + header + "/" + pid);
                    
                    // The same response is checked for a percentage and for a litre value, so one
                    // identifier can supply both readings.
                    if (pcts[0] == null) {
                        Double d = decodePercentForPid(resp, pid);
                        if (d != null && isPlausiblePercent(d)) {
                            // Formatting with Locale.US keeps a dot as the decimal separator
                            // whatever the device locale, for example 57.26 becomes "57.3".
                            pcts[0] = String.format(Locale.US, "%.1f", d);
                            notifyJS("FUEL_CLU_SRC:" + header + "/" + pid + "/PCT");
                        }
                    }
                    
                    if (litreValues[0] == null) {
                        Double d = parseTemperature(resp, pid);
                        if (d != null && isPlausibleLoad(d)) {
                            litreValues[0] = String.format(Locale.US, "%.1f", d);
                            notifyJS("FUEL_CLU_SRC:" + header + "/" + pid + "/L");
                        }
                    }
                }
            }
            
            pct = pcts[0];
            litres = litreValues[0];
            notifyPlanResult("FUEL_CLU", 2, pct != null || litres != null);
            
        } else if (command.toUpperCase().startsWith("__FUEL_CLU__@")) {
            notifyJS("FUEL_CLU_PLAN:1");
            // Skips the 13-character "__FUEL_CLU__@" prefix; the rest is a profile whose entries
            // are separated by "|", for example "A|B".
            String profile = command.substring(13).trim();
            notifyJS("FUEL_CLU_PROFILE:" + profile);
            String[] parts = profile.split("\\|");
            
            // All entries are tried for a percentage first and only then for litres, so the first
            // entry that yields each value wins independently.
            for (String part : parts) {
                if (pct == null) {
                    pct = readFuelCluster(part.trim(), true);
                }
            }
            for (String part : parts) {
                if (litres == null) {
                    litres = readFuelCluster(part.trim(), false);
                }
            }
            
            notifyPlanResult("FUEL_CLU", 1, pct != null || litres != null);
        }
        
        // Runs on every path, including an unrecognised command, before the final result tags are
        // sent.
        resetEcuSession();
        
        if (pct != null && !pct.isEmpty()) {
            notifyJS("FUEL_CLU_PCT:" + pct);
        }
        if (litres != null && !litres.isEmpty()) {
            notifyJS("FUEL_CLU_L:" + litres);
        }
        if (pct == null && litres == null) {
            notifyJS("FUEL_CLU_DONE:FAIL");
        }
    }

    // Accepts only engine headers 7E0..7EF
    public final void updateActiveHeader(String header) {
        // String.matches is case-sensitive and needs the whole string to match, so "7e0" or "7E0 "
        // is ignored and activeHeader keeps its old value.
        if (header != null && header.matches("7E[0-9A-F]")) {
            activeHeader = header.toUpperCase(Locale.US);
        }
    }

    // ==================== DIAGNOSTIC TROUBLE CODES ====================
    public final void readDtcs(String header, boolean checkMil) {
        if (header != null && !header.isEmpty()) {
            String normalized = header.toUpperCase(Locale.US).trim();
            // Only the two headers 7E0 and 7E1 are queried; any other, null or empty header falls
            // through to the DTC_SKIP tag.
            if ("7E0".equals(normalized) || "7E1".equals(normalized)) {
                sendCommand("ATSH" + header + "\r", "OK", 1000L);
                
                if (checkMil) {
                    // The OBD mode 01 PID 01 status is sent only when checkMil is set, and it is
                    // forwarded only if the compact response holds "4101".
                    String milResp = sendCommand("0101\r", "41 01", 3000L);
                    if (responseContains(milResp, "4101")) {
                        notifyJS("MIL:" + milResp.trim());
                    }
                }
                
                String dtcResp = sendCommand("03\r", "43", 5000L);
                boolean hasStored = responseContains(dtcResp, "43");
                notifyJS("DTC_TRY:" + header + "/03→" + (hasStored ? "OK" : "NO"));
                
                if (hasStored) {
                    notifyJS("DTC_RAW:" + header + ":" + dtcResp.trim());
                }
                
                // Without a stored-code response the pending (07) and permanent (0A) queries are
                // never sent; NO tags are emitted for them anyway so the caller still receives all
                // three try results.
                if (!hasStored) {
                    notifyJS("DTC_TRY:" + header + "/07→NO");
                    notifyJS("DTC_TRY:" + header + "/0A→NO");
                    return;
                }
                
                String pendingResp = sendCommand("07\r", "47", 5000L);
                boolean hasPending = responseContains(pendingResp, "47");
                notifyJS("DTC_TRY:" + header + "/07→" + (hasPending ? "OK" : "NO"));
                
                if (hasPending) {
                    notifyJS("DTC_PENDING:" + header + ":" + pendingResp.trim());
                }
                
                String permResp = sendCommand("0A\r", "4A", 5000L);
                boolean hasPermanent = responseContains(permResp, "4A");
                notifyJS("DTC_TRY:" + header + "/0A→" + (hasPermanent ? "OK" : "NO"));
                
                if (hasPermanent) {
                    notifyJS("DTC_PERMANENT:" + header + ":" + permResp.trim());
                }
                return;
            }
        }
        notifyJS("DTC_SKIP:" + header);
    }

    // ==================== BATTERY OPERATIONS ====================
    public final String readBatteryVoltage(String header) {
        sendCommand("ATSH" + header + "\r", "OK", 1000L);
        // findResponseData picks the bytes that follow the "4142" response header from the reply
        // to the standard 0142 request.
        String rawBatt = findResponseData(sendCommand("0142\r", "41 42", 3000L), "4142");
        Double voltage = parseVoltage(rawBatt);
        
        // Only a valid voltage records the header as the battery source; a failure leaves
        // batterySourceHeader and batterySourceRequest unchanged.
        if (voltage != null && isNormalBatteryVoltage(voltage)) {
            batterySourceHeader = header;
            batterySourceRequest = "0142";
            notifyJS("BATT_SRC:" + header + "/0142");
            notifyJS("BATT_V:" + formatVoltageReading(voltage, true, header + "/0142"));
            return rawBatt;
        } else {
            notifyJS("BATT_TRY:" + header + "/0142→NO");
            return null;
        }
    }

    public final String readBatteryExtended(String header, boolean useCustomSession) {
        sendCommand("ATSH" + header + "\r", "OK", 1000L);
        
        if (useCustomSession) {
            // The 1003 session is requested and given 100 ms before the 220042 query when the
            // caller asks for it; the prefix "1003+" then appears in batterySourceRequest and in the
            // tags.
            sendCommand("1003\r", "OK", 1800L);
            sleepMillis(100);
        }
        
        String resp = sendCommand("220042\r", "62", 3800L);
        Pattern pattern = Pattern.compile("620042([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(normalizeResponse(resp));
        
        if (matcher.find()) {
            String data = matcher.group(1);
            if (data.length() >= 4) {
                // Uses at most the first four hex digits as millivolts, for example "3137" is
                // 12599 and gives 12.599 V; further digits are ignored.
                double voltage = Integer.parseInt(data.substring(0, Math.min(4, data.length())), 16) / 1000.0;
                if (isNormalBatteryVoltage(voltage)) {
                    batterySourceHeader = header;
                    batterySourceRequest = (useCustomSession ? "1003+" : "").concat("220042");
                    notifyJS("BATT_SRC:" + header + "/" + batterySourceRequest);
                    notifyJS("BATT_V:" + formatVoltageReading(voltage, true, header + "/" + batterySourceRequest));
                    return data;
                }
            }
        }
        
        // Builds the failure tag with the same optional "1003+" prefix as the success path, for
        // example "BATT_TRY:7E0/1003+220042→NO".
        notifyJS("BATT_TRY:" + header + "/" + (useCustomSession ? "1003+" : "") + "220042→NO");
        return null;
    }

    // ==================== ODOMETER OPERATIONS ====================
    public final void readOdometer() {
        notifyJS("ODO_PLAN:1");
        String odo = null;
        
        // Try saved header and session first
        if (odoHeader != null && !odoHeader.isEmpty() && customSession != null && !customSession.isEmpty()) {
            // A "1001+1003+" prefix also counts as needing a single session, since
            // needsSingleSession is true whenever needsDualSession is.
            boolean needsDualSession = customSession.startsWith("1001+1003+");
            boolean needsSingleSession = needsDualSession || customSession.startsWith("1003+");
            // The stored request gets its carriage return back here, so pid is at least 7
            // characters for a normal request, and substring(2, 6) of "22B002\r" yields "B002".
            String pid = stripSessionPrefix(customSession) + "\r";
            
            // With running3 set, every prefixed session is read through readOdometerFromSession
            // with its session flag false.
            if (running3 && (needsDualSession || needsSingleSession)) {
                odo = readOdometer(odoHeader, pid, false);
            } else {
                if (needsDualSession) {
                    // The dual-session case prepares the session through prepareSession and then
                    // parses the reply directly instead of going through readOdometerFromSession.
                    prepareSession(odoHeader);
                    String pidCode = (pid.length() >= 6) ? pid.substring(2, 6).toUpperCase() : pid.toUpperCase();
                    String resp = readExtendedResponse(pid, 3800L);
                    Integer value = parseIntegerResponse(resp, pidCode);
                    if (value != null) {
                        odo = String.valueOf(value);
                    }
                } else {
                    odo = readOdometer(odoHeader, pid, needsSingleSession);
                }
            }
        }
        
        // Stage 1 is always reported, as a failure when no saved source exists.
        notifyPlanResult("ODO", 1, odo != null && !odo.isEmpty());
        
        if (odo == null || odo.isEmpty()) {
            if (running3) {
                notifyJS("ODO_PLAN:2");
                
                // Under running3 the 7C6 B002 read runs first and without a session, followed by
                // the 7C6 mode fallbacks and then rangeHeader when one is saved.
                odo = readOdometerB002("7C6", false);
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7C6");
                }
                
                if ((odo == null || odo.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty()) {
                    odo = queryModeWithFallbacks(rangeHeader);
                }
                
                notifyPlanResult("ODO", 2, odo != null && !odo.isEmpty());
                
                if (odo == null || odo.isEmpty()) {
                    notifyJS("ODO_PLAN:3");
                    
                    if (!odoDone) {
                        // Only a single call is made here, while the other branch retries
                        // nextOdometerRequest up to 12 times.
                        odo = nextOdometerProbe();
                    }
                    
                    notifyPlanResult("ODO", 3, odo != null && !odo.isEmpty());
                }
            } else {
                notifyJS("ODO_PLAN:2");
                odo = queryModeWithFallbacks("7C6");
                
                if ((odo == null || odo.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty()) {
                    odo = queryModeWithFallbacks(rangeHeader);
                }
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7D4");
                }
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7C7");
                }
                
                notifyPlanResult("ODO", 2, odo != null && !odo.isEmpty());
                
                if (odo == null || odo.isEmpty()) {
                    notifyJS("ODO_PLAN:3");
                    
                    if (!odoDone) {
                        // The loop ends early when a value arrives or when nextOdometerRequest
                        // sets odoDone; the loop tests only for null, so an empty string also ends
                        // it.
                        for (int i = 0; i < 12 && odo == null && !odoDone; i++) {
                            odo = nextOdometerProbe();
                        }
                    }
                    
                    notifyPlanResult("ODO", 3, odo != null && !odo.isEmpty());
                }
                
                if (odo == null || odo.isEmpty()) {
                    // Stage 4 with header 7B3 exists only when running3 is clear.
                    notifyJS("ODO_PLAN:4");
                    odo = queryModeWithFallbacks("7B3");
                    notifyPlanResult("ODO", 4, odo != null && !odo.isEmpty());
                }
            }
        }
        
        // Resolve the value when a saved header exists
        if (odo != null && !odo.isEmpty() && odoHeader != null && !odoHeader.isEmpty()) {
            notifyJS("ODO_PLAN:5");
            odo = resolveValue(odo);
            notifyPlanResult("ODO", 5, true);
        }
        
        resetEcuSession();
        
        // Send results
        if (odo != null && !odo.isEmpty()) {
            notifyJS("ODO_KM:" + odo);
        } else if (odoDone) {
            notifyJS("ODO_DONE:FAIL");
        } else {
            notifyJS("ODO_PENDING");
        }
    }

    // ==================== VOLTAGE READING ====================
    public final void reportBatteryVoltage(String voltage) {
        if (voltage != null && !voltage.isEmpty()) {
            try {
                double value = Double.parseDouble(voltage);
                // Both limits are inclusive: "12.6" is reported, "16.5" is silently dropped, and
                // unparseable text is swallowed by the catch below.
                boolean valid = value >= 9.0 && value <= 16.0;
                if (valid) {
                    notifyJS("BATT_V:" + formatVoltageReading(value, false, "ATRV"));
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ==================== ODOMETER HELPERS ====================
    public final String readOdometerB002(String header, boolean useCustomSession) {
        // No extended session when running3 is set
        if (running3) {
            // Overrides the caller's request, so the session prefix is never stored while running3
            // is set.
            useCustomSession = false;
        }
        
        // Set header
        sendCommand("ATSH" + header + "\r", "OK", 1000L);
        
        // Optional 1003 session
        if (useCustomSession) {
            sendCommand("1003\r", "OK", 1800L);
            sleepMillis(100);
        }
        
        // Query B002 with retry if partial 
        String resp = readExtendedResponse("22B002\r", 5500L);
        Integer value = parseIntegerResponse(resp, "B002");
        
        // Retry up to 4 times while the response is a partial E000 frame
        for (int retry = 0; retry < 4 && value == null; retry++) {
            String data = extractDataBytes(resp, "B002");
            if (data == null || data.length() < 4) break;
            // Retries only while the data starts with "E000" and is 4 to 13 characters long, for
            // example "E0001A" (6 characters) triggers a retry after 300 ms; any other shape ends
            // the loop at once.
            if (!data.startsWith("E000") || data.length() >= 14) break;
            
            notifyJS("ODO_PARTIAL:" + header + "/B002/" + data.length());
            sleepMillis(300);
            resp = readExtendedResponse("22B002\r", 6500L);
            value = parseIntegerResponse(resp, "B002");
        }
        
        if (value != null) {
            odoHeader = header;
            // The stored string is what readOdometer later splits: "1003+22B002" takes its
            // single-session path, and plain "22B002" takes none.
            customSession = (useCustomSession ? "1003+" : "").concat("22B002");
            notifyJS("ODO_SRC:" + header + "/" + customSession);
            // The new odoHeader and customSession are persisted right away.
            saveCacheToPrefs();
            return String.valueOf(value);
        }
        
        // Diagnostic on failure
        String data = extractDataBytes(resp, "B002");
        if (data != null && data.length() >= 4) {
            // The preview is capped at 32 characters so a long failed response still yields a
            // short ODO_RAW tag.
            String preview = data.substring(0, Math.min(data.length(), 32));
            notifyJS("ODO_RAW:" + header + "/B002/" + preview);
        }
        
        return null;
    }

    public String[] pendingEcuResult = null;

    public String activeDeviceName = "";

    public boolean sessionReady = false;

    public volatile boolean connectingEcu = false;

    public boolean rangeCandidatesExhausted = false;

    public long obdLastActiveMillis = 0L;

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
                String ridCmd = stripSessionPrefix(rangeDid) + "\r";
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
                    Integer fastVal = parseRangeResponse(readExtendedResponse(ridCmd, 3800), ridKey);
                    foundRange = (fastVal != null) ? String.valueOf(fastVal) : null;
                }
            }
            notifyPlanResult("RANGE", 1, foundRange != null && !foundRange.isEmpty());
        }

        // ── #QUICK — immediate return ──────────────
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
                    Integer v = parseRangeResponse(r, dKey);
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
                        selDid = stripSessionPrefix(rangeDid) + "\r";
                }
                // Hands over the chosen request and whether a session switch was used for it.
                setPendingRangePid(selDid, usedModeSwitch);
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

                // Data length from the ELM header (the single-digit token right after the ID)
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
                    onEcuLink(resp);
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
            Log.e("ECO_OBD", "Car Scanner VIN path: " + e.getMessage());
            return "";
        }
    }

    /**
     * Clears the remembered source and the exhausted flag so the next range request discovers it
     * again. The first call copies getRequestCanIds into rangeEcuQueue and sets rangeRequestStep to
     * 2. Later calls raise rangeRequestStep to at least 2 only while rangeEcuIndex is below the list
     * size. The method ends with resetEcuSession.
     */
    public final void resetRangeState() {
        rangeHeader = "";
        rangeDid = "";
        rangeCandidatesExhausted = false;
        if (rangeEcuQueue == null) {
            rangeEcuQueue = new ArrayList<>(getRequestCanIds());
            rangeEcuIndex = 0;
            rangeRequestStep = 2;
        } else if (rangeEcuIndex < rangeEcuQueue.size()) {
            rangeRequestStep = Math.max(rangeRequestStep, 2);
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
        Set<String> seen = new LinkedHashSet<>();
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
            mainHandler.post(new ActivityTask(this, new WebViewTask(wv)));
            mainHandler.postDelayed(new MainActivityActionRunner(this, 9), 280);
        } catch (Exception e) {
            Log.e("ECO_OBD", "recoverWebViewSurface: " + e.getMessage());
        }
    }

    public String[] commandSequence = null;

    public boolean started = false;

    public boolean monitoring = false;

    public volatile boolean pollPaused = false;

    public int pollCounter = 0;

    public boolean feProbeDone = false;

    public int retryCounter = 0;

    public int tickCounter = 0;

    public int sampleCounter = 0;

    public volatile boolean readingActive = false;

    public long lastActivityMs = 0L;

    public long lastRequestMs = 0L;

    public final boolean readVinLight(String reason) {
        if (!running2) {
            return false;
        }
        if (vin != null && vin.length() == 17) {
            return true;
        }
        // Kept so the finally block can restore polling only if it was active.
        boolean wasRunning = running3;
        initializing = true;
        running3 = false;
        notifyJS("STATUS:VIN_LIGHT_BEGIN=".concat(reason));
        notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT@" + reason + ";tx=7E1,7E0;cmd=F802x2,F1A0;bus=EXCL");
        try {
            sleepMillis(220);
            awaitVinQuiet();
            // Per-read adapter setup: headers on, CAN auto-formatting, long messages allowed, and
            // the longest response timeout.
            sendCommand("ATH1\r", "OK", 300L);
            sendCommand("ATCAF1\r", "OK", 350L);
            sendCommand("ATAL\r", "OK", 200L);
            sendCommand("ATSTFF\r", "OK", 300L);
            // 7E1 is tried before 7E0; the first header that yields a VIN wins.
            for (String ecu : new String[] { "7E1", "7E0" }) {
                if (!running2) {
                    return false;
                }
                if (vin != null && vin.length() == 17) {
                    return true;
                }
                // The request and flow-control headers both target this ECU. Flow-control data
                // 300000 is an ISO-TP clear-to-send with no block limit and no separation time.
                sendCommand("ATSH" + ecu + "\r", "OK", 400L);
                sendCommand("ATFCSH" + ecu + "\r", "OK", 350L);
                sendCommand("ATFCSM1\r", "OK", 250L);
                sendCommand("ATFCSD300000\r", "OK", 250L);
                // The session reply is only reported as OK or WEAK; the DID reads go ahead either
                // way.
                String sess = sendCommand("1003\r", "50", 1200L);
                sleepMillis(120);
                notifyJS("STATUS:DIAG=VIN_SESS:1003@" + ecu + ":" + (sess != null && sess.toUpperCase(Locale.US).contains("50") ? "OK" : "WEAK"));
                // Two attempts per ECU; the second waits for a quiet bus and reopens the session
                // first.
                for (int retry = 0; retry < 2; retry++) {
                    if (!running2) {
                        return false;
                    }
                    if (vin != null && vin.length() == 17) {
                        return true;
                    }
                    if (retry == 1) {
                        awaitVinQuiet();
                        sendCommand("ATFCSH" + ecu + "\r", "OK", 300L);
                        sendCommand("1003\r", "50", 900L);
                        sleepMillis(120);
                    }
                    long ts = System.currentTimeMillis();
                    String resp1 = sendCommandAndRead(3500, "22F802\r");
                    long dur = System.currentTimeMillis() - ts;
                    mergeEcuIds(resp1);
                    String compact = resp1 == null ? "" : normalizeResponse(resp1);
                    // A 7F22 negative reply with one of these codes retries once; on the second
                    // attempt it breaks out to the F1A0 fallback.
                    if (compact.contains("7F2231") || compact.contains("7F2211") || compact.contains("7F2233")) {
                        String snippet = compact.length() > 28 ? compact.substring(0, 28) : compact;
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:nrc:" + snippet);
                        if (retry == 0) {
                            continue;
                        }
                        break;
                    }
                    // An empty reply also just moves on, so two empty replies lead to the F1A0
                    // request.
                    if (resp1 == null || resp1.isEmpty()) {
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:empty");
                        continue;
                    }
                    if (isVinMissing(resp1)) {
                        notifyJS("STATUS:VIN_STUB_SKIP=22F802@" + ecu);
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:stub");
                        continue;
                    }
                    String respForHeader = resp1;
                    // A reply that holds a 62F802 start but no parsable value gets one re-read
                    // after flow control is set again. dur then spans both reads, because ts is
                    // not reset.
                    if (extractResponseValue(resp1) == null && hasFirstFrameResponse(compact) && compact.contains("62F802") && !hasEcuSessionReply(compact)) {
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:ff_only");
                        sendCommand("ATFCSH" + ecu + "\r", "OK", 300L);
                        sendCommand("ATFCSM1\r", "OK", 200L);
                        sleepMillis(40);
                        String resp2 = sendCommandAndRead(2800, "22F802\r");
                        mergeEcuIds(resp2);
                        respForHeader = resp2 != null && !resp2.isEmpty() ? resp2 : resp1;
                        compact = normalizeResponse(respForHeader);
                        dur = System.currentTimeMillis() - ts;
                    }
                    // updateVin runs even if the parse fails; success is judged only by
                    // extractResponseValue.
                    updateVin(respForHeader);
                    if (extractResponseValue(respForHeader) != null) {
                        updateActiveHeader(ecu);
                        try {
                            sendRawVin(respForHeader.trim());
                        } catch (Exception ignored) {
                        }
                        notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:ok17");
                        notifyJS("STATUS:VIN_LIGHT_OK=22F802@" + ecu);
                        return true;
                    }
                    String vinShort = compact.length() > 36 ? compact.substring(0, 36) : compact;
                    notifyJS("STATUS:DIAG=VIN_DID:22F802@" + ecu + ":" + dur + "ms:noparse:" + vinShort);
                }
                // These continues move on to the next ECU; if vin has become complete, that ECU's
                // first check returns true.
                if (!running2) {
                    continue;
                }
                if (vin != null && vin.length() == 17) {
                    continue;
                }
                long ts2 = System.currentTimeMillis();
                // Fallback request F1A0, sent once per ECU after both F802 attempts.
                String resp2 = sendCommandAndRead(2500, "22F1A0\r");
                long dur2 = System.currentTimeMillis() - ts2;
                mergeEcuIds(resp2);
                if (resp2 != null && !resp2.isEmpty() && !isVinMissing(resp2)) {
                    updateVin(resp2);
                    if (extractResponseValue(resp2) != null) {
                        updateActiveHeader(ecu);
                        try {
                            sendRawVin(resp2.trim());
                        } catch (Exception ignored) {
                        }
                        notifyJS("STATUS:DIAG=VIN_DID:22F1A0@" + ecu + ":" + dur2 + "ms:ok17");
                        notifyJS("STATUS:VIN_LIGHT_OK=22F1A0@" + ecu);
                        return true;
                    }
                }
                String s2 = resp2 == null ? "" : normalizeResponse(resp2);
                String vinShort2 = s2.length() > 36 ? s2.substring(0, 36) : s2;
                // The tail is labelled "nrc" when the compact reply contains a 7F22 negative
                // response, otherwise "noparse".
                notifyJS("STATUS:DIAG=VIN_DID:22F1A0@" + ecu + ":" + dur2 + "ms:" + (s2.contains("7F22") ? "nrc:" : "noparse:") + vinShort2);
            }
            notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_NO@" + reason);
        } catch (Exception e2) {
            Log.w("ECO_OBD", "dusen light VIN: " + e2.getMessage());
            notifyJS("STATUS:DIAG=PHASE:VIN_LIGHT_ERR@" + reason);
        } finally {
            initializing = false;
            try {
                initAdapter();
            } catch (Exception e5) {
            }
            notifyJS("STATUS:VIN_LIGHT_END=".concat(reason));
            if (wasRunning || sessionOpen) {
                running3 = true;
            }
        }
        // After a failed or interrupted read, the result still depends only on vin.
        return vin != null && vin.length() == 17;
    }

    /**
     * Performs at most one request cycle per call, then calls resetEcuSession and reports SPD_KMH,
     * SPD_DONE:FAIL or SPD_PENDING.
     */
    public final void pollSpeed() {
        String kmhStr = null;
        if (adapterInfo != null && !adapterInfo.isEmpty() && currentProtocol != null && !currentProtocol.isEmpty()) {
            boolean useSession = currentProtocol.startsWith("1003+");
            // A "1003+" prefix is removed from the request and sets useSession, for example
            // "1003+22B001" becomes "22B001\r".
            String pid = useSession ? currentProtocol.substring(5) + "\r" : currentProtocol + "\r";
            sendCommand("ATSH" + adapterInfo + "\r", "OK", 1000);
            if (useSession) {
                sendCommand("1003\r", "OK", 1800);
                sleepMillis(100);
            }
            String pidClean = pid.replace("\r", "").trim();
            // The DID part of the request is used as the lookup key, for example "22B001" becomes
            // "B001"; requests shorter than 6 characters are used whole.
            String k1 = pidClean.length() >= 6 ? pidClean.substring(2, 6) : pidClean;
            k1 = k1.toUpperCase();
            String r = sendCommand(pid, "62", 2800);
            kmhStr = null;
            if (!dpfHead.isEmpty() && !"auto".equals(dpfHead)) {
                // Flag 2 is Pattern.CASE_INSENSITIVE. The hex data after "62"+key is decoded with
                // the dpfHead format, and parseIntValue is the fallback.
                Matcher m = Pattern.compile("62" + k1 + "([0-9A-F]+)", 2).matcher(normalizeResponse(r));
                if (m.find()) {
                    Integer val = parseByteValue(m.group(1), dpfHead);
                    if (val != null) kmhStr = String.valueOf(val.intValue());
                }
            }
            if (kmhStr == null) {
                Integer val = parseIntValue(r, k1);
                kmhStr = val != null ? String.valueOf(val.intValue()) : null;
            }
        }
        if (kmhStr == null && !busy) {
            if (!busy) {
                // Four fixed headers come first, then headers derived from addresses in
                // lastResponse. LinkedHashSet keeps this order and drops duplicates.
                if (candidateEcus == null) {
                    LinkedHashSet cand = new LinkedHashSet<String>();
                    cand.add("7B3");
                    cand.add("7C6");
                    cand.add("7D4");
                    cand.add("7E0");
                    Iterator it = extractEcuAddresses(lastResponse).iterator();
                    while (it.hasNext()) { String h = (String) it.next(); String e = ecuHeaderFromReply(h); if (e != null) cand.add(e); }
                    candidateEcus = new ArrayList<String>(cand);
                    errorCount = 0;
                    attemptIndex = 0;
                }
                if (candidateEcus.isEmpty()) { busy = true; notifyJS("SPD_DONE:FAIL"); }
                else {
                    // Example: attemptIndex 5 gives di 2 ("22B002\r") with no session, because 5
                    // is odd.
                    String ecu = candidateEcus.get(errorCount);
                    int di = attemptIndex / 2;
                    boolean useSession = attemptIndex % 2 == 0;
                    if (di < BRAKE_DIAG_DIDS.length) {
                        String cmd = BRAKE_DIAG_DIDS[di];
                        sendCommand("ATSH" + ecu + "\r", "OK", 1000);
                        if (useSession) { sendCommand("1003\r", "OK", 1800); sleepMillis(100); }
                        String clean = cmd.replace("\r", "").trim();
                        String key = clean.length() >= 6 ? clean.substring(2, 6) : clean;
                        key = key.toUpperCase();
                        String r = sendCommand(cmd, "62", 2800);
                        if ("0100".equals(key)) {
                            Matcher m = Pattern.compile("62" + key + "([0-9A-F]+)", 2).matcher(normalizeResponse(r));
                            boolean done = false;
                            if (m.find()) { String data = m.group(1);
                                String[] fmts = { "d", "a", "ad", "be01", "le01" };
                                for (String fmt : fmts) { Integer val = parseByteValue(data, fmt); if (val != null) { kmhStr = reportSpeedSource(ecu, clean, useSession, fmt, val.intValue()); done = true; break; } }
                            }
                            if (!done) notifyJS("SPD_TRY:" + ecu + "/" + (useSession ? "1003+" : "") + clean + "\u2192NO");
                        } else {
                            // On a value, reportSpeedSource is called and its return becomes the
                            // reading reported below.
                            Integer val = parseIntValue(r, key);
                            if (val != null) { kmhStr = reportSpeedSource(ecu, clean, useSession, "auto", val.intValue()); }
                            else notifyJS("SPD_TRY:" + ecu + "/" + (useSession ? "1003+" : "") + clean + "\u2192NO");
                        }
                    }
                    attemptIndex++;
                    // After 12 steps the scan moves to the next ECU. Running past the last ECU
                    // sets busy, which ends the scan.
                    if (attemptIndex >= BRAKE_DIAG_DIDS.length * 2) {
                        errorCount++;
                        attemptIndex = 0;
                        if (errorCount >= candidateEcus.size()) { busy = true; notifyJS("SPD_DONE:FAIL"); }
                    }
                }
            }
        }
        // Runs on every poll, whether or not a request was sent.
        resetEcuSession();
        if (kmhStr != null && !kmhStr.isEmpty()) notifyJS("SPD_KMH:" + kmhStr);
        else if (busy) notifyJS("SPD_DONE:FAIL");
        else notifyJS("SPD_PENDING");
    }

    /**
     * Builds one colon-separated BRAKE_META message. An empty or null rx is replaced by
     * checkPidResponse(tx, raw), and raw is shortened to 240 characters by truncateText.
     */
    public final void notifyBrakeMeta(String tx, String rx, String sessionControl, String service, String did, String result, String raw) {
        String payload = "BRAKE_META:TX=" + tx +
            ":RX=" + (rx == null || rx.isEmpty() ? checkPidResponse(tx, raw) : rx) +
            ":SESSION=" + sessionControl +
            ":SERVICE=" + service +
            ":DID=" + did +
            ":RESULT=" + result +
            ":RAW=" + truncateText(240, raw);
        notifyJS(payload);
    }

    /**
     * A null or empty odometer read falls back to the given value, as does an empty odoHeader.
     */
    public final String resolveValue(String fallback) {
        if (odoHeader != null && !odoHeader.isEmpty()) {
            boolean needsSession = customSession != null && (customSession.startsWith("1003+") || customSession.startsWith("1001+1003+"));
            String val = readOdometerB002(odoHeader, needsSession);
            if (val != null && !val.isEmpty()) return val;
        }
        return fallback;
    }

    /**
     * While running3 is set, no 1003 session is opened here, even when one is requested. A parsed
     * value is rounded to one decimal, for example 7.46 becomes 74.6 ×10, then 75, then 7.5. On
     * success, header and request are stored in ecuHeader and extHeader, for example
     * "1003+22F401". A security-access refusal reports FE_NRC:33 and returns null. Otherwise at
     * most 32 hex characters of unparsed data are reported before FE_TRY, and null is returned.
     */
    public final String readFeValue(String header, String did, boolean startSession) {
        if (this.running3) startSession = false;
        boolean withSession = startSession;
        sendCommand("ATSH" + header + "\r", "OK", 1000);
        if (withSession) {
            sendCommand("1003\r", "OK", 1800);
            sleepMillis(100);
        }
        String clean = did.replace("\r", "").trim();
        String key = clean.length() >= 6 ? clean.substring(2, 6) : clean;
        key = key.toUpperCase();
        String raw = readExtendedResponse(did, 3800);
        if (isSecurityAccessDenied(raw)) { notifyJS("FE_NRC:33/" + header + "/" + clean); return null; }
        Double val = parseFloatResponse(raw, key);
        if (val != null) {
            this.ecuHeader = header;
            this.extHeader = (withSession ? "1003+" : "") + clean;
            notifyJS("FE_SRC:" + header + "/" + extHeader);
            double rounded = Math.round(val.doubleValue() * 10.0d) / 10.0d;
            return String.valueOf(rounded);
        }
        Matcher m = Pattern.compile("62" + key + "([0-9A-F]+)", 2).matcher(normalizeResponse(raw));
        if (m.find()) {
            String data = m.group(1);
            if (data.length() >= 4) notifyJS("FE_RAW:" + header + "/" + key + "/" + data.substring(0, Math.min(data.length(), 32)));
        }
        notifyJS("FE_TRY:" + header + "/" + (withSession ? "1003+" : "") + clean + "\u2192NO");
        return null;
    }

    public boolean probeFlag = false;

    public int stepCount = 0;

    public boolean stepFlag = false;

    public String lastMessage = "";

    public long lastEventTime = 0L;

    public final Object ecuLock = new Object();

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

        // BATCH hint
        if (bts.startsWith("__TANK__#")) {
            // The prefix "__TANK__#" is 9 characters, so "__TANK__#12" gives a hint of 12. A bad
            // number leaves batchCount at 0, and no hint is sent.
            try { batchCount = Integer.parseInt(bts.substring(9).trim()); } catch (Exception e) {}
        }
        if (batchCount > 0) notifyJS("TANK_HINT:" + batchCount);

        // ═══ STEP 1: remembered header ═══
        notifyJS("TANK_PLAN:1");
        // Step 1 needs both a remembered header and a remembered command. The command goes through
        // stripCanPrefix and gets a CR terminator.
        if (tankHeader != null && !tankHeader.isEmpty() && tankSourceRequest != null && !tankSourceRequest.isEmpty()) {
            boolean ext = tankSourceRequest.startsWith("1003+");
            String cmd = MainActivity.stripSessionPrefix(tankSourceRequest) + "\r";
            r = tryTankRead(tankHeader, cmd, ext);
        }
        notifyPlanResult("TANK", 1, r != null && !r.isEmpty());

        if (r == null || r.isEmpty()) {
            if (running3) {
                notifyJS("TANK_PLAN:2");
                // Step 2: compact tank PIDs on 7C6
                for (String cmd : MainActivity.ADDITIONAL_PIDS) {
                    if (r != null && !r.isEmpty()) break;
                    r = tryTankRead("7C6", cmd, false);
                }
                if (r == null || r.isEmpty()) {
                    r = queryMode22Extras("7C6");
                }
                notifyPlanResult("TANK", 2, r != null && !r.isEmpty());

                if (r == null || r.isEmpty()) {
                    // Step 3: BATCH
                    notifyJS("TANK_PLAN:3");
                    // At most two batch positions are tried per call. The loop ends early once
                    // nextTankCommand returns a value or marks the batch loaded, and
                    // pollRpmAndSpeed runs after each position while running3 holds.
                    if (!tankScanDone) {
                        for (int i = 0; i < 2 && r == null && !tankScanDone; i++) {
                            r = nextTankCommand();
                            if (running3) pollRpmAndSpeed();
                        }
                    }
                    notifyPlanResult("TANK", 3, r != null && !r.isEmpty());
                }
            } else {
                // ═══ STEP 2: extra PIDs on 7C6 ═══
                notifyJS("TANK_PLAN:2");
                r = queryMode22Extras("7C6");
                notifyPlanResult("TANK", 2, r != null && !r.isEmpty());

                if (r == null || r.isEmpty()) {
                    // ═══ STEP 3: BATCH (up to 2 positions at a time) ═══
                    notifyJS("TANK_PLAN:3");
                    if (!tankScanDone) {
                        for (int i = 0; i < 2 && r == null && !tankScanDone; i++) {
                            r = nextTankCommand();
                            if (running3) pollRpmAndSpeed();
                        }
                    }
                    notifyPlanResult("TANK", 3, r != null && !r.isEmpty());
                }

                if (r == null || r.isEmpty()) {
                    // Step 4: fallback header 7B3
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
        } else if (tankScanDone) {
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
        Set<String> seen = new LinkedHashSet<>();
        String[] lines = response.split("[\\r\\n]+");

        for (String ln : lines) {
            String clean = ln.trim().toUpperCase(Locale.US);
            if (clean.isEmpty()) continue;
            if (clean.equals("OK") || clean.contains("STOPPED")) continue;

            // Cut out the likely 3-hex CAN ID and gather every hex byte token after it into RAW.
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
                    // A single-digit token or a length of 8/08 after the CAN ID is skipped.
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
     * Reads only when a header is remembered and the remembered source is exactly 22B007 after
     * stripSessionPrefix. Otherwise it returns null without sending anything.
     */
    public final String readTripDistance() {
        if (tripSourceHeader == null || tripSourceHeader.isEmpty()) return null;
        String src = (tripSourceRequest == null) ? "" : tripSourceRequest;
        if (!"22B007".equals(stripSessionPrefix(src).toUpperCase())) return null;

        // First ATSH (and the session, if the remembered source had one), then one B007 request.
        boolean needPrefix = tripSourceRequest != null && (tripSourceRequest.startsWith("1003+") || tripSourceRequest.startsWith("1001+1003+"));
        // The header is set first because the session prefix and the read both go to the header
        // that is active at that moment.
        sendCommand("ATSH" + tripSourceHeader + "\r", "OK", 1000);
        if (needPrefix) applySessionPrefix(tripSourceRequest);
        String resp = readExtendedResponse("22B007\r", 3800);
        Double val = parseDoubleValue(resp, "B007");
        // Accepts 0 to 999 inclusive and rounds to two decimals: 12.3456 becomes 1234.56, then
        // 1235, then 12.35. The source is rewritten as "1003+22B007" or "22B007", so a
        // "1001+1003+" prefix collapses to "1003+".
        if (val != null && val >= 0 && val <= 999) {
            tripSourceRequest = (needPrefix ? "1003+" : "") + "22B007";
            notifyJS("TRIP_SRC:" + tripSourceHeader + "/" + tripSourceRequest);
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

        // Command format: "<header>;<DID>[;EXT]"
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
            Double val = decodePercentForPid(resp, pid);
            if (val != null && isPlausiblePercent(val)) {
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
        // TPMS commands run only once activated.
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

        // Passive CAN monitor through ATMA.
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
                // CR stops the ATMA monitor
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

        // ECU check with a 22F186 request.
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

        // Service 22 request to a whitelisted DID: "__TPMS_UDS22__#<ECU>#<DID>".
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
                        notifyComboStoppedOnce(ecu, did, "NRC31");
                    }
                    notifyJS(logPrefix + "NRC:" + nrcBlock + ":RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, statusLabel, rawShow);
                } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.isEmpty()) {
                    String status = (raw == null || clean.isEmpty()) ? "TIMEOUT" : "NODATA";
                    notifyComboStoppedOnce(ecu, did, status);
                    notifyJS(logPrefix + status + ":RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, status, rawShow);
                } else if (clean.contains("62" + did)) {
                    notifyJS(logPrefix + "OKRAW:RAW=" + rawShow);
                    notifyTpmsMeta(ecu, tx, "DEFAULT", "22", did, "POS", rawShow);
                } else {
                    notifyComboStoppedOnce(ecu, did, "EMPTY");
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
                        long timeout = Math.max(4000, Math.min(9000, getConfigInt(7000, "ecuPollTimeoutMs")));
                        mergeEcuIds(sendCommand("0100\r", "41 00", timeout));
                        if (hasDetectedEcu()) {
                            notifyEcuHeaders();
                            return;
                        }
                        // Wake the ECU with an RPM request and poll again
                        sendCommand("010C\r", "41 0C", 1800);
                        sleepMillis(250);
                        mergeEcuIds(sendCommand("0100\r", "41 00", timeout));
                    }
                }
                // Called even when the second probe still finds no ECU.
                notifyEcuHeaders();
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
            odoCandidates = new ArrayList<>(getRequestCanIds());
            feQueueIndex = 0;
            feRetryIndex = 0;
        }
        if (odoCandidates.isEmpty()) {
            odoDone = true;
            notifyJS("ODO_DONE:FAIL");
            return null;
        }
        String header = odoCandidates.get(feQueueIndex);
        // Each PID is tried twice: without the extended session and with it
        int step = feRetryIndex;
        int pidIndex = step / 2;
        boolean extended = step % 2 != 0;
        String result = null;
        if (pidIndex < EXTENDED_PIDS_ALT.length) {
            String pid = EXTENDED_PIDS_ALT[pidIndex];
            result = "22B002\r".equals(pid) && !extended ? readOdometerB002(header, false) : readOdometer(header, pid, extended);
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
            // The speed request (010D) must always be in the queue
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
                        String k = keys.get(tpmsRereadIndex % keys.size());
                        tpmsRereadIndex++;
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
        if (rangeEcuQueue == null) {
            rangeEcuQueue = new ArrayList<>(getRequestCanIds());
            rangeEcuIndex = 0;
            rangeRequestStep = 0;
        }
        if (rangeEcuQueue.isEmpty()) {
            rangeDone = true;
            notifyJS("RANGE_DONE:FAIL");
            return null;
        }

        String addr    = rangeEcuQueue.get(rangeEcuIndex);
        int    cmdSet  = rangeRequestStep / 2;
        boolean stdCan = (rangeRequestStep % 2 == 0);

        String ret = null;
        if (cmdSet < PID_REQUEST_COMMANDS.length)
            ret = tryRangeRead(addr, PID_REQUEST_COMMANDS[cmdSet], stdCan);

        rangeRequestStep++;
        if (rangeRequestStep >= PID_REQUEST_COMMANDS.length * 2) {
            rangeEcuIndex++;
            rangeRequestStep = 0;
            if (rangeEcuIndex >= rangeEcuQueue.size()) {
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
                        if (!tripScanDone) tpmsProfile = nextTripCommand();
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
                        if (!tripScanDone)
                            for (int i = 0; i < 12 && tpmsProfile == null && !tripScanDone; i++)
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
            if (tpmsProfile != null && !tpmsProfile.isEmpty() && tripSourceHeader != null && !tripSourceHeader.isEmpty()) {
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
            } else if (tripScanDone) {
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
        if (tripScanDone) return null;
        if (tripEcuQueue == null) {
            tripEcuQueue = new ArrayList<>(getRequestCanIds());
            tripEcuIndex = 0;
            tripRequestStep = 0;
        }
        if (tripEcuQueue.isEmpty()) {
            tripScanDone = true;
            notifyJS("TRIP_DONE:FAIL");
            return null;
        }

        String addr    = tripEcuQueue.get(tripEcuIndex);
        int    cmdSet  = tripRequestStep / 2;
        boolean stdCan = (tripRequestStep % 2 != 0);

        String ret = null;
        if (cmdSet < FUEL_PIDS.length)
            ret = tryTripRead(addr, FUEL_PIDS[cmdSet], stdCan);

        tripRequestStep++;
        if (tripRequestStep >= FUEL_PIDS.length * 2) {
            tripEcuIndex++;
            tripRequestStep = 0;
            if (tripEcuIndex >= tripEcuQueue.size()) {
                tripScanDone = true;
                notifyJS("TRIP_DONE:FAIL");
            }
        }
        return ret;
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
        w.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        MainActivityActionRunner runner = new MainActivityActionRunner(this, 3);
        runner.run();
        mainHandler.postDelayed(runner, 800);
    }

    /** Tries the next ECU/request pair of the tank flow; each request is tried twice per ECU. */
    public final String nextTankCommand() {
        if (tankScanDone) return null;
        if (tankEcuQueue == null) {
            tankEcuQueue = new ArrayList<>(getRequestCanIds());
            tankEcuIndex = 0;
            tankRequestStep = 0;
        }
        if (tankEcuQueue.isEmpty()) {
            tankScanDone = true;
            notifyJS("TANK_DONE:FAIL");
            return null;
        }

        String addr    = tankEcuQueue.get(tankEcuIndex);
        int    cmdSet  = tankRequestStep / 2;
        boolean stdCan = (tankRequestStep % 2 != 0);

        String ret = null;
        if (cmdSet < ADDITIONAL_PIDS.length)
            ret = tryTankRead(addr, ADDITIONAL_PIDS[cmdSet], stdCan);

        tankRequestStep++;
        if (tankRequestStep >= ADDITIONAL_PIDS.length * 2) {
            tankEcuIndex++;
            tankRequestStep = 0;
            if (tankEcuIndex >= tankEcuQueue.size()) {
                tankScanDone = true;
                notifyJS("TANK_DONE:FAIL");
            }
        }
        return ret;
    }

    public final boolean hasLocationPermission() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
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
        odoCandidates.add(0, addr); // The previous best source is tried first.
        feQueueIndex = 0;
        feRetryIndex = 0;
        odoDone  = false;

        if (tripEcuQueue == null) tripEcuQueue = new ArrayList<>(getRequestCanIds());
        tripEcuQueue.remove(addr);
        tripEcuQueue.add(0, addr); // The previous best source is tried first.
        tripEcuIndex = 0;
        tripRequestStep     = 0;
        tripScanDone  = false;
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
                mainHandler.post(new JsEvalRunnable(wv, js));
            }
        } catch (Exception e) {
            Log.w("ECO_OBD", "dispatchJsLifecycle: " + e);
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

    public final void reportOrReadVin() {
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

    // Returns a left-right mirrored copy of the bitmap.
    public static Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Rethrows any throwable unchecked; callers write "throw sneakyThrow(t)" so the compiler sees the exit.
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Raised by the connect flow while the adapter is initialised and the ECU is detected or linked.
    public volatile boolean protoDetecting = false;

    // Address of the adapter from the last connect attempt, or "" when there was none.
    public final String getLastDeviceAddress() {
        String address = clusterId;
        return address != null ? address : "";
    }

    // Drops the current link and runs the bridge's connect flow again for address.
    public final void connectToDevice(String address) {
        running2 = false;
        new AndroidBridge(this).connectBluetooth(address);
    }

    // Clears the remembered trip source and the trip candidate cursor, so the next trip request discovers it again.
    public final void resetPidState() {
        tripSourceHeader = "";
        tripSourceRequest = "";
        tripEcuQueue = null;
        tripEcuIndex = 0;
        tripRequestStep = 0;
        tripScanDone = false;
    }

    // True once lastResponse holds at least one ECU reply address (7E8..7EF).
    public final boolean hasDetectedEcu() {
        return !extractEcuAddresses(lastResponse).isEmpty();
    }
    // A VIN reply whose payload is only zeros, as an engine ECU without a stored VIN sends it:
    // 490201 followed by zeros, or 7E8 consecutive frames 21/22 of zeros. Expects compact text.
    public static boolean isEngineResponse(String s) {
        if (s == null || s.isEmpty()) return false;
        return Pattern.compile("4902010{4}|7E82[12]0{6}").matcher(s).find();
    }

    // Adapter error text, or a negative reply (7F) to service 09 or 22 other than NRC 78
    // (response pending). Expects compact uppercase text.
    public static boolean isReadRejected(String compact) {
        if (compact == null) return false;
        return compact.contains("NODATA") || compact.contains("UNABLE") || compact.contains("ERROR")
            || Pattern.compile("7F(09|22)(?!78)[0-9A-F]{2}").matcher(compact).find();
    }

    /** Both bounds are inclusive. */
    public static boolean isPlausiblePercent(double v) { return v >= 0.0 && v <= 100.0; }

    /** Same -40..125 band as the coolant readers; both bounds are inclusive. */
    public static boolean isPlausibleTemperature(double v) { return v >= -40 && v <= 125; }
}
