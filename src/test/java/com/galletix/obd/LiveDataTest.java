/*
 * Drives live OBD traffic through the bridge against the fake car, from page commands to the DATA:
 * messages that carry the car's replies. Each test calls connect() first, except keepScreenOnFlag,
 * which only flips the window flag. The expected hex values follow the standard mode 01 formulas
 * for the car's set values.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import org.junit.Test;

/** Live data and page commands, against the stand-in car. */
public class LiveDataTest extends AppTestBase {

    @Test
    public void liveValuesFollowTheCar() {
        connect();
        bridge.setLoopRunning(true);
        assertTrue(activity.running3);
        bridge.sendCommand("010C");
        // 0x0C80 is 3200, and 3200 / 4 gives 800 rpm. For 2000 rpm below, 2000 × 4 is 8000, which
        // is 0x1F40.
        awaitMessage(m -> m.startsWith("DATA:") && m.contains("410C0C80"), 30000); // 800 rpm
        car.setRpm(2000);
        bridge.sendCommand("010C");
        awaitMessage(m -> m.startsWith("DATA:") && m.contains("410C1F40"), 30000); // 2000 rpm
    }

    @Test
    public void pageCommandsReachTheAdapter() {
        connect();
        car.setCoolantC(91);
        bridge.sendCommand("0105");
        // Coolant is 0x83 = 131, and 131 − 40 gives 91 °C.
        awaitMessage(m -> m.startsWith("DATA:") && m.contains("410583"), 30000);
        car.setFuelLevelPct(50);
        bridge.prepCluCommand("012F");
        // Fuel level is 0x80 = 128, and 128 × 100 / 255 ≈ 50 %.
        awaitMessage(m -> m.startsWith("DATA:") && m.contains("412F80"), 30000);
        // A blank command is sent; the test only requires that the ECU search run by retryEcu
        // still completes afterwards.
        bridge.sendCommand("  ");
        bridge.retryEcu(); // runs the ECU search again: a second ECU:CONNECTED
        awaitMessage(m -> messages().stream().filter("ECU:CONNECTED"::equals).count() == 2, 30000);
    }

    @Test
    public void linkCheckNoticesALostAdapter() throws Exception {
        connect();
        // Closing the socket under the app and running the check directly on this thread must end
        // the link.
        activity.btSocket.close();
        new LinkCheckTask(activity).run();
        awaitMessage("ERROR:connection-lost", 5000);
        assertFalse(bridge.isObdLinkUp());
    }

    @Test
    public void keepScreenOnFlag() {
        bridge.setKeepScreenOn(true);
        // The flag is set on the main thread, so the looper is run before the window is read.
        PageWebView.runMainLooper();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setKeepScreenOn(false);
        PageWebView.runMainLooper();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
