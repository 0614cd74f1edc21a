/*
 * Handles the install screen's buttons by action code: 0, 1, 2 and 5 close the activity, 4 opens
 * the installer, 3 opens the system setting for installing unknown apps, and any other code
 * reopens the installer after clearing installerOpened.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.ads.updates.AppUpdateInstallerActivity;

/**
 * 安装页按钮的点击监听：按 action 分发。
 */
public final class UpdateActionListener implements View.OnClickListener {
    public final int action;
    public final AppUpdateInstallerActivity activity;

    public UpdateActionListener(AppUpdateInstallerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.finish();
                break;
            case 2:
                activity.finish();
                break;
            case 3:
                // The flag is set before launching the settings screen and rolled back if starting
                // it throws, so it stays true only when the screen actually opened.
                activity.permissionRequested = true;
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception exception) {
                    activity.permissionRequested = false;
                    activity.statusText.setText("无法打开安装设置，请返回应用稍后重试。");
                }
                break;
            case 4:
                activity.launchInstaller();
                break;
            case 5:
                activity.finish();
                break;
            default:
                activity.installerOpened = false;
                activity.launchInstaller();
                break;
        }
    }
}
