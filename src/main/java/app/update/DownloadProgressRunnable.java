/*
 * Carries one download progress snapshot onto the main thread, where it rewrites the progress
 * dialog's MB text, bar, percent label and accessibility text. ProgressTracker.updateProgress
 * creates it and posts it through UpdateConfig.handler, and the dialog is reached through the
 * UpdateManager stored as the tracker's source.
 */
package app.update;

import java.util.Locale;

/** 将下载进度切回主线程更新。 */
public final class DownloadProgressRunnable implements Runnable {

    public final ProgressTracker tracker;
    public final long downloadedBytes;
    public final long totalBytes;
    public final int percent;

    public DownloadProgressRunnable(ProgressTracker tracker, long downloadedBytes,
                                    long totalBytes, int percent) {
        this.tracker = tracker;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.percent = percent;
    }

    @Override
    public final void run() {
        // tracker.source must be an UpdateManager, as set by ProgressTracker(UpdateManager); if no
        // dialog is showing, the snapshot is dropped.
        UpdateManager manager = (UpdateManager) tracker.source;
        UpdateDialog dialog = manager.progressDialog;
        if (dialog != null) {
            // Bytes become MB with one decimal, e.g. 5242880 of 10485760 shows 已下载 5.0 / 10.0 MB.
            dialog.setMessage(String.format(Locale.CHINA,
                "已下载 %.1f / %.1f MB",
                downloadedBytes / (1024.0 * 1024.0),
                totalBytes / (1024.0 * 1024.0)));
            // Clamps to 0..100 and stores it on the dialog, so the bar, the label and the
            // accessibility text all read the same value.
            int clamped = dialog.progressPercent = Math.max(0, Math.min(100, percent));
            ProgressBarView progressView = dialog.progressBar;
            progressView.percent = clamped;
            // The bar's percent was written as a field, so invalidate is needed to redraw it.
            progressView.invalidate();
            dialog.percentView.setText(dialog.progressPercent + "%");
            progressView.setContentDescription(dialog.progressMessage.getText() + " " + dialog.progressPercent + "%");
        }
    }
}
