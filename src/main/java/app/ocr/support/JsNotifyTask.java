package app.ocr.support;

import com.galletix.obd.MainActivity;

/** Hands one notifyJS message to the page's onAndroidMessage(msg) on the UI thread. */
public final class JsNotifyTask extends JsCallbackTask {
    public JsNotifyTask(MainActivity activity, String msg) {
        super(activity, "onAndroidMessage", msg);
    }
}
