package app.channel;

public final class DelayResultTask implements e6.a_2 {
    public final f4.b_2 callback;
    public final long delay;

    public DelayResultTask(final f4.b_2 callback,
                           final long number) {
        this.callback = callback;
        this.delay = number;
    }

    @Override
    public Object b() {
        // The callback also receives strings and booleans elsewhere, so the delay is passed as a
        // boxed Long.
        final Long result = delay;
        callback.c(result);
        return t5.i_2.a;
    }
}
