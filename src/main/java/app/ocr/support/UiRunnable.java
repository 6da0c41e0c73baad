package app.ocr.support;

import com.galletix.obd.MainActivity;

/** Sends one message through notifyJS; sendRawVin posts one per VIN_RAW_P part. */
public final class UiRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;

    public UiRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        MainActivity.relayNotify(activity, message);
    }
}
