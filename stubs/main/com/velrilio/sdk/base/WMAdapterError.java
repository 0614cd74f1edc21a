// Stand-in for the ad SDK's com.velrilio.sdk.base.WMAdapterError (the SDK can't be had here): an ad source's error.
package com.velrilio.sdk.base;

public class WMAdapterError {
    private final int errorCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getExternalErrorCode() {
        return String.valueOf(errorCode);
    }

    public String getMessage() {
        return message;
    }
}
