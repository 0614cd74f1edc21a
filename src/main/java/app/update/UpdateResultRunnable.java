package app.update;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.Toast;

import r5.f0;
import r5.l0_2;
import r5.z0_2;

/**
 * mode 0：在主线程处理版本检查结果；
 * mode 1：把 WebView 的 doUpdateVisitedHistory 回调转发给 Flutter。
 */
public final class UpdateResultRunnable implements Runnable {

    /**
     * The Object fields are shared by both modes. In mode 1 they hold the client, WebView and URL,
     * and manualCheck holds isReload.
     */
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
                // Progress state is cleared before the cancelled check, so a cancelled check still
                // resets the UI.
                manager.inProgress = false;
                manager.dismissProgress();
                if (manager.cancelled) return;

                // Only checks that complete without cancellation record a timestamp.
                manager.prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();

                if (updateInfo == null) {
                    // Check for the key before removing it. A stored mandatory release that the
                    // server no longer reports means an open offer dialog must be closed.
                    boolean lifted = manager.prefs.contains("mandatory_release");
                    manager.prefs.edit().remove("mandatory_release").apply();
                    if (lifted && manager.offerDialog != null && manager.offerDialog.isShowing()) {
                        manager.offerDialog.dismiss();
                    }
                    if (manualCheck) {
                        String msg = "已是最新版本 " + packageInfo.versionName;
                        // The toast is shown only while an activity is current.
                        if (manager.currentActivity() != null) {
                            Toast.makeText(manager.appContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Forced releases are persisted as JSON. A non-forced result clears any
                    // earlier mandatory record.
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
                z0_2 client = (z0_2) manager;
                WebView webView = (WebView) updateInfo;
                String url = (String) packageInfo;
                r5.m_2 api = client.a;
                r5.o_2 callback = new r5.o_2(2);
                l0_2 registrar = api.a;
                // With no registered instance the error object is only built, and the callback is
                // never invoked.
                if (!registrar.b.d(client)) {
                    // 原生实例未登记：只构造错误，不发送回调
                    new r5.a_2("missing-instance-error",
                        "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                        "");
                } else {
                    k5.f_2 messenger = registrar.a;
                    k5.j_2 codec = registrar.a();
                    new g2.b_2(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec,
                        null).n(u5.h_2.u(client, webView, url, manualCheck), new f0(27, callback));
                }
                return;
            }
        }
    }

    public UpdateResultRunnable(z0_2 client, WebView webView, String url, boolean isReload) {
        this.mode = 1;
        this.manager = client;
        this.updateInfo = webView;
        this.packageInfo = url;
        this.manualCheck = isReload;
    }
}
