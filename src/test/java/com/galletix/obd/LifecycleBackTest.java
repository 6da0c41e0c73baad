/*
 * Checks how the activity's lifecycle and back key reach the page. hooks() scans the scripts that
 * PageWebView recorded for the onApp… hook guards, to show which page hooks pause, resume and exit
 * called, in order. A connected session makes pause start the watchdog and heartbeat timers
 * instead of pausing the WebView, and resume or destroy stops them. pressBack sends the back key,
 * then answers the page's handleHardwareBack call itself, so each test can choose whether the page
 * handled it.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LifecycleBackTest extends AppTestBase {

    /**
     * Captures the hook name from a guard such as "typeof onAppExit==='function'". Scripts without
     * that guard add nothing to hooks().
     */
    private static final Pattern HOOK = Pattern.compile("typeof (onApp\\w+)==='function'");

    /** The page hooks the app has called so far, in order. */
    private static List<String> hooks() {
        List<String> out = new ArrayList<>();
        for (String s : PageWebView.SCRIPTS) {
            Matcher m = HOOK.matcher(s);
            if (m.find()) out.add(m.group(1));
        }
        return out;
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Presses the hardware back key and plays the page's answer to handleHardwareBack. */
    private void pressBack(String pageAnswer) {
        activity.onBackPressed();
        // Back first asks the page: the last evaluated script must be the handleHardwareBack call.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.handleHardwareBack()"));
        // The answer is given as evaluateJavascript delivers a JS string, in JSON quotes, which is
        // why callers pass "\"ok\"".
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void pauseResumeAndExitCallThePageHooks() {
        // Clears scripts from startup, so only this test's hooks are listed.
        PageWebView.SCRIPTS.clear();
        controller.pause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        controller.resume();
        controller.stop().destroy();
        assertEquals(List.of("onAppBackgroundPause", "onAppForegroundResume", "onAppExit"), hooks());
    }

    @Test
    public void pauseDuringSessionStartsWatchdogAndHeartbeatUntilResume() {
        connect();
        // With a session open, pause keeps the link alive through the timers and leaves the
        // WebView running.
        controller.pause();
        assertNotNull(activity.watchdogTimer);
        assertNotNull(activity.heartbeatTimer);
        assertFalse(shadowOf(webView()).wasOnPauseCalled());
        controller.resume();
        assertNull(activity.watchdogTimer);
        assertNull(activity.heartbeatTimer);
    }

    @Test
    public void destroyWithoutResumeStopsTheSessionTimers() {
        connect();
        controller.pause();
        // Stop and destroy with no resume in between must still null both timers.
        controller.stop().destroy();
        assertNull(activity.watchdogTimer);
        assertNull(activity.heartbeatTimer);
    }

    @Test
    public void pauseRightAfterConfigurationChangeSkipsBackgroundHook() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A pause straight after a configuration change calls no hook and leaves the WebView
        // running.
        controller.configurationChange(landscape);
        PageWebView.SCRIPTS.clear();
        controller.pause();
        assertEquals(List.of(), hooks());
        assertFalse(shadowOf(webView()).wasOnPauseCalled());
    }

    @Test
    public void unhandledBackShowsToastAndSecondPressFinishes() {
        // The answer "missing" means the page did not handle back. The first press only toasts,
        // and the second finishes the activity.
        pressBack("\"missing\"");
        assertEquals("한 번 더 누르면 앱에서 나갑니다", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack("\"missing\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backHandledByPageNeitherToastsNorFinishes() {
        // When the page handles both presses, neither a toast nor finishing follows, so the
        // two-press exit counts only unhandled presses.
        pressBack("\"ok\"");
        pressBack("\"ok\"");
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
