package com.evvirio.apex_adx_plugin;

import a5.d_2;

import g5.b_2;

import h5.a_2;

import k5.n;

/**
 * The channel "com.apexadx.ad" is built on engine attach. The delegate is passed to channel.b
 * while an activity is attached, and null is passed on engine detach.
 */
public class ApexAdxAdsPlugin implements b_2, a_2 {

    private n channel;
    private g5.a_2 flutterPluginBinding;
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
    public void onAttachedToEngine(g5.a_2 binding) {
        flutterPluginBinding = binding;
        // onAttachedToActivity uses channel without a null check, so this must run first.
        channel = new n(flutterPluginBinding.c, "com.apexadx.ad");

    }

    @Override
    public void onDetachedFromEngine(g5.a_2 binding) {
        if (delegate != null) {
            delegate.onDetachedFromActivity();
        }
        if (channel != null) {
            channel.b(null);
        }
        // Dropping the delegate makes the next activity attach build a new one from the current
        // binding.
        delegate = null;
    }

    @Override
    public void onAttachedToActivity(h5.b_2 binding) {
        // The delegate is reused across reattachments. Its onAttachedToActivity replaces the
        // activity it was constructed with.
        if (delegate == null) {
            delegate = new ApexAdxAdsPluginDelegate(flutterPluginBinding, ((d_2)binding).getActivity());
        }

        channel.b(delegate);
        delegate.onAttachedToActivity(binding);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(h5.b_2 binding) {
        // A config-change reattach takes the full attach path, so the ad helpers are rebuilt.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Same teardown as a full detach, but the delegate is kept for the reattach.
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
