package app.update;

import android.content.DialogInterface;

/**
 * Cancels a running update check: sets the flag, drops any open connection and closes the
 * progress dialog.
 */
public final class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final UpdateManager manager;

    public CancelDownloadListener(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        manager.cancelled = true;
        // A null connection means no request is open, so there is nothing to abort.
        if (manager.activeConnection != null) {
            manager.activeConnection.disconnect();
        }
        manager.dismissProgress();
    }
}
