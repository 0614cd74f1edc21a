/*
 * Sends an ad unit's lifecycle events two ways: a TrackingRequest under the event name, and a
 * PointTracker event whose callback merges the caller's options into the resulting point entity.
 * reportDownloadStart stores the ad unit in a cache file named after the package being downloaded.
 * reportInstallFinish reads it back when that package's install arrives, so install tracking
 * depends on an earlier download call for the same package.
 */
package com.sigmob.sdk.nova.manager;

import android.content.pm.PackageInfo;

import com.obbezo.sdk.common.utils.FileUtil;
import com.sigmob.sdk.base.common.PointTracker;
import com.sigmob.sdk.base.common.ShowCountStore;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.mta.PointEntitySigmob;
import com.sigmob.sdk.base.network.TrackingRequest;
import com.sigmob.sdk.base.utils.CacheFileUtil;
import com.sigmob.sdk.base.utils.CollectionUtil;
import com.sigmob.sdk.base.utils.ObjectUtil;
import com.sigmob.sdk.base.utils.StringUtil;
import com.sigmob.sdk.manager.AdRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AdEventReporter {

    /**
     * The ad unit is found through AdRecordCache by tid; with no record or no unit, nothing is
     * sent or cached. The cache file is written only for a non-empty pkgName.
     */
    public static void reportDownloadStart(String tid, String pkgName, String quickPkgName) {
        AdRecord record = AdRecordCache.get(tid);
        if (record != null) {
            BaseAdUnit unit = record.getAdUnit();
            if (unit != null) {
                Map<String, String> params = new HashMap<>();
                params.put("tid", tid);
                params.put("pkgName", pkgName);
                params.put("quickPkgName", quickPkgName);
                TrackingRequest.send(unit, "download_start");
                sendAdEvent("download_start", "1", unit, params);
                if (StringUtil.isNotEmpty(pkgName)) {
                    File file = CacheFileUtil.getCacheFile(pkgName);
                    FileUtil.writeToCache(unit, file.getAbsolutePath());
                }
            }
        }
    }

    public static void reportStart(BaseAdUnit unit, Map<String, String> options) {
        TrackingRequest.send(unit, "start");
        sendAdEvent("start", null, unit, options);
    }

    public static void reportFinish(BaseAdUnit unit, Map<String, String> options) {
        TrackingRequest.send(unit, "finish");
        sendAdEvent("finish", null, unit, options);
    }

    /**
     * Uses category "ad" with the name "click", unlike the other methods, whose category is the
     * event name itself.
     */
    public static void reportClick(BaseAdUnit unit, Map<String, String> options) {
        TrackingRequest.send(unit, "click");
        sendAdEvent("ad", "click", unit, options);
    }

    /**
     * reportReward and reportOpen send no TrackingRequest, only the point event.
     */
    public static void reportReward(BaseAdUnit unit, Map<String, String> options) {
        sendAdEvent("reward", null, unit, options);
    }

    public static void reportComplete(BaseAdUnit unit, Map<String, String> options) {
        TrackingRequest.send(unit, "complete");
        sendAdEvent("complete", null, unit, options);
    }

    public static void reportAdClose(BaseAdUnit unit, Map<String, String> options) {
        TrackingRequest.send(unit, "ad_close");
        sendAdEvent("ad_close", null, unit, options);
    }

    public static void reportEvent(String event, BaseAdUnit unit, Map options, Object object) {
        dispatchEvent(event, unit, options, object);
    }

    public static void reportOpen(BaseAdUnit unit, Map<String, String> options) {
        sendAdEvent("vopen", null, unit, options);
    }

    /**
     * Runs inside PointTracker's callback and changes only PointEntitySigmob objects. The switch
     * is on the category, so only reportOpen's "vopen" reaches the case. There, show_count is the
     * stored count read before the increment. Options are merged afterwards, so an options key
     * named show_count would overwrite it.
     */
    private static void dispatchEvent(String event, BaseAdUnit unit, Map options, Object object) {
        if (object instanceof PointEntitySigmob) {
            PointEntitySigmob entity = (PointEntitySigmob) object;
            switch (event) {
                case "vopen":
                    // A null unit maps to an empty slot id, so the count is still read and
                    // increased under "".
                    String adSlotId = unit == null ? "" : unit.getAdslot_id();
                    entity.getOptions().put("show_count", String.valueOf(ShowCountStore.getShowCount(adSlotId)));
                    ShowCountStore.increaseShowCount(adSlotId);
                    break;
            }

            if (CollectionUtil.isNotEmpty(options)) {
                entity.getOptions().putAll(options);
            }
        }
    }

    private static void sendAdEvent(String category, String name, BaseAdUnit unit, Map<String, String> options) {
        // PointTracker passes back the object it built; the category doubles as the event name
        // that dispatchEvent switches on.
        PointTracker.trackEvent(category, name, unit, object -> reportEvent(category, unit, options, object));
    }

    public static void reportInstallFinish(PackageInfo info) {
        if (info == null) return;
        String pkgName = info.applicationInfo.packageName;
        if (StringUtil.isEmpty(pkgName)) return;

        File cacheFile = CacheFileUtil.getCacheFile(pkgName);
        String path = cacheFile.getAbsolutePath();

        Object result = FileUtil.readFromCache(path);
        if (ObjectUtil.isNotNull(result)) {
            if (result instanceof BaseAdUnit) {
                BaseAdUnit unit = (BaseAdUnit) result;
                TrackingRequest.send(unit, "install_finish");
                PointTracker.trackInstall(unit, "app_install_end", info, "1");
                PointTracker.onPackageInstalled(info, 1);
            }
        }
        // The cache file is deleted whether or not a BaseAdUnit was read, so each download record
        // serves at most one install report.
        FileUtil.deleteFile(path);
    }
}
