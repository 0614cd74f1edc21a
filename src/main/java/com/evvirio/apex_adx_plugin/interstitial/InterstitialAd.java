/*
 * Serves one channel whose calls name an ad by uniqId. The registry instance finds or creates the
 * ad for each call and passes the call on. Each ad wraps one interstitial with its own channel and
 * listener.
 */
package com.evvirio.apex_adx_plugin.interstitial;

import android.app.Activity;

import app.errors.Errors;

import com.evvirio.adx.ApexAdxInterstitial;
import com.evvirio.adx.req.ApexAdxInterstitialRequest;
import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;
import com.evvirio.apex_adx_plugin.ApexAdxCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The instance built with the plugin binding answers "com.apexadx/interstitial" and holds the
 * per-uniqId registry. Instances made through that registry each drive one interstitial.
 */
public class InterstitialAd extends ApexAdxBaseAd implements MethodChannel.MethodCallHandler {

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private Activity activity;
    private MethodChannel channel;
    private MethodChannel adChannel;

    private ApexAdxCoreAd<ApexAdxBaseAd> ad;

    private ApexAdxInterstitial interstitialAd;

    /**
     * Builds the registry instance; onAttachedToEngine must run before any call arrives.
     */
    public InterstitialAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
        this.ad = new ApexAdxCoreAd<>();
    }

    /**
     * Leaves the registry and binding null; setup supplies the channel, activity and interstitial.
     */
    public InterstitialAd() {
    }

    @Override
    public void onAttachedToEngine() {
        this.channel = new MethodChannel(this.flutterPluginBinding.getBinaryMessenger(), "com.apexadx/interstitial");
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
        // An unknown id on release is answered with null, and no ad is created.
        if (adInstance == null && "release".equals(method)) {
            result.success(null);
            return;
        }

        if (adInstance == null) {
            // Whatever the method, the first call for a uniqId builds the ad from that call's
            // arguments.
            adInstance = ad.createAdInstance(InterstitialAd.class, getArguments(call.arguments), flutterPluginBinding,
                    ApexAdxCoreAd.AdType.Interstitial, activity);
        }

        if (adInstance != null) {
            // Only an unknown release or a failed creation is answered here. Every other call is
            // answered through the instance.
            adInstance.excuted(call, result);
        } else {
            result.error("AD_CREATE_FAILED", "Ad could not be created", null);
        }
        if ("release".equals(method)) {
            // The ad leaves the registry only after handling release, so a later call with that id
            // builds a new one.
            ad.removeAdInstance(uniqId);
        }
    }

    @Override
    public Object fetchAd(MethodCall call) {
        interstitialAd.loadInterstitialAd();
        return null;
    }

    @Override
    public Object isAvailable(MethodCall call) {
        return interstitialAd.isAdReady();
    }

    public Object displayAd(MethodCall call) {
        // As for reward ads, a show that cannot happen sends no channel event: Dart gets the error.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !interstitialAd.isAdReady()) {
            Errors.raise("Ad unavailable");
        }
        interstitialAd.showInterstitialAd(activity);
        return null;
    }

    private Object release(MethodCall call) {
        // Clearing the handler first keeps later calls away from the destroyed interstitial.
        if (adChannel != null) {
            adChannel.setMethodCallHandler(null);
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        return null;
    }

    @Override
    public void setup(MethodChannel channel, ApexAdxRequest adxRequest, Activity activity) {
        super.setup(channel, adxRequest, activity);
        this.adChannel = channel;
        this.activity = activity;
        // Events from this interstitial go to this ad's own channel through the listener.
        this.interstitialAd = new ApexAdxInterstitial(activity, (ApexAdxInterstitialRequest) adxRequest,
                new IApexAdxAdsInterstitialListener(this, channel));
    }

    @Override
    public ApexAdxBaseAd getAdInstance(String uniqId) {
        // An instance without a registry always returns null.
        return (ad != null) ? ad.getAdInstance(uniqId) : null;
    }
}
