/*
 * Forwards splash ad SDK callbacks to Dart by invoking named methods on the per-ad channel,
 * passing no result callback. Only the failure event carries arguments. On close it also has the
 * owning SplashAd reapply its saved window attributes and detach its container from the decor
 * view.
 */
package com.evvirio.apex_adx_plugin.splash;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxSplashListener;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

class IApexAdxAdsSplashListener implements ApexAdxSplashListener {
    private MethodChannel channel;
    private SplashAd splashAd;

    public IApexAdxAdsSplashListener(SplashAd splashAd , MethodChannel channel) {
        this.channel = channel;
        this.splashAd = splashAd;
    }

    @Override
    public void onSplashAdFailToLoad(ApexAdxError error, String mediationMessage) {
        // The failure map carries the SDK error's code under "code" and its text under "message";
        // mediationMessage is not forwarded.
        HashMap<String, Object> args = new HashMap<>();
        args.put("code", error.code);
        args.put("message",error.msg);
        channel.invokeMethod("onAdFailedToLoad", args, null);
    }
    @Override
    public void onSplashAdSuccessLoad(String mediationMessage) {
        channel.invokeMethod("onAdLoaded", null, null);
    }

    @Override
    public void onSplashAdSuccessPresent() {
        channel.invokeMethod("onAdDisplayed", null, null);
    }

    @Override
    public void onSplashAdClicked() {
        channel.invokeMethod("onAdTapped", null, null);
    }

    @Override
    public void onSplashClosed() {
        // Dart is told of the dismissal first, then the window attributes saved before display are
        // reapplied, and only then is the container removed.
        channel.invokeMethod("onAdDismissed" , null , null);
        splashAd.restoreNavigationBar();
        splashAd.removeSelf();
    }
}
