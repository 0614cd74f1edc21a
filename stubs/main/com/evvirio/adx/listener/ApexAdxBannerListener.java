// Stand-in for the ad SDK's com.evvirio.adx.listener.ApexAdxBannerListener (the SDK can't be had here).
package com.evvirio.adx.listener;

import com.evvirio.adx.domain.ApexAdxError;

public interface ApexAdxBannerListener {
    void onAdAutoRefreshFail(ApexAdxError error, String extra);

    void onAdAutoRefreshed();

    void onAdClicked();

    void onAdClosed();

    void onAdLoadError(ApexAdxError error, String extra);

    void onAdLoadSuccess(String extra);

    void onAdShown();
}
