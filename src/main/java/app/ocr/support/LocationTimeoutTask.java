/*
 * Holds what a delayed post needs to end one GPS fix request: the activity, the location manager,
 * the listener and fixSent, a one-element array so the flag is shared by reference; run passes all
 * four to MainActivity.onGpsFixTimeout.
 */
package app.ocr.support;

import android.location.LocationListener;
import android.location.LocationManager;

import com.galletix.obd.MainActivity;

/** Ends a single GPS fix request once its timeout passes (see MainActivity.onGpsFixTimeout). */
public final class LocationTimeoutTask implements Runnable {
    public final MainActivity activity;
    public final LocationManager manager;
    public final LocationListener listener;
    public final boolean[] fixSent;

    public LocationTimeoutTask(MainActivity activity, LocationManager manager, LocationListener listener,
            boolean[] fixSent) {
        this.activity = activity;
        this.manager = manager;
        this.listener = listener;
        this.fixSent = fixSent;
    }

    @Override
    public final void run() {
        MainActivity.onGpsFixTimeout(activity, manager, listener, fixSent);
    }
}
