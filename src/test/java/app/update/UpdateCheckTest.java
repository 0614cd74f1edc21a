/*
 * Drives MainActivity's update check against a local update server: checks started on resume and
 * by hand, the offer dialog, failover between two API hosts, rejection of malformed answers,
 * cancellation, the twice-a-day schedule and mandatory releases. The tests share state through the
 * preference keys checked_at, offered_code and mandatory_release, and each waits for inProgress to
 * clear before asserting. The server's request log shows whether a check actually went over the
 * network.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wellelor.lang.xqc.MainActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The update check on MainActivity's resume and by hand, and the offer. */
public class UpdateCheckTest extends UpdateTestBase {
    /**
     * One hour in milliseconds; the tests set checked_at relative to the current time in these
     * units.
     */
    static final long HOUR = 3_600_000L;

    UpdateManager launchChecked() throws Exception {
        // Marking the last check as an hour ago stops the launch from contacting the server, so a
        // test starts with an empty request log, as the next test asserts.
        prefs.edit().putLong("checked_at", System.currentTimeMillis() - HOUR).commit();
        UpdateManager m = manager(launch());
        await("no check", () -> !m.inProgress);
        return m;
    }

    @Test public void manualCheckSaysUpToDate() throws Exception {
        release("r", 100, 0);
        UpdateManager m = manager(launch());
        // No checked_at is stored yet, so the resume check runs and becomes the first of the two
        // logged requests.
        await("resume check", () -> !m.inProgress);
        m.checkForUpdate(true);
        UpdateDialog progress = dialog();
        assertEquals("检查新版本", progress.titleView.getText().toString());
        await("check", () -> !m.inProgress);
        assertFalse(progress.isShowing());
        assertEquals("已是最新版本 1.0.0", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getLong("checked_at", 0) > 0);
        List<String> log = server.requests();
        assertEquals(2, log.size());
        // The query must carry the channel, version code, SDK level and ABI, plus a device id in
        // the 36-character UUID form.
        assertTrue(log.get(1), log.get(1).matches("GET /a/api/client/v1/update\\?app_key=&channel=jiediancang-android"
                + "&version_code=100&sdk_int=35&abi=armeabi-v7a&device_id=[-0-9a-f]{36}"));
        // The manual request is identical to the resume request, so the device id stays the same
        // across checks.
        assertEquals(log.get(0), log.get(1));
    }

    @Test public void manualCheckOffersANewerRelease() throws Exception {
        File apk = release("r", 101, 300_000, "changelog=修复若干问题");
        UpdateManager m = launchChecked();
        assertEquals(0, server.requests().size());
        m.checkForUpdate(true);
        UpdateDialog offer = awaitDialog("发现新版本");
        // The size is shown in MB to one decimal under Locale.CHINA; for example 300,000 bytes /
        // 1,048,576 gives 0.286, which is shown as 0.3 MB.
        assertEquals("版本 1.101  ·  " + String.format(Locale.CHINA, "%.1f MB", apk.length() / 1048576d), offer.subtitleView.getText().toString());
        assertEquals("修复若干问题", offer.changelogText.getText().toString());
        // The offered version code is recorded as soon as the offer appears.
        assertEquals(101, prefs.getLong("offered_code", 0));
        offer.secondaryButton.performClick();
        assertFalse(offer.isShowing());
    }

    @Test public void busyFirstHostFailsOverToTheSecond() throws Exception {
        release("r", 101, 0);
        UpdateManager m = launchChecked();
        // A 503 from the first host sends the check on to the second host, which answers, so each
        // host is asked once.
        server.failApi("/a", 503);
        m.checkForUpdate(true);
        awaitDialog("发现新版本").secondaryButton.performClick();
        assertEquals(1, requests("GET /a/"));
        assertEquals(1, requests("GET /b/"));
        // A 404 is handled differently: the check stops at the first host and shows the error,
        // leaving the second host's count at 1.
        server.failApi("/a", 404);
        m.checkForUpdate(true);
        awaitDialog("暂时无法检查更新");
        assertEquals(2, requests("GET /a/"));
        assertEquals(1, requests("GET /b/"));
    }

    @Test public void failedOrUntrustedAnswersShowTheErrorAndRetryChecksAgain() throws Exception {
        UpdateManager m = launchChecked();
        // A well-formed answer, served as-is by the server; each bad case below changes one part
        // of it.
        String good = "{\"has_update\":true,\"force\":false,\"latest\":{\"version_code\":101,\"version_name\":\"1.101\",\"file_size\":10,\"sha256\":\""
                + "ab".repeat(32) + "\",\"download_url\":\"" + server.baseUrl() + "/files/r.apk\",\"abi\":\"universal\"}}";
        server.malformedApi("/a", good);
        m.checkForUpdate(true);
        awaitDialog("发现新版本").secondaryButton.performClick();
        for (String bad : new String[] {"not json", "{\"has_update\":\"true\"}", good.replace("127.0.0.1", "localhost"),
                good.replace("universal", "x86"), good.replace(":101", ":100"), good.replace(":10,", ":0,"),
                good.replace("\"abi\"", "\"changelog\":\"" + "x".repeat(131072) + "\",\"abi\"")}) {
            server.malformedApi("/a", bad);
            m.checkForUpdate(true);
            UpdateDialog error = awaitDialog("暂时无法检查更新");
            assertEquals(bad, "检查更新失败，请检查网络后重试", error.changelogText.getText().toString());
            error.secondaryButton.performClick();
        }
        server.failApi("/a", 503).failApi("/b", 503);
        m.checkForUpdate(true);
        UpdateDialog error = awaitDialog("暂时无法检查更新");
        long before = server.requests().size();
        // Retry starts a new check that tries both hosts again, which is why exactly two more
        // requests appear, and it ends with the same error.
        error.primaryButton.performClick();
        await("retry", () -> server.requests().size() == before + 2 && !m.inProgress);
        awaitDialog("暂时无法检查更新");
    }

    @Test public void cancelledCheckShowsNothing() throws Exception {
        release("r", 101, 0);
        UpdateManager m = launchChecked();
        long checkedAt = prefs.getLong("checked_at", 0);
        // A one-second API delay keeps the check running long enough to cancel it from the
        // progress dialog.
        server.apiDelay(1000);
        m.checkForUpdate(true);
        UpdateDialog progress = dialog();
        progress.secondaryButton.performClick();
        assertFalse(progress.isShowing());
        await("check ends", () -> !m.inProgress);
        assertNull(dialog());
        assertNull(ShadowToast.getLatestToast());
        // A cancelled check shows no result and does not move checked_at forward.
        assertEquals(checkedAt, prefs.getLong("checked_at", 0));
    }

    @Test public void resumeChecksTwiceADayAndOffersAVersionOnce() throws Exception {
        release("r", 101, 0);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("checked_at", now - HOUR).commit();
        ActivityController<MainActivity> c = launch();
        UpdateManager m = manager(c);
        await("resume", () -> !m.inProgress);
        // A checked_at of one hour ago is still within the interval, so the resume check sends
        // nothing.
        assertEquals(0, server.requests().size());
        // Thirteen hours ago is past the interval, so the next resume checks and offers version
        // 101.
        prefs.edit().putLong("checked_at", now - 13 * HOUR).commit();
        c.pause().resume();
        awaitDialog("发现新版本").secondaryButton.performClick();
        // A checked_at in the future still leads to a check on resume, but version 101 was already
        // offered, so no dialog appears.
        prefs.edit().putLong("checked_at", now + HOUR).commit();
        c.pause().resume();
        await("second check", () -> server.requests().size() == 2 && !m.inProgress);
        assertNull(dialog());
        // A manual check offers the same version again regardless of offered_code.
        m.checkForUpdate(true);
        awaitDialog("发现新版本").secondaryButton.performClick();
        server.failApi("/a", 503).failApi("/b", 503);
        // With checked_at removed, the resume check runs and both hosts fail (three requests plus
        // two makes five), and a failed background check shows no dialog.
        prefs.edit().remove("checked_at").commit();
        c.pause().resume();
        await("failed check", () -> server.requests().size() == 5 && !m.inProgress);
        assertNull(dialog());
    }

    @Test public void mandatoryReleaseCannotBeDeclinedAndIsOfferedUntilLifted() throws Exception {
        release("r", 101, 0, "force=true");
        ActivityController<MainActivity> first = launch();
        UpdateDialog offer = awaitDialog("发现新版本");
        assertFalse(shadowOf(offer).isCancelable());
        // Declining a mandatory release finishes the activity and stores the release instead of
        // recording offered_code.
        offer.secondaryButton.performClick();
        assertTrue(first.get().isFinishing());
        String stored = prefs.getString("mandatory_release", null);
        assertNotNull(stored);
        assertFalse(prefs.contains("offered_code"));
        server.failApi("/a", 503).failApi("/b", 503);
        ActivityController<MainActivity> c = launch();
        UpdateManager m = manager(c);
        UpdateDialog again = awaitDialog("发现新版本");
        // The stored mandatory release is offered again at once, and a check still runs despite
        // checked_at; its two failed hosts plus the first launch's request make three.
        await("check despite checked_at", () -> server.requests().size() == 3 && !m.inProgress);
        assertTrue(again.isShowing());
        // With the hosts switched to /c and /d and the release file deleted, the next resume lifts
        // the mandatory release, clearing the stored key and closing the dialog.
        hosts("/c", "/d");
        new File(releases, "r.apk").delete();
        c.pause().resume();
        await("release lifted", () -> !prefs.contains("mandatory_release") && !again.isShowing());
        hosts("/a", "/b");
        prefs.edit().putString("mandatory_release", stored).commit();
        // Once the installed version code reaches 101, resume clears the stored release
        // synchronously, since the assertion follows without waiting.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(101);
        c.pause().resume();
        assertFalse(prefs.contains("mandatory_release"));
    }
}
