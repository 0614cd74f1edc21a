// Stand-in for the ad SDK's com.evvirio.adx.domain.ApexAdxError (the SDK can't be had here): an error code and message.
package com.evvirio.adx.domain;

public class ApexAdxError {
    public int code;
    public String msg;

    public ApexAdxError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
