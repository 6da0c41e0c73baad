/*
 * Stand-in for Capacitor's Bridge: holds the host activity, its WebView and the plugin classes
 * registered before onCreate.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import java.util.List;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final List<Class<?>> plugins;

    public Bridge(Activity activity, WebView webView, List<Class<?>> plugins) {
        this.activity = activity;
        this.webView = webView;
        this.plugins = plugins;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public List<Class<?>> getPlugins() {
        return plugins;
    }
}
