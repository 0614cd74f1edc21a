/*
 * Handles Dart method calls and manages the ad helpers tied to the current activity. Each activity
 * attach records the activity in ApexAdxApp, creates fresh reward, interstitial, splash, banner
 * and native helpers and attaches each. The two platform-view factories are registered once; later
 * attaches point them at the new activity and helpers. Detach detaches the helpers and clears the
 * current activity. The "setup" call starts the ApexAdx SDK with the app id and personalization
 * flag.
 */
package com.evvirio.apex_adx_plugin;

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

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.platform.PlatformViewRegistry;

import java.lang.ref.WeakReference;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ApexAdxAdsPluginDelegate implements MethodChannel.MethodCallHandler {
    private final String TAG = "ApexAdxAdsPlugin";

    private RewardVideoAd rewardVideoAd;
    private InterstitialAd interstitialAd;
    private SplashAd splashAd;
    private BannerAd bannerAd;
    private NativeAd nativeAd;

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private ApexAdxNativeAdViewFactory bannerFactory;
    private ApexAdxNativeAdViewFactory nativeFactory;
    private Activity activity;

    public ApexAdxAdsPluginDelegate(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Activity activity) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
    }

    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();

        // Only a weak reference is stored, so ApexAdxApp does not by itself keep the activity
        // alive.
        ApexAdxApp.getInstance().setCurActivity(new WeakReference<>(this.activity));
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
        PlatformViewRegistry platformViewRegistry = flutterPluginBinding.getPlatformViewRegistry();
        // The factories are registered only on the first attach. Both are created together, so
        // checking bannerFactory covers nativeFactory too.
        if (null == bannerFactory) {
            bannerFactory = new ApexAdxNativeAdViewFactory(ApexAdxAdsPlugin.ApexAdxBannerAdViewId, bannerAd, this.activity);

            nativeFactory = new ApexAdxNativeAdViewFactory(ApexAdxAdsPlugin.ApexAdxFeedAdViewId, nativeAd, this.activity);
            platformViewRegistry.registerViewFactory(ApexAdxAdsPlugin.ApexAdxBannerAdViewId, bannerFactory);

            platformViewRegistry.registerViewFactory(ApexAdxAdsPlugin.ApexAdxFeedAdViewId, nativeFactory);
        } else {
            // Later attaches reuse the registered factories, and updateHost gives them the new
            // activity and the helpers just created.
            bannerFactory.updateHost(this.activity, bannerAd);
            nativeFactory.updateHost(this.activity, nativeAd);
        }

    }

    public void onDetachedFromActivity() {
        // rewardVideoAd is null only when onAttachedToActivity has never run, and then every
        // helper is null, so nothing is detached.
        if (rewardVideoAd == null) {
            return;
        }
        // The helpers are not nulled afterwards, so a second detach calls onDetachedFromEngine
        // again on the same objects.
        rewardVideoAd.onDetachedFromEngine();
        interstitialAd.onDetachedFromEngine();
        splashAd.onDetachedFromEngine();
        bannerAd.onDetachedFromEngine();
        nativeAd.onDetachedFromEngine();


        ApexAdxApp.getInstance().setCurActivity(null);

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // setup needs an attached activity, since it takes the application context from it.
        if (call.method.equals("setup")) {
            String appId = call.argument("appId");
            String rewardId = call.argument("rewardId");
            String interstitialId = call.argument("interstitialId");
            String fullScreenId = call.argument("fullScreenId");
            String userId = call.argument("userId");
            ApexAdxApp.getInstance().setsContext(activity.getApplicationContext());
            ApexAdx apexAdx = ApexAdx.getInstance();
            apexAdx.setAdultContentEnabled(true);
            // Boolean.TRUE.equals treats a missing or null "personalized" argument as false.
            boolean isPersonalized = Boolean.TRUE.equals(call.argument("personalized"));
            apexAdx.setPersonalizedAdvertisingEnabled(isPersonalized);
            apexAdx.setDebugEnabled(false);
            // The cast holds because an Activity's application context is its Application.
            apexAdx.initialize((Application) activity.getApplicationContext(), appId);
            ApexAdxLog.d("rewardId: " + rewardId);
            ApexAdxLog.d("interstitialId: " + interstitialId);
            ApexAdxLog.d("fullScreenId: " + fullScreenId);
            // The slot ids are only logged here; instance() creates the preload singleton, but no
            // timer is started.
            ApexAdxAdPrevLoad.instance();
            result.success(null);
        } else if (call.method.equals("setupCsj")) {
            // setupCsj always answers false, and setBundleId below answers null without doing
            // anything.
            result.success(false);
        } else if (call.method.equals("setBundleId")) {
            result.success(null);
        } else if (call.method.equals("setGDPRStatus")) {
            String status = call.argument("status");
            Log.d("ApexAdxLog", "GDPR status: " + status);
            // The literal is compared with status, so a null status just skips the branch.
            if ("1".equals(status)) {
                ApexAdx.getInstance();
            }
            result.success(null);
        } else if (call.method.equals("setPersonalized")) {
            ApexAdx apexAdx = ApexAdx.getInstance();
            // As in setup, a missing or null "enabled" argument turns personalized ads off.
            boolean isPersonalized = Boolean.TRUE.equals(call.argument("enabled"));
            apexAdx.setPersonalizedAdvertisingEnabled(isPersonalized);
            result.success(null);
        } else {
            // Any other method name reports notImplemented back to the Dart caller.
            result.notImplemented();
        }
    }


}
