package app.ble;

import static org.junit.Assert.assertNotNull;

import app.listener.ScanListener;

import com.brivovio.sparknote.DartSide;
import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.data.NvEasyBleDevice;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Recorders in range for the NvEasy stand-in: one folder each under a root named by its setting.
 */
public final class RecorderFolder {
    public final File root;

    public RecorderFolder(File root) {
        this.root = root;
        System.setProperty(NvEasyBleManager.RECORDERS_SETTING, root.getPath());
        try {
            Field sdk = NvEasyBleManager.class.getDeclaredField("instance");
            sdk.setAccessible(true);
            sdk.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BleController.instance = null;
    }

    /** A recorder; settings are "key=value" lines of its recorder.properties. */
    public File add(String folder, String mac, String... settings) throws IOException {
        File dir = new File(root, folder);
        new File(dir, "files").mkdirs();
        List<String> lines = new ArrayList<>(List.of("mac=" + mac));
        lines.addAll(List.of(settings));
        Files.write(new File(dir, "recorder.properties").toPath(), lines);
        return dir;
    }

    public File addRecording(File recorder, int sn, int scene, long start, long end, String name, byte[] data) throws IOException {
        File file = new File(recorder, "files/" + sn + "_" + scene + "_" + start + "_" + end + "_" + name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Scans through the controller and connects to the recorder with that MAC. */
    public static NvEasyBleDevice connect(BleController controller, String mac) {
        List<NvEasyBleDevice> found = new ArrayList<>();
        controller.setConnectionListener(new ScanListener() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(NvEasyBleDevice device) {
            }

            @Override
            public void onScanFinished(List<NvEasyBleDevice> devices) {
                found.addAll(devices);
            }
        });
        controller.startScan();
        DartSide.runUntil(() -> !found.isEmpty(), 5000);
        NvEasyBleDevice device = found.stream().filter(d -> d.getMac().equals(mac)).findFirst().orElse(null);
        assertNotNull(mac + " in range", device);
        controller.connectDevice(device);
        DartSide.runUntil(() -> controller.isConnected(device), 5000);
        return device;
    }
}
