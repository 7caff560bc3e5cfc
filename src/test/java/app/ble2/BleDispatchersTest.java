/*
 * Robolectric tests for the ble2 dispatchers reached through BleController. They cover scan
 * filtering by idMark, the connected-device list, Wi-Fi status mapping, OTA events per device, the
 * connect and bond state of BleStateDispatcher, and listener delivery on the main looper. Most
 * tests start from twoRecorders, which lays out three recorders and initializes the controller,
 * and connections go through RecorderFolder.connect. A proxy-based recording helper turns any
 * listener interface into a list of call notes, so one list can check the order of events from
 * several dispatchers.
 */
package app.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ble.BleController;
import app.ble.RecorderFolder;
import app.listener.BleCallback;
import app.listener.ConnectionListener;
import app.listener.DeviceListener;
import app.listener.FilesListener;
import app.listener.OtaListener;
import app.listener.ScanListener;

import com.brivovio.sparknote.DartSide;
import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyOpusFormat;
import com.nveasy.ble.exception.OTAException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BleDispatchersTest {
    private static final String DESK = "AA:BB:CC:00:00:01";
    private static final String POCKET = "AA:BB:CC:00:00:02";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three recorders share the folder, but only two carry an idMark the scan accepts, so the
     * headset is there to prove the filtering. The controller is fetched after the folder is built
     * so it sees this layout.
     */
    private BleController twoRecorders() throws Exception {
        RecorderFolder folder = new RecorderFolder(tmp.newFolder("recorders"));
        folder.add("desk", DESK, "idMark=NvEasy");
        folder.add("pocket", POCKET, "idMark=ilynse");
        folder.add("headset", "AA:BB:CC:00:00:03", "idMark=other");
        BleController controller = BleController.getInstance(RuntimeEnvironment.getApplication());
        controller.initialize("key");
        return controller;
    }

    @Test
    public void scanPassesOnlyTheSupportedIdMarksInAnyCase() throws Exception {
        BleController controller = twoRecorders();
        List<String> scanning = new ArrayList<>();
        List<NvEasyBleDevice> finished = new ArrayList<>();
        controller.setScanListener(new ScanListener() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(NvEasyBleDevice device) {
                scanning.add(device.getMac());
            }

            @Override
            public void onScanFinished(List<NvEasyBleDevice> devices) {
                finished.addAll(devices);
            }
        });
        controller.startScan();
        DartSide.runUntil(() -> !finished.isEmpty(), 5000);
        // Only DESK and POCKET reach onScanning, in that order, and the finished list holds the
        // same two.
        assertEquals(List.of(DESK, POCKET), scanning);
        assertEquals(2, finished.size());
    }

    @Test
    public void connectedDevicesListEachDeviceOnceUntilItDisconnects() throws Exception {
        BleController controller = twoRecorders();
        NvEasyBleDevice desk = RecorderFolder.connect(controller, DESK);
        // Connecting an already connected device again must not add it a second time.
        controller.connectDevice(desk);
        NvEasyBleDevice pocket = RecorderFolder.connect(controller, POCKET);
        // A short idle lets any queued connection work finish before the list is read.
        DartSide.idleFor(50);
        assertEquals(List.of(desk, pocket), controller.getCoreManager().getConnectedDevices());

        controller.disconnectDevice(desk);
        // Disconnection completes asynchronously, so the test waits until the list shrinks to one.
        DartSide.runUntil(() -> controller.getCoreManager().getConnectedDevices().size() == 1, 5000);
        assertEquals(List.of(pocket), controller.getCoreManager().getConnectedDevices());
    }

    @Test
    public void everyWifiStatusMapsToTheStateOfTheSameName() throws Exception {
        BleFileDispatcher files = twoRecorders().getNetworkLink();
        for (NvEasyBleFilesCallback.WifiStatus status : NvEasyBleFilesCallback.WifiStatus.values()) {
            // Every WifiStatus value must have a state with the same name, so a new value without
            // one fails here.
            assertEquals(status.name(), files.toWifiState(status).name());
        }
    }

    @Test
    public void otaEventsAreTaggedWithTheirOwnDevice() throws Exception {
        BleController controller = twoRecorders();
        NvEasyBleDevice desk = RecorderFolder.connect(controller, DESK);
        NvEasyBleDevice pocket = RecorderFolder.connect(controller, POCKET);
        List<String> events = new ArrayList<>();
        controller.setOtaListener(new OtaListener() {
            @Override
            public void onPrepared(NvEasyBleDevice device) {
                events.add(device.getMac() + " prepared");
            }

            @Override
            public void onFail(NvEasyBleDevice device, OTAException exception) {
                events.add(device.getMac() + " fail");
            }

            @Override
            public void onProgress(NvEasyBleDevice device, int progress, int fileType) {
                events.add(device.getMac() + " " + progress);
            }

            @Override
            public void onSuccess(NvEasyBleDevice device) {
                events.add(device.getMac() + " success");
            }
        });
        File image = tmp.newFile("firmware.bin");
        Files.write(image.toPath(), new byte[1000]);
        // Pocket gets the missing file first, so its failure is the first event, ahead of anything
        // from desk.
        controller.uploadFile(pocket, new File(tmp.getRoot(), "missing.bin"), false);
        controller.uploadFile(desk, image, false);
        DartSide.runUntil(() -> events.contains(DESK + " success"), 5000);
        assertEquals(POCKET + " fail", events.get(0));
        assertEquals(DESK + " prepared", events.get(1));
        // Success is the last event, so the one before it must be desk's progress 100.
        assertEquals(DESK + " 100", events.get(events.size() - 2));
    }

    @Test
    public void stateDispatcherEncodesConnectAndBondAndDropsDataFromUnconnectedDevices() throws Exception {
        BleController controller = twoRecorders();
        NvEasyBleDevice desk = RecorderFolder.connect(controller, DESK);
        BleStateDispatcher state = controller.getDataChannel();
        List<String> events = new ArrayList<>();
        state.setListener(new ConnectionListener() {
            @Override
            public void onConnectionStateChanged(NvEasyBleDevice device, boolean connected, boolean bonded) {
                events.add("state " + connected + " " + bonded);
            }

            @Override
            public void onDataReceived(NvEasyBleDevice device, byte[] data, int width, int length) {
                events.add("data " + length);
            }
        });
        // Data from a device that is not yet connected produces no listener event.
        state.onData(desk, new byte[4], 0, 4);
        // Here (1, 0) gives connected and bonded, while (0, 1) below clears both; the test pins
        // these exact pairs.
        state.onConnectionChanged(desk, 1, 0);
        assertTrue(state.isConnected(desk) && state.isBonded(desk));
        state.onData(desk, new byte[4], 0, 4);
        state.onConnectionChanged(desk, 0, 1);
        assertFalse(state.isConnected(desk) || state.isBonded(desk));
        state.onData(desk, new byte[4], 0, 4);
        // startRecord marks the device connected and not bonded at once, and stopRecord clears it
        // by the end of the short idle.
        controller.startRecord(desk, false);
        assertTrue(state.isConnected(desk));
        assertFalse(state.isBonded(desk));
        controller.stopRecord(desk);
        DartSide.idleFor(20);
        // Of the three onData calls, only the one sent while the device was connected yields "data
        // 4".
        assertEquals(List.of("state true true", "data 4", "state false false", "state true false", "state false false"), events);
    }

    /** A listener of any of the interfaces that writes each call as its name and its arguments after the device. */
    private static <T> T recording(Class<T> type, List<String> events) {
        // type.cast gives a checked cast. The first argument, the device, is dropped, and the rest
        // are written with Arrays.toString.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(method.getName() + " " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
            return null;
        }));
    }

    @Test
    public void eventsQueuedBeforeTheListenerIsClearedStillReachIt() throws Exception {
        BleController controller = twoRecorders();
        NvEasyBleDevice desk = new NvEasyBleDevice(DESK, "Desk", "NvEasy", 1, Set.of());
        List<String> events = new ArrayList<>();
        OtaUpdater ota = controller.getOtaUpdater();
        ota.setListener(recording(OtaListener.class, events));
        ota.startUpdate(desk, new File(tmp.getRoot(), "missing.bin"), false);
        // Loops until the main looper has a queued task, that is until the missing-file failure
        // has been posted, without running it.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // Each listener is cleared right after its event is triggered, while that event still
        // waits on the main looper.
        ota.setListener(null);
        BleCommandDispatcher commands = controller.getCommandChannel();
        commands.setListener(recording(BleCallback.class, events));
        commands.notifyDeviceFlag(desk, true);
        commands.setListener(null);
        BleStateDispatcher state = controller.getDataChannel();
        state.setListener(recording(ConnectionListener.class, events));
        state.onConnectionChanged(desk, 1, 0);
        state.setListener(null);
        BleService service = controller.getCoreManager();
        service.setDeviceListener(recording(DeviceListener.class, events));
        service.createConnectCallback(desk).onBlePrepared();
        service.setDeviceListener(null);
        BleFileDispatcher files = controller.getNetworkLink();
        files.setListener(recording(FilesListener.class, events));
        new FileCallbackAdapter(files, desk).onFilesList(List.of());
        files.setListener(null);
        // The looper runs only now, so this shows that each event reaches the listener that was
        // set when it was queued, in trigger order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onFail", "onDeviceFlag", "onConnectionStateChanged", "onBlePrepared", "onFilesList"),
                events.stream().map(event -> event.split(" ")[0]).toList());
    }

    @Test
    public void anExtendedRecordReportKeepsEachValueInItsOwnPlace() throws Exception {
        BleService service = twoRecorders().getCoreManager();
        List<String> events = new ArrayList<>();
        service.setDeviceListener(recording(DeviceListener.class, events));
        NvEasyBleDevice desk = new NvEasyBleDevice(DESK, "Desk", "NvEasy", 1, Set.of());
        // The expected note fixes every position. The arguments 1, 7, rate 16000, 1 channel, 30,
        // 4000, 1000 and "REC0007" come out as 1, 7, 0, 16000, 1, 30, 4000, REC0007.
        service.createConnectCallback(desk).onRecordExtended(1, 7, new NvEasyOpusFormat(16000, 1), 30, 4000, 1000, "REC0007");
        // The listener call is posted to the main looper, so it appears only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onRecordWithSN [1, 7, 0, 16000, 1, 30, 4000, REC0007]"), events);
    }
}
