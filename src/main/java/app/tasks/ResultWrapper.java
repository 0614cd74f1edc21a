/*
 * Immutable single-value box. unwrap reads the field directly, so a null wrapper throws
 * NullPointerException.
 */
package app.tasks;

/**
 * Holds the value that EmptyResultTask hands back for kinds beyond its fixed fallbacks.
 */
public final class ResultWrapper {
    public final Object value;

    public ResultWrapper(Object value) {
        this.value = value;
    }

    public static Object unwrap(ResultWrapper wrapper) {
        return wrapper.value;
    }
}
