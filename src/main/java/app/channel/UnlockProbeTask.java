package app.channel;

import android.util.Log;

import speedtest.Speedtest;
import io.flutter.plugin.common.MethodChannel;

/**
 * 执行服务解锁探测的后台任务。
 */
public final class UnlockProbeTask implements Runnable {
    public final String allowedGroups;
    public final String deniedAndExcluded;
    public final int index;
    public final int delay;
    public final SpeedTestChannelHandler caller;
    public final MethodChannel.Result callback;

    public UnlockProbeTask(final String tcpAlgorithm,
                           final String controlMessageType,
                           final int kp,
                           final int kd,
                           final SpeedTestChannelHandler speedTestChannelHandler,
                           final MethodChannel.Result resultCallback) {
        this.allowedGroups = tcpAlgorithm;
        this.deniedAndExcluded = controlMessageType;
        this.index = kp;
        this.delay = kd;
        this.caller = speedTestChannelHandler;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        // Runs on a background thread. Any failure is logged and answered with an empty JSON array
        // through EmptyResultTask kind 2, not with an error.
        try {
            final String result = Speedtest.probeURLs(allowedGroups, deniedAndExcluded, (long) index, (long) delay); // 统一转成 long 并交给 Speedtest 执行探测。
            caller.postOnMainThread(new StringResultTask(callback, result, 1)); // 把探测结果回传。
        } catch (Exception e) {
            Log.w("ExampleSpeedTest", "Unlock probe failed", e);
            caller.postOnMainThread(new EmptyResultTask(2, callback));
        }
    }
}
