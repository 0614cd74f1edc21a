/*
 * Expects target to be a ProgressTracker whose source is the UpdateManager. Any other object fails
 * with ClassCastException when the task runs.
 */
package app.update;

/**
 * Posted before a download retry's backoff (op 12): tells the user that the connection is being
 * made again, and lets the next byte count post progress over the notice.
 */
public final class RetryNoticeRunnable implements Runnable {
    public final int op;
    public final Object target;

    public RetryNoticeRunnable(int op, Object target) {
        this.op = op;
        this.target = target;
    }

    @Override
    public void run() {
        ProgressTracker tracker = (ProgressTracker) target;
        UpdateManager manager = (UpdateManager) tracker.source;
        // After a cancel, or when no dialog is showing, the message is skipped, but the percentage
        // is still reset.
        if (!manager.cancelled && manager.progressDialog != null) {
            manager.progressDialog.setMessage("网络不稳定，正在重新连接…");
        }
        tracker.lastPercent = -1;
    }
}
