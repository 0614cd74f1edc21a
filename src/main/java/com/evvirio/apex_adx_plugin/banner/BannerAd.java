/*
 * Serves one channel whose calls name an ad by uniqId. The registry instance looks the ad up,
 * creates it from the call's arguments on first use, and hands the call to it. Each ad owns a
 * banner view, its own channel and a listener.
 */
package com.evvirio.apex_adx_plugin.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.evvirio.adx.ApexAdxBanner;
import com.evvirio.adx.req.ApexAdxBannerRequest;
import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;
import com.evvirio.apex_adx_plugin.ApexAdxCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The instance built with the plugin binding answers "com.apexadx/banner" and holds the
 * per-uniqId registry. Instances made through that registry each hold one banner view, which
 * BannerAdView shows.
 */
public class BannerAd extends ApexAdxBaseAd implements MethodChannel.MethodCallHandler {

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private Activity activity;
    private MethodChannel channel;
    private MethodChannel adChannel;

    private ApexAdxCoreAd<ApexAdxBaseAd> ad;

    ApexAdxBanner apexAdxBanner;

    /**
     * Builds the registry instance; onAttachedToEngine must run before any call arrives.
     */
    public BannerAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
        this.ad = new ApexAdxCoreAd<>();
    }

    /**
     * Leaves the registry and binding null; setup supplies the channel, activity and banner.
     */
    public BannerAd() {
    }

    @Override
    public void onAttachedToEngine() {
        this.channel = new MethodChannel(this.flutterPluginBinding.getBinaryMessenger(), "com.apexadx/banner");
        this.channel.setMethodCallHandler(this);
    }

    public void onDetachedFromEngine() {
        if (this.ad != null) {
            this.ad.releaseAll();
        }
        if (this.channel != null) {
            this.channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        final String uniqId = call.argument("uniqId");
        String method = call.method;
        ApexAdxBaseAd adInstance = ad.getAdInstance(uniqId);
        // Releasing an unknown id answers null without creating an ad only to destroy it.
        if (adInstance == null && "release".equals(method)) {
            result.success(null);
            return;
        }

        if (adInstance == null) {
            // The first call for a uniqId, whatever its method, creates the ad from that call's
            // arguments.
            adInstance = ad.createAdInstance(BannerAd.class, getArguments(call.arguments), flutterPluginBinding,
                    ApexAdxCoreAd.AdType.Banner, activity);
        }

        if (adInstance != null) {
            // This handler answers directly only for an unknown release or a failed creation.
            // Otherwise the call and its result go to the instance.
            adInstance.excuted(call, result);
        } else {
            result.error("AD_CREATE_FAILED", "Ad could not be created", null);
        }
        if ("release".equals(method)) {
            // Removal comes after the instance has handled release, so the same id creates a fresh
            // ad on its next call.
            ad.removeAdInstance(uniqId);
        }
    }

    @Override
    public Object fetchAd(MethodCall call) {
        apexAdxBanner.loadAd();
        return null;
    }

    @Override
    public Object isAvailable(MethodCall call) {
        return apexAdxBanner.isReady();
    }

    private Object release(MethodCall call) {
        // The ad channel's handler is cleared first, so no further calls reach a destroyed banner.
        if (adChannel != null) {
            adChannel.setMethodCallHandler(null);
        }
        if (apexAdxBanner != null) {
            apexAdxBanner.destroy();
            if (apexAdxBanner.getParent() != null) {
                ((ViewGroup) apexAdxBanner.getParent()).removeView(apexAdxBanner);
            }
        }
        return null;
    }

    @Override
    public void setup(MethodChannel channel, ApexAdxRequest adxRequest, Activity activity) {
        super.setup(channel, adxRequest, activity);
        this.adChannel = channel;
        this.activity = activity;
        // The listener gets this ad's own channel, so banner events go to that ad's channel rather
        // than the shared one.
        this.apexAdxBanner = new ApexAdxBanner(activity, (ApexAdxBannerRequest) adxRequest,
                new IApexAdxSdkBannerListener(adChannel, this));
    }

    @Override
    public ApexAdxBaseAd getAdInstance(String uniqId) {
        // Per-ad instances have no registry, so for them this always returns null.
        return (ad != null) ? ad.getAdInstance(uniqId) : null;
    }

    /**
     * Moves the banner from any earlier container into this one, full width.
     */
    public void showAd(ViewGroup container) {
        // Removal is needed because a View can have only one parent. addView on a view that still
        // has a parent throws IllegalStateException.
        if (apexAdxBanner.getParent() != null) {
            ((ViewGroup) apexAdxBanner.getParent()).removeView(apexAdxBanner);
        }
        container.addView(apexAdxBanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
