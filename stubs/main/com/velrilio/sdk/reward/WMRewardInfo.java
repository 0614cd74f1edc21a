// Stand-in for the ad SDK's com.velrilio.sdk.reward.WMRewardInfo (the SDK can't be had here): a granted reward, with
// the request's options as its custom data.
package com.velrilio.sdk.reward;

import java.util.Map;

public class WMRewardInfo {
    private final String transId;
    private final Map<String, Object> customData;

    public WMRewardInfo(String transId, Map<String, Object> customData) {
        this.transId = transId;
        this.customData = customData;
    }

    public String getTrans_id() {
        return transId;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
