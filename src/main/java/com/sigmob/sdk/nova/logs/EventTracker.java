/*
 * Holds the event and result enums used across SDK reporting, plus the static entry points that
 * callers pass them through. reportTrackers flattens a URL list into indexed parameters;
 * reportTrackersAsync hands a list to the shared thread pool.
 */
package com.sigmob.sdk.nova.logs;

import com.sigmob.sdk.base.utils.CollectionUtil;
import com.sigmob.sdk.manager.ThreadPoolManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventTracker {
    private static final String TAG = "a";

    private EventTracker() {
    }

    /**
     * Keys are "tracker" plus the list index: two URLs give tracker0 and tracker1 beside
     * tag=Tracker. A null or empty list still reports, with only the tag, and the status is always
     * SUCCESS.
     */
    public static void reportTrackers(EventType eventType, List<String> urls) {
        Map<String, String> params = new HashMap<>();
        params.put("tag", "Tracker");

        if (CollectionUtil.isNotEmpty(urls)) {
            for (int i = 0; i < urls.size(); i++) {
                params.put("tracker" + i, urls.get(i));
            }
        }

        report(eventType, ResultStatus.SUCCESS, params);
    }

    /**
     * The event type is not used; only the URLs reach the pool thread.
     */
    public static void reportTrackersAsync(EventType type, List<String> urls) {
        ThreadPoolManager.getExecutor().execute(() -> sendTrackers(urls));

    }

    public static void sendTrackers(List urls) {
        consumeTrackers(urls);
    }

    public static void report(EventType type, ResultStatus status, Map<String, ?> params) {
    }

    public static void reportMessage(EventType eventType, ResultStatus resultStatus, String msg) {

    }

    @SuppressWarnings("unused")
    private static void logMessage(String msg) {
    }

    private static void consumeTrackers(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        try {
            for (String url : urls) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum EventType {
        SDK_CRASH,

        SDK_INIT,
        SDK_PRIVACY_INIT,
        NANO_HTTP_SERVER,

        REQUEST_AD,
        REQUEST_AD_INFO,
        LOAD_QUICK_REWARD,
        SHOW_QUICK_REWARD,
        SHOW_QUICK_REWARD_SUCCESS,
        SHOW_QUICK_REWARD_TIMEOUT,
        CLICK_QUICK_REWARD,
        FINISH_QUICK_REWARD,
        QUICK_REWARD_READY,
        QUICK_REWARD_STATUS,
        QUICK_REWARD_WEB
    }

    public enum ResultStatus {
        SUCCESS,
        FAILURE
    }
}
