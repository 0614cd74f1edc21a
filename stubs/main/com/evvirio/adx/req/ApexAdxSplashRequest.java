// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxSplashRequest (the SDK can't be had here).
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxSplashRequest extends ApexAdxRequest {
    private String appTitle;
    private String appDesc;
    private boolean disableAutoHideAd;

    public ApexAdxSplashRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }
}
