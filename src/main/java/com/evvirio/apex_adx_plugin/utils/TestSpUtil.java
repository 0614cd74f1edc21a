/*
 * Static helpers that read and write primitive values in one private SharedPreferences file named
 * by PREFERENCE_NAME, reached through the application context held by ApexAdxApp. Writes through
 * the shared helpers use apply. setInt instead takes an explicit context and writes with commit.
 */
package com.evvirio.apex_adx_plugin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.evvirio.adx.utils.ApexAdxLog;
import com.evvirio.apex_adx_plugin.ApexAdxApp;

public class TestSpUtil {
    private static final String PREFERENCE_NAME = "apexadx_sdk_plugin";

    public static void savaBoolean(String key, boolean value) {
        getSPEditor().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false; the overload below lets the caller choose the default.
        return getSP().getBoolean(key, false);
    }

    public static void savaInt(String key, int value) {
        getSPEditor().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getSP().getInt(key, defValue);
    }

    public static void savaString(String key, String value) {
        getSPEditor().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string.
        return getSP().getString(key, "");
    }

    /**
     * Looks up the preferences on each call. If obtaining the context or file throws, it logs the
     * message and returns null.
     */
    private static SharedPreferences getSP() {
        SharedPreferences sp = null;
        try {
            sp = ApexAdxApp.getInstance().getsContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            sp = null;
            ApexAdxLog.e("getSP error: " + e.getMessage());
        }
        return sp;
    }

    private static SharedPreferences.Editor getSPEditor() {
        return getSP().edit();
    }

    @SuppressLint("ApplySharedPref")
    public static void setInt(Context context, String key, int value) {
        // Unlike the other methods, this one does not rely on ApexAdxApp, so it works with any
        // context the caller holds.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        // commit writes synchronously and blocks until the value is stored; the annotation
        // suppresses the lint warning that suggests apply.
        spEditor.putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSP().getBoolean(key, defValue);
    }

}
