// Stand-in for the ad SDK's com.sigmob.sdk.SdkContext (the SDK can't be had): holds the application context that the SDK's init would set.
package com.sigmob.sdk;

import android.content.Context;

public final class SdkContext {
    private static volatile Context context;

    private SdkContext() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c == null ? null : c.getApplicationContext();
    }
}
