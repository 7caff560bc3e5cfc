/*
 * Checks the keyboard channel's plugin in two ways. Through the full activity, the reported state
 * comes from key events the activity dispatched. On a bare DartExecutor, it comes from state
 * providers set by hand. State is a map from scan code to key code, with both as Long.
 */
package flutter.keyboard;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.brivovio.sparknote.DartSide;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeyboardStatePluginTest {
    private static final String CHANNEL = "flutter/keyboard";

    @Test
    public void reportsTheKeysTheActivityHasSeenPressedAndNotReleased() {
        DartSide dart = new DartSide();
        // The last argument is the scan code: 30 for A and 42 for left shift.
        KeyEvent aDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30);
        KeyEvent shiftDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 42);
        dart.controller.get().dispatchKeyEvent(aDown);
        dart.controller.get().dispatchKeyEvent(shiftDown);
        dart.controller.get().dispatchKeyEvent(KeyEvent.changeAction(aDown, KeyEvent.ACTION_UP));

        // A went down and came back up, so only shift remains, keyed by its scan code 42.
        assertEquals(Map.of(42L, (long) KeyEvent.KEYCODE_SHIFT_LEFT), dart.await(CHANNEL, "getKeyboardState", null).value);
        assertEquals("notImplemented", dart.await(CHANNEL, "setKeyboardState", null).kind);
    }

    @Test
    public void aFailingProviderAnswersWithAnErrorAndNoProviderWithTheLastState() {
        DartExecutor messenger = new DartExecutor();
        KeyboardStatePlugin plugin = new KeyboardStatePlugin(messenger);
        plugin.setStateProvider(() -> Map.of(1L, 2L));
        call(messenger, "getKeyboardState");
        plugin.setStateProvider(() -> {
            throw new IllegalStateException("keyboard gone");
        });
        // A provider that throws gives an error whose code is error and whose message is the
        // exception's message.
        assertEquals("error error: keyboard gone", call(messenger, "getKeyboardState").toString());

        plugin.setStateProvider(null);
        // With no provider, the plugin answers with the last state it got, {1=2}, whatever the
        // method name; the throwing call did not change that state.
        assertEquals("success {1=2}", call(messenger, "anything").toString());
    }

    private static DartSide.Reply call(DartExecutor messenger, String method) {
        DartSide.Reply reply = new DartSide.Reply();
        messenger.callFromDart(CHANNEL, new io.flutter.plugin.common.MethodCall(method, null), reply);
        return reply;
    }
}
