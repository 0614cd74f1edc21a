/*
 * Runs one UI step of the download flow chosen by step: 0 ends the run and closes the progress
 * dialog, and any other value switches the dialog to indeterminate verification.
 */
package app.update;

/**
 * 下载流程的界面回调：0 结束下载并关闭进度框，其余切换到安装包校验状态。
 */
public final class DownloadRunnable implements Runnable {
    public final int step;
    public final UpdateManager manager;

    public DownloadRunnable(UpdateManager manager, int step) {
        this.step = step;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                manager.inProgress = false;
                manager.dismissProgress();
                break;
            // Without a progress dialog there is nothing to update, so a nonzero step then does
            // nothing.
            default:
                if (manager.progressDialog != null) {
                    manager.progressDialog.showProgress("正在校验安装包", true);
                    manager.progressDialog.setMessage("下载完成，正在核对文件完整性与签名…");
                    return;
                }
                break;
        }
    }
}
