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

import release.ReleaseUtils;
import callback.ResultCallback;
import base.BaseActivity;
import base.UriReadTask;

import java.io.File;

import org.json.JSONObject;

public final class MainActivity extends BaseActivity {
    public DownloadBridge cacheHelper;
    public PrimitiveSetBuilder releaseChecker;
    public p0_2 fragmentManager;
    public SpeedTestChannelHandler installHelper;
    public ExternalShareHandler downloadHelper;
    public FilePickerChannelHandler updateDownloader;

    @Override
    public final void onPause() {
        // The manager is looked up per activity; without one, pausing has nothing to update.
        UpdateManager manager = (UpdateManager) UpdateConfig.managers.get(this);
        if (manager != null) {
            manager.resumed = false;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // super runs first, and only then is the manager marked resumed.
        super.onResume();
        UpdateManager manager = (UpdateManager) UpdateConfig.managers.get(this);
        if (manager != null) {
            manager.resumed = true;
            Context context = manager.context;
            SharedPreferences prefs = manager.prefs;
            try {
                // Continue a pending install hand-off while its APK is still cached.
                if (!manager.handoffStarted && prefs.getBoolean("pending_handoff", false)) {
                    UpdateInfo info = new UpdateInfo(new JSONObject(prefs.getString("pending_release", "{}")), ReleaseUtils.installedVersion(context));
                    File apk = new File(new File(context.getCacheDir(), "app_updates"), info.version + ".apk");
                    if (apk.isFile()) {
                        manager.handOff(info, apk);
                        // Returning here skips the mandatory-release reload and refresh while the
                        // hand-off is resumed.
                        return;
                    }
                    // The cached APK is gone, so both keys are dropped and later resumes stop
                    // retrying.
                    prefs.edit().remove("pending_handoff").remove("pending_release").apply();
                }
            } catch (Exception e) {
                // Unparseable saved data is removed so it does not fail again on every resume.
                prefs.edit().remove("pending_handoff").remove("pending_release").apply();
            }
            try {
                String mandatory = prefs.getString("mandatory_release", null);
                if (mandatory != null) {
                    manager.mandatoryRelease = new UpdateInfo(new JSONObject(mandatory), ReleaseUtils.installedVersion(context));
                }
            } catch (Exception e) {
                // A corrupt record is removed, and any mandatoryRelease already held stays as it
                // was.
                prefs.edit().remove("mandatory_release").apply();
            }
            manager.refresh();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 24191 belongs to the picker; all other codes go to super.
        if (updateDownloader != null && requestCode == 24191) {
            ResultCallback cb = updateDownloader.pendingResult;
            // With no waiting callback, the result is dropped and not passed to super.
            if (cb == null) return;
            // Cleared before dispatch, so a repeated result cannot complete the same callback
            // twice.
            updateDownloader.pendingResult = null;
            Uri uri = data != null ? data.getData() : null;
            if (resultCode == RESULT_OK && uri != null) {
                // The read runs on the handler's executor and is capped at maxBytes.
                updateDownloader.executor.execute(new UriReadTask(updateDownloader, uri, updateDownloader.maxBytes, cb, 2));
            } else {
                // Cancellation or a missing URI completes the callback with null.
                cb.complete(null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
