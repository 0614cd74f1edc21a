// Stand-in for the ad SDK's StringUtil (the SDK can't be had): emptiness checks.
package com.sigmob.sdk.base.utils;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
