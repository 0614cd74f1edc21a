// Stand-in for the ad SDK's AdRecord (the SDK can't be had): a loaded ad and its unit.
package com.sigmob.sdk.manager;

import com.sigmob.sdk.base.models.BaseAdUnit;

public class AdRecord {
    private final BaseAdUnit adUnit;

    public AdRecord(BaseAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    public BaseAdUnit getAdUnit() {
        return adUnit;
    }
}
