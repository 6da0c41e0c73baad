/*
 * Stand-in for Capacitor's BridgeActivity (the web-app host framework, not buildable here): an
 * Activity that builds a Bridge around one WebView in onCreate, keeps the registered plugin
 * classes, and hands hardware back presses to the AndroidX back-press dispatcher as the real
 * one's ComponentActivity does.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import androidx.activity.OnBackPressedDispatcher;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    protected final List<Class<?>> initialPlugins = new ArrayList<>();
    private final OnBackPressedDispatcher onBackPressedDispatcher =
        new OnBackPressedDispatcher(() -> BridgeActivity.super.onBackPressed());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(this, webView, initialPlugins);
        setContentView(webView);
    }

    public void registerPlugin(Class<?> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
