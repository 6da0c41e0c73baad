package com.galletix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's WebView: keeps every script the app evaluates, in order. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    private static long lastRun = System.currentTimeMillis();
    private static final Pattern MESSAGE =
        Pattern.compile("window\\[\"onAndroidMessage\"\\];if\\(typeof f==='function'\\)f\\((\".*\")\\);");

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * Moves the main looper's clock on by the real time gone by since the last call and runs what
     * is due, so that delayed posts and worker threads' posts arrive as they would on a device.
     */
    public static void runMainLooper() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastRun)));
        lastRun = now;
    }

    /** The page messages (notifyJS texts) among the scripts from index from on. */
    public static List<String> messages(int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < SCRIPTS.size(); i++) {
            String m = message(SCRIPTS.get(i));
            if (m != null) out.add(m);
        }
        return out;
    }

    /** The notifyJS text that a script hands to the page, or null for any other script. */
    public static String message(String script) {
        Matcher m = MESSAGE.matcher(script);
        if (!m.find()) return null;
        try {
            return new JSONArray("[" + m.group(1) + "]").getString(0);
        } catch (JSONException e) {
            return null;
        }
    }
}
