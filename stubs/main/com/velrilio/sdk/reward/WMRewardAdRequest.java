// Stand-in for the ad SDK's com.velrilio.sdk.reward.WMRewardAdRequest (the SDK can't be had here).
package com.velrilio.sdk.reward;

import java.util.Map;

public class WMRewardAdRequest {
    final String placementId;
    final Map<String, Object> options;

    public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.options = options;
    }
}
