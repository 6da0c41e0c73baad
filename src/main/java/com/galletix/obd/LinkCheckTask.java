package com.galletix.obd;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.TimerTask;

/**
 * Link check of the OBD connection: connectBluetooth runs it every 15 s on pollTimer. A socket
 * that is gone or no longer connected during a session is handled like a read failure in readLoop.
 */
public final class LinkCheckTask extends TimerTask {
    private final MainActivity owner;

    public LinkCheckTask(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.running2) return;
        BluetoothSocket sock = owner.btSocket;
        if (sock != null && sock.isConnected()) return;
        // As in readLoop, the loss is reported only outside resume, init and VIN reads.
        if (owner.appResumed || owner.vinBusy || owner.initializing) return;
        Log.e("ECO_OBD", "link check: socket down");
        MainActivity.relayNotify(owner, "ERROR:connection-lost");
        owner.running2 = false;
        owner.resetSession();
    }
}
