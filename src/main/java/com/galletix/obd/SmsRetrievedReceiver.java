package com.galletix.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * SMS code of the share-PIN sign-in: takes the SMS_RETRIEVED broadcast of Google Play services
 * (SMS User Consent) and opens its consent screen for request 4242. onActivityResult then reads
 * the message and sends SHARE_PIN_SMS to the page.
 */
public final class SmsRetrievedReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public SmsRetrievedReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // A timed-out retrieval carries no consent intent, so nothing is started.
        Intent consent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
        if (consent == null) return;
        try {
            activity.startActivityForResult(consent, 4242);
        } catch (Exception e) {
            Log.w("ECO_OBD", "SMS consent: " + e.getMessage());
        }
    }
}
