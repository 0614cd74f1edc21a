// Stand-in for the Go speed-test library's natives of speedtest.Speedtest: a Robolectric shadow handing each native to
// SpeedtestLibrary, which computes every answer from its input (testURL is not used: the stand-in can't speak the node
// protocol). Arguments are read as the callers pass them: `timeout` of the batch calls is the concurrency, `concurrency`
// of probeURLs is the body byte limit.
package speedtest.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import speedtest.DownloadMeasureCallback;
import speedtest.FullMeasureCallback;
import speedtest.MeasureCallback;
import speedtest.MeasureController;
import speedtest.Speedtest;

@Implements(value = Speedtest.class, isInAndroidSdk = false)
public class ShadowSpeedtest {
    /**
     * Does nothing here, since no Go runtime is loaded.
     */
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void initEnv(String assetPath, String xudpKey) {
        SpeedtestLibrary.initEnv(assetPath, xudpKey);
    }

    @Implementation
    protected static void initIP2Region(String dbPath) throws Exception {
        SpeedtestLibrary.initIP2Region(dbPath);
    }

    @Implementation
    protected static String batchMeasureJSON(String nodesJSON, String testURL, long concurrency) throws Exception {
        return SpeedtestLibrary.batchMeasureJSON(nodesJSON, concurrency);
    }

    @Implementation
    protected static long measureDelay(String node, String testURL) {
        return SpeedtestLibrary.measureDelay(node);
    }

    @Implementation
    protected static String measureDelayWithIP(String node, String testURL) {
        return SpeedtestLibrary.measureDelayWithIP(node);
    }

    @Implementation
    protected static String probeURLs(String node, String urlsJSON, long timeoutSec, long maxBodyBytes) throws Exception {
        return SpeedtestLibrary.probeURLs(node, urlsJSON, timeoutSec, maxBodyBytes);
    }

    @Implementation
    protected static MeasureController startBatchMeasureJSON(String nodesJSON, String testURL, long concurrency, MeasureCallback cb) {
        MeasureController controller = new MeasureController();
        SpeedtestLibrary.startBatch(controller.refnum, nodesJSON, concurrency, cb);
        return controller;
    }

    @Implementation
    protected static MeasureController startFullBatchMeasureJSON(String nodesJSON, String testURL, long concurrency, FullMeasureCallback cb) {
        MeasureController controller = new MeasureController();
        SpeedtestLibrary.startFullBatch(controller.refnum, nodesJSON, concurrency, cb);
        return controller;
    }

    @Implementation
    protected static MeasureController startDownloadMeasure(String node, String downloadURL, long timeoutSec, long maxBytes, DownloadMeasureCallback cb) throws Exception {
        MeasureController controller = new MeasureController();
        SpeedtestLibrary.startDownload(controller.refnum, node, downloadURL, timeoutSec, maxBytes, cb);
        return controller;
    }

    @Implementation
    protected static String version() {
        return SpeedtestLibrary.VERSION;
    }
}
