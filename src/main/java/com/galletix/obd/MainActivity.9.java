/*
 * Hosts the web UI and backs it with native code. The code here pushes status, location and data
 * strings into JavaScript through notifyJS, which drops repeated or too-frequent messages. It
 * takes one-shot GPS fixes, with a network fix as a stopgap, and turns ELM-style text responses
 * into hex tokens, ISO-TP payloads and scaled values. It also captures the WebView as a
 * time-stamped bitmap, checks share sessions with the server and starts voice input. The location
 * code shares connectStartMillis as the time of the last satellite fix, and notifyJS shares
 * lastCommandMillis and lastNotifyMsg under frameLock.
 */
package com.galletix.obd;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;
import com.getcapacitor.BridgeActivity;
import app.ocr.support.JsNotifyTask;
import app.ocr.support.LocationTimeoutTask;
import app.ocr.support.PermissionHelper;
import app.ocr.support.PermissionRequester;
import app.ocr.support.RemoveUpdatesTask;
import app.ocr.support.WebViewCaptureTask;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final String[] DIAG_HEADERS_EXTRA = new String[]{
        "329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"
    };

    public String[] pendingCommands = null;
    public long authPoolExpiry = 0;

    public final ConcurrentHashMap<String, String[]> responseCache = new ConcurrentHashMap<>();

    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Stamped whenever a satellite fix is forwarded, despite its name; the 3-second request
     * throttle and the 30-second network-fix suppression both measure from it, and zero means no
     * satellite fix has been sent yet.
     */
    public long connectStartMillis = 0;

    /**
     * Time of the last accepted requestNativeLocationFix call, so a second call within 3000 ms
     * does nothing.
     */
    public long lastFixRequestTime = 0;

    /**
     * Throttles the GPS_WATCH:CB diagnostic in onNativeLocationChanged to at most one every 2000
     * ms.
     */
    public long lastPollTime2 = 0;

    public BluetoothSocket btSocket = null;
    public InputStream btInput = null;
    public OutputStream btOutput = null;
    public Thread readerThread = null;

    public volatile long lastActivityTime2 = 0;
    public volatile boolean running3 = false;
    public volatile boolean initializing = false;
    public volatile boolean vinBusy = false;
    public volatile boolean cancelled = false;
    public volatile boolean initialized = false;

    /**
     * Time of the last message notifyJS let through; read and written only under frameLock in the
     * code shown.
     */
    public long lastCommandMillis = 0;

    /**
     * Text of the last message notifyJS let through, after DATA: truncation, used to detect
     * repeats.
     */
    public String lastNotifyMsg = "";

    public long lastSpeechTime = 0;

    public final Object locationLock = new Object();
    /**
     * Bound to the main looper, so the location timeout tasks posted here run on the UI thread.
     */
    public final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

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
                new JsNotifyTask(this, msg, 0)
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
            new JsNotifyTask(this, out, 0)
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
        if (now - lastPollTime2 >= 2000) {
            lastPollTime2 = now;
            notifyJS(String.format(Locale.US, "GPS_WATCH:CB:%s:%.0f", prov, acc));
        }
        return notifyNavLocationFix(loc, true);
    }

    /**
     * Guards lastCommandMillis and lastNotifyMsg in notifyJS.
     */
    public final Object frameLock = new Object();
    public int retryCount = 0;
    public volatile String cluBuffer = "";

    public int retryCount4 = 0;

    public boolean canEnabled = false;

    public boolean batchPending = false;
    public SpeechRecognizer speechRecognizer = null;
    public volatile boolean voiceListening = false;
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
        if (PermissionHelper.checkPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
            activity.voiceListening = true;
            activity.ttsEnabled = true;
            PermissionRequester.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 1002);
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

        String s = stripFrameLabels(frame).toUpperCase(Locale.US).trim();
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
                bitmap = drawWebView(wv);
            } else {
                // From another thread the capture is posted to the UI thread, and the one-element
                // arrays carry back the bitmap or the error.
                final Bitmap[] out = new Bitmap[1];
                final Exception[] err = new Exception[1];
                final CountDownLatch latch = new CountDownLatch(1);
                self.runOnUiThread(new WebViewCaptureTask(self, wv, err, latch, out, 0));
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
        String s = normalizeCompact(line);
        StringBuilder out = new StringBuilder();

        // A frame is a 7E8 to 7EF or 18DAxx header followed by one to eight bytes, ending where
        // the next header starts or at the end of the string.
        Matcher m = Pattern.compile("(?:7E[89ABCDEF]|18DA[0-9A-F]{2})((?:[0-9A-F]{2}){1,8})(?=7E[89ABCDEF]|18DA[0-9A-F]{2}|$)").matcher(s);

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
        String baseUrl = activity.getServerBaseUrl();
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
                        if (MainActivity.handleSingleGpsFix(MainActivity.this, location)) {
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
                mainHandler.postDelayed(new LocationTimeoutTask(this, lm, listener, fixSent, 2), 15000L);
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
                        MainActivity.handleNetworkBootstrapFix(MainActivity.this, location);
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
                mainHandler.postDelayed(new RemoveUpdatesTask(3, lm, listener), 6000L);
            } catch (Exception e) {}
        }
    }

}
