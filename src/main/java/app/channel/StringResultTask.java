/*
 * Queued task that passes a String result to the channel result as success. The kind only marks
 * the caller (0 for single delay with IP, 1 for unlock probe, 2 for batch), and every kind takes
 * the same action.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class StringResultTask implements Supplier {
    public final MethodChannel.Result callback;
    public final String result;
    public final int kind;

    public StringResultTask(final MethodChannel.Result callback,
                            final String value,
                            final int type) {
        this.kind = type;
        this.callback = callback;
        this.result = value;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 1:
                callback.success(result);
                break;
            case 2:
                callback.success(result);
                break;
            default:
                callback.success(result);
                break;
        }
        return Unit.INSTANCE;
    }
}
