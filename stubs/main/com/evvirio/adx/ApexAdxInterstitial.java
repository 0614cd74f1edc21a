// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxInterstitial (the SDK can't be had here): a blank placement id
// fails to load, any other loads; show covers the activity with the ad and reports play start, play end and close.
package com.evvirio.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxInterstitialListener;
import com.evvirio.adx.req.ApexAdxInterstitialRequest;

public class ApexAdxInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ApexAdxInterstitialRequest request;
    private final ApexAdxInterstitialListener listener;
    private boolean ready;
    private View adView;

    public ApexAdxInterstitial(Activity activity, ApexAdxInterstitialRequest request, ApexAdxInterstitialListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadInterstitialAd() {
        main.post(() -> {
            String pid = request.getPlacementId();
            if (pid == null || pid.trim().isEmpty()) {
                listener.onInterstitialAdLoadError(new ApexAdxError(40001, "config error: placement id is empty"), pid);
                return;
            }
            ready = true;
            listener.onInterstitialAdLoadSuccess(pid);
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showInterstitialAd(Activity activity) {
        ready = false;
        adView = new View(activity);
        adView.setOnClickListener(v -> listener.onInterstitialAdClicked());
        activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.post(listener::onInterstitialAdPlayStart);
        main.post(listener::onInterstitialAdPlayEnd);
        main.post(() -> {
            removeView();
            listener.onInterstitialAdClosed();
        });
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
        removeView();
    }

    private void removeView() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
