// Stand-in for the ad SDK's WMLogUtil (the SDK can't be had): passes to android.util.Log.
package com.velrilio.sdk.base;

import android.util.Log;

public final class WMLogUtil {
    private static final String TAG = "WindMill";

    private WMLogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
