/*
 * Flutter platform view that hosts a banner. The constructor creates a full-size FrameLayout and,
 * when an ad is given, has the BannerAd draw into it; getView hands that container to Flutter and
 * dispose empties it.
 */
package com.evvirio.apex_adx_plugin.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;

import io.flutter.plugin.platform.PlatformView;

public class BannerAdView implements PlatformView {
    private FrameLayout contentView;

    public BannerAdView(Activity mActivity, ApexAdxBaseAd bannerAd) {
        contentView = new FrameLayout(mActivity);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The ad object must be a BannerAd; any other ApexAdxBaseAd fails the cast.
        if (bannerAd != null) {
            ((BannerAd) bannerAd).showAd(contentView);
        }
    }

    public BannerAdView() {
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewAttached(View flutterView) {
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewDetached() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionLocked() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionUnlocked() {
    }

    @Override
    public void dispose() {
        // Only the child views are removed; the ad object itself is not released here.
        contentView.removeAllViews();
    }
}
