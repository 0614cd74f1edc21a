// Stand-in for the ad SDK's PrefsUtil (the SDK can't be had): reads settings from the "sigmob_nova" preferences.
package com.sigmob.sdk.nova.utils;

import android.content.Context;

public final class PrefsUtil {
    private PrefsUtil() {
    }

    public static long getLong(Context c, String key, long def) {
        return c == null ? def : c.getSharedPreferences("sigmob_nova", Context.MODE_PRIVATE).getLong(key, def);
    }
}
