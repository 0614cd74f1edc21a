/*
 * Flutter calls create for each new platform view, and the factory's view id fixes which view type
 * is built. Host and activity are the latest ones passed in, because updateHost swaps them for
 * views created afterwards.
 */
package com.evvirio.apex_adx_plugin;

import android.app.Activity;
import android.content.Context;

import com.evvirio.apex_adx_plugin.banner.BannerAdView;
import com.evvirio.apex_adx_plugin.feed.NativeAdView;

import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;


import org.json.JSONObject;

/**
 * Creates the banner or native platform view for the ad that the creation params' uniqId names.
 * The params are the native view's root config.
 */
public class ApexAdxNativeAdViewFactory extends PlatformViewFactory {
    private final String viewId;
    private ApexAdxBaseAd host;
    private Activity activity;

    public ApexAdxNativeAdViewFactory(String viewId, ApexAdxBaseAd host, Activity activity) {
        super(JSONMessageCodec.INSTANCE);
        this.viewId = viewId;
        this.host = host;
        this.activity = activity;
    }

    /**
     * Every attach to an activity after the first hands the new activity and ad helper.
     */
    public void updateHost(Activity activity, ApexAdxBaseAd host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // The args arrive already decoded by JSONMessageCodec. The uniqId selects the ad from the
        // host's registry.
        String uniqId = ApexAdxBaseAd.getArgument(args, "uniqId");
        ApexAdxBaseAd ad = host.getAdInstance(uniqId);
        if (ApexAdxAdsPlugin.ApexAdxBannerAdViewId.equals(viewId)) {
            return new BannerAdView(activity, ad);
        }
        // Args that are not a JSONObject give the native view a null root config.
        JSONObject rootConfig = args instanceof JSONObject ? (JSONObject) args : null;
        return new NativeAdView(activity, ad, rootConfig);
    }
}
