/*
 * Runs on the handler's posted-task path when a streaming measurement finishes. It sends
 * onComplete to Flutter only if the handler is still on the same measurement, and clears the
 * handler's current controller. A measurement counts as the same only when both the generation
 * number and the controller instance match. A finish from an older run therefore leaves a newer
 * run's controller in place and sends no event.
 */
package app.channel;

import speedtest.MeasureController;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class CompletionTask implements Supplier {
    public final int generation;
    public final int kind;
    public final MeasureController measureController;
    public final SpeedTestChannelHandler caller;

    public CompletionTask(final int generation,
                          final int type,
                          final SpeedTestChannelHandler speedTestChannelHandler,
                          final MeasureController measureController) { // 缓存当前测量的 generation 与控制器，防止回调串户。
        this.kind = type;
        this.caller = speedTestChannelHandler;
        this.generation = generation;
        this.measureController = measureController;
    }

    @Override
    public Object get() {
        // The kind does not change the outcome: case 0 and every other value run the same check,
        // so WaitAndReportTask's 0 and 1 behave alike.
        switch (kind) {
            default:
                // Both values must match. If a new run bumped measureGeneration or replaced
                // measureController, this finish is stale and is dropped.
                if (generation == caller.measureGeneration && caller.measureController == measureController) {
                    // Clearing the controller before notifying means that when Flutter gets
                    // onComplete, the handler already reports no measurement in progress.
                    caller.measureController = null;
                    caller.channel.invokeMethod("onComplete", null, null);
                }
                return Unit.INSTANCE;
            case 0:
                if (generation == caller.measureGeneration && caller.measureController == measureController) {
                    caller.measureController = null;
                    caller.channel.invokeMethod("onComplete", null, null);
                }
                return Unit.INSTANCE;
        }
    }
}
