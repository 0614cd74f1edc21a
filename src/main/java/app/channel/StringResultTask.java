package app.channel;

public final class StringResultTask implements e6.a_2 {
    public final f4.b_2 callback;
    public final String result;
    public final int kind;

    public StringResultTask(final f4.b_2 callback,
                            final String value,
                            final int type) {
        this.kind = type;
        this.callback = callback;
        this.result = value;
    }

    @Override
    public Object b() {
        // All branches forward the string unchanged, so the kind never alters what the callback
        // receives.
        switch (kind) {
            case 1:
                callback.c(result);
                break;
            case 2:
                callback.c(result);
                break;
            default:
                callback.c(result);
                break;
        }
        return t5.i_2.a;
    }
}
