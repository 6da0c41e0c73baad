package com.galletix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import elm327.Elm327Adapter;
import elm327.SimulatedCar;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Puts the ELM327 stand-in behind the Bluetooth device at ADDRESS: every RFCOMM socket the app
 * opens to it is wired to a new Elm327Adapter over the socket's two streams. A socket to any other
 * address fails to connect, as an adapter out of reach does.
 */
@Implements(BluetoothDevice.class)
public class ObdAdapterShadow extends ShadowBluetoothDevice {

    public static final String ADDRESS = "00:1D:A5:00:00:01";
    public static volatile SimulatedCar car = new SimulatedCar();
    /** Whether the stand-in is bonded (every BluetoothDevice object for its address says so). */
    public static volatile boolean bonded = true;

    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected int getBondState() {
        return ADDRESS.equals(device.getAddress()) && bonded ? BluetoothDevice.BOND_BONDED : super.getBondState();
    }

    @Implementation
    @Override
    protected String getName() {
        return ADDRESS.equals(device.getAddress()) ? "OBDII" : super.getName();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return open();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return open();
    }

    private BluetoothSocket open() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!ADDRESS.equals(device.getAddress())) {
            shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
            return socket;
        }
        new Elm327Adapter(car).attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return socket;
    }
}
