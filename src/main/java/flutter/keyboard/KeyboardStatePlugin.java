/*
 * Serves keyboard state to the Flutter side over a method channel. The constructor binds the
 * "flutter/keyboard" channel on the given messenger and installs the anonymous handler. That
 * handler reads whatever provider setStateProvider last stored. It caches each map the provider
 * returns and replies with it.
 */
package flutter.keyboard;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Answers keyboard state requests on the "flutter/keyboard" method channel using the current
 * [KeyboardStateProvider].
 */
public class KeyboardStatePlugin {

    public final MethodChannel channel;

    public KeyboardStateProvider stateProvider;

    @NonNull
    public final MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        // Last reported state; also returned when no provider is set
        public Map<Long, Long> lastState = new HashMap();

        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            // This is checked before the method name, so with no provider every call, even an
            // unknown one, gets the cached map. That map is empty until a provider has answered.
            if (KeyboardStatePlugin.this.stateProvider == null) {
                result.success(this.lastState);
            } else if (call.method.equals("getKeyboardState")) {
                try {
                    this.lastState = KeyboardStatePlugin.this.stateProvider.getKeyboardState();
                } catch (IllegalStateException e) {
                    result.error("error", e.getMessage(), null);
                    // Returning here keeps the handler from replying twice, and lastState keeps
                    // its previous value.
                    return;
                }
                result.success(this.lastState);
            } else {
                result.notImplemented();
            }
        }
    };

    /**
     * Supplies the current keyboard state.
     */
    public interface KeyboardStateProvider {

        Map<Long, Long> getKeyboardState();
    }

    public KeyboardStatePlugin(@NonNull BinaryMessenger messenger) {
        MethodChannel keyboardChannel = new MethodChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE);
        this.channel = keyboardChannel;
        keyboardChannel.setMethodCallHandler(this.methodCallHandler);
    }

    /**
     * Passing null makes later calls fall back to the last cached state.
     */
    public void setStateProvider(@Nullable KeyboardStateProvider keyboardStateProvider) {
        this.stateProvider = keyboardStateProvider;
    }
}
