/*
 * Static entry point to a Go speed-test library: environment and IP-region setup, blocking delay
 * measurements that return JSON or numbers, and start methods that return a MeasureController
 * while reporting progress through callbacks. The static initializer loads Seq and then runs the
 * native _init. The result and controller classes call touch() in their own static blocks, so this
 * initialization happens before any of their native methods run.
 */
package speedtest;

import go.Seq;

public abstract class Speedtest {static {
    // Seq.touch runs before _init, so Seq is initialized before the Go package is.
    Seq.touch();_init();}
private Speedtest() {} // uninstantiable
/**
 * Empty by design; calling it only forces this class to load and run its static initializer.
 */
public static void touch() {}
private static native void _init();

public static native void initEnv(String baseDir, String cacheDir);
            
            public static native void initIP2Region(String dbPath);
            
            public static native String batchMeasureJSON(String nodesJSON, String testURL, long timeout);
            
            public static native long measureDelay(String node, String testURL);
            
            /**
             * Probe URL that callers can pass as testURL.
             */
            public static final String DefaultTestURL = "https://www.google.com/generate_204";
            
            public static native String fullBatchMeasureJSON(String nodesJSON, String testURL, long timeout);
            
            public static native String measureDelayWithIP(String node, String testURL);
            
            public static native String probeURLs(String node, String urlsJSON, long timeout, long concurrency);
            
            /**
             * The start methods return a controller for the running job, and progress arrives
             * through the supplied callback.
             */
            public static native MeasureController startBatchMeasureJSON(String nodesJSON, String testURL, long timeout, MeasureCallback measureCallback);
            
            public static native MeasureController startDownloadMeasure(String node, String downloadURL, long timeout, long maxBytes, DownloadMeasureCallback downloadMeasureCallback);
            
            public static native MeasureController startFullBatchMeasureJSON(String nodesJSON, String testURL, long timeout, FullMeasureCallback fullMeasureCallback);
            
            public static native String version();
            
            /**
             * Java wrapper for a MeasureCallback whose implementation sits behind a Go handle;
             * onProgress is forwarded natively, as in the two classes below.
             */
            public static final class proxyMeasureCallback implements Seq.Proxy, speedtest.MeasureCallback {public final int refnum;@Override public final int incRefnum() {Seq.incGoRef(refnum, this);return refnum;}
public proxyMeasureCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
public native void onProgress(long completedNodes, long totalNodes, long index, long delay);}
            
            public static final class proxyFullMeasureCallback implements Seq.Proxy, speedtest.FullMeasureCallback {public final int refnum;@Override public final int incRefnum() {Seq.incGoRef(refnum, this);return refnum;}
public proxyFullMeasureCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
public native void onProgress(long completedNodes, long totalNodes, String nodeURL, String countryName, String countryCode, String cityName, long index, long delay);}
            
            public static final class proxyDownloadMeasureCallback implements Seq.Proxy, speedtest.DownloadMeasureCallback {public final int refnum;@Override public final int incRefnum() {Seq.incGoRef(refnum, this);return refnum;}
public proxyDownloadMeasureCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
public native void onDownloadProgress(long bytesDownloaded, long totalBytes, double speedBps);public native void onDownloadComplete(String metricsJSON);}
            }
