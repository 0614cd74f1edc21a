/*
 * Relays a native ad's interaction events to Dart over the per-ad method channel. Exposure becomes
 * onAdDisplayed, a click becomes onAdTapped, and a render error becomes onRenderFailed with its
 * code and message. After a successful render it waits for the ad view's layout pass. It then
 * sizes the owning NativeAd's container to the measured pixels and reports them as onRendered. The
 * NativeAd it holds must already have its nativeContainer, which showAd creates and attaches
 * before it calls render.
 */
package com.evvirio.apex_adx_plugin.feed;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.domain.ApexAdxNativeData;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

class IApexAdxNativeAdListener implements ApexAdxNativeData.NativeAdInteractionListener {
        private MethodChannel channel;
        /**
         * The owning ad, read only for its nativeContainer when a render succeeds.
         */
        private NativeAd nativeAd;

        public IApexAdxNativeAdListener(NativeAd nativeAd, MethodChannel channel) {
            this.channel = channel;
            this.nativeAd = nativeAd;
        }

        @Override
        public void onADExposed() {
            channel.invokeMethod("onAdDisplayed", null, null);
        }

        @Override
        public void onADClicked() {
            channel.invokeMethod("onAdTapped", null, null);
        }

        @Override
        public void onADError(ApexAdxError error) {
            // Carries the SDK error code and message so Dart can tell render failures apart; the
            // null callback means no reply is awaited.
            HashMap<String, Object> args = new HashMap<>();
            args.put("code", error.code);
            args.put("message", error.msg);
            channel.invokeMethod("onRenderFailed", args, null);
        }

        @Override
        public void onADRenderSuccess(final View view, float expressWidth, float expressHeight) {

            // Posting defers the read until after layout, since getWidth and getHeight return 0
            // before the view has been measured.
            view.post(new Runnable() {
                @Override
                public void run() {
                    int w = view.getWidth();
                    int h = view.getHeight();

                    HashMap<String, Object> args = new HashMap<>();
                    args.put("width", w);
                    args.put("height", h);
                    // A size of 0 leaves the container's existing layout params as they are, while
                    // Dart still receives the zero values.
                    if (w > 0 && h > 0) {
                        // The cast holds because showAd attaches the container with
                        // FrameLayout.LayoutParams. For example, a 1080x600 px view makes the
                        // container 1080x600, centred, and Dart gets width 1080 and height 600.
                        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) nativeAd.nativeContainer.getLayoutParams();
                        layout.width = view.getWidth();
                        layout.height = view.getHeight();
                        layout.gravity = Gravity.CENTER_HORIZONTAL;
                        nativeAd.nativeContainer.setLayoutParams(layout);
                    }

                    channel.invokeMethod("onRendered", args, null);
                }
            });

        }
    }
