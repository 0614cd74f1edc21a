/*
 * Measures latency for a whole batch of proxy configs on a background thread and reports back
 * through a Flutter MethodChannel result. run hands the configs, test URL and concurrency limit to
 * Speedtest.batchMeasureJSON. It then posts either the JSON string or an error task through the
 * handler's postOnMainThread, so the result callback is answered from that queued task rather than
 * from the worker thread.
 */
package app.channel;

import android.util.Log;

import speedtest.Speedtest;
import io.flutter.plugin.common.MethodChannel;

/**
 * 批量测量任务的后台线程逻辑。
 */
public final class BatchDelayTask implements Runnable {
    public final String configsJson;
    public final String testUrl;
    public final int concurrency;
    public final SpeedTestChannelHandler caller;
    public final MethodChannel.Result callback;

    public BatchDelayTask(final int concurrency,
                          final SpeedTestChannelHandler speedTestChannelHandler,
                          final MethodChannel.Result resultCallback,
                          final String configsJson,
                          final String testUrl) { // 保存批量测量所需上下文。
        this.configsJson = configsJson;
        this.testUrl = testUrl;
        this.concurrency = concurrency;
        this.caller = speedTestChannelHandler;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        try {
            // The call blocks until the whole batch is done, so this must run off the main thread;
            // concurrency is passed through unchanged.
            final String result = Speedtest.batchMeasureJSON(configsJson, testUrl, concurrency);
            // Kind 2 marks the batch source; StringResultTask passes the string to success
            // whatever the kind.
            caller.postOnMainThread(new StringResultTask(callback, result, 2));
        } catch (Exception e) {
            Log.e("ExampleSpeedTest", "Batch proxy delay test failed", e);
            // Kind 0 makes ErrorResultTask report the code MEASURE_ERROR with the exception
            // message, so the caller gets an error rather than an empty list.
            caller.postOnMainThread(new ErrorResultTask(callback, e, 0));
        }
    }
}
