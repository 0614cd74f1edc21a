package app.channel;

import io.flutter.plugin.common.MethodChannel;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class DelayResultTask implements Supplier {
    public final MethodChannel.Result callback;
    public final long delay;

    public DelayResultTask(final MethodChannel.Result callback,
                           final long number) {
        this.callback = callback;
        this.delay = number;
    }

    @Override
    public Object get() {
        // The callback also receives strings and booleans elsewhere, so the delay is passed as a
        // boxed Long.
        final Long result = delay;
        callback.success(result);
        return Unit.INSTANCE;
    }
}
