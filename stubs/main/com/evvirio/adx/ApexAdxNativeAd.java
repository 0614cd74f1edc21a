// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxNativeAd (the SDK can't be had here): a blank placement id fails to
// load; any other loads the requested number of native ads.
package com.evvirio.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.domain.ApexAdxNativeData;
import com.evvirio.adx.listener.ApexAdxNativeAdLoadListener;
import com.evvirio.adx.req.ApexAdxNativeRequest;

import java.util.ArrayList;
import java.util.List;

public class ApexAdxNativeAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final ApexAdxNativeRequest request;
    private final List<ApexAdxNativeData> nativeListData = new ArrayList<>();

    public ApexAdxNativeAd(Activity activity, ApexAdxNativeRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void loadNativeAd(ApexAdxNativeAdLoadListener listener) {
        main.post(() -> {
            String pid = request.getPlacementId();
            if (pid == null || pid.trim().isEmpty()) {
                listener.onError(new ApexAdxError(40001, "config error: placement id is empty"), pid);
                return;
            }
            nativeListData.clear();
            for (int i = 0; i < request.getAdCount(); i++) {
                nativeListData.add(new ApexAdxNativeData(activity, request.getOptions()));
            }
            listener.onFeedAdLoad(pid);
        });
    }

    public List<ApexAdxNativeData> getNativeListData() {
        return nativeListData;
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        nativeListData.clear();
    }
}
