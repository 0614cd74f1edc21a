// Stand-in for the ad SDK's com.evvirio.adx.domain.ApexAdxDto (the SDK can't be had here): one ad strategy of the
// config answer, parsed by Gson.
package com.evvirio.adx.domain;

public class ApexAdxDto {
    private String adsId;

    public String getAdsId() {
        return adsId;
    }
}
