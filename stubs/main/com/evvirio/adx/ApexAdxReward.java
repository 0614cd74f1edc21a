// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxReward (the SDK can't be had here): a blank placement id fails to
// load, any other loads.
package com.evvirio.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxRewardListener;
import com.evvirio.adx.req.ApexAdxRewardRequest;

public class ApexAdxReward {
    private final ApexAdxRewardRequest request;
    private final ApexAdxRewardListener listener;
    private boolean ready;

    public ApexAdxReward(Activity activity, ApexAdxRewardRequest request, ApexAdxRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadRewardAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String pid = request.getPlacementId();
            if (pid == null || pid.trim().isEmpty()) {
                listener.onVideoAdLoadError(new ApexAdxError(40001, "config error: placement id is empty"), "");
                return;
            }
            ready = true;
            listener.onVideoAdLoadSuccess("");
        });
    }

    public boolean isReady() {
        return ready;
    }
}
