/*
 * Carries the job's outcome as an untyped value whose type depends on op: a File for 11 and a
 * String message for anything else.
 */
package app.update;

import java.io.File;

/**
 * End of an update download job on the main thread: op 11 hands the checked package to the
 * installer, op 12 shows the error message with a retry.
 */
public final class DownloadResultRunnable implements Runnable {
    public final UpdateManager manager;
    public final Object value;
    public final UpdateInfo info;
    public final int op;

    public DownloadResultRunnable(UpdateManager manager, Object value, UpdateInfo info, int op) {
        this.manager = manager;
        this.value = value;
        this.info = info;
        this.op = op;
    }

    @Override
    public void run() {
        // The flag and dialog are cleared before the cancel check. A cancelled download therefore
        // still frees the manager for a new job and leaves no dialog on screen.
        manager.inProgress = false;
        manager.dismissProgress();
        if (manager.cancelled) return;
        if (op == 11) {
            manager.launchInstaller(info, (File) value);
        } else {
            manager.showError((String) value, info);
        }
    }
}
