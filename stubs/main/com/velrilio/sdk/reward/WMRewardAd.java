// Stand-in for the ad SDK's com.velrilio.sdk.reward.WMRewardAd (the SDK can't be had here): a blank placement id
// fails to load, any other loads; show plays the ad, grants the reward (trans_id from the options when given) and
// closes, through the listeners.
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
        // The request's options may name the trans_id the server gave; otherwise a fresh one is made.
        Object given = request.options == null ? null : request.options.get("trans_id");
        String transId = given != null ? String.valueOf(given) : UUID.randomUUID().toString();
        main.post(() -> listener.onVideoRewarded(adInfo, new WMRewardInfo(transId, request.options)));
        main.post(() -> listener.onVideoAdPlayEnd(adInfo));
        main.post(() -> listener.onVideoAdClosed(adInfo));
        return true;
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }
}
