package app.ocr.support;

import android.location.LocationListener;
import android.location.LocationManager;

/** Removes a location listener from its manager; a failure to remove it is ignored. */
public final class RemoveUpdatesTask implements Runnable {
    public final LocationManager manager;
    public final LocationListener listener;

    public RemoveUpdatesTask(LocationManager manager, LocationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            manager.removeUpdates(listener);
        } catch (Exception ignored) {
        }
    }
}
