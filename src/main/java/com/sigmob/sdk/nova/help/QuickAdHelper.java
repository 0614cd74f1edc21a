/*
 * Opens a quick-app reward URL with an ACTION_VIEW intent, then reopens it after each timeout
 * until a success signal arrives or the retry limit is reached. show resets the per-attempt state
 * and opens the URL at once. Each open posts a delayed runnable on the main-thread handler, and
 * that runnable becomes an MSG_TIMEOUT message handled by handleTimeout. onShowSuccess sets the
 * flag that turns every later timeout into a no-op. When retries run out, the TimeoutListener is
 * told; with a nonzero limit, a timeout event and a web event built from setTypeAndUrl's values
 * are also reported.
 */
package com.sigmob.sdk.nova.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sigmob.sdk.SdkContext;
import com.sigmob.sdk.base.utils.LogUtil;
import com.sigmob.sdk.base.utils.ObjectUtil;
import com.sigmob.sdk.base.utils.StringUtil;
import com.sigmob.sdk.nova.logs.EventTracker;
import com.sigmob.sdk.nova.logs.EventTracker.EventType;
import com.sigmob.sdk.nova.utils.PrefsUtil;

import java.util.HashMap;

public class QuickAdHelper {

    private static final String TAG = "QuickAdHelper";

    private static final int MSG_TIMEOUT = 110;

    /**
     * Bound to the main looper, so handleTimeout and the reopens it triggers always run on the
     * main thread, whatever thread called show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleTimeout);
    private String network = "";
    private String quickUrl;
    private String type;
    private String url;
    public TimeoutListener listener;
    private long maxRetryCount;
    private long retryIntervalTime;
    private long quickRetryCount = 0;
    private boolean quickShowSuccess = false;

    public QuickAdHelper() {

        Context c = SdkContext.getContext();
        // The limit defaults to 0: the first timeout then goes straight to the listener, with no
        // reopen and no events reported. The interval defaults to 3000 ms.
        this.maxRetryCount = PrefsUtil.getLong(c, "quickMaxRetryCount", 0L);
        this.retryIntervalTime = PrefsUtil.getLong(c, "quickRetryIntervalTime", 3000L);
    }

    /**
     * Acts only on MSG_TIMEOUT while no success has been seen. Example with a limit of 2 and 3000
     * ms: opens at 0 s, retries at 3 s and 6 s, and at 9 s the count of 2 equals the limit, so the
     * listener fires and the timeout is reported with retry count = 2. Returning false leaves the
     * message to the Handler's own handling.
     */
    private boolean handleTimeout(Message msg) {
        if (msg.what == MSG_TIMEOUT && !quickShowSuccess) {
            LogUtil.d(TAG, "checkInterval: millsDelay = " + retryIntervalTime);
            if (quickRetryCount < maxRetryCount) {
                quickRetryCount++;
                retryShow();
            } else {

                // Checked because release clears the listener while a delayed timeout may still be
                // queued.
                if (ObjectUtil.isNotNull(listener)) {
                    listener.onTimeout();
                }

                if (maxRetryCount > 0) {
                    String error = "Open quick app failed: timeout, retry count = " + quickRetryCount;
                    LogUtil.d(TAG, error);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("tag", TAG);
                    params.put("code", "-1");
                    params.put("msg", error);
                    params.put("network", network);
                    EventTracker.report(EventType.SHOW_QUICK_REWARD_TIMEOUT,
                            EventTracker.ResultStatus.FAILURE, params);
                    reportWebOpen();
                }
            }
        }
        return false;
    }

    /**
     * Opening and arming the next timeout happen together, so every open, including the first from
     * show, is followed by exactly one check.
     */
    private void retryShow() {
        LogUtil.d(TAG, "showRetry: quickRetryCount = " + quickRetryCount + ", quickShowSuccess = " + quickShowSuccess);
        openQuickReward();
        scheduleRetry();
    }

    private void clearPending() {

    }

    private void scheduleRetry() {
        postTimeout(retryIntervalTime);
    }

    private void openQuickReward() {
        LogUtil.d(TAG, "showQuickReward");

        Context context = SdkContext.getContext();
        if (context == null || StringUtil.isEmpty(quickUrl)) return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(quickUrl));
        // The context here is a plain Context rather than an Activity, and starting an activity
        // from a non-Activity context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "showQuickReward: error = " + e.getMessage());
        }
    }

    /**
     * Only reports the fallback web target and starts no activity. The status is SUCCESS only when
     * type is exactly "H5" and url is non-empty, otherwise FAILURE. A null type or url is sent as
     * an empty string.
     */
    private void reportWebOpen() {
        try {
            LogUtil.d(TAG, "openWeb: type = " + type + ", url = " + url);
            EventTracker.ResultStatus status = ("H5".equals(type) && StringUtil.isNotEmpty(url))
                    ? EventTracker.ResultStatus.SUCCESS : EventTracker.ResultStatus.FAILURE;

            HashMap<String, String> params = new HashMap<>();
            params.put("tag", TAG);
            params.put("type", type != null ? type : "");
            params.put("url", url != null ? url : "");
            params.put("msg", "Open quick web url");
            params.put("network", network);
            EventTracker.report(EventType.QUICK_REWARD_WEB, status, params);

        } catch (Exception e) {
            HashMap<String, String> params = new HashMap<>();
            params.put("tag", TAG);
            params.put("msg", "Open quick web url failed: " + e.getMessage());
            params.put("network", network);
            EventTracker.report(EventType.QUICK_REWARD_WEB, EventTracker.ResultStatus.FAILURE, params);
        }
    }

    private void sendTimeoutMessage() {
        handler.sendEmptyMessage(MSG_TIMEOUT);
    }

    /**
     * Drops the URL, the web target and the listener. quickShowSuccess and the retry count are
     * left as they are until the next show resets them through prepare.
     */
    public void release() {
        try {
            clearPending();
            quickUrl = null;
            type = null;
            url = null;
            listener = null;
        } catch (Exception e) {
            LogUtil.e(TAG, "release: error = " + e.getMessage());
        }
    }

    private void prepare(String quickUrl) {
        this.quickUrl = quickUrl;
        this.network = "";
        this.quickRetryCount = 0;
        this.quickShowSuccess = false;
    }

    /**
     * The early return keeps the success event to one per show. removeMessages drops only queued
     * MSG_TIMEOUT messages, not a postDelayed runnable still waiting, so it is the flag that stops
     * that later timeout from retrying.
     */
    public void onShowSuccess() {
        if (this.quickShowSuccess) return;

        this.quickShowSuccess = true;
        handler.removeMessages(MSG_TIMEOUT);
        clearPending();
        LogUtil.d(TAG, "interrupted: quickRetryCount = " + quickRetryCount + ", quickShowSuccess = " + quickShowSuccess);

        HashMap<String, String> params = new HashMap<>();
        params.put("tag", TAG);
        params.put("msg", "Open quick app and show successful");
        params.put("network", network);
        EventTracker.report(EventType.SHOW_QUICK_REWARD_SUCCESS, EventTracker.ResultStatus.SUCCESS, params);
    }

    private void postTimeout(long delayMs) {
        handler.postDelayed(() -> sendTimeout(this), delayMs);
    }

    public void show(String quickUrl) {
        LogUtil.d(TAG, "show: url = " + quickUrl);
        prepare(quickUrl);
        retryShow();
    }

    public void setTypeAndUrl(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public static void sendTimeout(QuickAdHelper helper) {
        helper.sendTimeoutMessage();
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}
