// Stand-in for the ad SDK's banner view com.evvirio.adx.ApexAdxBanner (the SDK can't be had here): a blank placement
// id fails to load, any other loads; once on screen and laid out it reports itself shown.
package com.evvirio.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxBannerListener;
import com.evvirio.adx.req.ApexAdxBannerRequest;

public class ApexAdxBanner extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ApexAdxBannerRequest request;
    private final ApexAdxBannerListener listener;
    private boolean ready;

    public ApexAdxBanner(Activity activity, ApexAdxBannerRequest request, ApexAdxBannerListener listener) {
        super(activity);
        this.request = request;
        this.listener = listener;
        Object height = request.getOptions().get("ad_key_height");
        setMinimumHeight(height instanceof Integer ? (Integer) height : 0);
        setOnClickListener(v -> listener.onAdClicked());
    }

    public void loadAd() {
        main.post(() -> {
            String pid = request.getPlacementId();
            if (pid == null || pid.trim().isEmpty()) {
                listener.onAdLoadError(new ApexAdxError(40001, "config error: placement id is empty"), "");
                return;
            }
            ready = true;
            listener.onAdLoadSuccess("");
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ready) {
            main.post(listener::onAdShown);
        }
    }
}
