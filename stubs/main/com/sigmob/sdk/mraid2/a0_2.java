// Stand-in for an obfuscated class of the bundled ad SDK whose p() is an outlined string join; the updater names its cache files with it.
package com.sigmob.sdk.mraid2;

public class a0_2 {
    public static String p(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
