/*
 * Forwards banner SDK callbacks to Dart over the ad's MethodChannel under Flutter-side names such
 * as onAdLoaded and onAdFailedToLoad, without waiting for a reply. Errors are sent as a code and
 * message map, while load, show and refresh events carry the banner view's current width and
 * height.
 */
package com.evvirio.apex_adx_plugin.banner;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxBannerListener;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

class IApexAdxSdkBannerListener implements ApexAdxBannerListener {

    private static final String TAG = "IApexAdxSdkBannerListener";

    private MethodChannel channel;
    private final BannerAd bannerAd;

    public IApexAdxSdkBannerListener(MethodChannel channel, BannerAd bannerAd) {
        this.channel = channel;
        this.bannerAd = bannerAd;
    }

    @Override
    public void onAdAutoRefreshFail(ApexAdxError error, String extra) {
        HashMap map = new HashMap();
        map.put("code", error.code);
        map.put("message", error.msg);
        // Only code and msg are sent; the extra string is not forwarded.
        this.channel.invokeMethod("onRefreshFailed",map, null);
    }

    @Override
    public void onAdAutoRefreshed() {
        HashMap map = new HashMap();
        // Size is read from the banner view at callback time and multiplied by 1.0f so it is sent
        // as a float, not an int; a 320 by 50 view goes out as 320.0 and 50.0.
        map.put("width", 1.0f*bannerAd.apexAdxBanner.getWidth());
        map.put("height", 1.0f*bannerAd.apexAdxBanner.getHeight());

        this.channel.invokeMethod("onRefreshed",map, null);
    }


    @Override
    public void onAdClicked() {
        this.channel.invokeMethod("onAdTapped", null, null);
    }

    @Override
    public void onAdClosed() {
        this.channel.invokeMethod("onAdDismissed", null, null);
    }


    @Override
    public void onAdLoadError(ApexAdxError error, String extra) {
        HashMap map = new HashMap();
        map.put("code", error.code);
        map.put("message", error.msg);
        this.channel.invokeMethod("onAdFailedToLoad", map, null);
    }

    @Override
    public void onAdLoadSuccess(String extra) {
        HashMap map = new HashMap();
        map.put("width", 1.0f*bannerAd.apexAdxBanner.getWidth());
        map.put("height", 1.0f*bannerAd.apexAdxBanner.getHeight());
        this.channel.invokeMethod("onAdLoaded",map, null);
    }

    @Override
    public void onAdShown() {
        HashMap map = new HashMap();
        map.put("width", 1.0f*bannerAd.apexAdxBanner.getWidth());
        map.put("height", 1.0f*bannerAd.apexAdxBanner.getHeight());
        this.channel.invokeMethod("onAdDisplayed",map, null);
    }
}
