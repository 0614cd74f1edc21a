/*
 * Dialog button listener that closes every activity in the task through finishAffinity when the
 * update is mandatory, and does nothing otherwise.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;

/** 强制更新时关闭应用的监听器。 */
public final class ExitOnClickListener implements DialogInterface.OnClickListener {

    public final boolean force;
    public final Activity activity;

    public ExitOnClickListener(boolean force, Activity activity) {
        this.force = force;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (force) {
            activity.finishAffinity();
        }
    }
}
