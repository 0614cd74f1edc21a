/*
 * Runs one latency measurement for a single proxy config on a background thread and answers the
 * channel result by posting a task. Kind 0 measures delay only. Any other kind measures delay
 * together with IP and location as a JSON string. Failures are logged as warnings and answered
 * with a success fallback value, not an error.
 */
package app.channel;

import android.util.Log;

import speedtest.Speedtest;
import io.flutter.plugin.common.MethodChannel;

/**
 * 单节点测量相关后台任务集合。
 */
public final class SingleDelayTask implements Runnable {
    public final String config;
    public final String testUrl;
    public final int kind;
    public final SpeedTestChannelHandler caller;
    public final MethodChannel.Result callback;

    public SingleDelayTask(final int type,
                           final SpeedTestChannelHandler speedTestChannelHandler,
                           final MethodChannel.Result resultCallback,
                           final String config,
                           final String testUrl) { // 保存上下文，供后台线程使用。
        this.kind = type;
        this.config = config;
        this.testUrl = testUrl;
        this.caller = speedTestChannelHandler;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                try {
                    // The call blocks until the measurement ends, so the task must not run on the
                    // main thread.
                    final long latency = Speedtest.measureDelay(config, testUrl);
                    caller.postOnMainThread(new DelayResultTask(callback, latency));
                } catch (Exception e) {
                    Log.w("ExampleSpeedTest", "Single proxy delay test failed", e);
                    // A failed plain measurement is reported as -1 through EmptyResultTask kind 3,
                    // so Flutter sees a negative delay instead of an error.
                    caller.postOnMainThread(new EmptyResultTask(3, callback));
                }
                break;
            default:
                try {
                    // This branch is taken for every kind other than 0.
                    final String result = Speedtest.measureDelayWithIP(config, testUrl);
                    caller.postOnMainThread(new StringResultTask(callback, result, 0));
                } catch (Exception e) {
                    Log.w("ExampleSpeedTest", "Single proxy delay and IP test failed", e);
                    // Kind 1 gives a JSON object with index 0, delay -1 and empty location fields,
                    // shaped like a normal reply.
                    caller.postOnMainThread(new EmptyResultTask(1, callback));
                }
                break;
        }
    }
}
