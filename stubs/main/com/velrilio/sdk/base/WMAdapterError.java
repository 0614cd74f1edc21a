// Stand-in for the ad SDK's com.velrilio.sdk.base.WMAdapterError (the SDK can't be had here): an ad source's error.
package com.velrilio.sdk.base;

import com.velrilio.sdk.WindMillError;

public class WMAdapterError extends WindMillError {
    public WMAdapterError(int errorCode, String message) {
        super(errorCode, message);
    }
}
