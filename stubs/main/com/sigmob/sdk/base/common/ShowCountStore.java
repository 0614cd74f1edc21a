// Stand-in for the ad SDK's show counter (the SDK can't be had): counts per ad slot, in memory.
package com.sigmob.sdk.base.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShowCountStore {
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    private ShowCountStore() {
    }

    public static int getShowCount(String slot) {
        return COUNTS.getOrDefault(slot, 0);
    }

    public static void increaseShowCount(String slot) {
        COUNTS.merge(slot, 1, Integer::sum);
    }
}
