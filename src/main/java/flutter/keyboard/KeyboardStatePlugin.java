package flutter.keyboard;

import im.d_2;

import java.util.HashMap;
import java.util.Map;

import m.o0_2;
import m.q0_2;

/**
 * Answers keyboard state requests on the "flutter/keyboard" method channel using the current
 * [KeyboardStateProvider].
 */
public class KeyboardStatePlugin {

    public final im.l_2 channel;

    public KeyboardStateProvider stateProvider;

    @o0_2
    public final im.l_2.c_2 methodCallHandler = new im.l_2.c_2() {
        // Last reported state; also returned when no provider is set or the provider fails
        public Map<Long, Long> lastState = new HashMap();

        @Override
        public void onMethodCall(@o0_2 im.k_2 call, @o0_2 im.l_2.d_2 result) {
            // Without a provider, every method name, known or not, is answered with the cached
            // state.
            if (KeyboardStatePlugin.this.stateProvider == null) {
                result.a(this.lastState);
            } else if (call.a.equals("getKeyboardState")) {
                try {
                    // On success this replaces the cached state used by later replies.
                    this.lastState = KeyboardStatePlugin.this.stateProvider.getKeyboardState();
                } catch (IllegalStateException e) {
                    result.b("error", e.getMessage(), null);
                }
                result.a(this.lastState);
            } else {
                result.c();
            }
        }
    };

    /**
     * Supplies the current keyboard state.
     */
    public interface KeyboardStateProvider {

        Map<Long, Long> getKeyboardState();
    }

    public KeyboardStatePlugin(@o0_2 d_2 messenger) {
        im.l_2 keyboardChannel = new im.l_2(messenger, "flutter/keyboard", im.p_2.b);
        this.channel = keyboardChannel;
        // The handler is live from construction. Until a provider is set, replies carry the empty
        // initial map.
        keyboardChannel.f(this.methodCallHandler);
    }

    /**
     * Passing null makes later calls answer with the last cached state.
     */
    public void setStateProvider(@q0_2 KeyboardStateProvider keyboardStateProvider) {
        this.stateProvider = keyboardStateProvider;
    }
}
