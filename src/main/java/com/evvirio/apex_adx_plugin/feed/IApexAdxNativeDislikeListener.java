/*
 * Handles the user's choice in the ad's dislike dialog. Selecting a reason empties and hides the
 * container the ad was shown in, then sends the reason text to Dart as onDisliked. Showing or
 * cancelling the dialog does nothing.
 */
package com.evvirio.apex_adx_plugin.feed;

import android.view.View;

import com.evvirio.adx.ApexAdxNativeContainer;
import com.evvirio.adx.domain.ApexAdxNativeData;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

/**
 * 不喜欢回调
 */
class IApexAdxNativeDislikeListener implements ApexAdxNativeData.DislikeInteractionCallback {
    private MethodChannel channel;
    /**
     * The container that showAd built together with this listener; each later showAd builds a new
     * container and a new listener.
     */
    private ApexAdxNativeContainer apexAdxNativeContainer;

    public IApexAdxNativeDislikeListener(MethodChannel channel, ApexAdxNativeContainer apexAdxNativeContainer) {
        this.channel = channel;
        this.apexAdxNativeContainer = apexAdxNativeContainer;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onSelected(int position, String value, boolean enforce) {
        if (apexAdxNativeContainer != null) {
            apexAdxNativeContainer.removeAllViews();
            apexAdxNativeContainer.setVisibility(View.GONE);
            // Dropping the reference means a repeated selection skips the teardown but still sends
            // onDisliked.
            apexAdxNativeContainer = null;
        }
        HashMap<String, Object> args = new HashMap<>();
        args.put("reason", value);
        channel.invokeMethod("onDisliked", args, null);
    }

    @Override
    public void onCancel() {
    }
}
