/*
 * Reports a failed background operation to the channel result as a platform error, using the
 * exception message and no details. Kind 0 uses the code MEASURE_ERROR; any other kind uses
 * INIT_IP2REGION_ERROR.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;
import app.callbacks.Supplier;
import kotlin.Unit;

public final class ErrorResultTask implements Supplier {
    public final MethodChannel.Result callback;
    public final Exception error;
    public final int kind;

    public ErrorResultTask(final MethodChannel.Result result,
                           final Exception exception,
                           final int type) {
        this.kind = type;
        this.callback = result;
        this.error = exception;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                // getMessage can be null; the null is passed on as the error message.
                callback.error("MEASURE_ERROR", error.getMessage(), null);
                break;
            default:
                callback.error("INIT_IP2REGION_ERROR", error.getMessage(), null);
                break;
        }
        return Unit.INSTANCE;
    }
}
