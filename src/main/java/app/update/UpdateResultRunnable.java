/*
 * One Runnable with two separate jobs. Each constructor fixes the mode, and the four generic
 * fields hold different types in each mode, which run casts back. Mode 0, posted by
 * UpdateCheckTask, ends a version check on the main thread. It clears the busy state, records the
 * check time, and either reports that the app is current or stores and offers the new release,
 * keeping the mandatory_release preference matched to whether that release is forced. Mode 1
 * forwards a WebView visited-history callback over a Flutter pigeon channel, but only when the
 * client proxy is registered in the instance manager.
 */
package app.update;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.Toast;

import functions.ReplyHandler;
import webview.ChannelError;
import webview.ProxyRegistrar;
import webview.ReplyCallback;
import webview.WebViewClientApi;
import webview.WebViewClientProxy;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.collections.CollectionsKt;

/**
 * mode 0：在主线程处理版本检查结果；
 * mode 1：把 WebView 的 doUpdateVisitedHistory 回调转发给 Flutter。
 */
public final class UpdateResultRunnable implements Runnable {

    public final int mode;
    public final Object manager;
    public final Object updateInfo;
    public final boolean manualCheck;
    public final Object packageInfo;

    public UpdateResultRunnable(UpdateManager manager, UpdateInfo updateInfo,
                                boolean manualCheck, PackageInfo packageInfo) {
        this.mode = 0;
        this.manager = manager;
        this.updateInfo = updateInfo;
        this.manualCheck = manualCheck;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                UpdateManager manager = (UpdateManager) this.manager;
                UpdateInfo updateInfo = (UpdateInfo) this.updateInfo;
                PackageInfo packageInfo = (PackageInfo) this.packageInfo;
                manager.inProgress = false;
                manager.dismissProgress();
                // Returns before writing checked_at, so a check the user cancelled is not
                // recorded.
                if (manager.cancelled) return;

                manager.prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();

                if (updateInfo == null) {
                    // Read before the remove so that a forced update no longer reported by the
                    // server is detected, and an offer dialog still on screen is then dismissed.
                    boolean lifted = manager.prefs.contains("mandatory_release");
                    manager.prefs.edit().remove("mandatory_release").apply();
                    if (lifted && manager.offerDialog != null && manager.offerDialog.isShowing()) {
                        manager.offerDialog.dismiss();
                    }
                    if (manualCheck) {
                        String msg = "已是最新版本 " + packageInfo.versionName;
                        // The toast appears only when currentActivity() returns an activity,
                        // although the toast itself is built on appContext.
                        if (manager.currentActivity() != null) {
                            Toast.makeText(manager.appContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // A forced release keeps its full JSON under mandatory_release; an optional
                    // one clears any earlier entry.
                    if (updateInfo.force) {
                        manager.prefs.edit()
                            .putString("mandatory_release", updateInfo.json.toString()).apply();
                    } else {
                        manager.prefs.edit().remove("mandatory_release").apply();
                    }
                    manager.pendingUpdate = updateInfo;
                    manager.showUpdateOffer();
                }
                return;
            }
            default: {
                // In mode 1 the fields manager, updateInfo, packageInfo and manualCheck hold the
                // client, WebView, URL and isReload.
                WebViewClientProxy client = (WebViewClientProxy) manager;
                WebView webView = (WebView) updateInfo;
                String url = (String) packageInfo;
                WebViewClientApi api = client.api;
                ReplyCallback callback = new ReplyCallback(2);
                ProxyRegistrar registrar = api.registrar;
                if (!registrar.instanceManager.containsInstance(client)) {
                    // 原生实例未登记：只构造错误，不发送回调
                    new ChannelError("missing-instance-error",
                        "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                        "");
                } else {
                    BinaryMessenger messenger = registrar.messenger;
                    MessageCodec codec = registrar.codec();
                    // Sends client, webView, url and isReload as one list in that order; the reply
                    // goes to a ReplyHandler that wraps the ReplyCallback.
                    new BasicMessageChannel(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec,
                        null).send(CollectionsKt.listOf(client, webView, url, manualCheck), new ReplyHandler(27, callback));
                }
                return;
            }
        }
    }

    /**
     * Mode 1 constructor; isReload is stored in manualCheck and later sent as the fourth list
     * element.
     */
    public UpdateResultRunnable(WebViewClientProxy client, WebView webView, String url, boolean isReload) {
        this.mode = 1;
        this.manager = client;
        this.updateInfo = webView;
        this.packageInfo = url;
        this.manualCheck = isReload;
    }
}
