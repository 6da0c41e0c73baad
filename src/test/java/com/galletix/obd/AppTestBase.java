package com.galletix.obd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import elm327.SimulatedCar;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app as the start does (Bluetooth on, the ELM327 stand-in bonded) for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, ObdAdapterShadow.class})
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected AndroidBridge bridge;
    protected SimulatedCar car;

    @Before
    public void startApp() {
        PageWebView.SCRIPTS.clear();
        car = new SimulatedCar();
        ObdAdapterShadow.car = car;
        ObdAdapterShadow.bonded = true;
        AppStart.prepareDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (AndroidBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidBridge");
    }

    @After
    public void stopApp() {
        bridge.disconnect();
        PageWebView.runMainLooper();
    }

    /** The page messages so far. */
    protected List<String> messages() {
        return PageWebView.messages(0);
    }

    /** Runs the main looper until a page message passes the test; fails after timeoutMs. */
    protected String awaitMessage(Predicate<String> test, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            PageWebView.runMainLooper();
            for (String m : messages()) if (test.test(m)) return m;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("no page message as expected; got " + messages());
        return null;
    }

    /** Waits for the first page message starting with prefix. */
    protected String awaitMessage(String prefix, long timeoutMs) {
        return awaitMessage(m -> m.startsWith(prefix), timeoutMs);
    }

    /** Connects to the stand-in and waits for INIT_DONE. */
    protected void connect() {
        bridge.connectBluetooth(ObdAdapterShadow.ADDRESS);
        awaitMessage("INIT_DONE", 30000);
    }
}
