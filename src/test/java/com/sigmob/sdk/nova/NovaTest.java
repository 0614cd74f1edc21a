/*
 * Covers three parts of the nova package. QuickAdHelper opens a link, retries on a timer and
 * reports a timeout. AdEventReporter keeps an install cache, counts shows and logs tracking
 * events. MessageManager runs a local HTTP server that turns requests into broadcasts and is
 * restarted by periodic checks. Timers run on paused loopers that the test advances with idleFor,
 * while the server uses real sockets that are polled in wall time.
 */
package com.sigmob.sdk.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sigmob.sdk.SdkContext;
import com.sigmob.sdk.base.common.ShowCountStore;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.utils.CacheFileUtil;
import com.sigmob.sdk.manager.AdRecord;
import com.sigmob.sdk.nova.help.QuickAdHelper;
import com.sigmob.sdk.nova.manager.AdEventReporter;
import com.sigmob.sdk.nova.manager.AdRecordCache;
import com.sigmob.sdk.nova.server.MessageManager;
import com.sigmob.sdk.nova.server.MessageServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NovaTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Before each test, SdkContext is given the test Application, which the reporters and
        // server build on.
        SdkContext.setContext(app);
    }

    /**
     * Each call drains the started-activity queue, so a later call counts only launches made after
     * it.
     */
    private int starts() {
        int n = 0;
        while (shadowOf(app).getNextStartedActivity() != null) {
            n++;
        }
        return n;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void quickAdHelperRetriesUpToStoredCountThenTimesOut() {
        // The helper reads its retry settings from the "sigmob_nova" preferences: 2 retries, 1000
        // ms apart. commit writes them before show reads them.
        app.getSharedPreferences("sigmob_nova", Context.MODE_PRIVATE).edit()
                .putLong("quickMaxRetryCount", 2).putLong("quickRetryIntervalTime", 1000).commit();
        int[] timeouts = {0};
        QuickAdHelper helper = new QuickAdHelper();
        helper.listener = () -> timeouts[0]++;
        // The first launch happens inside show, as an ACTION_VIEW intent with
        // FLAG_ACTIVITY_NEW_TASK.
        helper.show("hap://app/com.x");
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("hap://app/com.x", first.getDataString());
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        idle(1000);
        idle(1000);
        // Two one-second steps give the two retries, so with the first launch already taken from
        // the queue, two remain.
        assertEquals(2, starts());
        assertEquals(0, timeouts[0]);
        idle(1000);
        idle(5000);
        // Once the retries are used up, nothing more launches, and the listener fires exactly once
        // by 8 s after show.
        assertEquals(1, timeouts[0]);
        assertEquals(0, starts());

        QuickAdHelper shown = new QuickAdHelper();
        shown.listener = () -> timeouts[0]++;
        shown.show("hap://app/com.x");
        // onShowSuccess cancels the pending retries and the timeout. Only the initial launch is
        // counted, and the shared timeout counter stays at 1.
        shown.onShowSuccess();
        idle(10000);
        assertEquals(1, starts());
        assertEquals(1, timeouts[0]);

        QuickAdHelper released = new QuickAdHelper();
        released.listener = () -> timeouts[0]++;
        released.show("hap://app/com.x");
        // release cancels the pending retries and the timeout in the same way.
        released.release();
        idle(10000);
        assertEquals(1, starts());
        assertEquals(1, timeouts[0]);

        // No app handles the link: each try fails quietly and the helper times out as usual.
        shadowOf(app).checkActivities(true);
        // timeouts is shared by all four helpers, so reaching 2 means this helper's timeout fired
        // once.
        QuickAdHelper unhandled = new QuickAdHelper();
        unhandled.listener = () -> timeouts[0]++;
        unhandled.show("hap://app/com.x");
        idle(10000);
        assertEquals(2, timeouts[0]);
    }

    @Test
    public void adEventReporterCachesInstallAndCountsShows() {
        BaseAdUnit unit = new BaseAdUnit("novaReporterSlot");
        AdRecordCache.put("novaReporterTid", new AdRecord(unit));
        // A download start for a tid known to AdRecordCache writes a cache file named after the
        // package. The install finish for that package deletes it.
        AdEventReporter.reportDownloadStart("novaReporterTid", "com.nova.reporter", "q");
        assertTrue(CacheFileUtil.getCacheFile("com.nova.reporter").exists());
        PackageInfo pi = new PackageInfo();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.nova.reporter";
        AdEventReporter.reportInstallFinish(pi);
        assertFalse(CacheFileUtil.getCacheFile("com.nova.reporter").exists());

        assertEquals(0, ShowCountStore.getShowCount("novaReporterSlot"));
        AdEventReporter.reportOpen(unit, Map.of("k", "v"));
        // Each reportOpen adds one show for the slot, whether or not extra parameters are passed.
        AdEventReporter.reportOpen(unit, null);
        assertEquals(2, ShowCountStore.getShowCount("novaReporterSlot"));

        AdEventReporter.reportClick(unit, null);
        AdEventReporter.reportDownloadStart("novaReporterUnknownTid", "com.nova.unknown", "q");
        AdEventReporter.reportInstallFinish(null);
        assertFalse(CacheFileUtil.getCacheFile("com.nova.unknown").exists());
        // Only tracked events of a known unit are logged, as slot:event. The opens, the unknown
        // tid and the null PackageInfo add nothing, so exactly three lines appear.
        assertEquals(List.of("novaReporterSlot:download_start", "novaReporterSlot:install_finish", "novaReporterSlot:click"),
                ShadowLog.getLogsForTag("TrackingRequest").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    /**
     * Every response, including a 404, must carry the "*" CORS header. disconnect in finally frees
     * the connection even when that assertion fails.
     */
    private static int get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MessageManager.getPort() + path).openConnection();
        try {
            int code = c.getResponseCode();
            assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
            return code;
        } finally {
            c.disconnect();
        }
    }

    private static boolean accepts() {
        // A successful TCP connect on the current port counts as the server accepting.
        try (Socket s = new Socket("127.0.0.1", MessageManager.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private List<Intent> broadcasts() {
        // Idling first delivers broadcasts that were posted to the main thread. Clearing after the
        // copy means each call returns only new broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void messageManagerServesBroadcastsAndRestarts() throws Exception {
        try {
            MessageManager.start();
            awaitServer();
            int picked = MessageManager.getPort();
            // A page message request yields exactly one ACTION_PAGE_MSG broadcast, with event_type
            // carried as EXTRA_MSG.
            assertEquals(200, get("/page/msg?event_type=close"));
            List<Intent> sent = broadcasts();
            assertEquals(1, sent.size());
            assertEquals(MessageManager.ACTION_PAGE_MSG, sent.get(0).getAction());
            assertEquals("close", sent.get(0).getStringExtra(MessageManager.EXTRA_MSG));
            // An unknown path gets 404 and sends no broadcast.
            assertEquals(404, get("/nope"));
            assertTrue(broadcasts().isEmpty());

            MessageManager.stop();
            try (ServerSocket held = new ServerSocket()) {
                // Holding the previously picked port makes the restart bind elsewhere, and the
                // port it picks is higher.
                held.bind(new InetSocketAddress("127.0.0.1", picked));
                MessageManager.start();
                awaitServer();
            }
            assertTrue(MessageManager.getPort() > picked);

            // A periodic check that restarts a dead server leaves one check pending, not two: checks
            // at 2, 4 and 6 minutes (then every 5 once idle that long).
            Field server = MessageManager.class.getDeclaredField("server");
            server.setAccessible(true);
            ((MessageServer) server.get(null)).stop();
            Looper checks = MessageManager.getThread().getLooper();
            // Five two-minute steps advance that looper ten minutes, which by the schedule above
            // covers the checks at 2, 4 and 6 but not the next. That makes exactly three
            // checkServer lines.
            for (int i = 0; i < 5; i++) {
                shadowOf(checks).idleFor(Duration.ofMinutes(2));
            }
            assertTrue(accepts());
            assertEquals(3, ShadowLog.getLogsForTag("MessageManager").stream()
                    .filter(l -> l.msg.startsWith("checkServer")).count());

            MessageManager.stop();
            assertFalse(accepts());
            // After a full stop, a direct checkServer call brings the server back before
            // returning, so the next request succeeds without awaitServer.
            MessageManager.checkServer();
            assertEquals(200, get("/install?event_type=done"));
            sent = broadcasts();
            assertEquals(MessageManager.ACTION_INSTALL, sent.get(0).getAction());
            assertEquals("done", sent.get(0).getStringExtra(MessageManager.EXTRA_MSG));
        } finally {
            // Stopping in finally keeps the server and its port from outliving a failed assertion.
            MessageManager.stop();
        }
    }

    private static void awaitServer() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. It returns without failing if the
        // server never accepts.
        for (int i = 0; i < 100 && !accepts(); i++) {
            Thread.sleep(50);
        }
    }
}
