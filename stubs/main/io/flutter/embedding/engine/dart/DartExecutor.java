// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor, the engine's messenger.
// There is no Dart side: the host (a test or the run console) plays it. call() hands a MethodCall to the handler
// registered for a channel; every call and message that Java sends towards Dart is recorded in `sent` and given
// to `listener`.
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    /** One call or message from Java towards Dart: a MethodCall, or a message's UTF-8 text with method null. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;

        Sent(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return method == null ? channel + " <- " + arguments : channel + " <- " + method + " " + arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> messageHandlers = new HashMap<>();
    public final List<Sent> sent = new ArrayList<>();
    public Consumer<Sent> listener;

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodHandlers.get(channel);
    }

    /**
     * The Dart side calls a method on a channel; with no handler the call is not implemented, and a handler that throws
     * answers an error with code "error" and the exception's message, as in Flutter.
     */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        }
    }

    /** Java invokes a method towards Dart; no Dart handler answers, so a waiting callback is not implemented. */
    public void invokeFromJava(String channel, MethodCall call, MethodChannel.Result callback) {
        record(new Sent(channel, call.method, call.arguments));
        if (callback != null) {
            callback.notImplemented();
        }
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        String text = null;
        if (message != null) {
            ByteBuffer copy = message.duplicate();
            copy.rewind();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            text = new String(bytes, StandardCharsets.UTF_8);
        }
        record(new Sent(channel, null, text));
        // A Java handler set for the same channel receives this message; in Flutter, send goes to
        // Dart, and setMessageHandler only takes messages coming from Dart.
        BinaryMessageHandler handler = messageHandlers.get(channel);
        if (handler != null) {
            if (message != null) {
                message.rewind();
            }
            handler.onMessage(message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    private void record(Sent s) {
        sent.add(s);
        if (listener != null) {
            listener.accept(s);
        }
    }
}
