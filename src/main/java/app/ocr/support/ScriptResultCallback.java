package app.ocr.support;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.galletix.obd.MainActivity;

/**
 * Receives the page's answer to handleHardwareBack. "missing" (no handler), "err" (it threw),
 * "false" or no answer leave the press unhandled: the first shows the exit toast, a second within
 * 2 s finishes the activity. "ok" or any other answer means the page handled it.
 */
public final class ScriptResultCallback implements ValueCallback<String> {
    // Time of the last back press the page left unhandled
    private static long lastUnhandledBackAt = 0L;
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // evaluateJavascript hands the result over JSON-encoded, e.g. "\"ok\""
        String answer = value == null ? "null" : value.replace("\"", "");
        if (!answer.equals("missing") && !answer.equals("err") && !answer.equals("false")
                && !answer.equals("null") && !answer.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastUnhandledBackAt < 2000L) {
            lastUnhandledBackAt = 0L;
            activity.finish();
            return;
        }
        lastUnhandledBackAt = now;
        Toast.makeText(activity, "한 번 더 누르면 앱에서 나갑니다", Toast.LENGTH_SHORT).show();
    }
}
