// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxRewardRequest (the SDK can't be had here).
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxRewardRequest extends ApexAdxRequest {
    public ApexAdxRewardRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
