/*
 * As an IOException it travels the same throws paths as network errors; only its type tells
 * callers not to retry.
 */
package app.update;

import java.io.IOException;

/**
 * A download failure that a retry would not mend (a bad status or redirect).
 */
public final class UpdateException extends IOException {
    public UpdateException(String message) {
        super(message);
    }
}
