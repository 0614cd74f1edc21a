// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxBannerRequest (the SDK can't be had here).
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxBannerRequest extends ApexAdxRequest {
    public ApexAdxBannerRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
