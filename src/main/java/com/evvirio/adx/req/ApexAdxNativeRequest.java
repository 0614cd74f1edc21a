/*
 * Native ad request carrying how many ads to ask for; the constructor without a count sets it to
 * one, while the other stores the given value unchecked.
 */
package com.evvirio.adx.req;

import java.util.Map;

public class ApexAdxNativeRequest extends ApexAdxRequest {
    private int adCount;

    public ApexAdxNativeRequest(String apexId, String adSlotId, Map<String, Object> extras) {
        super(apexId, adSlotId, extras);
        //默认一个
        adCount = 1;
    }

    public int getAdCount() {
        return adCount;
    }

    public ApexAdxNativeRequest(String apexId, String adSlotId, int adCount, Map<String, Object> extras) {
        super(apexId, adSlotId, extras);
        this.adCount = adCount;
    }
}
