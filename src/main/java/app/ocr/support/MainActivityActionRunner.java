/*
 * Runs one of several MainActivity operations on behalf of another caller, picked by an integer
 * code fixed at construction. Most codes forward straight to an activity method. Two codes work on
 * the bridge's WebView directly: one forwards a hardware back press to page script, and one makes
 * the page visible and restores its UI.
 */
package app.ocr.support;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.galletix.obd.MainActivity;

public final class MainActivityActionRunner implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the branch in run(); because both fields are final, one instance always repeats the
     * same operation each time it is run.
     */
    public final int action;

    public MainActivityActionRunner(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 9 have their own branches; any other value, negative ones included, falls to
        // default and opens the app settings.
        switch (action) {
            case 0:
                activity.attachBridge();
                break;
            case 1:
                MainActivity.startLocationForNav(activity);
                break;
            case 2:
                MainActivity.runEcuRetryLoop(activity);
                break;
            case 3:
                MainActivity.notifyBridgeReady(activity);
                break;
            case 4:
                activity.processCommandQueue();
                break;
            case 5:
                MainActivity.readLoop(activity);
                break;
            case 6:
                try {
                    // The WebView is read only when a bridge exists, so a missing bridge or a
                    // missing WebView both lead to the toast below instead of the script call.
                    WebView wv = null;
                    if (activity.getBridge() != null) {
                        wv = activity.getBridge().getWebView();
                    }
                    if (wv == null) {
                        Toast.makeText(activity, "한 번 더 누르면 앱에서 나갑니다", Toast.LENGTH_SHORT).show();
                    } else {
                        // The script calls window.handleHardwareBack if present and returns 'ok'
                        // for a null or undefined result, the result as a string otherwise,
                        // 'missing' when the function is absent, and 'err' when it throws;
                        // ScriptResultCallback receives that string.
                        wv.evaluateJavascript(
                                "(function(){try{if(typeof window.handleHardwareBack==='function'){var r=window.handleHardwareBack();return (r==null||r===undefined)?'ok':String(r);}return 'missing';}catch(e){return 'err';}})()",
                                new ScriptResultCallback(activity));
                    }
                } catch (Exception e) {
                    Log.e("", "dispatchBackPressToJs", e);
                    // The toast is wrapped again so a failure while showing it cannot escape
                    // run().
                    try {
                        Toast.makeText(activity, "한 번 더 누르면 앱에서 나갑니다", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 7:
                MainActivity.runVinRequest(activity);
                break;
            case 8:
                activity.requestVin();
                break;
            case 9:
                try {
                    // The bridge is not null-checked here, so any exception, including one from a
                    // missing bridge, is swallowed by the empty catch and nothing is shown.
                    WebView wv2 = activity.getBridge().getWebView();
                    if (wv2 != null) {
                        wv2.setVisibility(View.VISIBLE);
                        // Invalidate schedules a redraw after the view is made visible again.
                        wv2.invalidate();
                        // Removes the eco-dbg-open class from the root element, then calls
                        // ensureEcoMainUiVisible and recoverAppUiPaint only if each is defined;
                        // the null callback discards the result.
                        wv2.evaluateJavascript(
                                "(function(){try{document.documentElement.classList.remove('eco-dbg-open');if(typeof ensureEcoMainUiVisible==='function')ensureEcoMainUiVisible();if(typeof recoverAppUiPaint==='function')recoverAppUiPaint();}catch(e){}})();",
                                null);
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                activity.openAppSettings();
                break;
        }
    }
}
