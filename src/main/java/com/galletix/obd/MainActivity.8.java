/*
 * Hosts the Capacitor bridge activity and a set of static helpers that act on it. The image
 * handlers decode a shared picture, try to read a barcode or VIN from it, and report the outcome
 * to the web layer as prefixed notifyJS strings such as VIN_PLATE_OK or SHARE_BARCODE_ERR. The ECU
 * retry loop runs while running2 is set and sessionOpen is clear, calling tryEcuInit and now and
 * then reconnecting the last device. Other helpers flatten, normalize and compare adapter response
 * text. A capture helper fills a one-element bitmap array and counts down a latch, so a caller can
 * wait for the WebView image.
 */
package com.galletix.obd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.PixelCopy;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import ec.util.LogHelper;
import ec.util.OcrContextHolder;
import ec.util.OcrImageSupport;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    /**
     * Each row pairs a tire key with the command string used for it, and every command string ends
     * in a carriage return.
     */
    public static final String[][] tirePidTable = {
        {"tire_fl", "220600\r"},
        {"tire_fr", "220601\r"},
        {"tire_rl", "220602\r"},
        {"tire_rr", "220603\r"}
    };

    public volatile String lastNotice = "";
    public final Object stateLock = new Object();
    public String[] pendingCommands = null;
    public String deviceName = "";
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public final AtomicBoolean running = new AtomicBoolean(false);
    public boolean ecuMatrixClearedForThisSession = false;
    public boolean ecuBatchRunning = false;
    public long elapsedMs = 0L;
    public Thread readerThread = null;
    /**
     * Together with sessionOpen, this gates runEcuRetryLoop: rounds run only while running2 is
     * true and sessionOpen is false, and both are checked again after each sleep.
     */
    public volatile boolean running2 = false;
    public volatile boolean initializing = false;
    /**
     * While vinBusy or initializing is set, the retry loop skips its init attempt and reports
     * ECU_RETRY_WAIT_VIN, but that round still counts toward the retry limit.
     */
    public volatile boolean vinBusy = false;
    /**
     * The retry loop sets this to true itself just before reconnecting, and that also ends the
     * loop.
     */
    public volatile boolean sessionOpen = false;
    /**
     * runEcuRetryLoop clears this on every normal exit, whether it stopped on the limit, on a
     * break or on the loop condition.
     */
    public volatile boolean ecuRetrying = false;
    /**
     * True only while the retry loop's connectToDevice call runs; the finally block resets it even
     * if the call throws.
     */
    public volatile boolean ecuConnecting = false;
    public int feQueueIndex = 0;
    public volatile String cluBuffer = "";
    public ArrayList batchQueue = null;
    public ArrayList candidateEcus = null;
    public boolean androidBridgeUiReady = false;
    public long connectStartMillis = 0L;
    public long lastSpeechTime = 0L;
    public final Object lock = new Object();
    public SpeechRecognizer speechRecognizer = null;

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
            String vin = extractVin17(decodeBarcodeText(bitmap));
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
            if (Build.VERSION.SDK_INT >= 26) {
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
            String text = decodeBarcodeText(bitmap);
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
        int maxRetries = activity.getIntSetting(40, "ecuRetryMax");
        for (int i = 0; i < maxRetries && activity.running2 && !activity.sessionOpen; i++) {
            // The first eight rounds wait 1.2 s and later rounds 2.2 s, so 40 rounds spend 9.6 +
            // 70.4 = 80 s asleep before any init time.
            int delayMs = i < 8 ? 1200 : 2200;
            try {
                sleepMs(delayMs);
                // Checked again after the sleep because the stop or session state may have changed
                // while waiting.
                if (!activity.running2 || activity.sessionOpen) {
                    break;
                }
                if (!activity.vinBusy && !activity.initializing) {
                    activity.notifyJS("STATUS:ECU_RETRY:" + (i + 1));
                    if (activity.tryEcuInit()) {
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
                LogHelper.appendMessageAndLog(e, new StringBuilder("ECU retry: "), "ECO_OBD");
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
                if (!isPositiveResponse(candidate.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase())
                        || isPositiveResponse(normalizedCurrent)) {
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
}
