/*
 * Runs a local MessageServer on the first bindable port from 8011 and turns each incoming request
 * into an in-app broadcast carrying its event_type. start picks the port, builds the server and a
 * dedicated HandlerThread, then posts handleStart there. handleStart attaches the request
 * listener, starts the server and schedules a recurring health check. Each check restarts the
 * server if it is not running and reschedules itself, spacing checks by the time since the last
 * request. stop shuts the server and clears the handler's queue before quitting the thread.
 */
package com.sigmob.sdk.nova.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.sigmob.sdk.SdkContext;
import com.sigmob.sdk.base.common.LocalBroadcastSender;
import com.sigmob.sdk.base.utils.CollectionUtil;
import com.sigmob.sdk.base.utils.LogUtil;
import com.sigmob.sdk.base.utils.ObjectUtil;
import com.sigmob.sdk.nova.logs.EventTracker;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessageManager {
    private static final String TAG = "MessageManager";

    private static final int MSG_CHECK = 100;
    private static final long BASE_DELAY = 1000L;
    // Check intervals in seconds, scaled by BASE_DELAY
    private static final long SHORT_INTERVAL = 120L;
    private static final long LONG_INTERVAL = 300L;

    public static final String ACTION_MSG = "com.cy.ads.http.msg";
    public static final String ACTION_PAGE_MSG = "com.cy.ads.http.page.msg";
    public static final String ACTION_INSTALL = "com.cy.ads.http.install";
    public static final String EXTRA_MSG = "msg";

    /**
     * Created in start and never cleared, so scheduleCheck and sendCheckMessage return early only
     * before the first start.
     */
    private static Handler handler;
    private static HandlerThread handlerThread;
    private static MessageServer server;

    /**
     * The starting port. start overwrites it with the port found, so a later start probes upward
     * from the previous choice.
     */
    private static int port = 8011;
    /**
     * volatile so that a write from the request listener is seen by getCheckInterval on the
     * handler thread.
     */
    private static volatile long lastActivityTime;
    // The one pending periodic check: scheduling again replaces it.
    private static final Runnable CHECK_TASK = MessageManager::sendCheckMessage;

    private MessageManager() {}

    /**
     * Probes ports upward one at a time until one binds: if 8011 is busy and 8012 is free, the
     * result is 8012. Each failed probe reports a failure event. -1 comes back only if an
     * exception escapes the loop.
     */
    private static int findFreePort(int port) {
        try {
            while (!tryBindPort(port)) {
                port++;
            }

            LogUtil.d(TAG, "createSocketPort: port = " + port);
            return port;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "createSocketPort: port = " + port + ", error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", msg);
        }
        return -1;
    }


    public static void start() {
        try {
            // Counts startup as activity, so the first check uses the 120-second interval.
            lastActivityTime = SystemClock.elapsedRealtime();
            port = findFreePort(port);

            server = new MessageServer(port);

            handlerThread = new HandlerThread("HttpMessageHandler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), MessageManager::handleMessage);
            // handleStart runs on the new thread, not the caller's.
            handler.post(() -> handleStart());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        try {
            // handleStop runs on the caller's thread, stopping the server and clearing the queue
            // before quitSafely ends the looper.
            handleStop();
            if (handlerThread == null) return;
            handlerThread.quitSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkServer() {
        LogUtil.d(TAG, "checkServer: status = " + isServerRunning());
        checkServerAlive();
    }

    public static HandlerThread getThread() {
        return handlerThread;
    }

    /**
     * Binds a throwaway socket to the port on the wildcard address, and try-with-resources closes
     * it. A successful bind is taken to mean the port is free.
     */
    private static boolean tryBindPort(int port) {
        try (Socket socket = new Socket()) {
            LogUtil.d(TAG, "bindPort: port = " + port);
            SocketAddress endpoint = new InetSocketAddress(port);
            socket.bind(endpoint);

            return true;
        } catch (Exception e) {
            String msg = "bindPort: port = " + port + ", error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", msg);
            return false;
        }
    }


    private static void handleStart() {
        try {
            LogUtil.d(TAG, "handleStart: start status = " + isServerRunning());

            if (ObjectUtil.isNotNull(server)) {
                server.setRequestListener(new MessageServer.RequestListener() {
                    @Override
                    public void onMessage(String uri) {
                        LogUtil.d(TAG, "onMessage: thread = " + (MessageManager.getThread() == null ? "" : MessageManager.getThread().getName()) + ", msg = " + uri);
                    }

                    @Override
                    public void onRequest(String action, Map<String, List<String>> params) {
                        // Any request counts as activity, which keeps checks at the short
                        // interval.
                        lastActivityTime = SystemClock.elapsedRealtime();
                        String eventType = null;
                        try {
                            if (params != null) {
                                // Only the first event_type value is used. A missing or empty list
                                // leaves it null; null is broadcast as-is and reported as the
                                // string "null".
                                List<String> types = params.get("event_type");
                                eventType = CollectionUtil.isEmpty(types) ? null : types.get(0);
                            }

                            LogUtil.d(TAG, "onRequest: eventType = " + eventType);
                            sendBroadcastMsg(action, eventType);

                            Map<String, String> map = new HashMap<>();
                            map.put("tag", TAG);
                            map.put("eventType", String.valueOf(eventType));
                            EventTracker.report(EventTracker.EventType.NANO_HTTP_SERVER,
                                    EventTracker.ResultStatus.SUCCESS, map);
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportError(EventTracker.EventType.NANO_HTTP_SERVER, "-1", "onRequest: error = " + e.getMessage());
                        }
                    }
                });

                server.start();
            }

            // Scheduled even when there is no server, so checks keep running.
            scheduleCheck();

            LogUtil.d(TAG, "handleStart: end status = " + isServerRunning());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "handleStart: error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", msg);
        }
    }

    private static boolean isServerRunning() {
        return ObjectUtil.isNotNull(server) && server.isStarted() && server.isAlive();
    }

    /**
     * The inverse of isServerRunning's condition. handleStart is called directly on the current
     * thread.
     */
    private static void checkServerAlive() {
        try {
            if (server == null || !server.isStarted() || !server.isAlive()) {
                handleStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "checkServerAlive: error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", msg);
        }
    }

    private static void handleStop() {
        try {
            LogUtil.d(TAG, "handleStop");
            if (ObjectUtil.isNotNull(server)) {
                server.stop();
            }

            if (ObjectUtil.isNotNull(handler)) {
                // A null token removes every pending callback and message, including CHECK_TASK,
                // so no check restarts the server after stop.
                handler.removeCallbacksAndMessages(null);
            }

            LogUtil.d(TAG, "handleStop: status = " + isServerRunning());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "handleStop: error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", msg);
        }
    }

    /**
     * Removing CHECK_TASK before posting keeps at most one check pending, since both handleStart
     * and the check message reschedule.
     */
    private static void scheduleCheck() {
        if (handler == null) return;
        long interval = getCheckInterval(lastActivityTime);
        handler.removeCallbacks(CHECK_TASK);
        handler.postDelayed(CHECK_TASK, interval);
    }

    private static void sendCheckMessage() {
        if (handler == null) return;
        handler.sendEmptyMessage(MSG_CHECK);
    }

    public static void triggerCheck() {
        sendCheckMessage();
    }

    /**
     * Calls handleStart on the caller's thread rather than posting it to the handler thread.
     */
    public static void restart() {
        handleStart();
    }

    /**
     * The callback for the HandlerThread's handler; it returns false, so the Handler's own
     * handling still runs.
     */
    public static boolean handleMessage(Message msg) {
        return handleCheckMessage(msg);
    }

    public static int getPort() {
        return port;
    }

    public static long setLastActivity(long lastActivityTime) {
        MessageManager.lastActivityTime = lastActivityTime;
        return lastActivityTime;
    }

    public static void reportError(EventTracker.EventType type, String code, String msg) {
        logFailure(type, code, msg);
    }

    public static void sendBroadcastMsg(String action, String eventType) {
        broadcast(action, eventType);
    }


    /**
     * Example: a last request 100 s ago gives 120 000 ms; one 400 s ago gives 300 000 ms. An idle
     * time of exactly 300 000 ms still gives the short interval, since the test is strict.
     */
    private static long getCheckInterval(long lastActivityTime) {
        long idleTime = SystemClock.elapsedRealtime() - lastActivityTime;
        if (idleTime > LONG_INTERVAL * BASE_DELAY) {
            return LONG_INTERVAL * BASE_DELAY;
        } else {
            return SHORT_INTERVAL * BASE_DELAY;
        }
    }

    /**
     * The check comes first, then the reschedule. If checkServer restarts the server, which
     * schedules too, the reschedule replaces that check instead of adding a second one.
     */
    private static boolean handleCheckMessage(Message msg) {
        if (msg.what == MSG_CHECK) {
            checkServer();
            scheduleCheck();
        }
        return false;
    }


    /**
     * Every failure is both reported as a FAILURE event and logged at error level.
     */
    private static void logFailure(EventTracker.EventType eventType, String code, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("tag", TAG);
        map.put("code", code);
        map.put("msg", msg);
        EventTracker.report(eventType, EventTracker.ResultStatus.FAILURE, map);
        LogUtil.e(TAG, msg);
    }

    private static void broadcast(String action, String eventType) {
        Context context = SdkContext.getContext();
        if (context == null) return;

        String packageName = context.getPackageName();
        try {
            // setPackage limits the intent to this app's package; the extra holds the event type,
            // which may be null.
            Intent intent = new Intent(action)
                    .setPackage(packageName)
                    .putExtra(EXTRA_MSG, eventType);
            LocalBroadcastSender.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            String error = "sendMsg: error = " + e.getMessage();
            logFailure(EventTracker.EventType.NANO_HTTP_SERVER, "-1", error);
        }
    }
}
