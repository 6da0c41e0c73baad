package com.galletix.obd;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The page's WebView in the start, sized as on a phone: it takes the frame that layout gives it
 * (the whole screen), where Robolectric's stub WebView provider keeps none.
 */
@Implements(WebView.class)
public class PhoneWebView extends PageWebView {

    @RealObject private WebView page;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = page.getLeft() != left || page.getTop() != top || page.getRight() != right
            || page.getBottom() != bottom;
        page.setLeft(left);
        page.setTop(top);
        page.setRight(right);
        page.setBottom(bottom);
        return changed;
    }
}
