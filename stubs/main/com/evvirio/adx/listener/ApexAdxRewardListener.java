// Stand-in for the ad SDK's com.evvirio.adx.listener.ApexAdxRewardListener (the SDK can't be had here).
package com.evvirio.adx.listener;

import com.evvirio.adx.AdRewardVerify;
import com.evvirio.adx.domain.ApexAdxError;

public interface ApexAdxRewardListener {
    void onVideoAdLoadSuccess(String adInteractionType);

    void onVideoAdLoadError(ApexAdxError error, String errorTip);

    void onVideoAdPlayStart();

    void onVideoAdPlayError(ApexAdxError error, String errMsg);

    void onVideoAdPlayEnd();

    void onVideoAdClosed();

    void onVideoAdClicked();

    void onVideoRewarded(String adInteractionType, AdRewardVerify verify);
}
