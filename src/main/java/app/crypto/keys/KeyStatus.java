package app.crypto.keys;

import checks.Checks;

import com.google.crypto.tink.shaded.protobuf.y_2;

public enum KeyStatus implements y_2 {
    UNKNOWN_STATUS(0),
    ENABLED(1),
    DISABLED(2),
    DESTROYED(3),
    UNRECOGNIZED(-1);

    public final int number;

    public final int a() {
        if (this != UNRECOGNIZED) {
            return this.number;
        }
        Checks.fail("Can't get the number of an unknown enum value.");
        return 0;
    }

    KeyStatus(int i) {
        this.number = i;
    }
}
