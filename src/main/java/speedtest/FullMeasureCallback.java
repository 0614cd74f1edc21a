package speedtest;

/**
 * Receives per-node progress from startFullBatchMeasureJSON, including country and city names.
 */
public interface FullMeasureCallback {public void onProgress(long completedNodes, long totalNodes, String nodeURL, String countryName, String countryCode, String cityName, long index, long delay);
            }
