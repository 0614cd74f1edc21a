/*
 * Static throw helpers: the message form throws IllegalArgumentException and the bare form throws
 * IllegalStateException. Both are unchecked, so callers need no throws clause.
 */
package app.errors;

/**
 * The one throw helper: each guard that must stop its caller calls it, and it never returns.
 */
public final class Errors {
    private Errors() {
    }

    /** Refuses an argument or an answer, with the message that the caller gives. */
    public static void raise(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Refuses a call in a state that the caller does not allow. */
    public static void raise() {
        throw new IllegalStateException();
    }
}
