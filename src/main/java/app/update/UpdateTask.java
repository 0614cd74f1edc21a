/*
 * Runs the install screen's steps by number: 0 checks and verifies the package and posts step 1,
 * step 2 or an error dispatch back with runOnUiThread; 1 shows the already-installed state; any
 * other step marks the package verified and moves on to the installer. Step 0 clears
 * activity.verifying on every exit, success or failure.
 */
package app.update;

import android.view.View;

import com.ads.updates.AppUpdateInstallerActivity;

import app.util.RunnableDispatch;

import util.UpdateUtils;
import verification.ApkVerifier;

import java.io.File;

public final class UpdateTask implements Runnable {

    public final int step;
    public final AppUpdateInstallerActivity activity;

    public UpdateTask(AppUpdateInstallerActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                try {
                    // A targetVersion of 0 or less skips the already-installed shortcut and
                    // always verifies.
                    if (activity.targetVersion > 0L
                            && UpdateUtils.installedVersion(activity) >= activity.targetVersion) {
                        activity.runOnUiThread(new UpdateTask(activity, 1));
                    } else {
                        // 安装包必须位于缓存目录的 app_updates 下
                        String allowedPrefix = new File(activity.getCacheDir(), "app_updates").getCanonicalPath() + File.separator;
                        // Canonical paths resolve .. and symlinks, and the trailing separator
                        // stops a sibling such as app_updates2 from matching the prefix.
                        if (!activity.apkFile.getCanonicalPath().startsWith(allowedPrefix)) {
                            throw new SecurityException("安装包位置无效");
                        }
                        // Step 2 is posted only if verify returns without throwing; any exception
                        // is handed to RunnableDispatch with code 8.
                        ApkVerifier.verify(activity, activity.apkFile, activity.targetVersion,
                                activity.sha256, activity.apkSize);
                        activity.runOnUiThread(new UpdateTask(activity, 2));
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(new RunnableDispatch(activity, 8, e));
                } finally {
                    activity.verifying = false;
                }
                return;
            }
            case 1: {
                activity.titleText.setText("更新已安装");
                activity.backButton.setVisibility(View.GONE);
                activity.statusText.setText("更新已安装，可以返回应用继续使用。");
                activity.actionButton.setText("完成");
                activity.actionButton.setEnabled(true);
                // Action 1 just finishes the activity.
                activity.actionButton.setOnClickListener(new UpdateActionListener(activity, 1));
                return;
            }
            default: {
                // This runs later on the UI thread, by which time the user may have left, so a
                // finishing or destroyed activity is left alone.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.verified = true;
                    activity.actionButton.setEnabled(true);
                    // If the installer was already launched once, the user gets a continue button
                    // instead of a second automatic launch.
                    if (activity.installerOpened) {
                        activity.showContinueButton();
                    } else {
                        activity.launchInstaller();
                    }
                }
                return;
            }
        }
    }
}
