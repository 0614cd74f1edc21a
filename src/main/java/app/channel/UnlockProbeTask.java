/*
 * Probes a list of URLs through one proxy config on a background thread to check reachability,
 * with a timeout in seconds and a cap on response body bytes. It answers the channel result by
 * posting either the JSON result string or an empty array. A failure is logged as a warning and
 * never sent as a channel error.
 */
package app.channel;

import android.util.Log;

import speedtest.Speedtest;
import io.flutter.plugin.common.MethodChannel;

/**
 * 执行服务解锁探测的后台任务。
 */
public final class UnlockProbeTask implements Runnable {
    public final String config;
    public final String urlsJson;
    public final int timeoutSeconds;
    public final int maxBodyBytes;
    public final SpeedTestChannelHandler caller;
    public final MethodChannel.Result callback;

    public UnlockProbeTask(final String config,
                           final String urlsJson,
                           final int timeoutSeconds,
                           final int maxBodyBytes,
                           final SpeedTestChannelHandler speedTestChannelHandler,
                           final MethodChannel.Result resultCallback) {
        this.config = config;
        this.urlsJson = urlsJson;
        this.timeoutSeconds = timeoutSeconds;
        this.maxBodyBytes = maxBodyBytes;
        this.caller = speedTestChannelHandler;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        try {
            // timeoutSeconds and maxBodyBytes are passed to probeURLs unchanged; this task checks
            // neither of them.
            final String result = Speedtest.probeURLs(config, urlsJson, timeoutSeconds, maxBodyBytes);
            caller.postOnMainThread(new StringResultTask(callback, result, 1)); // 把探测结果回传。
        } catch (Exception e) {
            Log.w("ExampleSpeedTest", "Unlock probe failed", e);
            // On failure Flutter receives "[]", the same shape as a result with no entries.
            caller.postOnMainThread(new EmptyResultTask(2, callback));
        }
    }
}
