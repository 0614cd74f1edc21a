package compat;

import android.content.pm.PackageManager;

/**
 * Resolve flags for the API 33 queryIntentActivities overload.
 */
public final class ResolveFlags {
    private ResolveFlags() {
    }

    /** MATCH_DEFAULT_ONLY (65536), the same flag as the branch for older versions. */
    public static PackageManager.ResolveInfoFlags defaultFlags() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }
}
