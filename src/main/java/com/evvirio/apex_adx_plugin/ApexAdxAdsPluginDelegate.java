package com.evvirio.apex_adx_plugin;

import a5.d_2;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.evvirio.adx.ApexAdx;
import com.evvirio.adx.utils.ApexAdxLog;
import com.evvirio.apex_adx_plugin.banner.BannerAd;
import com.evvirio.apex_adx_plugin.feed.NativeAd;
import com.evvirio.apex_adx_plugin.interstitial.InterstitialAd;
import com.evvirio.apex_adx_plugin.reward.RewardVideoAd;
import com.evvirio.apex_adx_plugin.splash.SplashAd;

import g5.a_2;

import h5.b_2;

import io.flutter.plugin.platform.PlatformViewRegistry;

import java.lang.ref.WeakReference;

import k5.k_2;
import k5.l_2;
import k5.m_2;

/**
 * Answers calls from the channel and owns the ad helpers tied to the current activity.
 */
public class ApexAdxAdsPluginDelegate implements l_2 {
    private final String TAG = "ApexAdxAdsPlugin";

    private RewardVideoAd rewardVideoAd;
    private InterstitialAd interstitialAd;
    private SplashAd splashAd;
    private BannerAd bannerAd;
    private NativeAd nativeAd;

    private a_2 flutterPluginBinding;
    private ApexAdxNativeAdViewFactory bannerFactory;
    private ApexAdxNativeAdViewFactory nativeFactory;
    private Activity activity;

    public ApexAdxAdsPluginDelegate(a_2 flutterPluginBinding, Activity activity) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
    }

    public void onAttachedToActivity(b_2 activityPluginBinding) {
        this.activity = ((d_2)activityPluginBinding).getActivity();

        // The activity is held weakly and cleared again in onDetachedFromActivity.
        ApexAdxApp.getInstance().setCurActivity(new WeakReference<>(this.activity));
        // The helpers are rebuilt on every attach; the previous ones were detached in
        // onDetachedFromActivity.
        rewardVideoAd = new RewardVideoAd(activity, flutterPluginBinding);
        rewardVideoAd.onAttachedToEngine();
        interstitialAd = new InterstitialAd(activity, flutterPluginBinding);
        interstitialAd.onAttachedToEngine();
        splashAd = new SplashAd(activity, flutterPluginBinding);
        splashAd.onAttachedToEngine();
        bannerAd = new BannerAd(activity, flutterPluginBinding);
        bannerAd.onAttachedToEngine();
        nativeAd = new NativeAd(activity, flutterPluginBinding);
        nativeAd.onAttachedToEngine();
        PlatformViewRegistry platformViewRegistry = flutterPluginBinding.d;
        // The view factories are registered once per delegate. Later attaches only point them at
        // the new activity and helpers.
        if (null == bannerFactory) {
            String viewId = ApexAdxAdsPlugin.ApexAdxBannerAdViewId;
            bannerFactory = new ApexAdxNativeAdViewFactory(viewId, bannerAd, this.activity);

            viewId = ApexAdxAdsPlugin.ApexAdxFeedAdViewId;
            nativeFactory = new ApexAdxNativeAdViewFactory(viewId, nativeAd, this.activity);
            platformViewRegistry.registerViewFactory(ApexAdxAdsPlugin.ApexAdxBannerAdViewId, bannerFactory);

            platformViewRegistry.registerViewFactory(ApexAdxAdsPlugin.ApexAdxFeedAdViewId, nativeFactory);
        } else {
            bannerFactory.updateHost(this.activity, bannerAd);
            nativeFactory.updateHost(this.activity, nativeAd);
        }

    }

    public void onDetachedFromActivity() {
        // All helpers are set together in onAttachedToActivity, so one null check means none were
        // created.
        if (rewardVideoAd == null) {
            return;
        }
        rewardVideoAd.onDetachedFromEngine();
        interstitialAd.onDetachedFromEngine();
        splashAd.onDetachedFromEngine();
        bannerAd.onDetachedFromEngine();
        nativeAd.onDetachedFromEngine();


        ApexAdxApp.getInstance().setCurActivity(null);

    }

    @Override
    public void onMethodCall(k_2 call, m_2 result) {

        // The ad ids are only logged here. This creates the preload singleton, but preloading
        // starts only when startAdPrevLoad is called.
        if (call.a.equals("setup")) {
            String appId = (String) call.a("appId");
            String rewardId = (String) call.a("rewardId");
            String interstitialId = (String) call.a("interstitialId");
            String fullScreenId = (String) call.a("fullScreenId");
            String userId = (String) call.a("userId");
            ApexAdxApp.getInstance().setsContext(activity.getApplicationContext());
            ApexAdx apexAdx = ApexAdx.getInstance();
            apexAdx.setAdultContentEnabled(true);
            // A missing or non-Boolean "personalized" value counts as false.
            boolean isPersonalized = Boolean.TRUE.equals(call.a("personalized"));
            apexAdx.setPersonalizedAdvertisingEnabled(isPersonalized);
            apexAdx.setDebugEnabled(false);
            // The cast holds because an Activity's application context is its Application.
            apexAdx.initialize((Application) activity.getApplicationContext(), appId);
            ApexAdxLog.d("rewardId: " + rewardId);
            ApexAdxLog.d("interstitialId: " + interstitialId);
            ApexAdxLog.d("fullScreenId: " + fullScreenId);
            ApexAdxAdPrevLoad.instance();
            result.c(null);
        } else if (call.a.equals("setupCsj")) {
            // Always answers false.
            result.c(false);
        } else if (call.a.equals("setBundleId")) {
            result.c(null);
        } else if (call.a.equals("setGDPRStatus")) {
            String status = (String) call.a("status");
            Log.d("ApexAdxLog", "GDPR status: " + status);
            if ("1".equals(status)) {
                ApexAdx.getInstance();
            }
            result.c(null);
        } else if (call.a.equals("setPersonalized")) {
            ApexAdx apexAdx = ApexAdx.getInstance();
            boolean isPersonalized = Boolean.TRUE.equals(call.a("enabled"));
            apexAdx.setPersonalizedAdvertisingEnabled(isPersonalized);
            result.c(null);
        } else {
            result.a();
        }
    }


}
