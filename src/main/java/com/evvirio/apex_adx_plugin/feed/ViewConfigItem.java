/*
 * Thin reader over the root JSON config.
 */
package com.evvirio.apex_adx_plugin.feed;

import org.json.JSONObject;

/**
 * Style of the native view's root, as Dart configures it; a null config has no style.
 */
public class ViewConfigItem {
    private final JSONObject json;

    public ViewConfigItem(JSONObject json) {
        this.json = json;
    }

    public String getBackgroundColor() {
        // A missing key gives null through optString's fallback, the same as a null config.
        return json == null ? null : json.optString("backgroundColor", null);
    }
}
