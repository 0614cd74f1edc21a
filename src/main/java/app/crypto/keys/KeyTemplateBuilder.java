package app.crypto.keys;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyTemplateBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    public KeyTemplateBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
