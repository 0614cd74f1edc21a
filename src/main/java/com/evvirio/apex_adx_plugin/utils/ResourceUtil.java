/*
 * Static access to display metrics and pixel sizes. InitUtil must run first, since every getter
 * reads the stored context.
 */
package com.evvirio.apex_adx_plugin.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics of the app context given to InitUtil.
 */
public class ResourceUtil {
    private static Context sContext;
    private static final ResourceUtil INSTANCE = new ResourceUtil();

    public static void InitUtil(Context context) {
        sContext = context.getApplicationContext();
    }

    public static ResourceUtil Instance() {
        return INSTANCE;
    }

    private DisplayMetrics metrics() {
        return sContext.getResources().getDisplayMetrics();
    }

    public int getWidth() {
        return metrics().widthPixels;
    }

    public int getHeight() {
        return metrics().heightPixels;
    }

    /**
     * 0 when the system has no status bar height.
     */
    public int getStatusBarHeight() {
        int id = sContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The dimension is looked up by name in the "android" package; an id of 0 means it was not
        // found.
        return id > 0 ? sContext.getResources().getDimensionPixelSize(id) : 0;
    }

    public int dip2Px(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * metrics().density + 0.5f);
    }
}
