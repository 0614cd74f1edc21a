/*
 * Handles calls only for kind 8 and treats target as the DownloadBridge. The bridge's controller,
 * current run id and cancelled flag are the state it shares with DownloadCallbackAdapter, which
 * answers the start call later from its completion callback.
 */
package com.beizi.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.interaction;

import android.os.SystemClock;

import app.channel.DownloadBridge;
import app.channel.DownloadCallbackAdapter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import speedtest.MeasureController;
import speedtest.Speedtest;

/**
 * Method handler chosen by kind. Kind 8 serves DownloadBridge's "com.wellelor.lang.xqc/download"
 * channel: startDownloadMeasure starts a run and answers with its metrics JSON when the run ends;
 * cancelDownloadMeasure stops it. Other kinds implement no method.
 */
public final class CaseHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public CaseHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind != 8) {
            result.notImplemented();
            return;
        }
        DownloadBridge bridge = (DownloadBridge) target;
        if ("startDownloadMeasure".equals(call.method)) {
            // Numeric arguments are read as Number because the channel codec may deliver either an
            // Integer or a Long.
            Number runId = call.argument("run_id");
            String config = call.argument("config");
            String url = call.argument("url");
            if (runId == null || config == null || config.isEmpty() || url == null || url.isEmpty()) {
                result.error("INVALID_ARGS", "run_id, config and url are required", null);
                return;
            }
            Number timeout = call.argument("timeout_seconds");
            Number maxBytes = call.argument("max_bytes");
            // Any running measurement is cancelled first, so a new start replaces the previous run
            // instead of overlapping it.
            MeasureController previous = bridge.controller;
            if (previous != null) {
                previous.cancel();
            }
            // The run id is set before starting, so the adapter's completion can tell whether its
            // run is still the current one.
            bridge.currentRunId = runId.intValue();
            bridge.cancelled = false;
            long t0 = SystemClock.elapsedRealtime();
            try {
                // Without arguments, the timeout defaults to 15 seconds and max bytes to 0. On
                // success the adapter keeps the result and answers it only when the run completes.
                bridge.controller = Speedtest.startDownloadMeasure(config, url, timeout != null ? timeout.longValue() : 15L,
                        maxBytes != null ? maxBytes.longValue() : 0L, new DownloadCallbackAdapter(bridge, runId.intValue(), t0, result));
            } catch (Exception e) {
                // A failed start answers immediately, so the result is not left pending on this
                // path.
                bridge.controller = null;
                result.error("DOWNLOAD_ERROR", e.getMessage(), null);
            }
        } else if ("cancelDownloadMeasure".equals(call.method)) {
            bridge.cancelled = true;
            MeasureController controller = bridge.controller;
            if (controller != null) {
                controller.cancel();
            }
            bridge.controller = null;
            // Cancel succeeds with true even when no run was active.
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
