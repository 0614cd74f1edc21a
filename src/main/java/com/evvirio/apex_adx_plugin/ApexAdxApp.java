/*
 * Lazily created process-wide holder. The activity is held weakly, so a closed activity can be
 * collected.
 */
package com.evvirio.apex_adx_plugin;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the app context and the current activity for the plugin's helpers.
 */
public class ApexAdxApp {
    private static ApexAdxApp mInstance;
    private Context sContext;
    private WeakReference<Activity> curActivity;

    private ApexAdxApp() {
    }

    public static ApexAdxApp getInstance() {
        // The unlocked check skips locking once the instance exists. The check inside the lock
        // stops two racing first callers from creating two instances.
        if (mInstance == null) {
            synchronized (ApexAdxApp.class) {
                if (mInstance == null) {
                    mInstance = new ApexAdxApp();
                }
            }
        }
        return mInstance;
    }

    public Context getsContext() {
        return sContext;
    }

    /**
     * Stores the context exactly as given, without switching to the application context.
     */
    public void setsContext(Context context) {
        sContext = context;
    }

    /**
     * Null clears the current activity.
     */
    public void setCurActivity(WeakReference<Activity> activity) {
        curActivity = activity;
    }
}
