/*
 * Hosts a web app in a Capacitor bridge and runs the native side of an OBD diagnostic tool,
 * reporting results to the page as tagged strings sent through notifyJS. Lifecycle callbacks keep
 * the WebView alive while a diagnostic session runs, and they use lastActivityTime2 as a short
 * grace window after configuration changes. Permission results and activity results are routed by
 * request code, and each outcome is turned into a message for the page. runDiagnosticPlan tries
 * several header and DID plans in a fixed order until one yields a value, and it keeps its scan
 * position in fields so that repeated calls can resume the scan.
 */
package com.galletix.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import app.ocr.support.PickedImageTask;
import app.ocr.support.WebViewContextMenuListener;
import app.ocr.support.WebViewLongClickListener;
import app.ocr.support.bv;
import app.ocr.support.j1;
import app.ocr.support.mo;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Until this time, surface recovery is skipped (set after a configuration change).
    public volatile long lastActivityTime2 = 0L;
    /**
     * The standard Bluetooth Serial Port Profile service UUID, used for RFCOMM serial links such
     * as OBD adapters.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Headers that the discovery plan tries in order, each set with ATSH before its DIDs are read.
     */
    public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};
    /**
     * Service 22 requests used by discovery. Each ends in a carriage return because the adapter
     * treats that as the end of a command.
     */
    public static final String[] EXTENDED_PIDS_BASE =
            { "22B00A\r", "22B009\r", "22B00B\r" };
    /**
     * The wider request set shared by the J1979 plan, the fixed 7C6 plan and the incremental scan.
     * Its length sets the scan size per header: 5 requests times 2 modes gives 10 attempts.
     */
    public static final String[] EXTENDED_PIDS_WIDE =
            { "22B00A\r", "22B009\r", "22B00B\r", "22F401\r", "22F402\r" };

    public static final String[] EXTENDED_PIDS_ALT =
            { "22B002\r", "22E002\r", "22E003\r", "22A001\r",
                    "22F412\r", "22F410\r", "22F401\r" };
    public static final String[] DIAG_HEADERS_EXTRA =
            { "329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593" };

    /**
     * Cached header and request read by the fallback plan in runDiagnosticPlan. An extHeader
     * starting with "1003+" selects the extended mode for that read.
     */
    public volatile String ecuHeader = "";
    public volatile String extHeader = "";
    public bv backPressCallback;
    public volatile boolean adapterReady = false;

    public boolean gpsDialogShowing = false;
    public boolean btPermissionPending = false;

    public volatile String rawResponse = "";
    public String lastAddress = "";
    public String[] pendingPids = null;
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public int retryCount = 0;

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            resumeWebView();
            long last = lastActivityTime2;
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
                java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?:?\uba84\ucb06|PIN|\u8e30\ub34a\uc0c7|\u8084\ubdbe\ubc76)?[^0-9]{0,8}(\\d{15})").matcher(message);
                if (matcher.find()) {
                    pin = matcher.group(1);
                } else {
                    java.util.regex.Matcher fallback = java.util.regex.Pattern.compile("\\b(\\d{15})\\b").matcher(message);
                    if (fallback.find()) {
                        pin = fallback.group(1);
                    } else {
                        java.util.regex.Matcher extra = java.util.regex.Pattern.compile("(?:?\uba84\ucb06|PIN|\u8e30\ub34a\uc0c7|\u8084\ubdbe\ubc76)?[^0-9]{0,8}(\\d{6})").matcher(message);
                        if (extra.find()) {
                            pin = extra.group(1);
                        } else {
                            java.util.regex.Matcher smsMatcher = java.util.regex.Pattern.compile("\\b(\\d{6})\\b").matcher(message);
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
        lastActivityTime2 = System.currentTimeMillis() + 1500;
        try {
            android.webkit.WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.setVisibility(android.view.View.VISIBLE);
                wv.invalidate();
                wv.resumeTimers();
            }
        } catch (Exception e) {
            android.util.Log.w("ECO_OBD", "onConfigurationChanged light: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate, because the bridge is built there
        // and plugins added later would not be loaded.
        registerPlugin(com.bluetoothserial.plugin.BluetoothSerialPlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.webkit.WebView wv = getBridge() != null ? getBridge().getWebView() : null;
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
                if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(intentAction)) {
                    android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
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
                            forwardNotify(MainActivity.this, "BT_FOUND:" + jsonObject.toString());
                        } catch (Exception e) {
                            android.util.Log.e("ECO_OBD", "BT_FOUND error", e);
                        }
                    }
                } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intentAction)) {
                    forwardNotify(MainActivity.this, "BT_SCAN_DONE:" + discoveredDevices.toString());
                }
            }
        };
        android.content.IntentFilter btFilter = new android.content.IntentFilter();
        btFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(batteryReceiver, btFilter);
        // The null check keeps the SMS receiver from being registered twice.
        if (bluetoothReceiver == null) {
            int sdk = android.os.Build.VERSION.SDK_INT;
            bluetoothReceiver = new SmsRetrievedReceiver(this);
            android.content.IntentFilter smsFilter =
                new android.content.IntentFilter(
                    "com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            String smsSenderPermission =
                "com.google.android.gms.auth.api.phone.permission.SEND";
            // From API 33 onward the flag overload is used, and the receiver is exported so Play
            // services can deliver the broadcast. Passing the sender permission limits delivery to
            // senders that hold it.
            if (sdk >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bluetoothReceiver, smsFilter, smsSenderPermission, null,
                    android.content.Context.RECEIVER_EXPORTED);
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
        getOnBackPressedDispatcher().a(this, backPressCallback);
    }

    @Override
    public void onDestroy() {
        if (!isChangingConfigurations()) {
            dispatchJsLifecycle("onAppExit");
        }
        super.onDestroy();
        stopNativeLocationUpdates();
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
                watchdogTimer = new java.util.Timer();
                watchdogTimer.scheduleAtFixedRate(new WatchdogTask(this), 800, 1200);
            }
            if (heartbeatTimer == null && running2) {
                heartbeatTimer = new java.util.Timer();
                heartbeatTimer.scheduleAtFixedRate(
                    new HeartbeatTask(this), 5000, 20000);
            }
        }
        if (System.currentTimeMillis() >= lastActivityTime2) {
            dispatchJsLifecycle("onAppBackgroundPause");
            try {
                // Keep the WebView running while a diagnostic session is active.
                if (!running2) {
                    android.webkit.WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        wv.onPause();
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("ECO_OBD", "pauseWebViewForBackground: " + e.getMessage());
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1004) {
            gpsDialogShowing = false;
            if (mo.j(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                deliverNavLocationPermissionGranted();
                return;
            }
            notifyJS("GPS_FIX:ERR:PERMISSION_DENIED");
            // When j1.o0 returns true, only a toast is shown. Otherwise a different toast is shown
            // and the app settings screen is opened.
            if (j1.o0(this, "android.permission.ACCESS_FINE_LOCATION")) {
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
                    startVoiceInput();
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
        if (System.currentTimeMillis() >= lastActivityTime2) {
            recoverWebViewSurface();
        }
        attachBridge();

        if (backPressCallback != null) {
            backPressCallback.remove();
            backPressCallback = null;
        }
        backPressCallback = new BackPressHandler(this, true);
        getOnBackPressedDispatcher().a(this, backPressCallback);

        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            if (mo.j(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                ensureSpeechRecognizer();
            } else if (!ttsEnabled && !gpsDialogShowing && !btPermissionPending) {
                ttsEnabled = true;
                voiceListening = false;
                j1.n0(MainActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 1002);
            }
        }
    }

    /**
     * Marks an active diagnostic session. onPause reads it to choose between starting timers and
     * pausing the WebView.
     */
    public volatile boolean running2 = false;
    public volatile boolean running3 = false;
    public volatile String rangeDid = "";

    public volatile String feBuf = "";

    /**
     * Scan state for plan 3 of runDiagnosticPlan. These fields persist between calls so each call
     * continues where the last one stopped.
     */
    public ArrayList candidateProfiles = null;
    public int profileIndex = 0;

    public Timer watchdogTimer = null;
    public Timer heartbeatTimer = null;
    public int scanIndex = 0;
    /**
     * Set once every candidate header has been scanned, or when there are none. After that, later
     * calls skip the scan and finish with FE_DONE:FAIL unless an earlier plan succeeds.
     */
    public boolean inVinRound = false;

    public long lastSpeechTime = 0L;

    public volatile boolean voiceListening = false;
    public SpeechRecognizer speechRecognizer = null;

    public boolean ttsEnabled = false;
    public TextToSpeech tts = null;

    public volatile boolean barcodeBusy = false;

    public final Object locationLock = new Object();
    public String pendingCommand = null;

    /**
     * Collects discovered Bluetooth devices as JSON objects with name, address and id.
     */
    public JSONArray discoveredDevices = new JSONArray();

    public Thread readerThread = null;
    public BroadcastReceiver batteryReceiver = null;
    public BroadcastReceiver bluetoothReceiver = null;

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
                        found[0] = String.format(java.util.Locale.US, "%.1f", battV);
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
        l4: {
            if (feResult != null && !feResult.isEmpty()) break l4;
            if (command == null || !command.contains("#")) break l4;

            int sepIdx = command.indexOf('#');
            if (sepIdx < 0) break l4;

            String specs = command.substring(sepIdx + 1).trim();
            if (specs.isEmpty()) break l4;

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
                if (feResult != null && !feResult.isEmpty()) break l4;
            }
        }

        if (feResult == null || feResult.isEmpty()) {
            notifyJS("FE_PLAN:1");
            if (ecuHeader != null && !ecuHeader.isEmpty() &&
                    extHeader != null && !extHeader.isEmpty()) {
                // The "1003+" prefix on the cached request selects the extended mode. The request
                // passes through stripCanPrefix and gets a carriage return before it is sent.
                boolean can3Be4 = extHeader.startsWith("1003+");
                String battCmd = stripCanPrefix(extHeader) + "\r";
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
                        candidateProfiles = new java.util.ArrayList(getRequestCanIds());
                        profileIndex = 0;
                        scanIndex = 0;
                    }
                    if (candidateProfiles.isEmpty()) {
                        inVinRound = true;
                        notifyJS("FE_DONE:FAIL");
                    } else {
                        String head = (String) candidateProfiles.get(profileIndex);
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
                                notifyJS("FE_DONE:FAIL");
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


}
