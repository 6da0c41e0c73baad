package app.ocr.support;

import android.util.Log;

public final class ErrorLogger {
    /** Logs the prefix in sb followed by the exception's message, e.g. "ECU retry: timeout". */
    public static void logError(Throwable e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }
}
