package app.channel;

public final class ErrorResultTask implements e6.a_2 {
    public final f4.b_2 callback;
    public final Exception error;
    public final int kind;

    public ErrorResultTask(final f4.b_2 result,
                           final Exception exception,
                           final int type) {
        this.kind = type;
        this.callback = result;
        this.error = exception;
    }

    @Override
    public Object b() {
        // Kind 0 reports MEASURE_ERROR and every other kind reports INIT_IP2REGION_ERROR. The
        // message is null when the exception carries none.
        switch (kind) {
            case 0:
                final String measureError = error.getMessage();
                callback.b("MEASURE_ERROR", measureError, null);
                break;
            default:
                final String initIp2regionError = error.getMessage();
                callback.b("INIT_IP2REGION_ERROR", initIp2regionError, null);
                break;
        }
        return t5.i_2.a;
    }
}
