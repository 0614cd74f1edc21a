/*
 * Fetches the ad ID strategy configuration by posting the given params as JSON to the config
 * endpoint, then stores each returned strategy in the supplied storage, keyed by its ads ID. The
 * request is asynchronous, so the storage is filled later on the HTTP client's callback thread.
 * Failures are only logged and leave the storage untouched.
 */
package com.evvirio.adx.http;

import com.evvirio.adx.ApexAdxStorage;
import com.evvirio.adx.domain.ApexAdxDto;
import com.evvirio.adx.domain.RespBaseDto;
import com.evvirio.adx.utils.ApexAdxLog;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

import com.google.gson.Gson;

public class ApexAdxHttp {

    public static final String URL_CONFIG = "https://api.example/appApi/app/free/ads/v2/conf";

    //请求后台服务器，返回对应的ID策略后存入
    public static void queryConfig(ApexAdxStorage apexAdxStorage, Map<String, Object> params) {
        OkHttpUtils.getInstance().post(URL_CONFIG, params, new OkHttpUtils.Callback() {
            @Override
            public void onError(Call call, int stateCode, String errorMsg) {
                ApexAdxLog.e("#######get config onError: " + errorMsg);
            }

            @Override
            public void onSuccess(Call call, String jsonData) {
                try {
                    Gson gson = new Gson();
                    RespBaseDto respBaseDto = gson.fromJson(jsonData, RespBaseDto.class);
                    // Only a 200 business code with a non-null data field is processed; any other
                    // response is silently ignored.
                    if (respBaseDto.getCode() == 200 && respBaseDto.getData() != null) {
                        // The data field is deserialized generically, so it is serialized back to
                        // JSON and parsed again with a list type token to get typed ApexAdxDto
                        // objects.
                        String data = gson.toJson(respBaseDto.getData());
                        List<ApexAdxDto> apexAdxDto = gson.fromJson(data, new TypeToken<List<ApexAdxDto>>() {
                        }.getType());
                        if (apexAdxDto != null && !apexAdxDto.isEmpty()) {
                            ApexAdxLog.d("#######get data 2222");
                            for (ApexAdxDto dto : apexAdxDto) {
                                apexAdxStorage.addStrategyDtos(dto.getAdsId(), dto);
                                ApexAdxLog.d("#######ApexAdxDto.AdsId");
                            }
                        }
                    }
                } catch (Throwable e) {
                    ApexAdxLog.e("#######get json onError: " + e.getMessage());
                }
            }
        });
    }
}
