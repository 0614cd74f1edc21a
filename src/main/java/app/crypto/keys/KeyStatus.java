/*
 * Protobuf-lite enum of key states, each tied to its wire number; UNRECOGNIZED holds -1 and stands
 * for numbers outside the known set.
 */
package app.crypto.keys;

import app.errors.Errors;

import com.google.crypto.tink.shaded.protobuf.Internal;

public enum KeyStatus implements Internal.EnumLite {
    UNKNOWN_STATUS(0),
    ENABLED(1),
    DISABLED(2),
    DESTROYED(3),
    UNRECOGNIZED(-1);

    public final int number;

    public final int getNumber() {
        if (this != UNRECOGNIZED) {
            return this.number;
        }
        // UNRECOGNIZED has no wire number, so it goes to Errors.raise instead of returning -1.
        Errors.raise("Can't get the number of an unknown enum value.");
        return 0;
    }

    KeyStatus(int number) {
        this.number = number;
    }
}
