// Stand-in for the Flutter engine's MethodChannel (io.flutter.plugin.common). Calls and replies
// pass through the codec stand-in, so a value the real codec cannot carry fails here too.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (call, result) -> {
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object value) {
                        result.success(codec.encode(value));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // A Throwable in details becomes its toString here; the real codec rejects
                        // it as unsupported.
                        result.error(code, message, details instanceof Throwable ? details.toString() : codec.encode(details));
                    }

                    @Override
                    public void notImplemented() {
                        result.notImplemented();
                    }
                });
            } catch (RuntimeException e) {
                // As in the engine: a handler that throws answers the call with an error.
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                // The trace goes in details here; the real channel sends null details and the
                // trace separately.
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, codec.encode(arguments)));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
