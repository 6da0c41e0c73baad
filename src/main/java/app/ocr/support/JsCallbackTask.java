package app.ocr.support;

import android.util.Log;
import android.webkit.WebView;

import com.galletix.obd.MainActivity;

import org.json.JSONObject;

/**
 * Calls the page's global function named by callback, if defined, with text as its one string
 * argument; runs on the UI thread.
 */
public class JsCallbackTask implements Runnable {
    public final MainActivity activity;
    public final String callback;
    public final String text;

    public JsCallbackTask(MainActivity activity, String callback, String text) {
        this.activity = activity;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        try {
            WebView wv = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
            if (wv == null) return;
            wv.evaluateJavascript("(function(){try{var f=window[" + JSONObject.quote(callback)
                    + "];if(typeof f==='function')f(" + JSONObject.quote(text) + ");}catch(e){}})();", null);
        } catch (Exception e) {
            Log.w("ECO_OBD", "js callback " + callback + ": " + e);
        }
    }
}
