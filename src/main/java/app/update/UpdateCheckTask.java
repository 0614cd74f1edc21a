/*
 * Runs an update check in two steps selected by mode. Mode 0 reads the installed version code and
 * builds a URL-encoded query from the app key, channel, SDK level, primary ABI and a stored device
 * ID. It fetches JSON through the manager and posts an UpdateResultRunnable to
 * UpdateConfig.handler. Any exception on that path, including a missing or non-boolean has_update,
 * instead posts a mode 1 task. Mode 1 clears the manager's busy state and, for manual checks that
 * were not cancelled, shows an error.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

/** 版本检查：mode 0 在后台请求并把结果切回主线程；其他 mode 在主线程处理请求失败。 */
public final class UpdateCheckTask implements Runnable {

    public final int mode;
    public final UpdateManager manager;
    public final boolean manualCheck;

    public UpdateCheckTask(UpdateManager manager, boolean manualCheck, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.manualCheck = manualCheck;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                UpdateInfo updateInfo = null;
                Context context = manager.appContext;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int sdkInt = Build.VERSION.SDK_INT;
                    // getLongVersionCode exists from API 28 (P); older devices fall back to the
                    // int versionCode field.
                    long versionCode = sdkInt >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    SharedPreferences prefs = manager.prefs;
                    // Generated once and saved in preferences, so later checks send the same ID.
                    String deviceId = prefs.getString("update_device_id", null);
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString();
                        prefs.edit().putString("update_device_id", deviceId).apply();
                    }
                    String query = "app_key=" + URLEncoder.encode(manager.appKey, "UTF-8")
                        + "&channel=" + URLEncoder.encode(manager.productId, "UTF-8")
                        + "&version_code=" + versionCode
                        + "&sdk_int=" + sdkInt
                        + "&abi=" + URLEncoder.encode(Build.SUPPORTED_ABIS[0], "UTF-8")
                        + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                    JSONObject response = manager.fetchUpdateJson(query);
                    // get throws when the key is absent, and instanceof rejects non-boolean values
                    // such as the string "true"; both cases end in the mode 1 failure path.
                    if (!(response.get("has_update") instanceof Boolean)) {
                        throw new IllegalArgumentException();
                    }
                    // When has_update is false, updateInfo stays null, which UpdateResultRunnable
                    // treats as already up to date.
                    if (response.getBoolean("has_update")) {
                        updateInfo = new UpdateInfo(response, versionCode);
                    }
                    UpdateConfig.handler.post(new UpdateResultRunnable(manager, updateInfo, manualCheck, packageInfo));
                } catch (Exception exception) {
                    UpdateConfig.handler.post(new UpdateCheckTask(manager, manualCheck, 1));
                }
                return;
            }
            default: {
                // Posted through the handler, so it runs on the main thread and clears the busy
                // flag and dialog even when no error is shown.
                manager.inProgress = false;
                manager.dismissProgress();
                if (!manager.cancelled && manualCheck) {
                    manager.showError("检查更新失败，请检查网络后重试", null);
                }
                return;
            }
        }
    }
}
