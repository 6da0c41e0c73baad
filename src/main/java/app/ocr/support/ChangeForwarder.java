package app.ocr.support;

public final class ChangeForwarder implements ChangeListener {
    public final ChangeSource callback;

    public ChangeForwarder(ChangeSource callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(ChangeSource source) {
        // Only checks that a source was given.
        callback.getClass();
    }
}
