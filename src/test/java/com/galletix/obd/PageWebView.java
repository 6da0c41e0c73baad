package com.galletix.obd;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's WebView: keeps every script the app evaluates, in order. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
