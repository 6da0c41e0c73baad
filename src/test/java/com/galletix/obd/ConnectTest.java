/*
 * Connects through the bridge to the simulated ELM327 and checks the page messages of each way a
 * connect ends: a full connect that reaches the adapter's ATI reply and the ECU, a connect whose
 * profile overrides native settings, errors for an unpaired address, a malformed address and
 * Bluetooth off, and a cancel while the connect is under way. The link state queried afterwards
 * must match each outcome.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import org.junit.Test;

/** Connecting to the adapter, and the ways a connect ends. */
public class ConnectTest extends AppTestBase {

    @Test
    public void connectReachesTheAdapterAndTheEcu() {
        connect();
        assertTrue(messages().contains("CONNECTED:" + ObdAdapterShadow.ADDRESS));
        assertTrue(messages().contains("STATUS:ATI=ELM327 v1.5"));
        assertTrue(messages().contains("ECU:CONNECTED"));
        // A successful connect also starts ObdConnectionService, seen as the next service start
        // the activity recorded.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ObdConnectionService.class.getName(), service.getComponent().getClassName());
        assertTrue(bridge.isObdLinkUp());
        assertEquals(ObdAdapterShadow.ADDRESS, bridge.getObdLinkAddress());

        // After disconnect the link reports down and its address is empty text rather than null.
        bridge.disconnect();
        awaitMessage("DISCONNECTED", 5000);
        assertFalse(bridge.isObdLinkUp());
        assertEquals("", bridge.getObdLinkAddress());
    }

    @Test
    public void profileOverridesTheDefaults() {
        // The profile's native object is merged into activity.config, so atst and canFirst take
        // the profile's values instead of the defaults.
        bridge.connectBluetoothWithProfile(ObdAdapterShadow.ADDRESS, "{\"native\":{\"atst\":\"40\",\"canFirst\":false}}");
        awaitMessage("INIT_DONE", 30000);
        assertEquals("40", activity.config.optString("atst"));
        assertFalse(activity.config.optBoolean("canFirst", true));
    }

    @Test
    public void unpairedUnknownAndOffEndInTheCodesErrors() {
        bridge.connectBluetooth("00:11:22:33:44:55");
        // An address with no bond fails with the bond state in the message, BOND_NONE here.
        awaitMessage("ERROR:spp-connect-failed:not-paired-bond=" + android.bluetooth.BluetoothDevice.BOND_NONE, 5000);

        bridge.connectBluetooth("not-an-address");
        // The malformed address is echoed in whichever error the connect ends with.
        awaitMessage(m -> m.startsWith("ERROR:") && m.contains("not-an-address"), 5000);

        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        bridge.connectBluetooth(ObdAdapterShadow.ADDRESS);
        awaitMessage("ERROR:bluetooth-disabled", 5000);
        assertFalse(bridge.isObdLinkUp());
    }

    @Test
    public void cancelStopsAConnectUnderWay() {
        bridge.connectBluetooth(ObdAdapterShadow.ADDRESS);
        activity.lastCommandMillis = 0L; // notifyJS drops a STATUS: message within 90 ms of the last one
        bridge.cancelObdConnect();
        // The connect started above is still under way when cancelled; the cancel is reported and
        // no link comes up.
        awaitMessage("STATUS:CONNECT_CANCELLED", 5000);
        assertFalse(bridge.isObdLinkUp());
    }
}
