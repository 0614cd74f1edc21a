// Stand-in for the ad SDK's BaseAdUnit model (the SDK can't be had): the ad slot id; Serializable for the install cache.
package com.sigmob.sdk.base.models;

import java.io.Serializable;

public class BaseAdUnit implements Serializable {
    private final String adslotId;

    public BaseAdUnit(String adslotId) {
        this.adslotId = adslotId;
    }

    public String getAdslot_id() {
        return adslotId;
    }
}
