// Stand-in for the ad SDK's com.evvirio.adx.listener.ApexAdxNativeAdLoadListener (the SDK can't be had here).
package com.evvirio.adx.listener;

import com.evvirio.adx.domain.ApexAdxError;

public interface ApexAdxNativeAdLoadListener {
    void onError(ApexAdxError error, String msg);

    void onFeedAdLoad(String placementId);
}
