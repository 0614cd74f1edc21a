/*
 * Flutter platform view that hosts one native ad. It builds a full-size FrameLayout and, when
 * given an ad, has it render into that layout as a NativeAd using the root config. Flutter shows
 * whatever getView returns. The lifecycle hooks are empty, so dispose leaves the ad and its views
 * untouched.
 */
package com.evvirio.apex_adx_plugin.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;

import io.flutter.plugin.platform.PlatformView;

import org.json.JSONObject;

public class NativeAdView implements PlatformView {

    protected FrameLayout contentView;

    public NativeAdView(Activity activity, ApexAdxBaseAd ad, JSONObject rootConfig) {
        contentView = new FrameLayout(activity);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The ad must be a NativeAd or the cast throws; a null ad leaves an empty layout.
        if (ad != null)
            ((NativeAd) ad).showAd(contentView, rootConfig);
    }

    /**
     * This constructor leaves contentView null, so getView then returns null.
     */
    public NativeAdView() {
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void dispose() {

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

}
