/*
 * Drives in-app updates: it checks the update service for a newer release, offers it in a dialog,
 * downloads the package with resume and retry, and hands the file to the installer screen.
 * checkForUpdate and startDownload set inProgress and move network work onto
 * UpdateConfig.executor; the background side calls fetchUpdateJson or downloadPackage and posts
 * results back through UpdateConfig.handler. State is shared across threads through the volatile
 * cancelled flag and activeConnection, plus the "ads_app_update" preferences, which hold the last
 * check time, the last offered release code and a pending handoff marker. Every dialog goes
 * through currentActivity, so nothing is shown while the activity is unfocused or finishing.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.errors.Errors;
import app.util.RunnableDispatch;

import com.ads.updates.AppUpdateInstallerActivity;

import util.UpdateUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
    public final String appKey;
    public final Context appContext;
    /**
     * Held weakly so a finished activity can still be collected; appContext is used wherever an
     * activity is not strictly needed.
     */
    public final WeakReference<Activity> activityRef;
    public final SharedPreferences prefs;
    public final String productId;
    /**
     * Overwritten in the constructor from the activity's current window focus; while false,
     * currentActivity returns null and every dialog is skipped.
     */
    public boolean hasFocus = true;
    /**
     * Volatile because the download and fetch loops poll it while other code can set it.
     */
    public volatile boolean cancelled;
    /**
     * Guards against running a check and a download at the same time; checkForUpdate,
     * startDownload and refresh all return early while it is set.
     */
    public boolean inProgress;
    /**
     * Remembered from the latest checkForUpdate call so showUpdateOffer can re-offer a release the
     * user already saw when the user asked explicitly.
     */
    public boolean manualCheck;
    public UpdateDialog progressDialog;
    public UpdateDialog offerDialog;
    /**
     * A release waiting to be offered, kept when no usable activity was available; showUpdateOffer
     * clears it whenever it consumes it.
     */
    public UpdateInfo pendingUpdate;
    /**
     * Holds the request currently blocking so it is visible across threads; it is reset to null in
     * each finally block.
     */
    public volatile HttpURLConnection activeConnection;

    public UpdateManager(String appKey, Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
        this.productId = "jiediancang-android";
        this.appKey = appKey;
        this.prefs = appContext.getSharedPreferences("ads_app_update", Context.MODE_PRIVATE);
        this.hasFocus = activity.hasWindowFocus();
    }

    public final void checkForUpdate(boolean manual) {
        // A second request while work is running only shows a notice, and only for manual checks
        // with a visible activity.
        if (inProgress) {
            if (manual && currentActivity() != null) {
                Toast.makeText(appContext, "正在处理应用更新", Toast.LENGTH_LONG).show();
            }
            return;
        }
        manualCheck = manual;
        // A manual check is ignored while an offer dialog is already on screen, but manualCheck
        // has already been updated.
        if (manual && offerDialog != null && offerDialog.isShowing()) {
            return;
        }
        // A missing key reads as 0, so the first automatic check always runs. The now >= checkedAt
        // test lets a check run if the clock went backwards. Example: a check stored at 1,000 ms
        // is skipped at 1,000 + 43,199,999 ms and runs at 1,000 + 43,200,000 ms.
        long checkedAt = prefs.getLong("checked_at", 0L);
        long now = System.currentTimeMillis();
        // Automatic checks run at most every 12 hours unless a mandatory release is pending
        if (!manual && !prefs.contains("mandatory_release") && now >= checkedAt
                && now - checkedAt < 43200000L) return;

        inProgress = true;
        cancelled = false;
        // Only manual checks show a progress dialog; an automatic check runs silently in the
        // background.
        if (manual) {
            Activity activity = currentActivity();
            if (activity != null) {
                progressDialog = new UpdateDialog(activity);
                progressDialog.setTitle("检查新版本");
                progressDialog.setSubtitle("当前版本 " + currentVersionName());
                progressDialog.showProgress("正在检查", true);
                progressDialog.setMessage("正在连接更新服务，请稍候…");
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消检查", new CancelDownloadListener(this));
                progressDialog.show();
            }
        }
        UpdateConfig.executor.execute(new UpdateCheckTask(this, manual, 0));
    }

    private String currentVersionName() {
        // Falls back to a dash if the package lookup fails, so the subtitle is never built from an
        // exception.
        try { return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName; }
        catch (Exception e) { return "—"; }
    }

    public final void dismissProgress() {
        if (progressDialog != null) {
            // Dismissing can throw once the window is gone; the reference is cleared either way so
            // a later check starts fresh.
            try { progressDialog.dismiss(); } catch (RuntimeException ignored) {}
            progressDialog = null;
        }
    }

    public final void startDownload(UpdateInfo info) {
        if (inProgress) return;
        Activity activity = currentActivity();
        // Without a usable activity the release is parked in pendingUpdate and inProgress stays
        // false, so a later showUpdateOffer can present it.
        if (activity == null) {
            pendingUpdate = info;
            return;
        }
        inProgress = true;
        cancelled = false;
        progressDialog = new UpdateDialog(activity);
        progressDialog.setTitle("正在下载更新");
        progressDialog.setSubtitle("版本 " + info.versionName);
        progressDialog.showProgress("下载安装包", false);
        progressDialog.setMessage("正在连接下载服务…");
        progressDialog.setCancelable(false);
        // For a mandatory release the negative button leaves the app instead of just cancelling
        // the download.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, info.force ? "退出应用" : "取消下载", new UpdateDismissListener(this, info, activity));
        progressDialog.show();
        UpdateConfig.executor.execute(new RunnableDispatch(this, 9, info));
    }

    public final void showError(String message, UpdateInfo pendingInfo) {
        Activity activity = currentActivity();
        if (activity == null) return;
        // A null pendingInfo means the check itself failed; otherwise a specific release failed to
        // finish, and its force flag decides whether the dialog can be dismissed.
        boolean mandatory = pendingInfo != null && pendingInfo.force;
        UpdateDialog dialog = new UpdateDialog(activity);
        dialog.setTitle(pendingInfo == null ? "暂时无法检查更新" : "更新尚未完成");
        dialog.setSubtitle(pendingInfo == null ? "可检查网络后重试" : "版本 " + pendingInfo.versionName);
        dialog.changelogLabel.setText("处理方式");
        dialog.setMessage(message);
        dialog.setCancelable(!mandatory);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "重试", new UpdateDialogClickListener(this, pendingInfo, 1));
        if (mandatory) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "退出应用", new ExitOnClickListener(mandatory, activity));
        else dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new ExitOnClickListener(mandatory, activity));
        dialog.show();
    }

    public final JSONObject fetchUpdateJson(String query) throws IOException, JSONException {
        IOException last = null;
        String[] hosts = UpdateConfig.hosts;
        // Only the first two update hosts are tried
        for (int index = 0; index < 2; index++) {
            String host = hosts[index];
            HttpURLConnection conn = null;
            try {
                conn = UpdateConfig.openConnection(
                        host + "/api/client/v1/update?" + query);
                activeConnection = conn;
                int code = conn.getResponseCode();
                // Throttling (429) and server errors become IOException, which the catch below
                // records before moving on to the next host.
                if (code == 429 || code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new IOException();
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any other non-200 status is not an IOException, so it escapes the loop at
                    // once and the second host is not tried.
                    throw new IllegalArgumentException("更新服务暂不可用");
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The body is capped at 128 KiB (131,072 bytes); going over the cap or
                        // being cancelled aborts with an unchecked exception that skips the
                        // remaining hosts.
                        if (cancelled || output.size() + read > 128 * 1024) {
                            throw new IllegalArgumentException();
                        }
                        output.write(buffer, 0, read);
                    }
                }
                return new JSONObject(output.toString("UTF-8"));
            }
            catch (IOException error) { last = error; }
            finally {
                // Runs on every exit path, including the successful return, so no connection
                // outlives the call.
                if (conn != null) conn.disconnect();
                activeConnection = null;
            }
        }
        // After both hosts fail with IOException, the last host's error is what the caller sees.
        throw last == null ? new IOException() : last;
    }

    public final void launchInstaller(UpdateInfo info, File file) {
        Activity activity = currentActivity();
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(activity, AppUpdateInstallerActivity.class)
                    .putExtra("path", file.getAbsolutePath())
                    .putExtra("version", info.versionCode)
                    .putExtra("sha256", info.sha256)
                    .putExtra("size", info.fileSize));
            // The handoff marker is cleared only after the installer screen starts; on failure it
            // stays and the error dialog offers a retry for the same release.
            prefs.edit().remove("pending_handoff").apply();
        } catch (Exception error) {
            showError("无法启动系统安装，请重试", info);
        }
    }

    /** On resume: re-offers a pending release, then runs an automatic check. */
    public final void refresh() {
        // Skipped during a check or download so the refresh does not stack dialogs or start a
        // second request.
        if (inProgress) return;
        // The parked release is offered before the automatic check, which may replace
        // pendingUpdate later.
        showUpdateOffer();
        checkForUpdate(false);
    }

    public final void showUpdateOffer() {
        Activity activity = currentActivity();
        final UpdateInfo info = pendingUpdate;
        if (activity == null || info == null) return;
        final String changelog = info.changelog;
        final long releaseCode = info.versionCode;
        final boolean mandatory = info.force;
        if (offerDialog != null && offerDialog.isShowing()) return;
        // An automatic, optional release whose code matches the last one offered is dropped
        // silently, so each optional release is offered once unless the user checks manually.
        if (!manualCheck && !mandatory && prefs.getLong("offered_code", 0L) == releaseCode) {
            pendingUpdate = null;
            return;
        }
        pendingUpdate = null;
        offerDialog = new UpdateDialog(activity);
        offerDialog.setTitle("发现新版本");
        // Size is shown in MiB with one decimal; for example 15,728,640 bytes gives "15.0 MB".
        offerDialog.setSubtitle("版本 " + info.versionName + "  ·  " + String.format(Locale.CHINA, "%.1f MB", info.fileSize / 1048576d)
                + (mandatory ? "\n本次更新需安装后继续使用" : ""));
        offerDialog.setMessage(changelog.isEmpty() ? "新版本已准备好，更新后即可继续使用。" : changelog);
        offerDialog.setCancelable(!mandatory);
        offerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new UpdateDialogClickListener(this, info, 0));
        offerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mandatory ? "退出应用" : "稍后", new UpdateDialogClickListener(info, activity));
        offerDialog.show();
        offerDialog.setOnDismissListener(new DialogDismissListener(this));
        // Only optional releases are recorded, so a mandatory one is offered again on every
        // refresh.
        if (!mandatory) prefs.edit().putLong("offered_code", releaseCode).apply();
    }

    public final void downloadPackage(UpdateInfo info, File file)
            throws IOException {
        String downloadUrl = info.downloadUrl;
        String checksum = info.sha256;
        long byteSize = info.fileSize;
        String[] hosts = UpdateConfig.hosts;
        ProgressTracker tracker =
                new ProgressTracker(this);
        // Rejects an untrusted URL or a size outside 1 byte to 512 MiB (536,870,912 bytes) before
        // anything is written.
        if (!UpdateVerifier.isTrustedUrl(downloadUrl, checksum, hosts) || byteSize <= 0L || byteSize > 536870912L) {
            throw new SecurityException("更新包信息无效");
        }
        // An existing cache file longer than the expected size cannot be a valid partial download,
        // so it is refused rather than resumed.
        if (file.exists() && (!file.isFile() || file.length() > byteSize)) {
            throw new SecurityException("更新缓存大小无效");
        }
        // A single deadline covers all attempts and retry sleeps together, not each request.
        long timeout = System.nanoTime() + UpdateUtils.DOWNLOAD_TIMEOUT_NANOS;
        tracker.updateProgress(file.length(), byteSize);
        int attempt = 0;
        // Each pass tries to extend the partial file; the loop ends once the file reaches byteSize
        // or an exception escapes.
        while (file.length() < byteSize) {
            UpdateUtils.throwIfCancelled(tracker);
            // On overall timeout the error is raised without posting completion. The partial file
            // stays for a later resume.
            if (System.nanoTime() >= timeout) {
                Errors.raise("更新下载时间过长，可重试继续下载");
                return;
            }
            long before = file.length();
            HttpURLConnection conn = null;
            try {
                String currentUrl = downloadUrl;
                int redirects = 0;
                int code;
                // Follow at most three redirects, re-validating each target
                while (true) {
                    if (!UpdateVerifier.isTrustedUrl(currentUrl, checksum, hosts)) {
                        throw new SecurityException("更新包地址不可用");
                    }
                    conn = (HttpURLConnection) new URL(currentUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    // Resumes from the current file length; for example, 400 bytes already on disk
                    // asks for "bytes=400-".
                    if (before > 0) {
                        conn.setRequestProperty("Range", "bytes=" + before + "-");
                    }
                    activeConnection = conn;
                    UpdateUtils.throwIfCancelled(tracker);
                    code = conn.getResponseCode();
                    if (code < 300 || code > 399) break;
                    // The fourth 3xx response, or a redirect without a Location header, fails with
                    // UpdateException, which the catch below rethrows instead of retrying.
                    if (redirects++ >= 3
                            || conn.getHeaderField("Location") == null) {
                        throw new UpdateException("更新地址跳转无效");
                    }
                    // Location may be relative, so it is resolved against the current URL before
                    // the next trusted-host check.
                    currentUrl = new URL(new URL(currentUrl), conn.getHeaderField("Location")).toString();
                    conn.disconnect();
                }
                if (code == 429 || code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new IOException("更新服务暂时繁忙");
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new UpdateException("更新服务返回 " + code);
                }
                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.isEmpty()
                        && !"identity".equalsIgnoreCase(encoding)) {
                    throw new SecurityException("更新包传输格式不一致");
                }
                // A full (200) response restarts the file from the beginning
                long offset = code == HttpURLConnection.HTTP_PARTIAL ? before : 0L;
                // Example: with byteSize 1,000 and 400 bytes on disk, a 200 gives offset 0 and
                // expects 1,000 bytes, while a 206 starts from 600 and then takes its value from
                // the Content-Range header.
                long expected = byteSize - offset;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    expected = UpdateUtils.parseContentRange(
                            conn.getHeaderField("Content-Range"),
                            offset, byteSize);
                }
                long announced = conn.getContentLengthLong();
                // A missing Content-Length (-1) is allowed; a declared length that differs from
                // the expected count fails without retry.
                if (announced >= 0 && announced != expected) {
                    throw new SecurityException("安装包大小不一致，请重新检查更新");
                }
                long copied = 0;
                try (InputStream input = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(
                        file, offset > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    while (true) {
                        UpdateUtils.throwIfCancelled(tracker);
                        if (System.nanoTime() >= timeout) {
                            throw new IOException("更新下载时间过长，可重试继续下载");
                        }
                        int read = input.read(buffer);
                        if (read < 0) {
                            if (copied != expected) throw new EOFException("更新下载中断");
                            break;
                        }
                        copied += read;
                        // Checks both the bytes this response promised and the total size, so
                        // neither an overlong body nor an overlong file is written.
                        if (copied > expected || offset + copied > byteSize) {
                            throw new SecurityException("安装包大小不一致");
                        }
                        output.write(buffer, 0, read);
                        tracker.updateProgress(offset + copied, byteSize);
                    }
                }
                // A pass that grew the file resets the failure count; one that added nothing
                // counts as a failed attempt.
                attempt = file.length() > before ? 0 : attempt + 1;
            } catch (UpdateException error) {
                // Redirect and status failures end the download at once instead of going through
                // the retry path below.
                throw error;
            } catch (IOException error) {
                UpdateUtils.throwIfCancelled(tracker);
                // Progress made before an I/O error also resets the count, so only five failures
                // in a row without growth end the download.
                if (file.length() > before) {
                    attempt = 0;
                }
                else attempt++;
                if (attempt >= 5) throw error;
                // Backoff doubles from 500 ms: attempt 1 waits 500, 2 waits 1,000, 3 and 4 wait
                // 2,000, the cap.
                long delay = Math.min(
                        2000L, (1L << Math.min(attempt, 3)) * 250L);
                UpdateConfig.handler.post(new RetryNoticeRunnable(12, tracker));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before the download is stopped as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("更新下载已停止", interrupted);
                }
            } finally {
                if (conn != null) conn.disconnect();
                activeConnection = null;
            }
        }
        UpdateUtils.throwIfCancelled(tracker);
        // Completion is posted only when the file length matches byteSize exactly.
        if (file.length() == byteSize) {
            UpdateConfig.handler.post(
                    new DownloadRunnable(this, 1));
        } else throw new SecurityException("安装包大小不一致");
    }

    public final Activity currentActivity() {
        Activity activity = activityRef.get();
        // Returns null when the activity is collected, finishing, destroyed or unfocused, which
        // callers treat as "show nothing now".
        return hasFocus && activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }
}
