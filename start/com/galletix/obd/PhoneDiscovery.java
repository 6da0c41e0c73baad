package com.galletix.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Plays the phone's Bluetooth discovery in the start: a second after it starts it finds the
 * ELM327 stand-in in reach, and two seconds later it ends, each as the system's broadcast to the
 * app's own receiver. A discovery cancelled or started anew before then reports nothing more.
 */
@Implements(BluetoothAdapter.class)
public class PhoneDiscovery extends ShadowBluetoothAdapter {

    private int generation;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        int mine = ++generation;
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> {
            if (mine != generation || !isDiscovering()) return;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ObdAdapterShadow.ADDRESS);
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }, 1000);
        main.postDelayed(() -> {
            if (mine != generation || !isDiscovering()) return;
            cancelDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, 3000);
        return started;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
