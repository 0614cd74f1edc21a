/*
 * Generic protobuf-lite builder for any message type whose builder is this class; it only passes
 * the default instance to the base Builder, which does building and merging.
 */
package app.crypto.keys;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyTemplateBuilder<MessageType extends GeneratedMessageLite<MessageType, KeyTemplateBuilder<MessageType>>> extends GeneratedMessageLite.Builder<MessageType, KeyTemplateBuilder<MessageType>> implements MessageLiteOrBuilder {
    public KeyTemplateBuilder(MessageType defaultInstance) {
        super(defaultInstance);
    }
}
