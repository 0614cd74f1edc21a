package speedtest;

/**
 * Receives progress updates and a final metrics JSON string from startDownloadMeasure.
 */
public interface DownloadMeasureCallback {public void onDownloadProgress(long bytesDownloaded, long totalBytes, double speedBps);
            public void onDownloadComplete(String metricsJSON);
            }
