/*
 * Carries a plain progress event from a measurement callback to Flutter as an onProgress call,
 * with the index, delay, completed count and total. The event is sent only while the handler's
 * measureGeneration still equals the captured generation, so progress from a superseded run is
 * dropped. No result callback is attached to the call.
 */
package app.channel;

import app.callbacks.Supplier;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ProgressTask implements Supplier {
    public final SpeedTestChannelHandler owner;
    public final int generation;
    public final long index;
    public final long delay;
    public final long completed;
    public final long total;

    public ProgressTask(final SpeedTestChannelHandler handler,
                        final int generation,
                        final long index,
                        final long delay,
                        final long completed,
                        final long total) { // 记录测量事件参数与 generation。
        this.owner = handler;
        this.generation = generation;
        this.index = index;
        this.delay = delay;
        this.completed = completed;
        this.total = total;
    }

    @Override
    public Object get() {
        if (generation == owner.measureGeneration) {
            // index, completed and total are cast to int, while delay stays a long. For example,
            // index 4, delay 120, completed 5, total 20 arrives as those four numbers.
            owner.channel.invokeMethod("onProgress", MapsKt.mapOf(new Pair[] {new Pair("index", (int) index), new Pair("delay", delay), new Pair("completed", (int) completed), new Pair("total", (int) total)}), null);
        }
        return Unit.INSTANCE;
    }
}
