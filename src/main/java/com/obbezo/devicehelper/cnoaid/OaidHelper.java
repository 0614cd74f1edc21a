/*
 * Holds device identifiers in static fields so each one is fetched from OaidProvider at most a few
 * times per process and then served from memory. Setup goes through initializeFull, which calls
 * OaidProvider.initSdk once; the overloads only fill in a default flag or listener. Each getter
 * uses a double-checked lock on the class, then turns a null result into an empty string before
 * returning it. getOaid differs from the others: when nothing is cached it starts an asynchronous
 * request whose callback stores the answer through setOaid.
 */
package com.obbezo.devicehelper.cnoaid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

public final class OaidHelper {

    /**
     * Set only after initSdk returns, so any later call, whatever its arguments, skips
     * initialization.
     */
    private static volatile boolean initialized;
    private static volatile String oaidPrimary;
    private static volatile String oaid;
    private static volatile String legacyOaid;
    private static volatile String androidId;
    private static volatile String serialIdentifier;
    private static volatile String deviceId;

    private OaidHelper() {
    }

    public static void initialize(Application application) {
        initializeWithListener(application, null);
    }

    public static void initializeWithListener(Application application, InitCallback listener) {
        initializeFull(application, false, listener);
    }

    public static void initializeWithFlag(Application application, boolean secondaryFetch) {
        initializeFull(application, secondaryFetch, null);
    }

    /**
     * A null application returns without setting the flag, so a later call with a real application
     * can still initialize; the re-check inside the lock keeps two racing threads from both
     * calling initSdk.
     */
    public static void initializeFull(Application application, boolean secondaryFetch, InitCallback listener) {
        if (initialized || application == null) {
            return;
        }
        synchronized (OaidHelper.class) {
            if (!initialized) {
                OaidProvider.initSdk(application, secondaryFetch, listener);
                initialized = true;
            }
        }
    }

    /**
     * When neither field nor provider cache holds a value, this call returns "" and the callback
     * fills the field later. Example: the first call yields "", onSuccess("abc") then runs, and
     * the next call returns "abc".
     */
    public static String getOaid(Context context) {
        if (TextUtils.isEmpty(oaid)) {
            synchronized (OaidHelper.class) {
                if (TextUtils.isEmpty(oaid)) {
                    oaid = OaidProvider.fetchCachedOaid();
                    if (oaid == null || oaid.isEmpty()) {
                        OaidProvider.requestOaid(context, new OaidCallback() {
                            @Override
                            public void onError(Exception e) {
                                // Storing "" keeps the value empty, so the next getOaid call tries
                                // the cache and the request again.
                                setOaid("");
                            }

                            @Override
                            public void onSuccess(String oaid) {
                                setOaid(oaid);
                            }
                        });
                    }
                }
            }
        }
        if (oaid == null) {
            oaid = "";
        }
        return oaid;
    }

    @Deprecated
    public static String getPseudoId() {
        if (legacyOaid == null) {
            synchronized (OaidHelper.class) {
                if (legacyOaid == null) {
                    legacyOaid = OaidProvider.fetchLegacyOaid();
                }
            }
        }
        if (legacyOaid == null) {
            legacyOaid = "";
        }
        return legacyOaid;
    }

    public static String getSerialNumber() {
        if (serialIdentifier == null) {
            synchronized (OaidHelper.class) {
                if (serialIdentifier == null) {
                    serialIdentifier = OaidProvider.fetchSerial();
                }
            }
        }
        if (serialIdentifier == null) {
            serialIdentifier = "";
        }
        return serialIdentifier;
    }

    public static String getAndroidIdValue(Context context) {
        if (androidId == null) {
            synchronized (OaidHelper.class) {
                if (androidId == null) {
                    androidId = OaidProvider.fetchAndroidId(context);
                }
            }
        }
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    public static String getDeviceIdentifier(Context context) {
        if (deviceId == null) {
            synchronized (OaidHelper.class) {
                if (deviceId == null) {
                    deviceId = OaidProvider.fetchDeviceId(context);
                }
            }
        }
        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    public static String getOaidDefault() {
        return getOaidPrimary(false);
    }

    /**
     * The empty-string checks mean an empty result is fetched again on the next call. The flag
     * only chooses the provider method for the fetch that fills the field; once it is non-empty,
     * every call returns it whatever flag is passed.
     */
    public static String getOaidPrimary(boolean preferPrimary) {
        if (TextUtils.isEmpty(oaidPrimary)) {
            synchronized (OaidHelper.class) {
                if (TextUtils.isEmpty(oaidPrimary)) {
                    oaidPrimary = preferPrimary ? OaidProvider.fetchOaid() : OaidProvider.fetchPseudoId();
                }
            }
        }
        if (oaidPrimary == null) {
            oaidPrimary = "";
        }
        return oaidPrimary;
    }

    /**
     * Writes the field outside the class lock and returns the argument unchanged.
     */
    public static String setOaid(String oaid) {
        OaidHelper.oaid = oaid;
        return oaid;
    }
}
