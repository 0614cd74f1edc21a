// Stand-in for the ad SDK's com.evvirio.adx.domain.RespBaseDto (the SDK can't be had here): the config server's
// answer envelope, parsed by Gson.
package com.evvirio.adx.domain;

public class RespBaseDto {
    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
