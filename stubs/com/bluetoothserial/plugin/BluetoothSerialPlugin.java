/*
 * Stand-in for the Capacitor Bluetooth serial plugin class that MainActivity registers; the app
 * drives Bluetooth through its own AndroidBridge, so nothing here is called.
 */
package com.bluetoothserial.plugin;

public class BluetoothSerialPlugin {
}
