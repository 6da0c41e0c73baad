package app.ocr.support;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.galletix.obd.MainActivity;

import java.util.UUID;

public final class MainActivityActionRunner implements Runnable {
    public final MainActivity activity;
    public final int action;

    public MainActivityActionRunner(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                UUID uuid = MainActivity.SPP_UUID;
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
                UUID uuid2 = MainActivity.SPP_UUID;
                activity.processCommandQueue();
                break;
            case 5:
                MainActivity.readLoop(activity);
                break;
            case 6:
                final MainActivity m = activity;
                UUID uuid3 = MainActivity.SPP_UUID;
                m.getClass();
                try {
                    WebView wv = null;
                    if (m.getBridge() != null) {
                        wv = m.getBridge().getWebView();
                    }
                    if (wv == null) {
                        Toast.makeText(m, "한 번 더 누르면 앱에서 나갑니다", Toast.LENGTH_SHORT).show();
                    } else {
                        wv.evaluateJavascript(
                                "(function(){try{if(typeof window.handleHardwareBack==='function'){var r=window.handleHardwareBack();return (r==null||r===undefined)?'ok':String(r);}return 'missing';}catch(e){return 'err';}})()",
                                new ScriptResultCallback(1, m));
                    }
                } catch (Exception e) {
                    Log.e("", "dispatchBackPressToJs", e);
                    try {
                        Toast.makeText(m, "한 번 더 누르면 앱에서 나갑니다", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 7:
                MainActivity.runVinRequest(activity);
                break;
            case 8:
                UUID uuid4 = MainActivity.SPP_UUID;
                activity.requestVin();
                break;
            case 9:
                UUID uuid5 = MainActivity.SPP_UUID;
                activity.getClass();
                try {
                    WebView wv2 = activity.getBridge().getWebView();
                    if (wv2 != null) {
                        wv2.setVisibility(View.VISIBLE);
                        wv2.invalidate();
                        wv2.evaluateJavascript(
                                "(function(){try{document.documentElement.classList.remove('eco-dbg-open');if(typeof ensureEcoMainUiVisible==='function')ensureEcoMainUiVisible();if(typeof recoverAppUiPaint==='function')recoverAppUiPaint();}catch(e){}})();",
                                null);
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                UUID uuid6 = MainActivity.SPP_UUID;
                activity.openAppSettings();
                break;
        }
    }
}
