// Stand-in for the ad SDK's TrackingRequest (the SDK can't be had): logs the ping instead of sending it.
package com.sigmob.sdk.base.network;

import android.util.Log;

import com.sigmob.sdk.base.models.BaseAdUnit;

public final class TrackingRequest {
    private TrackingRequest() {
    }

    public static void send(BaseAdUnit unit, String event) {
        Log.d("TrackingRequest", unit.getAdslot_id() + ":" + event);
    }
}
