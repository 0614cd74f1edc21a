/*
 * Adapts a view click on a dialog button into a DialogInterface callback: the stored listener
 * receives the dialog and the button code, and the dialog is dismissed afterwards.
 */
package app.update;

import android.content.DialogInterface;
import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {

    public final UpdateDialog dialog;
    public final DialogInterface.OnClickListener listener;
    public final int which;

    public DialogButtonListener(UpdateDialog dialogArg, DialogInterface.OnClickListener listenerArg, int whichArg) {
        dialog = dialogArg;
        listener = listenerArg;
        which = whichArg;
    }

    @Override
    public final void onClick(View view) {
        listener.onClick(dialog, which);
        dialog.dismiss();
    }
}
