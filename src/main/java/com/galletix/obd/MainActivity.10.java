/*
 * Connects a Capacitor web layer to native features: a Bluetooth RFCOMM serial link, GPS location
 * watching, image compression and QR decoding, and a phone-number share-PIN login backed by an
 * HTTP API. Most outcomes reach the web side as colon-separated status strings sent through
 * notifyJS, so the JS side must parse these prefixes. Connection attempts are checked against
 * connectionGeneration, and command queueing is guarded by queueLock and commandPending. The
 * share-PIN flow runs in order: requestSharePin stores a pending pool, verifySharePin checks a PIN
 * locally or on the server and saves a per-device session in SharedPreferences, and logoutSharePin
 * removes that session.
 */
package com.galletix.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import app.ocr.support.ErrorReporter;
import app.ocr.support.MainActivityActionRunner;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Service record UUID used for both the insecure and the secure socket attempt in connectSpp.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Each command already carries its trailing carriage return, the same convention
     * enqueueCommand enforces for queued commands.
     */
    public static final String[] EXTENDED_PIDS_BASE = { "22B00A\r", "22B009\r", "22B00B\r" };
    public static final String[] headerCodes = { "E006", "F405", "F463", "E004", "E001" };

    /**
     * Rows are {key, command} pairs; the command strings again end in a carriage return.
     */
    public static final String[][] tirePidTable = {
            {"tire_fl", "220600\r"},
            {"tire_fr", "220601\r"},
            {"tire_rl", "220602\r"},
            {"tire_rr", "220603\r"},
    };

    public static final String[] allowedDids = {
            "0600", "0601", "0602", "0603",
            "C002", "C00A", "C00B", "C00C", "0610"
    };

    /**
     * Guards poolKey and authPoolExpiry, which verifySharePin reads together to pick the pending
     * expiry.
     */
    public final Object stateLock = new Object();

    public String poolKey = "";
    public String[] pendingCommands = null;
    /**
     * Epoch milliseconds, with zero meaning no in-memory pool; verifySharePin uses it only when
     * poolKey equals the phone and it is later than the stored pending expiry.
     */
    public long authPoolExpiry = 0;

    /**
     * Holds server-provided values between requestSharePin and verifySharePin; verifySharePin
     * reports them once and resets both to empty.
     */
    public String memberName = "";
    public String deviceName = "";

    public final java.util.concurrent.ConcurrentHashMap<String, String> responseCache = new java.util.concurrent.ConcurrentHashMap<>();

    public boolean btPermissionPending = false;

    private LocationManager nativeLocationManager = null;
    private android.location.LocationListener nativeLocationListener = null;

    public long lastTimestamp = 0L;
    public BluetoothSocket btSocket = null;
    public Thread workerThread = null;
    public Timer mainTimer = null;
    public Timer auxTimer = null;
    public Timer extraTimer = null;
    public volatile long lastActivityAt = 0L;
    /**
     * When false, enqueueCommand drops every command without queueing it.
     */
    public volatile boolean running2 = false;
    public int counter = 0;
    public volatile String lastResponse = "";
    public volatile String lastStatus = "";
    public ArrayList entryList = null;
    public int entryIndex = 0;
    public final LinkedHashSet seenEntries = new LinkedHashSet<>();
    public volatile boolean busy = false;
    public long lastEventAt = 0L;
    public boolean featureEnabled = false;
    public long lastCheckAt = 0L;

    public final Object lock = new Object();
    public final Object queueLock = new Object();
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();
    /**
     * Set under queueLock when a runner thread is started; while it stays true, no further runner
     * is started by enqueueCommand.
     */
    public volatile boolean commandPending = false;

    // ── 음성 인식기 ──────────────────────────────────────────────────────────
    public SpeechRecognizer speechRecognizer = null;

  public final Object locationLock = new Object();
  // Bumped on each new connection attempt; stale attempts abort when it changes.
  public volatile int connectionGeneration = 0;
  /**
   * Holds the latest exception from connectSpp and is cleared at the start of each attempt.
   */
  public volatile Exception lastError = null;

  /**
   * errorCode is non-null on failure; requestSharePin stops on it before reading any other field.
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
      ErrorReporter.report(e, new StringBuilder("비보안 소켓 실패 → 보안 소켓 시도: "), "ECO_OBD");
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
        ErrorReporter.report(e2, new StringBuilder("보안 소켓 실패: "), "ECO_OBD");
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
    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length);
    if (bmp == null) return new byte[0];
    try {
      // Quality steps 55, 47, 39, 31, 28; if 28 is still too big, the image shrinks to 82% and
      // quality resets to 50, then 42 and 34 across the eight tries.
      int q = 55;
      for (int tries = 0; tries < 8; tries++) {
        java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, outStream);
        byte[] out = outStream.toByteArray();
        if (out.length > 0 && out.length <= 280 * 1024) return out;
        if (q <= 28) {
          // Example: 4000x3000 scales to 3280x2460; repeated shrinks stop once either side would
          // drop below 320.
          int nw = Math.max(1, Math.round(bmp.getWidth() * 0.82f));
          int nh = Math.max(1, Math.round(bmp.getHeight() * 0.82f));
          // Gives up on scaling and returns the last oversized JPEG rather than shrinking further.
          if (nw < 320 || nh < 320) return out.length > 0 ? out : new byte[0];
          android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bmp, nw, nh, true);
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
      java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream();
      bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 28, outStream);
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
      String t = line.trim().toUpperCase(java.util.Locale.US);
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
      String poolId = java.util.UUID.randomUUID().toString();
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

}
