/*
 * Forwards interstitial ad SDK callbacks to Flutter by invoking named methods on the MethodChannel
 * given to the constructor, with no reply callback. Error callbacks send a map with "code" and
 * "message" keys; every other event sends no arguments. The calls are made on whatever thread
 * delivers the callback, with nothing posted to a looper.
 */
package com.evvirio.apex_adx_plugin.interstitial;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxInterstitialListener;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

class IApexAdxAdsInterstitialListener implements ApexAdxInterstitialListener {

    private MethodChannel channel;

    private InterstitialAd interstitialAd;

    public IApexAdxAdsInterstitialListener(InterstitialAd interstitialAd, MethodChannel channel) {
        this.channel = channel;
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onInterstitialAdClicked() {
        // Clicks, closes, play start and play end each map to one fixed Flutter event name.
        channel.invokeMethod("onAdTapped", null, null);
    }

    @Override
    public void onInterstitialAdClosed() {
        channel.invokeMethod("onAdDismissed", null, null);
    }

    @Override
    public void onInterstitialAdLoadError(ApexAdxError apexAdxError, String s) {
        // Copies only the SDK error's code and msg fields; the second string argument is not
        // forwarded.
        HashMap<String, Object> error = new HashMap<>();
        error.put(
                "code",
                apexAdxError.code
        );
        error.put(
                "message",
                apexAdxError.msg
        );
        channel.invokeMethod("onAdFailedToLoad", error, null);
    }

    @Override
    public void onInterstitialAdLoadSuccess(String id) {
        // The loaded id is dropped, so Flutter only learns that a load finished.
        channel.invokeMethod("onAdLoaded", null, null);
    }

    @Override
    public void onInterstitialAdPlayEnd() {
        channel.invokeMethod("onVideoCompleted", null, null);
    }

    @Override
    public void onInterstitialAdPlayError(ApexAdxError apexAdxError, String s) {
        // Builds the same payload shape as a load error and sends it under the same event name.
        HashMap<String, Object> error = new HashMap<>();
        error.put(
                "code",
                apexAdxError.code
        );
        error.put(
                "message",
                apexAdxError.msg
        );
        channel.invokeMethod("onAdFailedToLoad", error, null);
    }

    @Override
    public void onInterstitialAdPlayStart() {
        channel.invokeMethod("onAdDisplayed", null, null);
    }


}
