// Stand-in for the ad SDK's com.evvirio.adx.ApexAdx (the SDK can't be had here): the SDK entry point, keeping the
// settings and the app it was initialized with.
package com.evvirio.adx;

import android.app.Application;

public final class ApexAdx {
    private static final ApexAdx INSTANCE = new ApexAdx();
    public Application application;
    public String appId;
    public boolean adultContentEnabled;
    public boolean personalizedAdvertisingEnabled;
    public boolean debugEnabled;

    private ApexAdx() {
    }

    public static ApexAdx getInstance() {
        return INSTANCE;
    }

    public void setAdultContentEnabled(boolean enabled) {
        adultContentEnabled = enabled;
    }

    public void setPersonalizedAdvertisingEnabled(boolean enabled) {
        personalizedAdvertisingEnabled = enabled;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void initialize(Application application, String appId) {
        this.application = application;
        this.appId = appId;
    }
}
