package app.crypto.keys;

import com.google.crypto.tink.shaded.protobuf.q0_2;
import com.google.crypto.tink.shaded.protobuf.u_2;
import com.google.crypto.tink.shaded.protobuf.w_2;

public final class KeyFormatBuilder extends u_2 implements q0_2 {
    @Override
    public final w_2 a() {
        return a;
    }

    @Override
    public final Object clone() {
        return d_3();
    }

    public KeyFormatBuilder(w_2 defaultInstance) {
        super(defaultInstance);
    }
}
