// Stand-in for the ad SDK's com.velrilio.sdk.WindMillError (the ad SDK can't be had here): an error code and message.
package com.velrilio.sdk;

public class WindMillError {
    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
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
