// Stand-in for the ad SDK's com.evvirio.adx.listener.ApexAdxSplashListener (the SDK can't be had here).
package com.evvirio.adx.listener;

import com.evvirio.adx.domain.ApexAdxError;

public interface ApexAdxSplashListener {
    void onSplashAdFailToLoad(ApexAdxError error, String mediationMessage);

    void onSplashAdSuccessLoad(String mediationMessage);

    void onSplashAdSuccessPresent();

    void onSplashAdClicked();

    void onSplashClosed();
}
