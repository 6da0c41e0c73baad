package com.galletix.obd;

import java.util.TimerTask;

/**
 * Runs every 1.2 s while the app is paused during a session (started in onPause, cancelled in
 * onResume): queues the RPM and speed polls natively, so live data keeps flowing while the page's
 * own timers may be throttled in the background. enqueueCommand drops them once running2 is false.
 */
public final class WatchdogTask extends TimerTask {
    private final MainActivity activity;

    public WatchdogTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.enqueueCommand(activity, "010C");
        MainActivity.enqueueCommand(activity, "010D");
    }
}
