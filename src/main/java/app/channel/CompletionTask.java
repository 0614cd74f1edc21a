package app.channel;

import speedtest.MeasureController;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class CompletionTask implements Supplier {
    public final int id;
    public final int kind;
    public final MeasureController finishVerifyCmacMeasureController;
    public final SpeedTestChannelHandler caller;

    public CompletionTask(final int kf,
                          final int type,
                          final SpeedTestChannelHandler speedTestChannelHandler,
                          final MeasureController measureController) { // 缓存当前测量的 generation 与控制器，防止回调串户。
        this.kind = type;
        this.caller = speedTestChannelHandler;
        this.id = kf;
        this.finishVerifyCmacMeasureController = measureController;
    }

    @Override
    public Object get() {
        switch (kind) {
            default:
                final SpeedTestChannelHandler handler = caller;
                final int generation = id;
                final MeasureController measureController = finishVerifyCmacMeasureController;
                // Both branches behave the same way. Completion is reported only while both the
                // generation and the controller are still current. This means a late finish from
                // an earlier measurement neither clears a newer controller nor fires onComplete.
                if (generation == handler.measureGeneration && handler.measureController == measureController) {
                    handler.measureController = null;
                    handler.channel.invokeMethod("onComplete", null, null);
                }
                return Unit.INSTANCE;
            case 0:
                final SpeedTestChannelHandler handler1 = caller;
                final int generation1 = id;
                final MeasureController measureController1 = finishVerifyCmacMeasureController;
                if (generation1 == handler1.measureGeneration && handler1.measureController == measureController1) {
                    handler1.measureController = null;
                    handler1.channel.invokeMethod("onComplete", null, null);
                }
                return Unit.INSTANCE;
        }
    }
}
