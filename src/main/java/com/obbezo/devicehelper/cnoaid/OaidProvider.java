/*
 * Every getter is static and package-private and reads identifiers straight from the platform.
 * Permission failures become a fallback value rather than an exception.
 */
package com.obbezo.devicehelper.cnoaid;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Reads the device identifiers that the platform offers. The platform has no OAID service, so
 * there is nothing to bind at init and no OAID to fetch; the pseudo ID is derived from Build fields.
 */
final class OaidProvider {

    private OaidProvider() {
    }

    static void initSdk(Application application, boolean secondaryFetch, InitCallback callback) {
    }

    static String fetchOaid() {
        return null;
    }

    static String fetchCachedOaid() {
        return null;
    }

    static void requestOaid(Context context, OaidCallback callback) {
        // The error is delivered synchronously, on the caller's thread, before requestOaid
        // returns.
        callback.onError(new UnsupportedOperationException("OAID not supported"));
    }

    static String fetchAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings("deprecation")
    static String fetchSerial() {
        try {
            // Without the permission, getSerial throws SecurityException and Build.UNKNOWN is
            // returned instead.
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    static String fetchDeviceId(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service and a permission failure both give null.
            return manager == null ? null : manager.getImei();
        } catch (SecurityException e) {
            return null;
        }
    }

    static String fetchPseudoId() {
        // A name-based UUID of the concatenated fields, identical on every call and for every
        // device that shares those Build values. getBytes uses the default charset.
        return UUID.nameUUIDFromBytes((Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT).getBytes()).toString();
    }

    static String fetchLegacyOaid() {
        return fetchPseudoId();
    }
}
