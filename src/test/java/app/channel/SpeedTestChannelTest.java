/*
 * Drives MainActivity's speed-test and download method channels from the Dart side under
 * Robolectric. Each test sends MethodCalls through the engine's DartExecutor, waits by idling the
 * main looper, and reads both direct results and the events the app sends back, which are recorded
 * in dart.sent. Each test gets a listening loopback socket as an open node, a closed port as a
 * dead node, and a loopback HttpServer whose 50000-byte response can be paused halfway by the
 * release latch. Asynchronous runs are checked for ordering, cancellation and delivery after
 * teardown.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wellelor.lang.xqc.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import speedtest.host.SpeedtestLibrary;

/** The speed-test and download-measure channels, played from the Dart side against loopback nodes and a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestChannelTest {
    static final String SPEED = "com.wellelor.lang.xqc/speedtest", DOWNLOAD = "com.wellelor.lang.xqc/download";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DartExecutor dart;
    ServerSocket node;
    HttpServer http;
    /**
     * on points at the listening socket and off at a port known to be closed; base is the HTTP
     * server root.
     */
    String on, off, base;
    /**
     * Holds the /slow response after its first 20000 bytes until a test or tearDown counts it
     * down.
     */
    final CountDownLatch release = new CountDownLatch(1);

    /**
     * Records each answer; errors become "ERR:" plus the code and notImplemented becomes "NI", so
     * a test compares one value.
     */
    static final class Reply implements MethodChannel.Result {
        final List<Object> answers = new ArrayList<>();

        public void success(Object result) {
            answers.add(result);
        }

        public void error(String code, String message, Object details) {
            answers.add("ERR:" + code);
        }

        public void notImplemented() {
            answers.add("NI");
        }
    }

    @Before
    public void setUp() throws Exception {
        // setup runs the activity through create, start and resume, so the engine and its channels
        // exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // The backlog lets clients connect without this socket ever calling accept.
        node = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Binding and then closing yields a port that should refuse connections.
        ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        gone.close();
        on = "trojan://pw@127.0.0.1:" + node.getLocalPort() + "#open";
        off = "trojan://pw@127.0.0.1:" + gone.getLocalPort() + "#closed";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            byte[] body = new byte[50000];
            ex.sendResponseHeaders(200, body.length);
            // The body goes out in two chunks, 20000 then 30000 bytes, so progress can be seen
            // before the end.
            ex.getResponseBody().write(body, 0, 20000);
            ex.getResponseBody().flush();
            if (ex.getRequestURI().getPath().equals("/slow")) {
                try {
                    // Only /slow waits, for at most 10 seconds, so a test can cancel while the
                    // transfer is in flight.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            ex.getResponseBody().write(body, 20000, 30000);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        // Releasing first lets any stalled /slow handler finish before the server stops.
        release.countDown();
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        node.close();
    }

    Reply send(String channel, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // keyValues must alternate String keys and their values, for example "config", on.
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        // The reply may come later; send returns at once so a test can act while the call is
        // pending.
        dart.call(channel, new MethodCall(method, args), reply);
        return reply;
    }

    Object call(String channel, String method, Object... keyValues) {
        Reply reply = send(channel, method, keyValues);
        until(() -> !reply.answers.isEmpty());
        return reply.answers.get(0);
    }

    /** Idles the main looper until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Gives up after 15 seconds; each pass idles the main looper so posted results and events
        // get delivered.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<Map<?, ?>> events(String method) {
        List<Map<?, ?>> found = new ArrayList<>();
        // dart.sent holds the calls the app made toward Dart, so events are read in the order they
        // were sent.
        for (DartExecutor.Sent s : dart.sent) {
            if (method.equals(s.method)) {
                found.add((Map<?, ?>) s.arguments);
            }
        }
        return found;
    }

    @Test
    public void initEnvHandsBothValuesToTheLibrary() {
        assertEquals(true, call(SPEED, "initEnv", "assetPath", "/a", "xudpKey", "k"));
        assertEquals("/a|k", SpeedtestLibrary.assetPath + "|" + SpeedtestLibrary.xudpKey);
        // With no arguments, both library values are expected to become empty strings.
        assertEquals(true, call(SPEED, "initEnv"));
        assertEquals("|", SpeedtestLibrary.assetPath + "|" + SpeedtestLibrary.xudpKey);
    }

    @Test
    public void getVersion() {
        assertEquals(SpeedtestLibrary.VERSION, call(SPEED, "getVersion"));
    }

    @Test
    public void measureDelay() {
        // An open node gives a non-negative delay, a closed port or an unparsable config gives -1,
        // and an empty config is rejected as INVALID_ARGS.
        assertTrue((Long) call(SPEED, "measureDelay", "config", on) >= 0);
        assertEquals(-1L, call(SPEED, "measureDelay", "config", off, "testUrl", base));
        assertEquals(-1L, call(SPEED, "measureDelay", "config", "not a node"));
        assertEquals("ERR:INVALID_ARGS", call(SPEED, "measureDelay", "config", ""));
    }

    @Test
    public void measureDelayWithIpHasTheRegionOnceTheDatabaseIsLoaded() throws Exception {
        assertEquals(true, call(SPEED, "initIP2Region"));
        // After initIP2Region the result is a JSON object with delay, ip, country and city, and
        // loopback resolves to the reserved range.
        JSONObject r = new JSONObject((String) call(SPEED, "measureDelayWithIP", "config", on));
        assertTrue(r.getLong("delay") >= 0);
        assertEquals("127.0.0.1|Reserved|Loopback", r.getString("ip") + "|" + r.getString("country") + "|" + r.getString("city"));
        r = new JSONObject((String) call(SPEED, "measureDelayWithIP", "config", "trojan://no-port"));
        // A config without a port still gets an answer, with delay -1.
        assertEquals(-1, r.getLong("delay"));
        assertEquals("ERR:INVALID_ARGS", call(SPEED, "measureDelayWithIP"));
    }

    @Test
    public void batchMeasure() throws Exception {
        String nodes = new JSONArray().put(on).put(off).toString();
        // Results come back as a JSON array in input order, with one index and delay per node.
        JSONArray r = new JSONArray((String) call(SPEED, "batchMeasure", "configsJson", nodes, "concurrent", 2));
        assertEquals(2, r.length());
        assertTrue(r.getJSONObject(0).getInt("index") == 0 && r.getJSONObject(0).getLong("delay") >= 0);
        // The failed node's object holds only its index and delay -1.
        assertEquals("{\"index\":1,\"delay\":-1}", r.getJSONObject(1).toString());
        // Bad JSON fails the whole call with MEASURE_ERROR, while a missing configsJson is
        // INVALID_ARGS.
        assertEquals("ERR:MEASURE_ERROR", call(SPEED, "batchMeasure", "configsJson", "not json"));
        assertEquals("ERR:INVALID_ARGS", call(SPEED, "batchMeasure"));
    }

    @Test
    public void probeUrls() throws Exception {
        String urls = new JSONArray().put(base + "/x").toString();
        JSONObject r = new JSONArray((String) call(SPEED, "probeUrls", "config", on, "urlsJson", urls,
                "timeoutSeconds", 5, "maxBodyBytes", 4)).getJSONObject(0);
        assertEquals(200, r.getInt("status"));
        // maxBodyBytes 4 keeps the first four bytes of the all-zero body, which read back as four
        // NUL characters.
        assertEquals("\0\0\0\0", r.getString("body"));
        // An unusable node yields an empty array instead of an error.
        assertEquals("[]", call(SPEED, "probeUrls", "config", "not a node", "urlsJson", urls));
        assertEquals("ERR:INVALID_ARGS", call(SPEED, "probeUrls", "config", on));
    }

    @Test
    public void startBatchAndFullBatchReportEachNodeThenComplete() {
        String nodes = new JSONArray().put(on).put(off).put(on).toString();
        // The start call answers true at once; results follow as onProgress events and then one
        // onComplete.
        assertEquals(true, call(SPEED, "startBatchMeasure", "configsJson", nodes, "concurrent", 2));
        until(() -> events("onComplete").size() == 1);
        List<Map<?, ?>> progress = events("onProgress");
        assertEquals(3, progress.size());
        for (int i = 0; i < 3; i++) {
            Map<?, ?> p = progress.get(i);
            assertEquals(i + 1, p.get("completed"));
            assertEquals(3, p.get("total"));
            // completed counts 1 to 3 in delivery order while index may arrive in any order; only
            // index 1, the closed node, has a negative delay.
            assertEquals((Integer) p.get("index") == 1, (Long) p.get("delay") < 0);
        }
        assertEquals(true, call(SPEED, "startFullBatchMeasure", "configsJson", new JSONArray().put(on).toString()));
        until(() -> events("onComplete").size() == 2);
        Map<?, ?> full = events("onFullProgress").get(0);
        // Full-batch progress also carries the node's ip.
        assertEquals("0 127.0.0.1 1 1", full.get("index") + " " + full.get("ip") + " " + full.get("completed") + " " + full.get("total"));
    }

    @Test
    public void cancelAndLaterStartsDropTheOlderRunsEvents() throws Exception {
        String three = new JSONArray().put(on).put(off).put(on).toString();
        assertEquals(true, call(SPEED, "startBatchMeasure", "configsJson", three));
        // Nothing idles the main looper between these steps, so each run's events are still queued
        // when the next call arrives.
        activity.speedTestHandler.measureController.waitFinish();
        assertEquals(true, call(SPEED, "cancelMeasure"));
        assertEquals(true, call(SPEED, "startBatchMeasure", "configsJson", three));
        activity.speedTestHandler.measureController.waitFinish();
        assertEquals(true, call(SPEED, "startFullBatchMeasure", "configsJson", new JSONArray().put(off).toString()));
        until(() -> events("onComplete").size() == 1);
        idleFor(300);
        // Both batch runs were superseded, the first by cancel and the second by the full batch,
        // so only the last run's events reach Dart.
        assertEquals(0, events("onProgress").size());
        assertEquals(1, events("onFullProgress").size());
        assertEquals(1, events("onComplete").size());
    }

    @Test
    public void eventsPostedAfterTheEngineIsCleanedUpAreDropped() throws Exception {
        assertEquals(true, call(SPEED, "startBatchMeasure", "configsJson", new JSONArray().put(on).toString()));
        activity.speedTestHandler.measureController.waitFinish();
        // The activity is torn down while the run's events are still queued, and none of them may
        // reach Dart afterwards.
        controller.pause().stop().destroy();
        idleFor(200);
        assertEquals(0, events("onProgress").size() + events("onComplete").size());
    }

    /**
     * Idles the main looper over and over for ms milliseconds; it returns true so it can sit
     * inside an expression.
     */
    static boolean idleFor(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    @Test
    public void initIp2RegionInstallsTheBundledDatabaseAndReplacesACorruptOne() throws Exception {
        File db = new File(activity.getFilesDir(), "ip2region.xdb");
        byte[] asset;
        // The bundled database, read directly to compare with the installed copy.
        try (InputStream in = activity.getAssets().open("flutter_assets/assets/data/ip2region.xdb")) {
            asset = in.readAllBytes();
        }
        assertEquals(true, call(SPEED, "initIP2Region"));
        assertArrayEquals(asset, Files.readAllBytes(db.toPath()));
        // A corrupt installed file is expected to be detected and replaced on the next init.
        Files.write(db.toPath(), "garbage".getBytes());
        assertEquals(true, call(SPEED, "initIP2Region"));
        assertArrayEquals(asset, Files.readAllBytes(db.toPath()));
        Files.write(db.toPath(), "garbage".getBytes());
        File part = new File(activity.getFilesDir(), "ip2region.xdb.part");
        // A non-empty directory at the .part path blocks the install, so init answers
        // INIT_IP2REGION_ERROR.
        assertTrue(new File(part, "stuck").mkdirs());
        assertEquals("ERR:INIT_IP2REGION_ERROR", call(SPEED, "initIP2Region"));
    }

    @Test
    public void downloadMeasureReportsGrowingBytesAndAnswersWithTheMetrics() throws Exception {
        // max_bytes 30000 stops the download before the 50000-byte body ends, and the result
        // reports exactly that many bytes.
        JSONObject r = new JSONObject((String) call(DOWNLOAD, "startDownloadMeasure", "run_id", 7, "config", on,
                "url", base + "/blob", "max_bytes", 30000));
        assertEquals(30000, r.getLong("bytes"));
        List<Map<?, ?>> progress = events("onDownloadProgress");
        assertTrue(progress.size() > 0);
        long last = 0;
        for (Map<?, ?> p : progress) {
            assertEquals(7, p.get("run_id"));
            // Progress events carry the run_id and never go backwards, ending at the final count.
            assertTrue((Long) p.get("bytes") >= last);
            last = (Long) p.get("bytes");
        }
        assertEquals(30000, last);
        // A missing run_id is INVALID_ARGS; a bad node or URL gives some other error.
        assertEquals("ERR:INVALID_ARGS", call(DOWNLOAD, "startDownloadMeasure", "config", on, "url", base));
        assertTrue(((String) call(DOWNLOAD, "startDownloadMeasure", "run_id", 8, "config", "not a node", "url", base)).startsWith("ERR:"));
        assertTrue(((String) call(DOWNLOAD, "startDownloadMeasure", "run_id", 8, "config", on, "url", "nowhere")).startsWith("ERR:"));
    }

    @Test
    public void cancelDownloadMeasureDropsLaterProgressAndStillAnswersOnce() throws Exception {
        // send rather than call, so the test can act while /slow is stalled after 20000 bytes.
        Reply start = send(DOWNLOAD, "startDownloadMeasure", "run_id", 7, "config", on, "url", base + "/slow");
        until(() -> events("onDownloadProgress").size() > 0);
        // Cancel is answered right away, while the download is still blocked on the latch.
        assertEquals(true, call(DOWNLOAD, "cancelDownloadMeasure"));
        int delivered = events("onDownloadProgress").size();
        // Letting the server finish after the cancel shows that the remaining bytes produce no new
        // progress.
        release.countDown();
        until(() -> !start.answers.isEmpty());
        idleFor(200);
        // The start call is still answered exactly once, with cancelled set.
        assertEquals(1, start.answers.size());
        assertTrue(new JSONObject((String) start.answers.get(0)).getBoolean("cancelled"));
        assertEquals(delivered, events("onDownloadProgress").size());
    }
}
