package speedtest;

public interface MeasureCallback {public void onProgress(long completedNodes, long totalNodes, long index, long delay);
            }
