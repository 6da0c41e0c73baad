package app.ocr.support;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.galletix.obd.MainActivity;

import java.util.concurrent.CountDownLatch;

/** Captures the WebView on the UI thread into out[0] (or the failure into err[0]), then counts the latch down. */
public final class WebViewCaptureTask implements Runnable {
    public final MainActivity activity;
    public final WebView webView;
    public final Exception[] err;
    public final CountDownLatch latch;
    public final Bitmap[] out;

    public WebViewCaptureTask(MainActivity activity, WebView webView, Exception[] err, CountDownLatch latch,
            Bitmap[] out) {
        this.activity = activity;
        this.webView = webView;
        this.err = err;
        this.latch = latch;
        this.out = out;
    }

    @Override
    public final void run() {
        MainActivity.captureWebViewBitmap(activity, webView, out, err, latch);
    }
}
