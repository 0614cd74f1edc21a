// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxStorage (the SDK can't be had here): the ad strategies by ad id.
package com.evvirio.adx;

import com.evvirio.adx.domain.ApexAdxDto;

import java.util.HashMap;
import java.util.Map;

public class ApexAdxStorage {
    private final Map<String, ApexAdxDto> strategyDtos = new HashMap<>();

    public void addStrategyDtos(String adsId, ApexAdxDto dto) {
        strategyDtos.put(adsId, dto);
    }
}
