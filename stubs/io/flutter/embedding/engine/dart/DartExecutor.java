// Stand-in for the Flutter engine's DartExecutor (io.flutter.embedding.engine.dart). No Dart code
// runs here: whoever plays the Dart side (a test, the example) calls into the app's channel
// handlers with callFromDart and listens to the app's calls with setDartListener.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.accept(channel, call);
        }
    }

    /** Receives every call the app makes to the Dart side. */
    public void setDartListener(BiConsumer<String, MethodCall> listener) {
        this.dartListener = listener;
    }

    /**
     * Delivers a call from the Dart side. A channel with no handler answers notImplemented, and
     * a second reply to a call throws, as the engine's one-shot replies do.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result once = new MethodChannel.Result() {
            private boolean replied;

            private void replyOnce() {
                if (replied) {
                    throw new IllegalStateException("Reply already submitted");
                }
                replied = true;
            }

            @Override
            public void success(Object result) {
                replyOnce();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replyOnce();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                replyOnce();
                reply.notImplemented();
            }
        };
        // The handler runs at once on the caller's thread, and anything it throws reaches the
        // caller. The real engine delivers incoming calls on the platform thread. It also catches
        // a handler's exception, logs it and sends an empty reply.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            once.notImplemented();
        } else {
            handler.onMethodCall(call, once);
        }
    }
}
