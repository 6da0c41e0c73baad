package com.galletix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import apiserver.ApiServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric and plays the page's part. Bluetooth is on with
 * one bonded device, the ELM327 stand-in; the HTTPS stand-in listens where the app's setting
 * points. Each line of standard input is one AndroidBridge call ("connectBluetooth
 * 00:1D:A5:00:00:01"; the last argument takes the rest of the line); it prints what the call
 * returns and every message the app sends to the page, and stops at the end of input.
 */
public final class AppStart {

    public static final int API_PORT = 18443;
    private static final String LINES = "start.lines";
    private static final String EOF = "\u0000EOF";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Read from the first moment; the queue, a JDK class, reaches the Robolectric sandbox
        // through the system properties.
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        System.getProperties().put(LINES, lines);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Bluetooth on, the stand-in bonded, the app's permissions granted. */
    public static BluetoothDevice prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ObdAdapterShadow.ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Calls the bridge method named by the line's first word with the rest as its arguments: the
     * method whose parameters match the words one to one, else the last parameter takes the rest
     * of the line. A word "" is the empty string.
     */
    public static Object call(Object bridge, String line) throws Exception {
        String[] head = line.trim().split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        int count = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        for (boolean exact : new boolean[] {true, false}) {
            for (Method m : bridge.getClass().getMethods()) {
                if (!m.getName().equals(head[0]) || m.getDeclaringClass() == Object.class) continue;
                Class<?>[] types = m.getParameterTypes();
                if (exact ? types.length != count : types.length == 0 || types.length > count) continue;
                String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) values[i] = convert(words[i], types[i]);
                return m.invoke(bridge, values);
            }
        }
        throw new NoSuchMethodException(head[0] + " with " + count + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(word);
        if (type == long.class || type == Long.class) return Long.parseLong(word);
        if (type == double.class || type == Double.class) return Double.parseDouble(word);
        if (type == float.class || type == Float.class) return Float.parseFloat(word);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(word);
        return "\"\"".equals(word) ? "" : word;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {PhoneWebView.class, ObdAdapterShadow.class, PhoneDiscovery.class}, qualifiers = "w360dp-h640dp")
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static class Session {

        private MainActivity activity;
        private int seen;
        private int toasts;

        @Test
        public void run() throws Exception {
            ApiServer server = ApiServer.start(API_PORT);
            ApiServer.trustInThisJvm();
            server.registerPhone("01012345678", "Tester");
            prepareDevice();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidBridge");
            @SuppressWarnings("unchecked")
            BlockingQueue<Object> lines = (BlockingQueue<Object>) System.getProperties().get(LINES);
            long quietSince = System.currentTimeMillis();
            boolean ended = false;
            while (!ended || System.currentTimeMillis() - quietSince < 3000) {
                Object next = lines.poll(50, TimeUnit.MILLISECONDS);
                if (pump()) quietSince = System.currentTimeMillis();
                if (EOF.equals(next)) {
                    ended = true;
                    quietSince = System.currentTimeMillis();
                } else if (next != null && !next.toString().isBlank()) {
                    System.out.println("> " + next);
                    try {
                        Object value = call(bridge, next.toString());
                        if (value != null) System.out.println("= " + value);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        System.out.println("! " + e.getCause());
                    } catch (Exception e) {
                        System.out.println("! " + e);
                    }
                    pump();
                    quietSince = System.currentTimeMillis();
                }
            }
            server.stop();
        }

        /** Runs the main looper, and prints new page messages, toasts and the activities started. */
        private boolean pump() {
            PageWebView.runMainLooper();
            boolean any = false;
            for (String m : PageWebView.messages(seen)) {
                System.out.println("page: " + m);
                any = true;
            }
            seen = PageWebView.SCRIPTS.size();
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                any = true;
            }
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; any = true) {
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                String data = inner != null ? inner.getStringExtra(Intent.EXTRA_TEXT) : i.getDataString();
                System.out.println("activity: " + i.getAction() + (data != null ? " " + data : ""));
            }
            return any;
        }
    }
}
