package app.ocr.support;

import android.webkit.WebView;

/** Evaluates a script in the WebView; posted to the main thread by dispatchJsLifecycle. */
public final class JsEvalRunnable implements Runnable {
    public final WebView webView;
    public final String js;

    public JsEvalRunnable(WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public final void run() {
        webView.evaluateJavascript(js, null);
    }
}
