package speedtest;

/**
 * Receives per-node progress from startFullBatchMeasureJSON, including country and city names.
 */
public interface FullMeasureCallback {public void onProgress(long index, long delay, String ip, String country, String countryCode, String city, long completed, long total);
            }
