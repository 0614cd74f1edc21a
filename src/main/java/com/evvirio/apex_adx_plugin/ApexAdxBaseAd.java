/*
 * Base for ad objects driven from Flutter. excuted uses reflection to route each incoming
 * MethodCall by name to a one-argument method declared on the concrete ad class, and returns that
 * method's value to Dart or an AD_METHOD_FAILED error. setup and onAttachedToEngine are empty
 * hooks. The static helpers turn call arguments, either a Map or an org.json JSONObject, into
 * plain Java maps and lists, converting nested JSON recursively.
 */
package com.evvirio.apex_adx_plugin;

import android.app.Activity;

import com.evvirio.adx.req.ApexAdxRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApexAdxBaseAd {
    // Dispatches the call to a declared method of the subclass named after the call's method.
    public void excuted(MethodCall call, MethodChannel.Result callback) {
        Class clazz = this.getClass();
        try {
            String methodName = call.method;
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones, and the method must take exactly one MethodCall; a call named
            // "fetchAd" on a subclass that does not declare fetchAd fails here.
            Method declaredMethod = clazz.getDeclaredMethod(methodName, MethodCall.class);
            declaredMethod.setAccessible(true);
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException, so it is also reported as AD_METHOD_FAILED.
            Object result = declaredMethod.invoke(this, call);
            callback.success(result);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            callback.error("AD_METHOD_FAILED", "Ad operation failed", null);
        }
    }

    public void setup(MethodChannel channel, ApexAdxRequest req, Activity activity) {
    }

    public void onAttachedToEngine(){
    }


    /**
     * The cast to T is unchecked, so a wrong expected type only shows up where the caller assigns
     * the result; a missing key gives null.
     */
    public static <T> T getArgument(Object arguments, String key) {
        if (null == arguments) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        return null;
    }

    public static Map<String, Object> getArguments(Object arguments) {
        if (arguments instanceof Map) {
            return (Map<String, Object>) arguments;
        } else if (arguments instanceof JSONObject) {
            try {
                return toMap((JSONObject) arguments);
            } catch (JSONException ex) {
                return null;
            }
        }
        return null;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON nulls come back as JSONObject.NULL and are stored unchanged; only nested arrays
            // and objects are converted.
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public Object isAvailable(MethodCall call) {
        return null;
    }

    public Object fetchAd(MethodCall call) {
        return null;
    }

    public ApexAdxBaseAd getAdInstance(String key){
       return null;
    }
}
