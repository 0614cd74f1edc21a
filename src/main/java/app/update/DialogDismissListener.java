/*
 * Clears the manager's offerDialog reference whenever the dialog is dismissed, however the
 * dismissal happened, so the manager stops holding a closed dialog.
 */
package app.update;

import android.content.DialogInterface;

/**
 * 弹窗被关闭时把 manager.offerDialog 置为 null。
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateManager manager;

    public DialogDismissListener(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        manager.offerDialog = null;
    }
}
