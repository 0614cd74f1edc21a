package app.channel;

import app.callbacks.Supplier;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ProgressTask implements Supplier {
    public final SpeedTestChannelHandler owner;
    public final int id;
    public final long index;
    public final long delay;
    public final long completed;
    public final long total;

    public ProgressTask(final SpeedTestChannelHandler handler,
                        final int kf,
                        final long value,
                        final long module,
                        final long count,
                        final long totalCount) { // 记录测量事件参数与 generation。
        this.owner = handler;
        this.id = kf;
        this.index = value;
        this.delay = module;
        this.completed = count;
        this.total = totalCount;
    }

    @Override
    public Object get() {
        final SpeedTestChannelHandler handler = owner;
        final int generation = id;
        final long index1 = index;
        final long delay1 = delay;
        final long completed1 = completed;
        final long total1 = total;
        // Events carrying an older generation are dropped, so a restarted measurement never shows
        // stale progress.
        if (generation == handler.measureGeneration) {
            // Index, completed and total are narrowed to int, so a value such as 3000000000 would
            // arrive as -1294967296. Delay stays long.
            handler.channel.invokeMethod("onProgress", MapsKt.mapOf(new Pair[] {new Pair("index", (int) index1), new Pair("delay", delay1), new Pair("completed", (int) completed1), new Pair("total", (int) total1)}), null);
        }
        return Unit.INSTANCE;
    }
}
