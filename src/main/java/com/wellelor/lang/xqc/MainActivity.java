/*
 * Flutter host activity that wires Dart method channels to native handlers and drives an app
 * updater through the activity lifecycle. configureFlutterEngine builds the channel handlers on
 * one messenger and stores an UpdateManager in UpdateConfig.managers keyed by this activity;
 * onPause and onResume look that manager up again and toggle its focus flag. On resume, saved
 * preferences can resume an install hand-off or reload a mandatory release before the manager
 * refreshes. onActivityResult completes the file picker's waiting Dart call.
 */
package com.wellelor.lang.xqc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.p0_2;

import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateConfig;

import app.channel.DownloadBridge;
import app.channel.ExternalShareHandler;
import app.channel.PrimitiveSetBuilder;
import app.channel.SpeedTestChannelHandler;
import app.channel.FilePickerChannelHandler;

import util.UpdateUtils;
import base.BaseActivity;
import base.UriReadTask;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import org.json.JSONObject;

public final class MainActivity extends BaseActivity {
    public DownloadBridge downloadBridge;
    public PrimitiveSetBuilder primitiveSetBuilder;
    public p0_2 fragmentManager;
    public SpeedTestChannelHandler speedTestHandler;
    public ExternalShareHandler externalShareHandler;
    public FilePickerChannelHandler filePickerHandler;

    /**
     * The start: after the plugins are registered, the four channel handlers are created on the
     * engine's messenger and the updater is registered for this activity.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // All handlers share this executor as their BinaryMessenger.
        BinaryMessenger m = engine.getDartExecutor();
        downloadBridge = new DownloadBridge(m);
        speedTestHandler = new SpeedTestChannelHandler(m, this);
        externalShareHandler = new ExternalShareHandler(m, this);
        filePickerHandler = new FilePickerChannelHandler(m, this);
        // Keyed by the activity instance, so the lifecycle methods below find this manager only
        // through the same object.
        UpdateConfig.managers.put(this, new UpdateManager(UpdateConfig.appKey, this));
    }

    /** The engine is going away: work posted for the speed-test channel is dropped from now on. */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        speedTestHandler.closed = true;
        super.cleanUpFlutterEngine(engine);
    }

    @Override
    public final void onPause() {
        // No manager is found if configureFlutterEngine has not registered one for this instance.
        UpdateManager manager = UpdateConfig.managers.get(this);
        if (manager != null) {
            manager.hasFocus = false;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        UpdateManager manager = UpdateConfig.managers.get(this);
        if (manager != null) {
            manager.hasFocus = true;
            Context context = manager.appContext;
            SharedPreferences prefs = manager.prefs;
            try {
                // Continue a pending install hand-off while its APK is still cached.
                if (!manager.inProgress && prefs.getBoolean("pending_handoff", false)) {
                    UpdateInfo info = new UpdateInfo(new JSONObject(prefs.getString("pending_release", "{}")), UpdateUtils.installedVersion(context));
                    File apk = new File(new File(context.getCacheDir(), "app_updates"), info.sha256 + ".apk");
                    if (apk.isFile()) {
                        manager.launchInstaller(info, apk);
                        return;
                    }
                    // The APK is gone, so both keys are dropped and later resumes stop checking
                    // for it.
                    prefs.edit().remove("pending_handoff").remove("pending_release").apply();
                }
            } catch (Exception e) {
                // Parse or read failures clear the same keys, so one bad record is not retried on
                // every resume.
                prefs.edit().remove("pending_handoff").remove("pending_release").apply();
            }
            try {
                String mandatory = prefs.getString("mandatory_release", null);
                // With no stored record, pendingUpdate keeps whatever it already held.
                if (mandatory != null) {
                    manager.pendingUpdate = new UpdateInfo(new JSONObject(mandatory), UpdateUtils.installedVersion(context));
                }
            } catch (Exception e) {
                // A corrupt record is removed, and any pendingUpdate already held stays as it
                // was.
                prefs.edit().remove("mandatory_release").apply();
            }
            // Runs on every resume except when an install hand-off was launched.
            manager.refresh();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code belongs to it; all other codes go to super.
        if (filePickerHandler != null && requestCode == FilePickerChannelHandler.REQUEST_CODE) {
            MethodChannel.Result cb = filePickerHandler.pendingResult;
            // Without a waiting Dart call there is nothing to answer, and the result is ignored.
            if (cb == null) return;
            // Cleared before replying so the same Result is answered at most once.
            filePickerHandler.pendingResult = null;
            // data is null when the picker closes without returning an Intent.
            Uri uri = data != null ? data.getData() : null;
            if (resultCode == RESULT_OK && uri != null) {
                // The URI is read on the handler's executor, not on this callback's thread, and
                // the reply goes through cb from UriReadTask.
                filePickerHandler.executor.execute(new UriReadTask(filePickerHandler, uri, filePickerHandler.maxBytes, cb, 2));
            } else {
                // A cancelled pick or a missing URI answers the Dart call with null.
                cb.success(null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
