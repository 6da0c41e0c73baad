package com.galletix.obd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class StartTest {

    @Test
    public void startAttachesBridgeAndTellsPageItIsReady() {
        PageWebView.SCRIPTS.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") instanceof MainActivity$6);
        assertTrue(PageWebView.SCRIPTS.stream().anyMatch(s -> s.contains("ANDROID_BRIDGE_READY")));
    }
}
