/*
 * Dialog button listener that aborts the current update. It sets the manager's cancelled flag so
 * result and error runnables still queued skip their output, disconnects any open connection, and
 * hides the progress dialog. For a forced update it also closes the task's activities.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;

/** 更新提示框监听器：取消本次更新任务。 */
public final class UpdateDismissListener implements DialogInterface.OnClickListener {

    public final UpdateManager manager;
    public final UpdateInfo updateInfo;
    public final Activity activity;

    public UpdateDismissListener(UpdateManager manager, UpdateInfo updateInfo, Activity activity) {
        this.manager = manager;
        this.updateInfo = updateInfo;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        manager.cancelled = true;
        if (manager.activeConnection != null) manager.activeConnection.disconnect();
        manager.dismissProgress();
        // updateInfo is dereferenced, so this listener needs a non-null release.
        if (updateInfo.force) {
            // 未更新且是强制更新，则关闭应用
            activity.finishAffinity();
        }
    }
}
