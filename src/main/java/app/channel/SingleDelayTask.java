package app.channel;

import android.util.Log;

import speedtest.Speedtest;
import io.flutter.plugin.common.MethodChannel;

/**
 * 单节点测量相关后台任务集合。
 */
public final class SingleDelayTask implements Runnable {
    public final String allowedGroups;
    public final String deniedAndExcluded;
    public final int kind;
    public final SpeedTestChannelHandler caller;
    public final MethodChannel.Result callback;

    /**
     * Kind 0 measures delay only. Any other kind also resolves IP and location.
     */
    public SingleDelayTask(final int type,
                           final SpeedTestChannelHandler speedTestChannelHandler,
                           final MethodChannel.Result resultCallback,
                           final String tcpAlgorithm,
                           final String controlMessageType) { // 保存上下文，后台线程仅操作本地副本。
        this.kind = type;
        this.allowedGroups = tcpAlgorithm;
        this.deniedAndExcluded = controlMessageType;
        this.caller = speedTestChannelHandler;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                final String address1 = allowedGroups;
                final String configOverridesJson1 = deniedAndExcluded;
                final SpeedTestChannelHandler handler1 = caller;
                final MethodChannel.Result callbackResult1 = callback;
                try {
                    // On failure the callback gets -1 in place of a latency.
                    final long latency = Speedtest.measureDelay(address1, configOverridesJson1);
                    handler1.postOnMainThread(new DelayResultTask(callbackResult1, latency));
                } catch (Exception e) {
                    Log.w("ExampleSpeedTest", "Single proxy delay test failed", e);
                    handler1.postOnMainThread(new EmptyResultTask(3, callbackResult1));
                }
                break;
            default:
                final String address = allowedGroups;
                final String configOverridesJson = deniedAndExcluded;
                final SpeedTestChannelHandler handler = caller;
                final MethodChannel.Result callbackResult = callback;
                try {
                    // On failure the callback gets a JSON object with delay -1 and empty IP and
                    // location fields, so it always receives parseable JSON.
                    final String result = Speedtest.measureDelayWithIP(address, configOverridesJson);
                    handler.postOnMainThread(new StringResultTask(callbackResult, result, 0));
                } catch (Exception e) {
                    Log.w("ExampleSpeedTest", "Single proxy delay and IP test failed", e);
                    handler.postOnMainThread(new EmptyResultTask(1, callbackResult));
                }
                break;
        }
    }
}
