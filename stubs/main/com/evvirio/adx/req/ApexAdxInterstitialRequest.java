// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxInterstitialRequest (the SDK can't be had here).
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxInterstitialRequest extends ApexAdxRequest {
    public ApexAdxInterstitialRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
