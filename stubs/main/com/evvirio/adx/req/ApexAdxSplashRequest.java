// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxSplashRequest (the SDK can't be had here).
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxSplashRequest extends ApexAdxRequest {
    public ApexAdxSplashRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }

    public void setAppTitle(String appTitle) {
    }

    public void setAppDesc(String appDesc) {
    }

    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
    }
}
