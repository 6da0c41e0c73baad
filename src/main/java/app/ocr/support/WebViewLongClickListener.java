package app.ocr.support;

import android.view.View;

/** Consumes long clicks on the WebView, so no selection or menu starts. */
public final class WebViewLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
