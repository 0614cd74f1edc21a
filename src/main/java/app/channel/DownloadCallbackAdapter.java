/*
 * Adapts a download measurement's callbacks to one Flutter method call. Each progress report is
 * posted to the main thread as a task carrying the run id, elapsed milliseconds and speed.
 * Completion posts the metrics JSON as the single answer to the stored result.
 */
package app.channel;

import android.os.SystemClock;

import app.util.RunnableDispatch;

import io.flutter.plugin.common.MethodChannel;

import speedtest.DownloadMeasureCallback;

/**
 * Download callbacks are posted to the main thread with the run id captured here: progress goes
 * out as onDownloadProgress events, and the metrics JSON answers the start call once.
 */
public final class DownloadCallbackAdapter implements DownloadMeasureCallback {
    public final DownloadBridge bridge;
    public final int runId;
    public final long startedAt;
    public final MethodChannel.Result result;

    public DownloadCallbackAdapter(DownloadBridge bridge, int runId, long startedAt, MethodChannel.Result result) {
        this.bridge = bridge;
        this.runId = runId;
        this.startedAt = startedAt;
        this.result = result;
    }

    @Override
    public void onDownloadProgress(long bytesDownloaded, long totalBytes, double speedBps) {
        // Elapsed time counts from the timestamp taken before the run started. Speed goes from
        // bytes to megabits per second, so 1,250,000 × 8 / 1e6 = 10.
        bridge.mainHandler.post(new DownloadProgressTask(bridge, runId, bytesDownloaded,
                SystemClock.elapsedRealtime() - startedAt, speedBps * 8 / 1e6));
    }

    @Override
    public void onDownloadComplete(String metricsJSON) {
        // Only a run that is still current clears the controller, so an older run that finishes
        // late leaves a newer run's controller in place.
        if (bridge.currentRunId == runId) {
            bridge.controller = null;
        }
        bridge.mainHandler.post(new RunnableDispatch(result, 10, metricsJSON));
    }
}
