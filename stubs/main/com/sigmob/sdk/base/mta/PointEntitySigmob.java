// Stand-in for the ad SDK's PointEntitySigmob (the SDK can't be had): a tracking point's options.
package com.sigmob.sdk.base.mta;

import java.util.HashMap;
import java.util.Map;

public class PointEntitySigmob {
    private final Map<String, String> options = new HashMap<>();

    public Map<String, String> getOptions() {
        return options;
    }
}
