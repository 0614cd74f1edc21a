/*
 * Receives the SDK load result for one NativeAd and reports it to Dart. A failure is sent as
 * onAdFailedToLoad with the error code and message. A success stores the first loaded native data
 * entry in the NativeAd and sends onAdLoaded.
 */
package com.evvirio.apex_adx_plugin.feed;

import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.domain.ApexAdxNativeData;
import com.evvirio.adx.listener.ApexAdxNativeAdLoadListener;

import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

class IApexAdxNativeAdLoadListener implements ApexAdxNativeAdLoadListener {
        private MethodChannel channel;
        private NativeAd nativeAd;

        public IApexAdxNativeAdLoadListener(MethodChannel channel, NativeAd nativeAd) {
            this.channel = channel;
            this.nativeAd = nativeAd;
        }

        @Override
        public void onError(ApexAdxError error, String s) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("code", error.code);
            args.put("message", error.msg);
            channel.invokeMethod("onAdFailedToLoad", args, null);
        }

        @Override
        public void onFeedAdLoad(String uniqId) {
            // When either the owning ad or its SDK loader is null, no event is sent at all, so
            // Dart sees neither a load nor a failure.
            if (nativeAd != null && nativeAd.nativeAd != null) {
                List<ApexAdxNativeData> nativeDataList = nativeAd.nativeAd.getNativeListData();
                // Only the first entry is kept. onAdLoaded fires even for a null or empty list,
                // and nativeData then stays null, as fetchAd cleared it.
                if (nativeDataList != null && nativeDataList.size() > 0)
                    nativeAd.fillAd(nativeDataList.get(0));
                channel.invokeMethod("onAdLoaded", null, null);
            }
        }
    }
