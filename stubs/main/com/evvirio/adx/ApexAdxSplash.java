// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxSplash (the SDK can't be had here): a blank placement id fails to
// load, any other loads; show puts a view in the container, reports it, and closes after the 5 s countdown.
package com.evvirio.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxSplashListener;
import com.evvirio.adx.req.ApexAdxSplashRequest;

public class ApexAdxSplash {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final ApexAdxSplashRequest request;
    private final ApexAdxSplashListener listener;
    private boolean ready;
    private View adView;

    public ApexAdxSplash(Activity activity, ApexAdxSplashRequest request, ApexAdxSplashListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadAdOnly() {
        load(null);
    }

    public void loadAndShow(ViewGroup container) {
        load(container);
    }

    private void load(ViewGroup showIn) {
        main.post(() -> {
            String pid = request.getPlacementId();
            if (pid == null || pid.trim().isEmpty()) {
                listener.onSplashAdFailToLoad(new ApexAdxError(40001, "config error: placement id is empty"), "");
                return;
            }
            ready = true;
            listener.onSplashAdSuccessLoad("");
            if (showIn != null) {
                showAd(showIn);
            }
        });
    }

    public void showAd(ViewGroup container) {
        if (!ready) {
            listener.onSplashAdFailToLoad(new ApexAdxError(40002, "ad not ready"), "");
            return;
        }
        ready = false;
        adView = new View(activity);
        adView.setOnClickListener(v -> listener.onSplashAdClicked());
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onSplashAdSuccessPresent();
        main.postDelayed(listener::onSplashClosed, 5000);
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
