package app.channel;

import app.tasks.ResultWrapper;

public final class EmptyResultTask implements e6.a_2 {
    public final int kind;
    public final Object field;

    public EmptyResultTask(final int type, final Object callback) {
        this.kind = type;
        this.field = callback;
    }

    @Override
    public Object b() {
        // Kinds 0 to 3 send fixed fallbacks: true, a JSON object with delay -1, "[]" and -1. Any
        // other kind unwraps a ResultWrapper and returns that instead.
        switch (kind) {
            case 1:
                ((f4.b_2) field).c("{\"index\":0,\"delay\":-1,\"ip\":\"\",\"country\":\"\",\"countryCode\":\"\",\"city\":\"\"}");
                break;
            case 2:
                ((f4.b_2) field).c("[]");
                break;
            case 3:
                ((f4.b_2) field).c(-1L);
                break;
            case 0:
                ((f4.b_2) field).c(true);
                break;
            default:
                ResultWrapper result = (ResultWrapper) field;
                return ResultWrapper.unwrap(result);
        }
        return t5.i_2.a;
    }
}
