package com.galletix.obd;

import androidx.activity.OnBackPressedCallback;

import app.ocr.support.MainActivityActionRunner;

/**
 * Hardware back of MainActivity: each press goes to the page's handleHardwareBack on the UI
 * thread (MainActivityActionRunner action 6), which also decides the exit on a second press.
 */
public final class BackPressHandler extends OnBackPressedCallback {
    private final MainActivity activity;

    public BackPressHandler(MainActivity activity, boolean enabled) {
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.runOnUiThread(new MainActivityActionRunner(activity, 6));
    }
}
