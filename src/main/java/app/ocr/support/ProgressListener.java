/*
 * Callback for reporting progress: onProgress takes the current count, and onDone signals
 * completion.
 */
package app.ocr.support;

public interface ProgressListener {
    void onProgress(int current);

    void onDone();
}
