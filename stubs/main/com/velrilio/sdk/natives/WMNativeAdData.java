// Stand-in for the ad SDK's WMNativeAdData (the SDK can't be had): the native ad type and its video listeners.
package com.velrilio.sdk.natives;

import com.velrilio.sdk.WindMillError;

public interface WMNativeAdData {
    interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoError(WindMillError error);
    }

    interface NativeADMediaListenerExt extends NativeADMediaListener {
        void onVideoProgressUpdate(long current, long duration);
    }
}
