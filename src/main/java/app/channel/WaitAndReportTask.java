/*
 * Background runnable with two uses chosen by kind. Kinds 0 and 1 block until a streaming
 * measurement ends, then queue a CompletionTask so the handler can send onComplete if that run is
 * still current. Kind 2, set only by the second constructor, passes an id and payload to a
 * ChannelHolder's dispatcher. The two untyped fields are cast to match the kind, so each
 * constructor must be paired with the kinds it sets.
 */
package app.channel;

import android.util.Log;

import app.dispatch.Dispatcher;
import app.holders.ChannelHolder;

import speedtest.MeasureController;

/**
 * 运行后台任务：等待测量完成后通知，或转交给分发器。
 */
public final class WaitAndReportTask implements Runnable {
    /**
     * For measurement kinds this holds the generation that the CompletionTask checks; for dispatch
     * it is the id passed to the dispatcher.
     */
    public final int id;
    public final int kind;
    public final Object controllerOrHolder;
    public final Object handlerOrPayload;

    public WaitAndReportTask(final int generation,
                             final int type,
                             final SpeedTestChannelHandler speedTestChannelHandler,
                             final MeasureController measureController) { // 保存控制器与当前 generation，便于跨线程通知。
        this.kind = type;
        this.controllerOrHolder = measureController;
        this.id = generation;
        this.handlerOrPayload = speedTestChannelHandler;
    }

    public WaitAndReportTask(final ChannelHolder channelHolder,
                             final int id,
                             final Object payload) {
        // Kind 2 is fixed here, so run reaches the dispatch branch only through this constructor.
        this.kind = 2;
        this.controllerOrHolder = channelHolder;
        this.id = id;
        this.handlerOrPayload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                // The default branch handles kind 2 and any value other than 0 or 1.
                final ChannelHolder holder = (ChannelHolder) controllerOrHolder;
                ((Dispatcher) holder.dispatcher).dispatch(id, handlerOrPayload);
                break;
            case 1:
                final MeasureController measureController1 = (MeasureController) controllerOrHolder;
                final SpeedTestChannelHandler handler1 = (SpeedTestChannelHandler) handlerOrPayload;
                try {
                    // waitFinish blocks this thread until the measurement controller finishes.
                    measureController1.waitFinish();
                } catch (Exception e) {
                    // The error is only logged; completion is still posted below, so Flutter is
                    // told the run ended even when it stopped abnormally.
                    Log.e("ExampleSpeedTest", "Full batch proxy delay test terminated unexpectedly", e);
                }
                // The kind given to CompletionTask does not change its behavior; its generation
                // and controller check decides whether onComplete is sent.
                handler1.postOnMainThread(new CompletionTask(id, 0, handler1, measureController1));
                break;
            case 0:
                final MeasureController measureController = (MeasureController) controllerOrHolder;
                final SpeedTestChannelHandler handler = (SpeedTestChannelHandler) handlerOrPayload;
                try {
                    measureController.waitFinish();
                } catch (Exception e) {
                    Log.e("ExampleSpeedTest", "Batch proxy delay test terminated unexpectedly", e);
                }
                handler.postOnMainThread(new CompletionTask(id, 1, handler, measureController));
                break;
        }
    }
}
