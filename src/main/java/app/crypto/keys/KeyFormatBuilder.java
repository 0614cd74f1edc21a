/*
 * Protobuf-lite builder for KeyFormat that only hands the default instance to the library's
 * Builder, which does all building and merging.
 */
package app.crypto.keys;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyFormatBuilder extends GeneratedMessageLite.Builder<KeyFormat, KeyFormatBuilder> implements MessageLiteOrBuilder {
    public KeyFormatBuilder(KeyFormat defaultInstance) {
        super(defaultInstance);
    }
}
