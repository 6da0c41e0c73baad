/*
 * Tests the bridge's location calls through the shadow LocationManager. Fixes are injected with
 * simulateLocation, and the GPS_ messages that reach the page are awaited. Every fix carries the
 * same fixed time, so the expected messages end in that number. later() is called before each step
 * that should produce a message, because a message too soon after the last one is dropped. The
 * permission tests deny or grant the fine-location permission in the shadow application and feed
 * onRequestPermissionsResult by hand, with request code 1004.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Location updates, single fixes and the location permission. */
public class LocationTest extends AppTestBase {

    private LocationManager lm() {
        return activity.getSystemService(LocationManager.class);
    }

    private static Location fix(String provider, double lat, double lon, float acc) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(acc);
        // Fixed time, so the expected messages end in 1700000000000.
        loc.setTime(1_700_000_000_000L);
        return loc;
    }

    /** Runs the start's delayed second ANDROID_BRIDGE_READY now, so that it drops no GPS_ message. */
    @Before
    public void pastTheStart() {
        // Idling one second of main-looper time runs the delayed start work now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        later();
    }

    /** notifyJS drops GPS_ and STATUS: messages within 90 ms of the last one; as if that time had gone by. */
    private void later() {
        activity.lastCommandMillis = 0L;
    }

    @Test
    public void satelliteFixReachesThePageWithItsCoordinates() {
        // The base setup leaves fine location granted.
        assertTrue(bridge.hasLocationPermission());
        bridge.requestLocationFix();
        later();
        // A GPS fix is reported as latitude and longitude with seven decimals, then accuracy, then
        // time.
        shadowOf(lm()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978, 5f));
        awaitMessage("GPS_FIX:37.5665000:126.9780000:5.0:1700000000000", 2000);
    }

    @Test
    public void networkFixBootstrapsUntilTheSatellitesAnswer() {
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.requestLocationFix();
        later();
        // A network fix with 120 m accuracy is reported as GPS_BOOT, with the provider name at the
        // end.
        shadowOf(lm()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.1796, 129.0756, 120f));
        awaitMessage("GPS_BOOT:35.1796000:129.0756000:120.0:1700000000000:network", 2000);
    }

    @Test
    public void watchReportsFixesSkipsCoarseOnesAndStops() {
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.startLocationUpdates();
        awaitMessage("GPS_WATCH:START:gps", 2000);
        // A second start while already watching must add no message at all, so the message count
        // is compared.
        int started = messages().size();
        later();
        bridge.startLocationUpdates();
        assertEquals("already watching: nothing new", started, messages().size());

        shadowOf(lm()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978, 5f));
        awaitMessage("GPS_WATCH:CB:gps:5", 2000);
        later();
        // A network fix with 800 m accuracy is skipped, and the message names that accuracy.
        shadowOf(lm()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.56, 126.97, 800f));
        awaitMessage("GPS_BOOT:SKIP:ACC:800", 2000);

        later();
        bridge.stopLocationUpdates();
        awaitMessage("GPS_WATCH:STOP", 2000);
        later();
        bridge.startLocationUpdates();
        // After a stop, a new start is accepted, which makes a second START message.
        awaitMessage(m -> Collections.frequency(messages(), "GPS_WATCH:START:gps") == 2, 2000);
    }

    @Test
    public void noFixOrNoGpsGetsTheErrors() {
        bridge.requestLocationFix();
        later();
        // No fix comes within 15 seconds of looper time, so the single-fix request ends in
        // TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitMessage("GPS_FIX:ERR:TIMEOUT", 2000);

        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        later();
        bridge.startLocationUpdates();
        awaitMessage("GPS_WATCH:ERR:PROVIDER_OFF", 2000);
        // The last fix-request time is zeroed before the next request, so that request starts with
        // no earlier request time recorded.
        activity.lastFixRequestTime = 0L;
        later();
        bridge.requestLocationFix();
        awaitMessage("GPS_FIX:ERR:GPS_OFF", 2000);
    }

    @Test
    public void withoutPermissionTheAppAsksWithCode1004() {
        // Without the permission, both the fix and the watch only report PERM_WAIT.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(bridge.hasLocationPermission());
        bridge.requestLocationFix();
        awaitMessage("GPS_FIX:PERM_WAIT", 2000);
        later();
        bridge.startLocationUpdates();
        awaitMessage("GPS_WATCH:PERM_WAIT", 2000);

        later();
        bridge.requestLocationPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1004, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        later();
        // The result is delivered by hand, as the system would deliver it after the dialog.
        activity.onRequestPermissionsResult(1004, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitMessage("GPS_FIX:PERM_OK", 2000);
        // A GPS listener is registered after the grant, so the watch that waited for permission
        // has started.
        assertFalse("granted: the watch runs", shadowOf(lm()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void deniedPermissionOpensTheAppSettingsAsOpenLocationSettingsDoes() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.requestLocationPermission();
        later();
        // A denial sends the page ERR:PERMISSION_DENIED and opens this package's app-details
        // settings screen. openLocationSettings opens that same screen.
        activity.onRequestPermissionsResult(1004, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
            new int[] {PackageManager.PERMISSION_DENIED});
        awaitMessage("GPS_FIX:ERR:PERMISSION_DENIED", 2000);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galletix.obd", settings.getDataString());

        bridge.openLocationSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
