/*
 * Follows an accepted update offer through the download into the updates cache, the checks on what
 * arrives, the hand-off to AppUpdateInstallerActivity, and that activity's own verification and
 * install flow. Files are named by their SHA-256, with .part while the download runs and .apk once
 * it is complete, and the hand-off intent carries path, version, sha256 and size. The server
 * helpers throttle, cut, redirect or alter responses to reach each branch, and the request log
 * shows when a download resumed with a Range header or was skipped. The preferences
 * pending_handoff and pending_release track a hand-off that could not start at once.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;

import com.ads.updates.AppUpdateInstallerActivity;
import com.wellelor.lang.xqc.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import updateserver.UpdateServer;

/** The download from the offer, its checks, the hand-off and the installer screen. */
public class UpdateDownloadTest extends UpdateTestBase {
    /**
     * Activity and manager of the current test, set by launchAndAccept and used by the helpers
     * below, so launchAndAccept must run first.
     */
    ActivityController<MainActivity> c;
    UpdateManager m;

    /** MainActivity's resume check offers the release; "立即更新" starts the download. */
    void launchAndAccept() throws Exception {
        c = launch();
        m = manager(c);
        awaitDialog("发现新版本").primaryButton.performClick();
    }

    void checkAndAccept() throws Exception {
        m.checkForUpdate(true);
        awaitDialog("发现新版本").primaryButton.performClick();
    }

    void awaitEnd() throws Exception {
        await("download", () -> !m.inProgress);
    }

    /**
     * Reads the error text of the unfinished-update dialog and dismisses the dialog, so the next
     * check starts with no dialog showing.
     */
    String failure() throws Exception {
        UpdateDialog error = awaitDialog("更新尚未完成");
        String message = error.changelogText.getText().toString();
        error.secondaryButton.performClick();
        return message;
    }

    Intent installerStarted() {
        // Takes the next started activity, so two calls without a new hand-off in between fail on
        // a null intent.
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AppUpdateInstallerActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    File cached(File apk, String ext) throws Exception {
        // Cache files are named by the release's SHA-256 plus the extension.
        return new File(updates, UpdateConfig.sha256Of(apk) + ext);
    }

    @Test public void downloadShowsProgressAndHandsTheVerifiedApkToTheInstaller() throws Exception {
        File apk = release("r", 101, 300_000);
        // Throttling keeps the download slow enough for several distinct progress values to be
        // observed.
        server.throttle(4 * 1024, 5);
        launchAndAccept();
        UpdateDialog progress = dialog();
        assertEquals("正在下载更新", progress.titleView.getText().toString());
        Set<Integer> seen = new TreeSet<>();
        Set<String> messages = new TreeSet<>();
        await("download", () -> {
            // Samples only while this dialog is still the manager's progress dialog and the
            // percent is visible, and checks that the text and the bar agree.
            if (m.progressDialog == progress && progress.percentView.getVisibility() == View.VISIBLE) {
                int percent = Integer.parseInt(progress.percentView.getText().toString().replace("%", ""));
                assertEquals(percent, progress.progressBar.percent);
                seen.add(percent);
                messages.add(progress.progressMessage.getText().toString());
            }
            return !m.inProgress;
        });
        assertTrue(seen.toString(), seen.size() > 3);
        // For a 300,000-byte release the total reads 0.3 MB, and at least one sample must show 0.1
        // or 0.2 MB already downloaded.
        assertTrue(messages.toString(), messages.stream().anyMatch(s -> s.matches("已下载 0\\.[12] / 0\\.3 MB")));
        File cached = cached(apk, ".apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(cached.toPath()));
        assertFalse(cached(apk, ".part").exists());
        Intent i = installerStarted();
        assertEquals(cached.getAbsolutePath(), i.getStringExtra("path"));
        assertEquals(101, i.getLongExtra("version", 0));
        assertEquals(UpdateConfig.sha256Of(apk), i.getStringExtra("sha256"));
        assertEquals(apk.length(), i.getLongExtra("size", 0));
        // A hand-off made while the activity is resumed leaves no pending_handoff, while
        // pending_release stays set.
        assertFalse(prefs.contains("pending_handoff"));
        assertTrue(prefs.contains("pending_release"));
    }

    @Test public void interruptedDownloadResumesWithRangeAndABadPartIsReplaced() throws Exception {
        File apk = release("r", 101, 200_000);
        File cached = cached(apk, ".apk"), part = cached(apk, ".part");
        // The first connection is cut at 50,000 bytes, so the manager shows the reconnecting
        // message and retries with bytes=50000-.
        server.dropAfter(50_000, 1);
        launchAndAccept();
        Set<String> messages = new TreeSet<>();
        await("download", () -> {
            if (m.progressDialog != null) messages.add(m.progressDialog.progressMessage.getText().toString());
            return !m.inProgress;
        });
        assertTrue(messages.toString(), messages.contains("网络不稳定，正在重新连接…"));
        assertEquals(1, requests("/files/r.apk Range: bytes=50000-"));
        assertEquals(UpdateConfig.sha256Of(apk), UpdateConfig.sha256Of(cached));
        installerStarted();
        cached.delete();
        // A 1000-byte part of zeros is not a prefix of the release; when the server ignores Range
        // and sends the whole file, the part is replaced and the result still hashes correctly.
        Files.write(part.toPath(), new byte[1000]);
        server.ignoreRange(true);
        checkAndAccept();
        awaitEnd();
        assertEquals(1, requests("/files/r.apk Range: bytes=1000-"));
        assertEquals(UpdateConfig.sha256Of(apk), UpdateConfig.sha256Of(cached));
        cached.delete();
        Files.write(part.toPath(), new byte[1000]);
        // A Content-Range that does not match the requested offset fails the download and removes
        // both the part and the cached file.
        server.ignoreRange(false).wrongContentRange(true);
        checkAndAccept();
        assertEquals("更新分段信息无效", failure());
        assertEquals(2, requests("/files/r.apk Range: bytes=1000-"));
        assertFalse(part.exists() || cached.exists());
        // A part one byte longer than the release is refused with the cache-size error and then
        // deleted.
        Files.write(part.toPath(), new byte[(int) apk.length() + 1]);
        checkAndAccept();
        assertEquals("更新缓存大小无效", failure());
        assertFalse(part.exists());
    }

    @Test public void downloadFollowsAtMostThreeRedirectsToTheTrustedHost() throws Exception {
        File apk = release("r", 101, 1000);
        // Three redirects are followed; four fail as a network error, and a redirect to another
        // host fails as an unusable address and leaves no part behind.
        server.downloadVia(3);
        launchAndAccept();
        awaitEnd();
        installerStarted();
        cached(apk, ".apk").delete();
        server.downloadVia(4);
        checkAndAccept();
        assertEquals("下载更新失败，请检查网络后重试", failure());
        server.downloadVia(UpdateServer.FOREIGN_REDIRECT);
        checkAndAccept();
        assertEquals("更新包地址不可用", failure());
        assertFalse(cached(apk, ".part").exists());
        assertEquals(1, requests("GET /files/r.apk"));
    }

    @Test public void wrongBytesOrPackagesAreRejectedAndRetryDownloadsAgain() throws Exception {
        File apk = release("r", 101, 1000);
        // Tampered bytes fail the hash check, the cached APK is deleted, and the dialog's retry
        // button downloads the file again.
        server.tamper(true);
        launchAndAccept();
        UpdateDialog error = awaitDialog("更新尚未完成");
        assertEquals("安装包校验失败，请重新下载", error.changelogText.getText().toString());
        assertFalse(cached(apk, ".apk").exists());
        server.tamper(false);
        error.primaryButton.performClick();
        awaitEnd();
        installerStarted();
        // A gzip Content-Encoding on the download is refused with its own message rather than the
        // generic network error.
        server.contentEncoding("gzip");
        cached(apk, ".apk").delete();
        checkAndAccept();
        assertEquals("更新包传输格式不一致", failure());
        server.contentEncoding(null);
        // Releases for another package, or with a newer code than the one offered, are rejected
        // after the download by their contents, and neither the cached file nor the part is kept.
        for (File wrong : new File[] {apk(apk, "com.other", 101, 1000), apk(apk, PKG, 102, 1000)}) {
            checkAndAccept();
            String message = failure();
            assertNotEquals("下载更新失败，请检查网络后重试", message);
            assertFalse(cached(wrong, ".apk").exists());
            assertFalse(cached(wrong, ".part").exists());
        }
    }

    @Test public void cancelledDownloadKeepsItsPartForTheNextTry() throws Exception {
        File apk = release("r", 101, 300_000);
        File part = cached(apk, ".part");
        server.throttle(8 * 1024, 20);
        launchAndAccept();
        // Waits until bytes reach the part file, so the cancel lands in the middle of the
        // download.
        await("some bytes", () -> part.length() > 0);
        UpdateDialog progress = dialog();
        assertEquals("取消下载", progress.secondaryButton.getText().toString());
        progress.secondaryButton.performClick();
        awaitEnd();
        long kept = part.length();
        // Cancelling keeps the partial file, shows nothing and starts no installer; the next
        // accept resumes from exactly the kept length.
        assertTrue(kept > 0 && kept < apk.length());
        assertNull(dialog());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        server.throttle(0, 0);
        checkAndAccept();
        awaitEnd();
        assertEquals(1, requests("/files/r.apk Range: bytes=" + kept + "-"));
        installerStarted();
        // For a mandatory release, the progress dialog's secondary button exits the app instead of
        // cancelling the download.
        release("r", 102, 300_000, "force=true");
        server.throttle(8 * 1024, 20);
        checkAndAccept();
        assertEquals("退出应用", dialog().secondaryButton.getText().toString());
        dialog().secondaryButton.performClick();
        assertTrue(c.get().isFinishing());
        awaitEnd();
    }

    @Test public void verifiedCachedApkIsHandedOffWithoutDownloading() throws Exception {
        File apk = release("r", 101, 1000);
        updates.mkdirs();
        // A file already stored under its hash name is verified and handed off with no request for
        // /files/.
        Files.copy(apk.toPath(), cached(apk, ".apk").toPath());
        launchAndAccept();
        awaitEnd();
        installerStarted();
        assertEquals(0, requests("/files/"));
    }

    @Test public void handOffFinishedInTheBackgroundContinuesOnResume() throws Exception {
        File apk = release("r", 101, 100_000);
        server.throttle(8 * 1024, 10);
        launchAndAccept();
        // Pausing before the download ends makes the hand-off wait: pending_handoff is stored and
        // no activity starts until resume.
        c.pause();
        awaitEnd();
        assertTrue(prefs.getBoolean("pending_handoff", false));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.resume();
        assertEquals(cached(apk, ".apk").getAbsolutePath(), installerStarted().getStringExtra("path"));
        assertFalse(prefs.contains("pending_handoff"));
        // A pending hand-off whose cached APK is gone is dropped on resume, which clears both
        // preferences and starts nothing.
        prefs.edit().putBoolean("pending_handoff", true).commit();
        cached(apk, ".apk").delete();
        c.pause().resume();
        assertFalse(prefs.contains("pending_handoff") || prefs.contains("pending_release"));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** An APK of the app in cache/app_updates under its sha256 name. */
    File cachedApk(long versionCode) throws Exception {
        File apk = apk(new File(updates, "new.apk"), PKG, versionCode, 1000), named = cached(apk, ".apk");
        // apk() writes a package for PKG at the given code, and the rename gives it the SHA-256
        // name under which the installer is pointed at it.
        assertTrue(apk.renameTo(named));
        return named;
    }

    ActivityController<AppUpdateInstallerActivity> installer(File apk, long version, String sha256, long size) throws Exception {
        Intent i = new Intent(app, AppUpdateInstallerActivity.class).putExtra("path", apk.getPath())
                .putExtra("version", version).putExtra("sha256", sha256).putExtra("size", size);
        // setup takes the activity to resumed, but verification finishes asynchronously, so
        // callers wait for verifying to clear.
        ActivityController<AppUpdateInstallerActivity> installer = Robolectric.buildActivity(AppUpdateInstallerActivity.class, i).setup();
        await("verification", () -> !installer.get().verifying);
        return installer;
    }

    ActivityController<AppUpdateInstallerActivity> installer(File apk) throws Exception {
        return installer(apk, 101, UpdateConfig.sha256Of(apk), apk.length());
    }

    @Test public void installerVerifiesTheApkAndOpensTheSystemInstaller() throws Exception {
        File apk = cachedApk(101);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdateInstallerActivity a = installer(apk).get();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // 4817 is the request code the installer activity uses for the system install screen; its
        // result is delivered with the same code later.
        assertEquals(4817, started.requestCode);
        Intent i = started.intent;
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The APK is shared through a content URI under the package's .app_updates authority with
        // a read grant, and reading through that URI gives back the same bytes.
        assertTrue(i.getDataString(), i.getDataString().startsWith("content://" + PKG + ".app_updates/"));
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(i.getData(), i.getClipData().getItemAt(0).getUri());
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        assertEquals("请在系统页面确认覆盖安装。应用数据会保留。", a.statusText.getText().toString());
        assertFalse(a.actionButton.isEnabled());
    }

    @Test public void installerRefusesAnApkThatDoesNotMatch() throws Exception {
        File apk = cachedApk(101), other = apk(new File(updates, "other.apk"), "com.other", 101, 10), junk = new File(updates, "junk.apk");
        Files.write(junk.toPath(), new byte[] {1, 2, 3});
        File outside = new File(app.getFilesDir(), "r.apk");
        Files.copy(apk.toPath(), outside.toPath());
        String sha = UpdateConfig.sha256Of(apk);
        // Each refused case changes one thing: a file outside the updates directory, a size one
        // byte too large, a wrong hash, a different version, another package, and a file that is
        // not an APK.
        List<ActivityController<AppUpdateInstallerActivity>> refused = List.of(installer(outside, 101, sha, apk.length()),
                installer(apk, 101, sha, apk.length() + 1), installer(apk, 101, "00".repeat(32), apk.length()),
                installer(apk, 102, sha, apk.length()), installer(other), installer(junk));
        // The location failure is checked here; the other cases are checked after the installed
        // package is given a different signature.
        assertEquals("无法安装此更新：安装包位置无效", refused.get(0).get().statusText.getText().toString());
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[] {new Signature(new byte[] {1})});
        // Giving the installed package a one-byte signature makes even the correct APK fail the
        // signer comparison, which is why installer(apk) joins the refused list.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).signingInfo = signers;
        for (ActivityController<AppUpdateInstallerActivity> c : List.of(refused.get(1), refused.get(2), refused.get(3),
                refused.get(4), refused.get(5), installer(apk))) {
            AppUpdateInstallerActivity a = c.get();
            String status = a.statusText.getText().toString();
            // Every refusal names a specific reason rather than the generic unavailable one, hides
            // the back button, and its action button finishes the activity.
            assertTrue(status, status.startsWith("无法安装此更新：") && !status.endsWith("安装包不可用，请返回应用重新检查更新。"));
            assertEquals(View.GONE, a.backButton.getVisibility());
            a.actionButton.performClick();
            assertTrue(a.isFinishing());
        }
        // A requested version of 100 is reported as already installed instead of being refused.
        AppUpdateInstallerActivity done = installer(apk, 100, sha, apk.length()).get();
        assertEquals("更新已安装", done.titleText.getText().toString());
    }

    @Test public void installerAsksForTheInstallPermissionAndContinuesAfterIt() throws Exception {
        ActivityController<AppUpdateInstallerActivity> c = installer(cachedApk(101));
        AppUpdateInstallerActivity a = c.get();
        // Without install permission, the action asks for it and opens the unknown-sources
        // settings for this package.
        assertEquals("允许安装更新", a.actionButton.getText().toString());
        a.actionButton.performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());
        // Returning without permission shows the retry message and does not reopen the settings on
        // its own.
        c.pause().resume();
        assertEquals("尚未允许安装更新，可重试或返回应用。", a.statusText.getText().toString());
        assertTrue(a.actionButton.isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.actionButton.performClick();
        shadowOf(a).getNextStartedActivity();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, resuming goes straight to the system installer.
        c.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void installerResultFinishesOnlyOnceTheUpdateIsInstalled() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<AppUpdateInstallerActivity> c = installer(cachedApk(101));
        IntentForResult opened = shadowOf(c.get()).getNextStartedActivityForResult();
        // A cancelled install result keeps the activity open, with a continue action that starts
        // the installer again.
        shadowOf(c.get()).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals("尚未完成覆盖安装，可继续安装或返回应用。", c.get().statusText.getText().toString());
        assertEquals("继续安装", c.get().actionButton.getText().toString());
        c.get().actionButton.performClick();
        assertEquals(4817, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
        // After recreation the activity verifies again and offers continue, but does not start the
        // installer on its own.
        c.recreate();
        await("verification", () -> !c.get().verifying);
        assertEquals("继续安装", c.get().actionButton.getText().toString());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(101);
        // With the installed version code set to 101, a result for request 4817 switches the title
        // to the installed state, and the action then finishes the activity.
        c.get().onActivityResult(4817, Activity.RESULT_OK, null);
        assertEquals("更新已安装", c.get().titleText.getText().toString());
        c.get().actionButton.performClick();
        assertTrue(c.get().isFinishing());
    }
}
