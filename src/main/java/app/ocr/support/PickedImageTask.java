package app.ocr.support;

import android.net.Uri;

import com.galletix.obd.MainActivity;

/** Reads a picked image off the UI thread: action 0 a share barcode (4243), 1 a VIN plate (4244). */
public final class PickedImageTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final int action;

    public PickedImageTask(MainActivity activity, Uri uri, int action) {
        this.activity = activity;
        this.uri = uri;
        this.action = action;
    }

    @Override
    public final void run() {
        if (action == 0) {
            MainActivity.handleShareBarcodeImageUri(activity, uri);
        } else {
            MainActivity.handleVinPlateImageUri(activity, uri);
        }
    }
}
