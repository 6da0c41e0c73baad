package app.ocr.support;

import com.galletix.obd.MainActivity;

/** Runs the wrapped task on the activity's UI thread (recoverWebViewSurface posts it). */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final Runnable task;

    public ActivityTask(MainActivity activity, Runnable task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(task);
    }
}
