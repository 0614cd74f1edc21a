// Stand-in for the ad SDK's com.velrilio.sdk.models.AdInfo (the SDK can't be had here): which ad network served an ad.
package com.velrilio.sdk.models;

public class AdInfo {
    private final int networkId;
    private final String placementId;

    public AdInfo(int networkId, String placementId) {
        this.networkId = networkId;
        this.placementId = placementId;
    }

    public int getNetworkId() {
        return networkId;
    }

    @Override
    public String toString() {
        return "AdInfo{networkId=" + networkId + ", placementId=" + placementId + "}";
    }
}
