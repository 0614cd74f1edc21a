// Stand-in for the ad SDK's PointTracker (the SDK can't be had): hands a new tracking point to the callback and logs.
package com.sigmob.sdk.base.common;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.mta.PointEntitySigmob;

public final class PointTracker {
    private static final String TAG = "PointTracker";

    private PointTracker() {
    }

    public interface EntityCallback {
        void onAddExtra(Object entity);
    }

    public static void trackEvent(String category, String name, BaseAdUnit unit, EntityCallback callback) {
        callback.onAddExtra(new PointEntitySigmob());
        Log.d(TAG, category + "/" + name);
    }

    public static void trackInstall(BaseAdUnit unit, String event, PackageInfo info, String result) {
        Log.d(TAG, event + ":" + info.packageName);
    }

    public static void onPackageInstalled(PackageInfo info, int result) {
        Log.d(TAG, "installed:" + info.packageName);
    }
}
