// Stand-in for the ad SDK's com.velrilio.sdk.WMAdSourceStatusListener (the SDK can't be had here).
package com.velrilio.sdk;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.AdInfo;

public interface WMAdSourceStatusListener {
    void onAdSourceBiddingStart(AdInfo adInfo);

    void onAdSourceBiddingFailed(AdInfo adInfo, WMAdapterError error);

    void onAdSourceBiddingSuccess(AdInfo adInfo);

    void onAdSourceLoadStart(AdInfo adInfo);

    void onAdSourceLoadFailed(AdInfo adInfo, WMAdapterError error);

    void onAdSourceLoadSuccess(AdInfo adInfo);
}
