/*
 * Robolectric tests for BleController. Each builds a recorder folder, gets the controller
 * singleton, initializes it and connects through RecorderFolder.connect before driving it. One
 * test checks that replies to name commands reach the BleCallback on the main looper. The other
 * checks that record events update BleStateDispatcher before the caller's DeviceListener sees
 * them. Waits go through DartSide.runUntil with a 5000 ms limit rather than fixed sleeps.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.ble2.BleStateDispatcher;
import app.listener.BleCallback;
import app.listener.DeviceListener;

import com.brivovio.sparknote.DartSide;
import com.nveasy.ble.data.NvEasyBleDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCommandReachesTheRecorderAndItsReplyReachesTheCallbackOnTheMainThread() throws Exception {
        // The RecorderFolder constructor points the recorder setting at this test's temporary
        // folder and calls DartSide.resetSingletons before the controller is fetched.
        new RecorderFolder(tmp.getRoot()).add("desk", "AA:BB:CC:00:00:01", "name=Desk");
        BleController controller = BleController.getInstance(RuntimeEnvironment.getApplication());
        controller.initialize("key");
        NvEasyBleDevice device = RecorderFolder.connect(controller, "AA:BB:CC:00:00:01");
        List<String> replies = new ArrayList<>();
        controller.setBleCallback(recording(BleCallback.class, replies));

        controller.setBleName(device, "Kitchen");
        controller.queryBleName(device);
        DartSide.runUntil(() -> replies.size() == 2, 5000);
        // Both setBleName and queryBleName answer with the new name, and the trailing "main" shows
        // that each reply ran on the main looper.
        assertEquals(List.of("onStatusText true Kitchen main", "onStatusText true Kitchen main"), replies);
    }

    @Test
    public void deviceEventsUpdateTheStateDispatcherBeforeTheCallersListener() throws Exception {
        new RecorderFolder(tmp.getRoot()).add("desk", "AA:BB:CC:00:00:01");
        BleController controller = BleController.getInstance(RuntimeEnvironment.getApplication());
        controller.initialize("key");
        NvEasyBleDevice device = RecorderFolder.connect(controller, "AA:BB:CC:00:00:01");
        BleStateDispatcher state = controller.getDataChannel();
        List<String> seen = new ArrayList<>();
        controller.setDeviceListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRecordWithSN")) {
                        // The dispatcher is read inside the listener, so the note captures its
                        // state at the moment the event arrives; this is what shows the ordering.
                        seen.add(args[1] + " connected=" + state.isConnected(device) + " bonded=" + state.isBonded(device));
                    }
                    return null;
                }));

        controller.getBleManager().record(device, 1, 1);
        controller.getBleManager().record(device, 0, 0);
        DartSide.runUntil(() -> seen.size() == 2, 5000);
        // record(1, 1) leaves the device connected and not bonded, while record(0, 0) leaves it
        // bonded and not connected.
        assertEquals(List.of("1 connected=true bonded=false", "0 connected=false bonded=true"), seen);
        assertFalse(state.isConnected(device));
        assertTrue(state.isBonded(device));
    }

    /** A listener that notes each call as "method args... thread". */
    @SuppressWarnings("unchecked")
    static <T> T recording(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            // Starting at 1 skips args[0], the device, so the note holds only the values after it.
            for (int i = 1; i < args.length; i++) {
                call.append(' ').append(args[i]);
            }
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"));
            return null;
        });
    }
}
