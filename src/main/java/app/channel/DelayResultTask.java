/*
 * Queued task that answers a single latency measurement by passing the measured delay to the
 * channel result as a long value.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class DelayResultTask implements Supplier {
    public final MethodChannel.Result callback;
    public final long delay;

    public DelayResultTask(final MethodChannel.Result callback,
                           final long delay) {
        this.callback = callback;
        this.delay = delay;
    }

    @Override
    public Object get() {
        callback.success(delay);
        return Unit.INSTANCE;
    }
}
