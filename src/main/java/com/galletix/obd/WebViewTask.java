package com.galletix.obd;

import android.view.View;
import android.webkit.WebView;

/**
 * A step run on the bridge WebView on the main thread. recoverWebViewSurface posts it as the
 * first step of its recovery: the WebView is made visible and laid out and drawn again; the page
 * side follows 280 ms later (MainActivityActionRunner action 9).
 */
public final class WebViewTask implements Runnable {
    public final WebView webView;

    public WebViewTask(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.setVisibility(View.VISIBLE);
        webView.requestLayout();
        webView.invalidate();
    }
}
