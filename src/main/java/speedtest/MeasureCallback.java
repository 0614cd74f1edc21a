package speedtest;

public interface MeasureCallback {public void onProgress(long index, long delay, long completed, long total);
            }
