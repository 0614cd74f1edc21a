/*
 * Process-wide map from tid to AdRecord, shared through static get and put; ConcurrentHashMap lets
 * loading and reporting threads use it without locking.
 */
package com.sigmob.sdk.nova.manager;

import com.sigmob.sdk.manager.AdRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded ads by their tid, filled by the ad-load path and read by AdEventReporter.
 */
public final class AdRecordCache {
    private static final Map<String, AdRecord> RECORDS = new ConcurrentHashMap<>();

    private AdRecordCache() {
    }

    public static AdRecord get(String tid) {
        // A null tid returns null up front, since ConcurrentHashMap throws on a null key.
        return tid == null ? null : RECORDS.get(tid);
    }

    public static void put(String tid, AdRecord record) {
        RECORDS.put(tid, record);
    }
}
