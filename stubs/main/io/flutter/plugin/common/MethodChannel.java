// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel (the engine can't be had here).
// No codec: the engine stand-in's messenger hands MethodCall objects to the handler and records invocations.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Needs a DartExecutor and passes the call unencoded; Flutter's channel encodes it for any
     * BinaryMessenger.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        ((DartExecutor) messenger).invokeFromJava(name, new MethodCall(method, arguments), callback);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        ((DartExecutor) messenger).setMethodCallHandler(name, handler);
    }
}
