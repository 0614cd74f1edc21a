/*
 * Flutter plugin entry point that ties the engine and activity lifecycles to one method channel.
 * Calls on that channel are handled by a delegate. The delegate is first created on an activity
 * attach and needs the engine binding stored earlier, so onAttachedToEngine must run first.
 * Config-change reattaches reuse the same delegate, and engine detach discards it. The two view id
 * constants are the platform-view types the delegate registers its factories under.
 */
package com.evvirio.apex_adx_plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.MethodChannel;

/**
 * The channel "com.apexadx.ad" is built on engine attach. The delegate is passed to
 * channel.setMethodCallHandler while an activity is attached, and null is passed on engine detach.
 */
public class ApexAdxAdsPlugin implements FlutterPlugin, ActivityAware {

    private MethodChannel channel;
    /**
     * Kept so a delegate created later, on activity attach, can reach the messenger and the
     * platform view registry.
     */
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private ApexAdxAdsPluginDelegate delegate;

    public static final String ApexAdxBannerAdViewId = "flutter_apex_adx_banner";
    public static final String ApexAdxFeedAdViewId = "flutter_apex_adx_native";
    public static final String ApexAdxGetRewardAmount = "getRewardAmount";
    public static final String ApexAdxGetTotalAmount = "getTotalAmount";

    public static final String ApexAdxEventAdTapped = "onAdTapped";
    public static final String ApexAdxEventAdDismissed = "onAdDismissed";

    public static final String ApexAdxEventAdDisplayed = "onAdDisplayed";
    public static final String ApexAdxEventVideoCompleted = "onVideoCompleted";
    public static final String ApexAdxEventRewardGranted = "onRewardGranted";

    public static final String ApexAdxEventRefreshFailed = "onRefreshFailed";

    public static final String ApexAdxEventAdRefreshed = "onRefreshed";

    public static final String ApexAdxEventAdFailedToLoad = "onAdFailedToLoad";

    public static final String ApexAdxEventAdLoaded = "onAdLoaded";
    public static final String ApexAdxEventAdRendered = "onRendered";
    public static final String ApexAdxEventAdFailedToRender = "onRenderFailed";
    public static final String ApexAdxEventAdRejected = "onDisliked";
    public static final String ApexAdxEventAdIncreaseRewardClicked = "onIncreaseRewardClicked";
    public static final String ApexAdxEventAdIncreaseRewardClosed = "onIncreaseRewardClosed";
    public static final String ApexAdxEventAdIncSmallRewardClicked = "onIncSmallRewardClicked";
    public static final String ApexAdxEventAdWithdrawClicked = "onWithdrawClicked";
    public static final String ApexAdxEventAdCollectClicked = "onCollectClicked";

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        flutterPluginBinding = binding;
        // The Dart side must open a MethodChannel with this same name for its calls to arrive
        // here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.apexadx.ad");

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The delegate's helpers are detached first, and then the delegate is dropped, so a later
        // activity attach builds a new one.
        if (delegate != null) {
            delegate.onDetachedFromActivity();
        }
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        delegate = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // An existing delegate is reused; onAttachedToActivity then points it at the new activity
        // and rebuilds its ad helpers.
        if (delegate == null) {
            delegate = new ApexAdxAdsPluginDelegate(flutterPluginBinding, binding.getActivity());
        }

        // This assumes the channel exists, which holds only if onAttachedToEngine has run.
        channel.setMethodCallHandler(delegate);
        delegate.onAttachedToActivity(binding);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A config change goes through the full attach path, so the helpers are rebuilt for the
        // recreated activity.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The delegate stays set as the channel handler, so calls made before reattach still reach
        // it, and its activity field still holds the old activity.
        if (null != delegate) {
            delegate.onDetachedFromActivity();
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (null != delegate) {
            delegate.onDetachedFromActivity();
        }
    }
}
