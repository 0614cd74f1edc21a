// Stand-in for the ad SDK's broadcast sender (the SDK can't be had): sends through the context.
package com.sigmob.sdk.base.common;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcastSender {
    private final Context context;

    private LocalBroadcastSender(Context context) {
        this.context = context;
    }

    public static LocalBroadcastSender getInstance(Context context) {
        return new LocalBroadcastSender(context);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
