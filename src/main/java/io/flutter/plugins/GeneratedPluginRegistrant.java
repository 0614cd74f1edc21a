/*
 * Adds the single ApexAdxAdsPlugin to the engine's plugin registry. A failure while building or
 * adding it is logged under TAG and swallowed, so engine setup goes on without that plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, which the Flutter tool generates from the project's pubspec.yaml:
 * it adds each plugin to the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.evvirio.apex_adx_plugin.ApexAdxAdsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin apex_adx_plugin, com.evvirio.apex_adx_plugin.ApexAdxAdsPlugin", e);
        }
    }
}
