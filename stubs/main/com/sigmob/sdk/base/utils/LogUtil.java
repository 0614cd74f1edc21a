// Stand-in for the ad SDK's LogUtil (the SDK can't be had): passes to android.util.Log.
package com.sigmob.sdk.base.utils;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
