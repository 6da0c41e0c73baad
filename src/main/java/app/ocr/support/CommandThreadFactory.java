package app.ocr.support;

import java.util.concurrent.ThreadFactory;

/** Makes the single named daemon worker thread of MainActivity.commandExecutor. */
public final class CommandThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "obd-command");
        t.setDaemon(true);
        return t;
    }
}
