package app.update;

import android.content.DialogInterface;

/**
 * 弹窗被关闭时把 installer.offerDialog 置为 null。
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Clears offerDialog on every dismissal, whether by button, back or outside touch.
     */
    public final UpdateManager installer;

    public DialogDismissListener(UpdateManager installer) {
        this.installer = installer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        installer.offerDialog = null;
    }
}
