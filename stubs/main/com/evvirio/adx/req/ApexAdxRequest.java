// Stand-in for the ad SDK's com.evvirio.adx.req.ApexAdxRequest (the SDK can't be had here): an ad request.
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    public ApexAdxRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
