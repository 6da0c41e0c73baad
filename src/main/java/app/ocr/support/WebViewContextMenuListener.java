package app.ocr.support;

import android.view.ContextMenu;
import android.view.View;

/** Leaves the WebView's context menu empty, so a long press shows no menu. */
public final class WebViewContextMenuListener implements View.OnCreateContextMenuListener {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
    }
}
