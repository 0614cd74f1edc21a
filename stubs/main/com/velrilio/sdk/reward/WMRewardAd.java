// Stand-in for the ad SDK's com.velrilio.sdk.reward.WMRewardAd (the SDK can't be had here): a blank placement id
// fails to load, any other loads; show plays the ad, grants the reward and closes, through the listeners.
package com.velrilio.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.UUID;

public class WMRewardAd {
    private static final String EMPTY_PID = "config error: placement id is empty";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WMRewardAdRequest request;
    private final AdInfo adInfo;
    private WMAdSourceStatusListener sourceListener;
    private WMRewardAdListener listener;
    private boolean ready;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
        this.adInfo = new AdInfo(0, request.placementId);
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.post(() -> {
            String pid = request.placementId;
            boolean blank = pid == null || pid.trim().isEmpty();
            if (sourceListener != null) {
                sourceListener.onAdSourceLoadStart(adInfo);
                if (blank) {
                    sourceListener.onAdSourceLoadFailed(adInfo, new WMAdapterError(40001, EMPTY_PID));
                } else {
                    sourceListener.onAdSourceLoadSuccess(adInfo);
                }
            }
            if (blank) {
                listener.onVideoAdLoadError(new WindMillError(40001, EMPTY_PID), pid);
            } else {
                ready = true;
                listener.onVideoAdLoadSuccess(pid);
            }
        });
    }

    public boolean show(Activity activity, HashMap<String, String> options) {
        if (!ready) {
            return false;
        }
        ready = false;
        main.post(() -> listener.onVideoAdPlayStart(adInfo));
        main.post(() -> listener.onVideoRewarded(adInfo, new WMRewardInfo(UUID.randomUUID().toString(), request.options)));
        main.post(() -> listener.onVideoAdPlayEnd(adInfo));
        main.post(() -> listener.onVideoAdClosed(adInfo));
        return true;
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }
}
