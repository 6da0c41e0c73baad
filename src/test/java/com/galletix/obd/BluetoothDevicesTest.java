/*
 * Drives the Bluetooth side of the bridge: a discovery scan fed with ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED broadcasts, the paired-device list, and the runtime request for
 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN. Each test sends the system broadcasts or permission
 * results itself and then waits for the page message the app emits, so the expected strings fix
 * the exact message formats. A scan with Bluetooth off and a permission request made while the
 * location request is pending show how those flows end early.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothDevicesTest extends AppTestBase {

    /**
     * The order matters: the test compares the system request as a list, so requestPermissions
     * must ask for these two in this order.
     */
    private static final String[] BT_PERMS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    /** Broadcasts what the system sends when discovery finds device. */
    private void found(BluetoothDevice device) {
        // Sent as the system does for a discovery hit, with the device in EXTRA_DEVICE, so the
        // app's own receiver handles it.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void scanReportsEachFoundDeviceThenTheWholeList() {
        bridge.startScan();
        awaitMessage("BT_SCAN_START", 2000);
        found(ShadowBluetoothDevice.newInstance(ObdAdapterShadow.ADDRESS));
        found(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        String obd = "{\"name\":\"OBDII\",\"address\":\"00:1D:A5:00:00:01\",\"id\":\"00:1D:A5:00:00:01\"}";
        String unnamed = "{\"name\":\"Unknown\",\"address\":\"AA:BB:CC:DD:EE:FF\",\"id\":\"AA:BB:CC:DD:EE:FF\"}";
        // BT_SCAN_DONE carries every found device as one JSON array, in the order found, with
        // address and id equal; each was also sent earlier as its own BT_FOUND message.
        assertEquals("BT_SCAN_DONE:[" + obd + "," + unnamed + "]", awaitMessage("BT_SCAN_DONE:", 2000));
        assertTrue(messages().contains("BT_FOUND:" + obd));
        assertTrue(messages().contains("BT_FOUND:" + unnamed));
    }

    @Test
    public void pairedDevicesListTheBondedAdapterAndForgetKeepsIt() throws Exception {
        assertTrue(bridge.isBluetoothEnabled());
        assertTrue(bridge.hasPermissions());
        bridge.forgetStaleObdBonds("AA:BB:CC:DD:EE:FF");
        JSONArray paired = new JSONArray(bridge.getPairedDevices());
        assertEquals(1, paired.length());
        JSONObject device = paired.getJSONObject(0);
        assertEquals("OBDII", device.getString("name"));
        assertEquals(ObdAdapterShadow.ADDRESS, device.getString("address"));
    }

    @Test
    public void permissionRequestReportsDeniedThenOk() {
        // Both Bluetooth permissions are denied first, so hasPermissions is false and
        // requestPermissions really asks the system.
        shadowOf(activity.getApplication()).denyPermissions(BT_PERMS);
        assertFalse(bridge.hasPermissions());
        bridge.requestPermissions();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(BT_PERMS), List.of(request.requestedPermissions));
        // One grant out of two is still reported as DENIED; only when both are granted does the
        // app report OK.
        activity.onRequestPermissionsResult(request.requestCode, BT_PERMS,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        awaitMessage("BT_PERM:DENIED", 2000);
        activity.onRequestPermissionsResult(request.requestCode, BT_PERMS,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitMessage("BT_PERM:OK", 2000);
    }

    @Test
    public void permissionRequestWaitsWhileLocationDialogIsOpen() {
        // Location and both Bluetooth permissions are denied, so each request below really asks
        // the system.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, BT_PERMS[0], BT_PERMS[1]);
        bridge.requestLocationPermission();
        bridge.requestPermissions();
        // The location request is still unanswered, so the Bluetooth request is deferred: the app
        // reports DEFER:GPS and the last system request stays the one for fine location alone.
        awaitMessage("BT_PERM:DEFER:GPS", 2000);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION),
            List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void scanWithBluetoothOffEndsAtOnceWithEmptyList() {
        // With the adapter off, the first BT_SCAN_ message is BT_SCAN_DONE with an empty array; no
        // BT_SCAN_START comes before it.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertFalse(bridge.isBluetoothEnabled());
        bridge.startScan();
        assertEquals("BT_SCAN_DONE:[]", awaitMessage("BT_SCAN_", 2000));
    }
}
