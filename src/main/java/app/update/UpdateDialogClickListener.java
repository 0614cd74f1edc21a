/*
 * Dispatches a dialog button press by mode: 0 starts the download, 1 retries the update check when
 * info is null or downloads otherwise, and any other mode, with an Activity owner, closes the
 * app's task when the update is forced.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final UpdateInfo info;

    public final Object owner;

    /**
     * The Activity form is always mode 2; info must be non-null because onClick reads its force
     * flag.
     */
    public UpdateDialogClickListener(UpdateInfo info, Activity activity) {
        mode = 2;
        this.info = info;
        this.owner = activity;
    }

    public UpdateDialogClickListener(UpdateManager manager, UpdateInfo info, int mode) {
        this.mode = mode;
        this.owner = manager;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ((UpdateManager)this.owner).startDownload(this.info);
                break;
            case 1:
                UpdateManager manager = (UpdateManager)this.owner;
                if (this.info == null) {
                    manager.checkForUpdate(true);
                } else {
                    manager.startDownload(this.info);
                }
                break;
            default:
                Activity activity = (Activity)this.owner;
                if (this.info.force) {
                    activity.finishAffinity();
                }
        }

    }
}
