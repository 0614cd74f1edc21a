// Stand-in for the ad SDK's CacheFileUtil (the SDK can't be had): the per-package install cache file, not created here.
package com.sigmob.sdk.base.utils;

import com.sigmob.sdk.SdkContext;

import java.io.File;

public final class CacheFileUtil {
    private CacheFileUtil() {
    }

    public static File getCacheFile(String pkgName) {
        return new File(new File(SdkContext.getContext().getCacheDir(), "sigmob_install"), pkgName);
    }
}
