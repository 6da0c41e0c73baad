package app.ocr.support;

import android.widget.EditText;

import java.lang.ref.WeakReference;

public final class WeakEditTextTask extends LoadCallback {
    public final WeakReference editTextRef;

    public WeakEditTextTask(EditText editText) {
        this.editTextRef = new WeakReference(editText);
    }

    @Override
    public final void execute() {
        EditTextRefresher.refresh((EditText) editTextRef.get(), 1);
    }
}
