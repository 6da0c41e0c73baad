/*
 * Exposes the host activity to page JavaScript. Each @JavascriptInterface method is called on the
 * WebView's bridge thread, not the UI thread, so UI, clipboard, TTS and map work is posted with
 * runOnUiThread, while Bluetooth connects, geocoding, PIN calls and shot capture run on new
 * threads and HTTP calls on owner.commandExecutor. Most results return through
 * MainActivity.relayNotify status strings or a named page callback via JsCallbackTask rather than
 * as return values. The OBD connect path shares owner.pendingLock, appResumed and
 * connectionGeneration with cancelObdConnect: each connect takes a new generation as its token,
 * and a worker whose token no longer matches stops silently.
 */
package com.galletix.obd;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.ocr.support.JsCallbackTask;
import app.ocr.support.MainActivityActionRunner;
import app.ocr.support.TtsInitListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// WebView JavaScript 브릿지
class AndroidBridge {
    /**
     * Activity whose fields hold the connection, TTS, command queue and shot state; the bridge
     * methods read and write them through this reference.
     */
    final MainActivity owner;

    public AndroidBridge(MainActivity activity) {
        this.owner = activity;
    }

    /**
     * Connects with no profile override, so a null override reaches parseProfileOverride.
     */
    @JavascriptInterface
    public void connectBluetooth(String address) {
        connectBluetoothInternal(address, null);
    }

    @JavascriptInterface
    public void connectBluetoothWithProfile(String address, String profileJson) {
        connectBluetoothInternal(address, profileJson);
    }

    /**
     * Screens out duplicate or stale connects under owner.pendingLock, takes a fresh
     * connectionGeneration as its token, then does the slow work on a new thread. The worker
     * rechecks the token after each blocking step and returns without any message once a newer
     * connect or cancelObdConnect has bumped the generation.
     */
    private void connectBluetoothInternal(final String address, final String profileOverrideJson) {
        final int connectToken;
        // Inside this lock appResumed marks a connect still in flight; it is set below and cleared
        // by the worker's finally.
        synchronized (owner.pendingLock) {
            // 중복 connect: 같은 주소로 핸드셰이크 진행 중이거나 링크가 살아 있으면 무시한다.
            if (owner.appResumed) {
                // A second request for the address already being connected only reports
                // CONNECT_BUSY; equalsIgnoreCase lets the MAC differ in case.
                if (address != null && address.equalsIgnoreCase(owner.clusterId)) {
                    Log.d("", "connect skip \u2014 already in progress: " + address);
                    MainActivity.relayNotify(owner, "STATUS:CONNECT_BUSY");
                    return;
                }
                Log.w("", "connect cancel stale \u2014 switch " + owner.clusterId + "" + address);
                // A request for another address abandons the in-flight one: bumping the generation
                // makes that worker's token checks fail, so it stops at its next check.
                owner.connectionGeneration++;
                owner.resetSession();
                owner.appResumed = false;
                MainActivity.relayNotify(owner, "STATUS:STALE_CONNECT_CANCEL");
            }
            // Already running to this same address: a live socket means there is nothing to do,
            // while a dead one falls through to a fresh connect after the old session is marked
            // stopped and cancelled.
            if (owner.running2 && address != null && address.equalsIgnoreCase(owner.clusterId)) {
                boolean healthy = false;
                try {
                    // Any exception from the socket check leaves healthy false, so the connect is
                    // retried.
                    if (owner.btSocket != null && owner.btSocket.isConnected()) healthy = true;
                } catch (Exception ignored) {}
                if (healthy) {
                    Log.d("", "connect skip \u2014 session active: " + address);
                    MainActivity.relayNotify(owner, "STATUS:ALREADY_CONNECTED");
                    return;
                }
                Log.w("", "connect retry \u2014 socket down: " + address);
                owner.running2 = false;
                owner.sessionOpen = false;
                owner.cancelled = true;
            }
            // Both are set while the lock is still held, so a connect arriving during the worker's
            // run sees one in flight; the token is the incremented value, e.g. generation 4
            // becomes token 5.
            owner.appResumed = true;
            connectToken = ++owner.connectionGeneration;
        }
        new Thread(() -> {
            try {
                // clusterId is written before any token check, so the duplicate check in a
                // concurrent call already compares against this address.
                owner.clusterId = address;
                owner.sessionOpen = false;
                owner.ecuRetrying = false;

                // The override JSON, or null, decides owner.config, which getConfigString and
                // getConfigInt read later in this run.
                owner.config = MainActivity.parseProfileOverride(owner, profileOverrideJson);

                String profileLog = "OBD profile ATST=" + owner.getConfigString("62") + "";
                boolean vinFlowControl;
                try {
                    // vinFlowControl is false only when the config explicitly holds false; a
                    // missing config, missing key or unreadable value gives true. Here it only
                    // goes into the log line.
                    vinFlowControl = owner.config == null || !owner.config.has("vinFlowControl")
                            || owner.config.getBoolean("vinFlowControl");
                } catch (Exception e) {
                    vinFlowControl = true;
                }
                Log.d("", profileLog + vinFlowControl);

                // The previous session is cleared before the token check, so a cancel arriving
                // during the reset is still noticed right after it.
                owner.resetSession();
                if (connectToken != owner.connectionGeneration) return;

                // Per-connect state starts fresh: retry level back to 1, cancel flag cleared, last
                // response emptied.
                owner.retryLevel = 1; owner.cancelled = false; owner.lastResponse = "";

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // These early returns skip the catch, so no reset runs here, but the finally still
                // clears appResumed for this token.
                if (btAdapter == null) { MainActivity.relayNotify(owner, "ERROR:no-bluetooth"); return; }
                if (!btAdapter.isEnabled()) { MainActivity.relayNotify(owner, "ERROR:bluetooth-disabled"); return; }
                BluetoothDevice device = btAdapter.getRemoteDevice(address);

                // Discovery is stopped before connecting because a running inquiry slows Bluetooth
                // connects; the 350 ms pause follows, and the token is checked again since a
                // cancel may have arrived meanwhile.
                if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
                try { Thread.sleep(350); } catch (InterruptedException ignored) {}
                if (connectToken != owner.connectionGeneration) return;

                // The raw bond state goes to the page first; any state but BOND_BONDED ends the
                // attempt, e.g. BOND_NONE (10) is reported as
                // ERROR:spp-connect-failed:not-paired-bond=10 through the catch below.
                int nativeBond = device.getBondState();
                MainActivity.relayNotify(owner, "STATUS:BOND:" + nativeBond);

                // 페어링되지 않은 기기는 시스템 PIN 다이얼로그를 띄우지 않고 즉시 실패 처리한다.
                if (nativeBond != BluetoothDevice.BOND_BONDED) {
                    MainActivity.relayNotify(owner, "STATUS:NOT_PAIRED");
                    throw new Exception("spp-connect-failed:not-paired-bond=" + nativeBond);
                }

                // --- SPP 직접 연결 ---
                boolean connected = MainActivity.connectSpp(owner, device, connectToken);
                // lastError is captured before the token check; only a failed connect uses it.
                Throwable lastErr = owner.lastError;
                if (connectToken != owner.connectionGeneration) return;

                if (!connected) {
                    // The failure text is flattened for the colon-separated message format:
                    // newlines become spaces, colons become hyphens, and it is cut to 80
                    // characters, e.g. "read failed: ret -1" becomes spp-connect-failed:read
                    // failed- ret -1.
                    String reason = lastErr != null && lastErr.getMessage() != null
                            ? lastErr.getMessage().replace('\n', ' ').replace(':', '-')
                            : "unknown";
                    if (reason.length() > 80) reason = reason.substring(0, 80);
                    throw new Exception("spp-connect-failed:" + reason);
                }

                // Streams are taken only after a successful connect, and running2 goes true before
                // the service and reader start, marking the link as up for isObdLinkUp, requestVin
                // and the duplicate check.
                owner.btInput = owner.btSocket.getInputStream();
                owner.btOutput = owner.btSocket.getOutputStream();
                owner.running2 = true;
                MainActivity.startConnectionService(owner);
                MainActivity.relayNotify(owner, "CONNECTED:" + address);

                // --- Reader Thread ---
                MainActivity.startReaderThread(owner);

                // --- ELM327 Init ---
                int initTime = owner.getConfigInt(2800, "elmInitTimeoutMs");
                // ELM 초기화와 ECU 탐지 동안 protoDetecting 을 켜 둔다.
                owner.protoDetecting = true;
                owner.lastLiveStatusTime = 0L;
                String detected;
                try {
                    // A return taken inside this try still runs the finally, so protoDetecting
                    // never stays set when the worker abandons a stale connect.
                    MainActivity.initElm327(owner, initTime);
                    if (connectToken != owner.connectionGeneration) return;
                    MainActivity.relayNotify(owner, "STATUS:PROTO_DETECT");
                    detected = owner.detectEcu();
                } finally {
                    owner.protoDetecting = false;
                }
                // An empty detection result means no ECU answered; recoverFromBusFault's result
                // then decides readiness.
                boolean ecuReady = !detected.isEmpty();
                if (detected.isEmpty()) {
                    // ECU 미응답 — 버스 복구 시도
                    MainActivity.relayNotify(owner, "ECU:NOT_CONNECTED");
                    owner.protoDetecting = true;
                    try {
                        ecuReady = owner.recoverFromBusFault();
                    } finally {
                        owner.protoDetecting = false;
                    }
                } else {
                    // sessionOpen is set only on this branch, before onEcuLink runs with the
                    // detected string.
                    owner.sessionOpen = true;
                    owner.protoDetecting = true;
                    try {
                        owner.onEcuLink(detected);
                    } finally {
                        owner.protoDetecting = false;
                    }
                }
                // Without an ECU the adapter is still initialised and polling started if idle; the
                // connect still ends with INIT_DONE.
                if (!ecuReady) {
                    owner.initAdapter();
                    MainActivity.startPollingIfIdle(owner);
                }

                if (connectToken != owner.connectionGeneration) return;
                MainActivity.relayNotify(owner, "INIT_DONE");

                // Only an unset lastPollTime is moved 30 s into the future, e.g. at time T it
                // becomes T + 30000 ms; an existing value is kept.
                if (owner.lastPollTime <= 0) {
                    owner.lastPollTime = System.currentTimeMillis() + 30_000L;
                }

                // BT 링크 상태를 15초 주기로 점검한다.
                (owner.pollTimer = new Timer()).scheduleAtFixedRate(new LinkCheckTask(owner), 15000L, 15000L);

                // The VIN probe gets its own thread and receives the token, so this worker ends
                // here while the probe runs on.
                new Thread(() -> MainActivity.runVinProbe(owner, connectToken)).start();

            } catch (Exception e) {
                // A failure from a connect already superseded is dropped with no message and no
                // reset, so it cannot tear down the newer session.
                if (connectToken != owner.connectionGeneration) return;
                Log.e("", "connectBluetooth error", e);
                String msg = (e.getMessage() != null) ? e.getMessage() : "unknown";
                if (msg.contains("spp-connect-failed")) {
                    MainActivity.relayNotify(owner, "ERROR:" + msg);
                } else {
                    MainActivity.relayNotify(owner, "ERROR:" + msg);
                }
                // Any other failure marks the link down and resets the session after reporting
                // ERROR with the exception text, or "unknown" when it has none.
                owner.running2 = false;
                owner.resetSession();
            } finally {
                // The in-flight flag is cleared only if no newer connect has taken over, so a
                // newer run keeps its flag; this also runs after every early return above.
                synchronized (owner.pendingLock) {
                    if (connectToken == owner.connectionGeneration) owner.appResumed = false;
                }
            }
        }).start();
    }

    /**
     * Clears the session flags and resets; unlike cancelObdConnect it leaves connectionGeneration
     * and appResumed alone, and it always reports DISCONNECTED.
     */
    @JavascriptInterface
    public void disconnect() {
        owner.running2 = false; owner.sessionOpen = false; owner.ecuRetrying = false;
        owner.resetSession();
        MainActivity.relayNotify(owner, "DISCONNECTED");
    }

    /**
     * True only when running2 is set and the socket reports connected; if the socket check throws,
     * running2 alone decides.
     */
    @JavascriptInterface
    public boolean isObdLinkUp() {
        try {
            if (!owner.running2) return false;
            BluetoothSocket sock = owner.btSocket;
            return sock != null && sock.isConnected();
        } catch (Exception e) {
            return owner.running2;
        }
    }

    /**
     * Only logs the MAC it is asked to keep; no bond is removed.
     */
    @JavascriptInterface
    public void forgetStaleObdBonds(String keepMac) {
        Log.d("", "forgetStaleObdBonds noop keep=" + keepMac);
    }

    /**
     * Nothing happens, not even a message, when no connect is in flight and no link is running.
     * Otherwise the generation bump makes any connect worker stop at its next token check, and the
     * state is reset under the same lock the connect path uses.
     */
    @JavascriptInterface
    public void cancelObdConnect() {
        synchronized (owner.pendingLock) {
            if (!owner.appResumed && !owner.running2) return;
            owner.connectionGeneration++;
            owner.appResumed = false;
            owner.running2 = false;
            owner.sessionOpen = false;
            owner.resetSession();
        }
        MainActivity.relayNotify(owner, "STATUS:CONNECT_CANCELLED");
    }

    @JavascriptInterface
    public void startLocationUpdates() {
        owner.runOnUiThread(() -> MainActivity.startLocationUpdates(owner));
    }

    @JavascriptInterface
    public void stopLocationUpdates() {
        owner.runOnUiThread(() -> MainActivity.stopLocationUpdates(owner));
    }

    /**
     * Geocoding blocks, so it runs on its own thread; the reply comes back as
     * GEOCODE_DONG:key:name, the key letting the page match replies to requests.
     */
    @JavascriptInterface
    public void geocodeDong(double lat, double lon, String key) {
        new Thread(() -> lookupDong(key, lat, lon)).start();
    }

    /**
     * Tries up to three times while a geocoder is present, asking for five addresses and
     * formatting them with formatRegionName. A null, empty or "--"-prefixed result counts as none
     * and the next attempt runs. NaN coordinates skip the lookup, and the reply is sent in every
     * case, with an empty name when nothing was found.
     */
    private void lookupDong(String key, double lat, double lon) {
        if (key != null && !key.startsWith("start:")) {
            key.startsWith("end:");
        }
        String dong = "";
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            for (int attempt = 0; attempt < 3 && Geocoder.isPresent(); attempt++) {
                try {
                    List<Address> found = new Geocoder(owner, Locale.KOREA).getFromLocation(lat, lon, 5);
                    if (found != null && !found.isEmpty()) {
                        String formatted = MainActivity.formatRegionName(found);
                        if (formatted != null && !formatted.isEmpty() && !formatted.startsWith("--")) {
                            dong = formatted;
                            break;
                        }
                    }
                } catch (IOException e) {
                    // IO errors back off longer each time: 400, 800, then 1200 ms; any other
                    // exception stops the retries.
                    Log.w("", "geocode IO retry " + attempt + ": " + e.getMessage());
                    MainActivity.sleepMillis((attempt + 1) * 400);
                } catch (Exception e) {
                    Log.e("", "lookupPlaceFromCoords error", e);
                    break;
                }
            }
        }
        // A null key appears as "null" in the message through string concatenation.
        MainActivity.relayNotify(owner, "GEOCODE_DONG:" + key + ":" + dong);
    }

    @JavascriptInterface
    public void openMapPlace(double lat, double lon, String label) {
        owner.runOnUiThread(() -> showMapPlace(lat, lon, label));
    }

    /**
     * Opens the place first in one map app by its package, then, if that app is installed, the
     * same URI without a package; if both fail, the same two steps run for a second map app with
     * its own URI scheme. Only when all fail does the install-needed toast show. NaN coordinates
     * give a toast and no intent.
     */
    private void showMapPlace(double lat, double lon, String label) {
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            // The label passes through trimOrDefault with an empty default and is URI-encoded
            // before it goes into the query.
            String naverUri = "nmap://place?lat=" + lat + "&lng=" + lon + "&name="
                    + Uri.encode(MainActivity.trimOrDefault(label, ""));
            Intent naver = new Intent("android.intent.action.VIEW", Uri.parse(naverUri));
            naver.setPackage("com.nhn.android.nmap");
            if (!owner.launchMapIntent(naver) && (!owner.isPackageInstalled("com.nhn.android.nmap")
                    || !owner.launchMapIntent(new Intent("android.intent.action.VIEW", Uri.parse(naverUri))))) {
                String kakaoUri = "kakaomap://look?p=" + lat + "," + lon;
                Intent kakao = new Intent("android.intent.action.VIEW", Uri.parse(kakaoUri));
                kakao.setPackage("net.daum.android.map");
                if (!owner.launchMapIntent(kakao) && (!owner.isPackageInstalled("net.daum.android.map")
                        || !owner.launchMapIntent(new Intent("android.intent.action.VIEW", Uri.parse(kakaoUri))))) {
                    Toast.makeText(owner,
                            "\ub124\uc774\ubc84\uc9c0\ub3c4 \ub610\ub294 \uce74\uce74\uc624\ub9f5 \uc571\uc774 \ud544\uc694\ud569\ub2c8\ub2e4",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        }
        Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
    }

    /**
     * Both ends and both labels go unchanged to owner.openRouteInMap on the UI thread.
     */
    @JavascriptInterface
    public void openMapRoute(double sLat, double sLon, double dLat, double dLon, String sLabel, String dLabel) {
        owner.runOnUiThread(() -> {
            owner.openRouteInMap(sLat, sLon, dLat, dLon, sLabel, dLabel);
        });
    }

    @JavascriptInterface
    public void openMapTrajectory(String trajectoryJson) {
        owner.runOnUiThread(() -> showMapTrajectory(trajectoryJson));
    }

    /**
     * Expects a JSON array of [lat, lon] arrays and uses only its first and last points, e.g.
     * [[37.5,127.0],[37.6,127.1],[37.7,127.2]] routes from 37.5,127.0 to 37.7,127.2. Exactly two
     * points open the route directly; three or more do so only when either map app is installed,
     * otherwise a toast asks for one. Fewer than two points, a parse error or blank input give a
     * toast.
     */
    private void showMapTrajectory(String trajectoryJson) {
        if (trajectoryJson != null && !trajectoryJson.trim().isEmpty()) {
            try {
                JSONArray points = new JSONArray(trajectoryJson);
                if (points.length() < 2) {
                    Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                double startLat = points.getJSONArray(0).getDouble(0);
                double startLon = points.getJSONArray(0).getDouble(1);
                int last = points.length() - 1;
                double endLat = points.getJSONArray(last).getDouble(0);
                double endLon = points.getJSONArray(last).getDouble(1);
                if (points.length() <= 2) {
                    owner.openRouteInMap(startLat, startLon, endLat, endLon, "", "");
                    return;
                }
                if (owner.isPackageInstalled("com.nhn.android.nmap")) {
                    owner.openRouteInMap(startLat, startLon, endLat, endLon, "", "");
                    return;
                }
                if (owner.isPackageInstalled("net.daum.android.map")) {
                    owner.openRouteInMap(startLat, startLon, endLat, endLon, "", "");
                    return;
                }
                Toast.makeText(owner,
                        "\ub124\uc774\ubc84\uc9c0\ub3c4 \ub610\ub294 \uce74\uce74\uc624\ub9f5 \uc571\uc774 \ud544\uc694\ud569\ub2c8\ub2e4",
                        Toast.LENGTH_SHORT).show();
                return;
            } catch (Exception e) {
                Log.e("", "openMapTrajectoryNative error", e);
                Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void startVoiceInput() {
        owner.runOnUiThread(() -> MainActivity.requestVoiceInput(owner));
    }

    /**
     * The duration is clamped to 40..2000 ms, e.g. 10 becomes 40 and 5000 becomes 2000; API 26 and
     * later use a one-shot effect at default amplitude, older versions the plain duration
     * overload.
     */
    @JavascriptInterface
    public void vibrateMs(int ms) {
        owner.runOnUiThread(() -> {
            try {
                Vibrator vib = (Vibrator) owner.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null && vib.hasVibrator()) {
                    int duration = Math.max(40, Math.min(ms, 2000));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vib.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                        return;
                    }
                    vib.vibrate(duration);
                }
            } catch (Exception ignored) {}
        });
    }

    @JavascriptInterface
    public void cancelVibrate() {
        owner.runOnUiThread(() -> {
            try {
                Vibrator vib = (Vibrator) owner.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) vib.cancel();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Returns whether the clip was set. Only the last 60,000 characters are kept, e.g. a
     * 70,000-character text loses its first 10,000.
     */
    @JavascriptInterface
    public boolean copyText(String text) {
        if (text == null || text.isEmpty()) return false;
        // 클립보드에는 마지막 60,000자만 복사한다.
        if (text.length() > 60_000) text = text.substring(text.length() - 60_000);
        final String finalText = text;
        // Off the main thread the copy is posted and awaited for at most 2 s; if it has not run by
        // then, false is returned even if it completes later. On the main thread it runs inline,
        // since waiting there would block the very thread the posted task needs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AtomicBoolean copyOk = new AtomicBoolean(false);
            CountDownLatch copyLatch = new CountDownLatch(1);
            owner.runOnUiThread(() -> {
                try {
                    ClipboardManager cm = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("", finalText));
                        copyOk.set(true);
                    }
                } catch (Exception e) {
                    Log.e("", "copyText error", e);
                } finally {
                    copyLatch.countDown();
                }
            });
            try { copyLatch.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            return copyOk.get();
        }
        try {
            ClipboardManager cm0 = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm0 != null) {
                cm0.setPrimaryClip(ClipData.newPlainText("", finalText));
                return true;
            }
        } catch (Exception e0) {
            Log.e("", "copyText error", e0);
            return false;
        }
        return false;
    }

    /**
     * Returns the first clip item coerced to text, or an empty string when there is none or on
     * error. The thread rule matches copyText: inline on the main thread, otherwise posted and
     * awaited up to 2 s, returning whatever the holder has by then.
     */
    @JavascriptInterface
    public String getClipboardText() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ClipboardManager cm = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() >= 1) {
                        CharSequence seq = clip.getItemAt(0).coerceToText(owner);
                        if (seq != null) return seq.toString();
                    }
                }
                return "";
            }
            String[] holder = {""};
            CountDownLatch latch = new CountDownLatch(1);
            owner.runOnUiThread(() -> {
                try {
                    ClipboardManager cm = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        ClipData clip = cm.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            CharSequence seq = clip.getItemAt(0).coerceToText(owner);
                            holder[0] = seq != null ? seq.toString() : "";
                        }
                    }
                } catch (Exception e) {
                    Log.e("", "getClipboardText error", e);
                } finally {
                    latch.countDown();
                }
            });
            try { latch.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            String result = holder[0];
            return result != null ? result : "";
        } catch (Exception e) {
            Log.e("", "getClipboardText error", e);
            return "";
        }
    }

    /**
     * The stop is posted to the UI thread; with no engine created yet it does nothing.
     */
    @JavascriptInterface
    public void stopTts() {
        owner.runOnUiThread(() -> {
            TextToSpeech tts = owner.tts;
            if (tts != null) {
                try { tts.stop(); } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void requestPermissions() {
        owner.runOnUiThread(() -> MainActivity.requestBluetoothPermissions(owner));
    }

    /**
     * Android 12 and later need both runtime Bluetooth permissions granted; earlier versions
     * report true because those permissions are granted at install time.
     */
    @JavascriptInterface
    public boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return owner.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && owner.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Replaces owner.discoveredDevices with an empty array and restarts discovery if one is
     * running. Without an adapter, with Bluetooth off or on an error, BT_SCAN_DONE:[] is sent at
     * once so the page is not left waiting for a scan that never began.
     */
    @JavascriptInterface
    public void startScan() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                MainActivity.relayNotify(owner, "BT_SCAN_DONE:[]");
                return;
            }
            owner.discoveredDevices = new JSONArray();
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            adapter.startDiscovery();
            MainActivity.relayNotify(owner, "BT_SCAN_START");
        } catch (Exception e) {
            Log.e("", "startScan error", e);
            MainActivity.relayNotify(owner, "BT_SCAN_DONE:[]");
        }
    }

    /**
     * Builds a JSON array of bonded devices, each with its name ("Unknown" when the device has
     * none) and address; any failure yields "[]".
     */
    @JavascriptInterface
    public String getPairedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return "[]";
            java.util.Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            JSONArray arr = new JSONArray();
            for (BluetoothDevice d : bonded) {
                JSONObject o = new JSONObject();
                o.put("name", d.getName() != null ? d.getName() : "Unknown");
                o.put("", d.getAddress());
                o.put("address", d.getAddress());
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) {
            Log.e("", "getPairedDevices error", e);
            return "[]";
        }
    }

    /**
     * Profiles are keyed by the upper-cased MAC, matching saveMacProfile, so lookups ignore the
     * case the page uses; a missing entry or failed read gives an empty string.
     */
    @JavascriptInterface
    public String getMacProfile(String macAddress) {
        if (macAddress == null) return "";
        try {
            return owner.getSharedPreferences("eco_obd_mac_profiles", Context.MODE_PRIVATE)
                    .getString(macAddress.toUpperCase(), "");
        } catch (Exception e) { return ""; }
    }

    /** 모든 MAC 프로파일을 JSON 객체 문자열로 반환 */
    @JavascriptInterface
    public String getAllMacProfiles() {
        // Each value is turned into a string with String.valueOf before it goes into the object.
        try {
            java.util.Map<String, ?> all = owner.getSharedPreferences(
                    "eco_obd_mac_profiles", Context.MODE_PRIVATE).getAll();
            JSONObject obj = new JSONObject();
            for (java.util.Map.Entry<String, ?> e : all.entrySet())
                obj.put(e.getKey(), String.valueOf(e.getValue()));
            return obj.toString();
        } catch (Exception e) {
            Log.e("", "getAllMacProfiles error", e);
            return "{}";
        }
    }

    /**
     * Writes with apply(), so the save is queued and the method returns before it reaches storage;
     * a null MAC or profile is ignored.
     */
    @JavascriptInterface
    public void saveMacProfile(String macAddress, String profileJson) {
        if (macAddress == null || profileJson == null) return;
        try {
            owner.getSharedPreferences("eco_obd_mac_profiles", Context.MODE_PRIVATE)
                    .edit().putString(macAddress.toUpperCase(), profileJson).apply();
            Log.d("", "MAC profile saved: " + macAddress + " ??" + profileJson);
        } catch (Exception e) { Log.e("", "saveMacProfile error", e); }
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True only when an active network exists and has Wi-Fi transport; no manager, no network or
     * any exception gives false.
     */
    @JavascriptInterface
    public boolean isWifiOrHotspotOn() {
        try {
            ConnectivityManager cm = (ConnectivityManager) owner.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void openLocationSettings() {
        owner.runOnUiThread(new MainActivityActionRunner(owner, 10));
    }
    @JavascriptInterface public boolean hasLocationPermission() {
        return owner.hasLocationPermission();
    }
    @JavascriptInterface public void requestLocationPermission() {
        owner.runOnUiThread(() -> MainActivity.requestLocationPermission(owner));
    }
    @JavascriptInterface public void requestLocationFix() {
        owner.runOnUiThread(() -> MainActivity.requestLocationFix(owner));
    }
    @JavascriptInterface
    public void pushBootLocation() {
        owner.runOnUiThread(() -> MainActivity.forwardLastKnownForNav(owner));
    }
    /**
     * The one-argument form passes an empty device id.
     */
    @JavascriptInterface public void requestSharePin(String phone) { requestSharePin(phone, ""); }
    /**
     * PIN requests and checks run on new threads, so the bridge call returns at once.
     */
    @JavascriptInterface public void requestSharePin(String phone, String deviceId) {
        new Thread(() -> MainActivity.requestSharePin(owner, phone, deviceId)).start();
    }
    @JavascriptInterface public void verifySharePin(String pin, String phone) {
        new Thread(() -> MainActivity.verifySharePin(owner, phone, pin)).start();
    }
    /**
     * A session holds only when the device id stored for this phone equals the current Android id
     * and a token is stored. The server then decides, and a null verdict from
     * checkShareSessionOnServer counts as valid; any exception gives false.
     */
    @JavascriptInterface
    public boolean checkShareSession(String phone) {
        try {
            String p = (phone == null) ? "" : phone.replaceAll("", "");
            if (p.isEmpty()) return false;
            String android_id = owner.getAndroidId();
            String savedDev = owner.getSharedPreferences("eco_share_auth", Context.MODE_PRIVATE)
                    .getString("session_" + p, "");
            String sessionToken = owner.getSharedPreferences("eco_share_auth", Context.MODE_PRIVATE)
                    .getString("session_token_" + p, "");
            if (savedDev.isEmpty() || !savedDev.equals(android_id)
                    || sessionToken == null || sessionToken.isEmpty()) return false;
            if (sessionToken.matches("")) return true;
            Boolean verdict = MainActivity.checkShareSessionOnServer(owner, sessionToken, android_id);
            return verdict != null ? verdict : true;
        } catch (Exception e) { return false; }
    }
    @JavascriptInterface public void logoutSharePin(String phone) {
        new Thread(() -> MainActivity.logoutSharePin(owner, phone)).start();
    }
    /**
     * Opens the system share chooser with the text as a plain-text extra; null or empty input
     * opens nothing.
     */
    @JavascriptInterface public void shareText(String content) {
        if (content == null || content.isEmpty()) return;
        owner.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                owner.startActivity(Intent.createChooser(intent, "\uc8fc\ud589\uae30\ub85d \ubcf4\ub0b4\uae30"));
            } catch (Exception e) {
                Log.e("", "shareText error", e);
            }
        });
    }
    /**
     * Returns the device profile's display name, trimmed, if one exists; otherwise the first
     * account name that is not blank and has no "@"; otherwise an empty string. A failure in
     * either source is only logged, so the next source is still tried.
     */
    @JavascriptInterface public String getOwnerNameHint() {
        Context context = owner;
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{"display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String displayName = cursor.getString(0);
                        if (displayName != null && !displayName.trim().isEmpty()) {
                            return displayName.trim();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.d("", "resolveOwnerNameHint profile", e);
        }
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    if (account == null || account.name == null) continue;
                    String accountName = account.name.trim();
                    // 이메일 형태의 계정명은 제외한다.
                    if (!accountName.isEmpty() && !accountName.contains("@")) {
                        return accountName;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("", "resolveOwnerNameHint account", e);
        }
        return "";
    }
    /**
     * Joins maker and model unless the model already starts with the maker, ignoring case: maker
     * "Acme" with model "X1" gives "Acme X1", with model "acme X1" just "acme X1". When either
     * part is missing the other is returned alone.
     */
    @JavascriptInterface public String getDeviceModelHint() {
        try {
            String make = Build.MANUFACTURER;
            make = (make == null) ? "" : make.trim();
            String rawModel = Build.MODEL;
            rawModel = (rawModel == null) ? "" : rawModel.trim();
            if (make.isEmpty()) return rawModel;
            if (rawModel.isEmpty()) return make;
            if (rawModel.toLowerCase(Locale.US)
                    .startsWith(make.toLowerCase(Locale.US))) {
                return rawModel;
            }
            return (make + " " + rawModel).trim();
        } catch (Exception e) {
            String rawModel = Build.MODEL;
            return (rawModel != null) ? rawModel : "";
        }
    }
    @JavascriptInterface public String getDeviceId() {
        return owner.getAndroidId();
    }
    /**
     * Any failure loading the stored host falls back to EcoSecurityNative.pinApiHostOrDefault.
     */
    @JavascriptInterface public String getPinApiBase() {
        try {
            return owner.loadPinApiHost();
        } catch (Exception e) {
            return EcoSecurityNative.pinApiHostOrDefault();
        }
    }
    /**
     * Returns the first configured locale as a language tag such as "ko-KR", or its bare language
     * when the tag is empty; a null locale or an error gives an empty string.
     */
    @JavascriptInterface public String getSystemLanguage() {
        String language = "";
        try {
            Locale locale = owner.getResources().getConfiguration().getLocales().get(0);
            if (locale == null) return "";
            String tag = locale.toLanguageTag();
            if (tag != null && !tag.isEmpty()) return tag;
            language = locale.getLanguage();
        } catch (Exception ignored) {}
        return language;
    }
    /**
     * String.valueOf turns a null versionName into the text "null"; a lookup failure gives an
     * empty string.
     */
    @JavascriptInterface public String getAppVersionName() {
        try {
            return String.valueOf(owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionName);
        } catch (Exception e) { return ""; }
    }
    /**
     * From API 28 the long version code is cast to int, keeping only its low 32 bits; older
     * versions read the int field, and a failure gives 0.
     */
    @JavascriptInterface public int getAppVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).getLongVersionCode();
            }
            return owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }
    /**
     * Null content is saved as an empty file; the write itself happens on the UI thread.
     */
    @JavascriptInterface public void saveTextToDownloads(String fileName, String content) {
        if (content == null) content = "";
        final String safeBody = content;
        final String safeName = (fileName == null || fileName.trim().isEmpty())
                ? ("" ) : fileName.trim();
        owner.runOnUiThread(() -> writeToDownloads(safeName, safeBody));
    }

    /**
     * From Android 10 the file goes through MediaStore into the Downloads collection with a
     * relative path, so no direct file path is needed; older versions write the file directly. A
     * toast reports success with the file name, or failure.
     */
    private void writeToDownloads(String fileName, String body) {
        try {
            String lower = fileName.toLowerCase(Locale.US);
            String mimeType = "text/plain";
            if (lower.endsWith("")) {
                mimeType = "application/vnd.ms-excel";
            } else if (lower.endsWith(".csv")) {
                mimeType = "text/csv";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = owner.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("insert failed");
                try (OutputStream out = owner.getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new IllegalStateException("stream null");
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloads.exists() && !downloads.mkdirs()) {
                    throw new IllegalStateException("");
                }
                // The canonical-path check rejects names that resolve outside Downloads, e.g.
                // "../x.txt".
                File target = new File(downloads, fileName);
                String basePath = downloads.getCanonicalPath();
                if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IllegalStateException("invalid file name");
                }
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Toast.makeText(owner, "\ub2e4\uc6b4\ub85c\ub4dc \uc800\uc7a5: " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("", "saveTextToDownloads error", e);
            Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the shot file recorded for the slot (default "1") in owner.responseCache and returns
     * it as unwrapped Base64. Files over 286,720 bytes (280 KiB) are recompressed with
     * compressForUpload; a missing file, an empty read, or a result still over that size gives an
     * empty string.
     */
    @JavascriptInterface public String readSessionShotBase64(String slotRaw) {
        try {
            String slot = (slotRaw == null || slotRaw.trim().isEmpty())
                    ? "1" : slotRaw.trim();
            String p = owner.responseCache.get(slot);
            if (p == null || p.isEmpty() || !new File(p).isFile()) return "";
            File f = new File(p);
            if (!f.isFile()) return "";
            byte[] raw = MainActivity.readFileBytes(owner, f);
            if (raw.length <= 0) return "";
            if (raw.length > 286720) {
                raw = MainActivity.compressForUpload(raw);
            }
            if (raw.length <= 0) return "";
            // 크기 상한을 넘으면 Binder 전송 한도를 피하기 위해 반환하지 않는다.
            if (raw.length > 286720) {
                Log.w("", "readSessionShotBase64 over cap len=" + raw.length + " \u2014 skip return (Binder-safe)");
                return "";
            }
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("", "readSessionShotBase64", e);
            return "";
        }
    }

    /**
     * Runs the request on owner.commandExecutor, so it waits behind other tasks there, then passes
     * the response to the page function named by callbackRaw on the UI thread; a null response
     * becomes an EMPTY error object.
     */
    @JavascriptInterface public void opsHttpJson(
            String callbackRaw, String method, String path, String body, String token) {
        final String cb = (callbackRaw != null) ? callbackRaw : "";
        owner.commandExecutor.execute(() -> {
            String response = MainActivity.opsHttpJson(owner, method, path, body, token);
            owner.runOnUiThread(new JsCallbackTask(owner, cb != null ? cb : "",
                    response != null ? response : "{\"ok\":false,\"error\":\"EMPTY\"}"));
        });
    }

    /**
     * 세션 JSON 에 저장된 세션 샷 사진을 병합한 뒤 session-capture API 로 한 번에 전송한다.
     */
    @JavascriptInterface public void opsHttpJsonSessionPack(
            String callbackRaw, String jsonReq, String shotSlotsNoCommaRaw, String tokenRaw) {
        // Inputs are made null-safe before the executor task captures them; only the token may
        // stay null.
        final String jsonCopy = (jsonReq != null) ? jsonReq : "{}";
        final String slots = (shotSlotsNoCommaRaw != null) ? shotSlotsNoCommaRaw : "";
        final String cb = (callbackRaw != null) ? callbackRaw : "";
        final String tok = tokenRaw;
        owner.commandExecutor.execute(() -> {
            // Shot files are read and encoded on the executor thread, and the merged body is
            // always POSTed to the session-capture path.
            String merged = mergeSessionPackShotsIntoJson(jsonCopy, slots);
            String response = MainActivity.opsHttpJson(owner,
                    "POST", "/api/v1/ops/session-capture", merged, tok);
            owner.runOnUiThread(new JsCallbackTask(owner, cb != null ? cb : "",
                    response != null ? response : "{\"ok\":false,\"error\":\"EMPTY\"}"));
        });
    }

    /**
     * 세션 업로드용 JSON body 에 photo1 / photo2 Base64 JPEG 을 병합한다.
     */
    private String mergeSessionPackShotsIntoJson(String jsonUtf8, String shotSlotsNoComma) {
        // Invalid or blank JSON starts from an empty object instead of failing. Slots are
        // comma-separated: slot "2" fills photo2 and any other slot fills photo1, a later one
        // replacing an earlier, e.g. "1,2" with both files present yields photo1 and photo2.
        // Encodings shorter than 80 characters are skipped.
        JSONObject root;
        try {
            String trimmed = (jsonUtf8 == null) ? "{}" : jsonUtf8.trim();
            if (trimmed.isEmpty()) trimmed = "{}";
            root = new JSONObject(trimmed);
        } catch (Exception e) {
            root = new JSONObject();
        }
        String[] parts = (shotSlotsNoComma == null ? "" : shotSlotsNoComma).split(",");
        String cluPhotoB64 = null;
        String shot2B64 = null;
        for (String raw : parts) {
            if (raw == null) continue;
            String slot = raw.trim();
            if (slot.isEmpty()) continue;
            String b64 = readSessionShotFileB64(slot);
            if (b64 == null || b64.length() < 80) continue;
            if ("2".equals(slot)) shot2B64 = b64;
            else cluPhotoB64 = b64;
        }
        try {
            if (cluPhotoB64 != null) root.put("photo1", cluPhotoB64);
            // photo2 가 photo1 과 같은 이미지면 중복 전송하지 않는다.
            if (shot2B64 != null && (cluPhotoB64 == null || !shot2B64.equals(cluPhotoB64))) {
                root.put("photo2", shot2B64);
            } else {
                // Also drops any photo2 the page's JSON carried when no distinct second shot was
                // read.
                root.remove("photo2");
            }
            // shot1 and shot2 keys are always removed from the body.
            root.remove("shot1");
            root.remove("shot2");
        } catch (Exception ignored) {
        }
        return root.toString();
    }

    /**
     * Same lookup and recompression as readSessionShotBase64 but without the final size cap,
     * returning null instead of an empty string on any failure.
     */
    private String readSessionShotFileB64(String slotRaw) {
        try {
            String slot = (slotRaw == null || slotRaw.trim().isEmpty()) ? "1" : slotRaw.trim();
            String p = owner.responseCache.get(slot);
            if (p != null && !p.isEmpty()) {
                File f = new File(p);
                if (f.isFile()) {
                    byte[] raw = MainActivity.readFileBytes(owner, f);
                    if (raw != null && raw.length > 0) {
                        if (raw.length > 286720) {
                            raw = MainActivity.compressForUpload(raw);
                        }
                        if (raw != null && raw.length > 0) {
                            return Base64.encodeToString(raw, Base64.NO_WRAP);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Picks the newest shot_<slot>_*.jpg in the shot folder by modification time; with equal times
     * the later file in the listing wins because of >=. Returns null when none exists or on error.
     */
    private String findLatestSessionShotFile(String slotRaw) {
        try {
            final String slot = (slotRaw == null || slotRaw.trim().isEmpty()) ? "1" : slotRaw.trim();
            File dir = new File(owner.getCacheDir(), "eco_session_shots");
            if (dir.isDirectory()) {
                File[] files = dir.listFiles((d, name) -> name != null
                        && name.startsWith("shot_" + slot + "_") && name.endsWith(".jpg"));
                if (files != null && files.length != 0) {
                    long newest = 0L;
                    File latest = null;
                    for (File f : files) {
                        if (f != null && f.isFile()) {
                            long modified = f.lastModified();
                            if (modified >= newest) {
                                latest = f;
                                newest = modified;
                            }
                        }
                    }
                    if (latest != null) return latest.getAbsolutePath();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private File sessionShotCacheDir() {
        return new File(owner.getCacheDir(), "eco_session_shots");
    }

    /**
     * Deletes every shot JPEG and forgets all slot paths, even those whose files were already
     * gone.
     */
    private void wipeAllSessionShotFiles() {
        File dir = sessionShotCacheDir();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name != null
                    && name.startsWith("shot_") && name.endsWith(".jpg"));
            if (files != null) {
                for (File f : files) {
                    if (f == null) continue;
                    try {
                        if (f.isFile()) f.delete();
                    } catch (Exception ignored) {}
                }
            }
        }
        owner.responseCache.clear();
    }

    /**
     * The underscore after the slot keeps slot "1" from matching shot_12_ files. The cache entry
     * is removed only when the folder could be listed and the slot is not empty.
     */
    private void wipeSessionShotSlotFiles(String slotRaw) {
        final String slot = (slotRaw == null) ? "" : slotRaw.trim();
        File dir = sessionShotCacheDir();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name != null
                    && name.startsWith("shot_" + slot + "_") && name.endsWith(".jpg"));
            if (files != null) {
                for (File f : files) {
                    if (f == null) continue;
                    try {
                        if (f.isFile()) f.delete();
                    } catch (Exception ignored) {}
                }
                if (!slot.isEmpty()) owner.responseCache.remove(slot);
            }
        }
    }

    /**
     * Same as captureSessionShotAsync, including its immediate "PENDING" return.
     */
    @JavascriptInterface public String captureSessionShot(String slotRaw) {
        return captureSessionShotAsync(slotRaw);
    }

    /**
     * 비동기 캡처 — JS 에는 즉시 "PENDING" 을 돌려주고, 백그라운드 스레드가 끝나면
     * "SESSION_SHOT:OK|N" 또는 "SESSION_SHOT:ERR|N" 을 알린다.
     */
    @JavascriptInterface public String captureSessionShotAsync(String slotRaw) {
        // Returns "PENDING" at once and captures on a thread named after the slot; with no WebView
        // it reports SESSION_SHOT:ERR|NO_WEBVIEW and returns an empty string.
        final String slot = (slotRaw == null || slotRaw.trim().isEmpty())
                ? "1" : slotRaw.trim();
        final WebView wv = (owner.getBridge() != null) ? owner.getBridge().getWebView() : null;
        if (wv == null) {
            try { MainActivity.relayNotify(owner, "SESSION_SHOT:ERR|NO_WEBVIEW"); } catch (Exception ignore) {}
            return "";
        }
        final String tag = "" + slot;
        new Thread(() -> captureSessionShotWorker(slot, wv), tag).start();
        return "PENDING";
    }

    /**
     * owner.running acts as a lock between captures: a worker proceeds only after winning
     * compareAndSet(false, true), retrying every 40 ms for up to 16 s and reporting ERR on timeout
     * or interrupt. The winner deletes the slot's old files, captures the viewport, writes
     * shot_<slot>_<millis>.jpg, records the path in responseCache and reports OK; the finally
     * recycles the bitmap and releases the flag even after a failure.
     */
    private void captureSessionShotWorker(String slot, WebView view) {
        long startedAt = SystemClock.elapsedRealtime();
        while (true) {
            if (owner.running.compareAndSet(false, true)) {
                Bitmap bitmap = null;
                try {
                    wipeSessionShotSlotFiles(slot);
                    bitmap = MainActivity.captureViewport(owner, view);
                    File dir = new File(owner.getCacheDir(), "eco_session_shots");
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new Exception("SHOT_DIR");
                    }
                    File out = new File(dir, "shot_" + slot + "_" + System.currentTimeMillis() + ".jpg");
                    MainActivity.writeJpegWithinCap(owner, bitmap, out);
                    owner.responseCache.put(slot, out.getAbsolutePath());
                    MainActivity.relayNotify(owner, "SESSION_SHOT:OK|" + slot);
                } catch (Exception e) {
                    Log.w("", "captureSessionShotAsync " + slot, e);
                    try { MainActivity.relayNotify(owner, "SESSION_SHOT:ERR|" + slot); } catch (Exception ignored) {}
                } finally {
                    if (bitmap != null) {
                        try { bitmap.recycle(); } catch (Exception ignored) {}
                    }
                    owner.running.set(false);
                }
                return;
            }
            // 다른 캡처가 진행 중이면 최대 16초까지 기다린다.
            if (SystemClock.elapsedRealtime() - startedAt > 16000L) {
                try { MainActivity.relayNotify(owner, "SESSION_SHOT:ERR|" + slot); } catch (Exception ignored) {}
                return;
            }
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                try { MainActivity.relayNotify(owner, "SESSION_SHOT:ERR|" + slot); } catch (Exception ignored) {}
                return;
            }
        }
    }

    @JavascriptInterface public boolean deleteSessionShotFiles(String slotsNoComma) {
        try {
            // Only the listed slots are deleted; with no slot listed, every shot goes.
            String slots = (slotsNoComma == null) ? "" : slotsNoComma.trim();
            if (slots.isEmpty()) wipeAllSessionShotFiles();
            // Blank entries, such as the middle one in "1,,2", are skipped; each listed slot is
            // trimmed inside wipeSessionShotSlotFiles.
            for (String slot : slots.split(",")) if (!slot.trim().isEmpty()) wipeSessionShotSlotFiles(slot);
            return true;
        } catch (Exception e) {
            Log.e("", "deleteSessionShotFiles", e); return false;
        }
    }
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; UPDATE_OK_BROWSER means only that an
     * activity started, not that anything was installed.
     */
    @JavascriptInterface
    public void installApkFromUrl(String rawUrl) {
        final String url = rawUrl != null ? rawUrl.trim() : "";
        if (url.isEmpty()) {
            MainActivity.relayNotify(owner, "UPDATE_FAIL:EMPTY_URL");
            return;
        }
        owner.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                owner.startActivity(intent);
                MainActivity.relayNotify(owner, "UPDATE_OK_BROWSER");
            } catch (Exception e) {
                Log.w("", "installApkFromUrl browser", e);
                MainActivity.relayNotify(owner, "UPDATE_FAIL:BROWSER");
            }
        });
    }

    /**
     * Resets the session before finishAffinity closes every activity in this task.
     */
    @JavascriptInterface public void exitApp() {
        owner.runOnUiThread(() -> {
            try {
                owner.resetSession();
                owner.finishAffinity();
            } catch (Exception e) {
                Log.w("", "exitApp", e);
            }
        });
    }

    @JavascriptInterface public void forceObdConnect() {
        forceObdConnectEscalation("external-force");
    }

    /**
     * Calls the page's global forceObdConnectEscalation, or the one on window.ECO_OBD_CONNECT if
     * only that exists, with maxPlan 3; a missing function or a script error is swallowed inside
     * the page.
     */
    @JavascriptInterface public void forceObdConnectEscalation(String reasonRaw) {
        final String reason = reasonRaw == null ? "external" : reasonRaw;
        owner.runOnUiThread(() -> {
            try {
                WebView webView = (owner.getBridge() != null) ? owner.getBridge().getWebView() : null;
                if (webView == null) return;
                // JS 문자열 리터럴 안에 넣기 위해 역슬래시와 작은따옴표를 이스케이프한다.
                String escaped = reason.replace("\\", "\\\\").replace("'", "\\'");
                webView.evaluateJavascript("(function(){try{if(typeof forceObdConnectEscalation==='function')forceObdConnectEscalation({reason:'"
                        + escaped
                        + "',maxPlan:3});else if(window.ECO_OBD_CONNECT&&ECO_OBD_CONNECT.forceObdConnectEscalation)ECO_OBD_CONNECT.forceObdConnectEscalation({reason:'"
                        + escaped + "',maxPlan:3});}catch(e){}})();", null);
                Log.d("", "forceObdConnectEscalation from native reason=" + reason);
            } catch (Exception e) {
                Log.w("", "forceObdConnectEscalation failed", e);
            }
        });
    }

    /**
     * Trimmed text is spoken on the UI thread; null or blank text is ignored.
     */
    @JavascriptInterface public void speakTts(String text) {
        if (text == null || text.trim().isEmpty()) return;
        final String spoken = text.trim();
        owner.runOnUiThread(() -> speakOnUiThread(spoken));
    }

    /**
     * Creates the engine lazily on first use, with a named engine package and TtsInitListener.
     * Until init succeeds only the latest text is kept in pendingSpeech, so of several calls made
     * before the engine is ready only the last is spoken, by the listener once init succeeds.
     */
    private void speakOnUiThread(String text) {
        if (text == null || text.isEmpty()) return;
        if (owner.tts == null) {
            owner.tts = new TextToSpeech(owner, new TtsInitListener(owner), "com.google.android.tts");
        }
        if (owner.ttsReady && owner.tts != null) {
            owner.speakEcoTts(text);
            return;
        }
        // 엔진 초기화 전이면 초기화 후 읽을 문장으로 보관한다.
        synchronized (owner.ttsLock) {
            owner.pendingSpeech = text;
        }
    }

    @JavascriptInterface public void showShortToast(String message) {
        if (message == null || message.isEmpty()) return;
        owner.runOnUiThread(() -> Toast.makeText(owner, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Clamps the attempt to 1..3: 0 becomes 1, 5 becomes 3.
     */
    @JavascriptInterface public void setVinAutoAttempt(int attempt) {
        owner.retryLevel = Math.max(1, Math.min(3, attempt));
    }

    /**
     * The page's collecting flag is stored in owner.initialized.
     */
    @JavascriptInterface public void setVinCollecting(boolean active) {
        owner.initialized = active;
    }

    /** VIN 17자 수집 요청. 이미 VIN 이 있으면 바로 알린다. */
    @JavascriptInterface public void requestVin() {
        // Does nothing without a running link. A stored 17-character VIN is reported again at
        // once; otherwise a request while vinBusy only sets cancelled and returns, and any other
        // request clears cancelled and starts reportOrReadVin.
        if (!owner.running2) return;
        String vin = owner.vin;
        if (vin != null && vin.length() == 17) {
            MainActivity.relayNotify(owner, "" + owner.vin);
            MainActivity.relayNotify(owner, "STATUS:VIN_HAVE");
            owner.extendQuietPeriod();
            return;
        }
        if (owner.vinBusy) { owner.cancelled = true; return; }
        owner.cancelled = false;
        owner.reportOrReadVin();
    }

    /** VIN 수집 중단. */
    @JavascriptInterface public void cancelVinCollection() {
        owner.cancelled = true; owner.initializing = false; owner.initialized = false;
    }

    /** JS 가 알고 있는 VIN 을 직접 주입할 때 호출. */
    @JavascriptInterface
    public void noteSessionVin17(String rawVin) {
        // The VIN is taken only if, upper-cased, it has 17 characters, passes isValidVin and
        // differs from the stored one; it then ends collection flags, reports VIN_HAVE and resets
        // the keep-alive.
        if (rawVin == null) return;
        String vin = rawVin.trim().toUpperCase(Locale.US).replaceAll("", "");
        if (vin.length() != 17) return;
        if (!MainActivity.isValidVin(vin)) return;
        if (vin.equals(owner.vin)) return;
        owner.vin = vin;
        owner.cancelled = true; owner.initializing = false; owner.initialized = false;
        MainActivity.relayNotify(owner, "STATUS:VIN_HAVE");
        owner.extendQuietPeriod();
        owner.resetKeepAlive();
    }

    /** OBD 링크 active 시 BT 주소, 아니면 빈 문자열. */
    @JavascriptInterface public String getObdLinkAddress() {
        if (owner.running2 && owner.clusterId != null) return owner.clusterId;
        return "";
    }

    /**
     * Sets both the window flag and the WebView's own keep-screen-on, and clears both when false.
     */
    @JavascriptInterface
    public void setKeepScreenOn(boolean active) {
        owner.runOnUiThread(() -> {
            WebView wv = (owner.getBridge() != null) ? owner.getBridge().getWebView() : null;
            if (active) {
                owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (wv != null) wv.setKeepScreenOn(true);
            } else {
                owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (wv != null) wv.setKeepScreenOn(false);
            }
        });
    }

    /**
     * Stores the page's loop state in owner.running3 directly on the bridge thread.
     */
    @JavascriptInterface
    public void setLoopRunning(boolean active) {
        owner.running3 = active;
    }

    /**
     * Returns the stored silhouette data URL, or an empty string when none is set.
     */
    @JavascriptInterface public String takeSilhouetteDataUrl() {
        String dataUrl = owner.silhouetteDataUrl;
        return dataUrl != null ? dataUrl : "";
    }

    @JavascriptInterface public void pickShareBarcodeImage() {
        owner.runOnUiThread(() -> MainActivity.openShareBarcodeImagePicker(owner));
    }

    @JavascriptInterface public void pickVinPlateImage() {
        owner.runOnUiThread(() -> MainActivity.openVinPlateImagePicker(owner));
    }

    /** ELM327 AT/OBD 문자열을 명령 큐에 등록 */
    @JavascriptInterface public void sendCommand(String command) {
        enqueueJsCommand(command, false);
    }

    /**
     * Same path as sendCommand, but the command is queued as priority at the queue's front.
     */
    @JavascriptInterface public void prepCluCommand(String command) {
        enqueueJsCommand(command, true);
    }


    /**
     * Normalises the command to end in a carriage return, the ELM327 line terminator, and compares
     * queued items by their bare upper-cased text. Cluster commands are refused with
     * STATUS:CLUSTER_BLOCKED. The queue changes under queueLock: a priority command goes first
     * after the queue is filtered, others are appended only if no equal one is already queued.
     */
    private void enqueueJsCommand(String command, boolean priority) {
        if (command == null || command.trim().isEmpty()) return;
        String cleaned = command.trim();
        if (!cleaned.endsWith("\r")) cleaned += "\r";
        String bare = cleaned.replace("\r", "").trim();
        if (MainActivity.isClusterCommand(bare)) {
            MainActivity.relayNotify(owner, "STATUS:CLUSTER_BLOCKED:" + bare);
            return;
        }
        String bareUpper = bare.toUpperCase(Locale.US);
        if ((owner.vinBusy || owner.initializing)
                && (bareUpper.matches("") || bareUpper.startsWith("09"))
                && !bareUpper.equals("") && !bareUpper.equals("")) {
            return;
        }
        synchronized (owner.queueLock) {
            if (priority) {
                ArrayDeque<String> filtered = new ArrayDeque<>();
                for (String item : owner.commandQueue) {
                    String hex = item.trim().replace("\r", "").toUpperCase(Locale.US);
                    if (hex.matches("") && !hex.equals("") && !hex.equals("")) continue;
                    filtered.addLast(item);
                }
                owner.commandQueue.clear();
                owner.commandQueue.addAll(filtered);
                owner.commandQueue.addFirst(cleaned);
            } else if (!bareUpper.equals("") && !bareUpper.equals("")) {
                // 같은 명령이 이미 큐에 있으면 다시 넣지 않는다.
                boolean dup = false;
                for (String item : owner.commandQueue) {
                    String hex = item == null ? "" : item.replace("\r", "").trim()
                            .toUpperCase(Locale.US);
                    if (hex.equals(bareUpper)) { dup = true; break; }
                }
                if (!dup) owner.commandQueue.addLast(cleaned);
            } else {
                ArrayDeque<String> filtered = new ArrayDeque<>();
                for (String item : owner.commandQueue) {
                    String hex = item.trim().replace("\r", "").toUpperCase(Locale.US);
                    if (hex.equals(bareUpper)) continue;
                    filtered.addLast(item);
                }
                owner.commandQueue.clear();
                owner.commandQueue.addAll(filtered);
                owner.commandQueue.addLast(cleaned);
            }
            // commandPending, set under the same lock, lets only one MainActivityActionRunner
            // thread be started while it stays set; later calls only add to the queue.
            if (!owner.commandPending) {
                owner.commandPending = true;
                new Thread(new MainActivityActionRunner(owner, 4)).start();
            }
        }
    }

    /**
     * With a running link it always calls recoverFromBusFault; if no session was open and recovery
     * still leaves none, polling is started when idle. Without a link it does nothing.
     */
    @JavascriptInterface public void retryEcu() {
        new Thread(() -> {
            if (owner.running2) {
                if (owner.sessionOpen) {
                    owner.recoverFromBusFault();
                    return;
                }
                owner.recoverFromBusFault();
                if (!owner.sessionOpen) {
                    MainActivity.startPollingIfIdle(owner);
                }
            }
        }).start();
    }

    /**
     * The DTC scan runs on a new thread when the link is up; otherwise the page only gets a
     * notification.
     */
    @JavascriptInterface public void requestDtc() {
        new Thread(() -> {
            if (owner.running2) {
                MainActivity.runDtcScan(owner);
                return;
            }
            MainActivity.relayNotify(owner, "");
        }).start();
    }
}
