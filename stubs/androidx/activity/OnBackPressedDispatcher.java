/*
 * Stand-in for AndroidX's OnBackPressedDispatcher (the members the app calls): the newest enabled
 * callback handles a back press; with none, the fallback (the activity's own back) runs.
 */
package androidx.activity;

import android.app.Activity;
import java.util.ArrayDeque;

public final class OnBackPressedDispatcher {

    final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();
    private final Runnable fallbackOnBackPressed;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    public void addCallback(Activity owner, OnBackPressedCallback onBackPressedCallback) {
        onBackPressedCallback.remove();
        onBackPressedCallback.dispatcher = this;
        callbacks.addFirst(onBackPressedCallback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallbackOnBackPressed != null) fallbackOnBackPressed.run();
    }
}
