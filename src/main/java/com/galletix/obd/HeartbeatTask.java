package com.galletix.obd;

import java.util.TimerTask;

/**
 * Runs every 20 s while the app is paused during a session (started in onPause, cancelled in
 * onResume): keeps the WebView and its timers running on the main thread, as onPause means to
 * while a diagnostic session is active.
 */
public final class HeartbeatTask extends TimerTask {
    private final MainActivity activity;

    public HeartbeatTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.running2) return;
        activity.runOnUiThread(activity::resumeWebView);
    }
}
