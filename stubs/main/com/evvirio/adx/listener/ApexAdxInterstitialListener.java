// Stand-in for the ad SDK's com.evvirio.adx.listener.ApexAdxInterstitialListener (the SDK can't be had here).
package com.evvirio.adx.listener;

import com.evvirio.adx.domain.ApexAdxError;

public interface ApexAdxInterstitialListener {
    void onInterstitialAdLoadSuccess(String adId);

    void onInterstitialAdLoadError(ApexAdxError error, String msg);

    void onInterstitialAdPlayStart();

    void onInterstitialAdPlayEnd();

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();

    void onInterstitialAdPlayError(ApexAdxError error, String msg);
}
