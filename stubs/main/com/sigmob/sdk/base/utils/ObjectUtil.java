// Stand-in for the ad SDK's ObjectUtil (the SDK can't be had): null check.
package com.sigmob.sdk.base.utils;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }
}
