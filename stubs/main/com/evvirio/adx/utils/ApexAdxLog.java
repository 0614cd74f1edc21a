// Stand-in for the ad SDK's com.evvirio.adx.utils.ApexAdxLog (the SDK can't be had here): its logger, over android.util.Log.
package com.evvirio.adx.utils;

import android.util.Log;

public final class ApexAdxLog {
    private static final String TAG = "ApexAdx";

    private ApexAdxLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
