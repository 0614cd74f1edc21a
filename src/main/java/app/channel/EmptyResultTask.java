/*
 * Answers a channel result with a fixed fallback value, mostly when a background measurement or
 * probe has failed. The kind selects a default shaped like the normal reply, so Flutter receives a
 * success value rather than an error.
 */
package app.channel;

import app.tasks.ResultWrapper;
import io.flutter.plugin.common.MethodChannel;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class EmptyResultTask implements Supplier {
    public final int kind;
    public final Object callback;

    public EmptyResultTask(final int type, final Object callback) {
        this.kind = type;
        this.callback = callback;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 1:
                ((MethodChannel.Result) callback).success("{\"index\":0,\"delay\":-1,\"ip\":\"\",\"country\":\"\",\"countryCode\":\"\",\"city\":\"\"}");
                break;
            case 2:
                ((MethodChannel.Result) callback).success("[]");
                break;
            case 3:
                ((MethodChannel.Result) callback).success(-1L);
                break;
            case 0:
                ((MethodChannel.Result) callback).success(true);
                break;
            default:
                // For other kinds the stored object must be a ResultWrapper, and get returns its
                // unwrapped value instead of Unit.
                return ResultWrapper.unwrap((ResultWrapper) callback);
        }
        return Unit.INSTANCE;
    }
}
