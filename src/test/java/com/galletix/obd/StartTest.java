/*
 * Checks that the started activity registers an AndroidBridge under the name "AndroidBridge" and
 * then tells the page it is ready.
 */
package com.galletix.obd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startAttachesBridgeAndTellsPageItIsReady() {
        assertTrue(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
        awaitMessage("ANDROID_BRIDGE_READY", 2000);
    }
}
