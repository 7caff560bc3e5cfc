/*
 * A test fixture that lays out recorders on disk. Each recorder is a folder holding a
 * recorder.properties file, whose first line is its MAC, and a files directory whose file names
 * carry the sn, scene, start, end and name of each recording. The constructor points
 * NvEasyBleManager.RECORDERS_SETTING at the root and resets singletons, so it must run before the
 * controller or channel is created. opusFrames makes real Opus payloads. The two connect helpers
 * scan and connect either through the Dart channel or directly through BleController.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.listener.ScanListener;

import com.brivovio.sparknote.DartSide;
import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.data.NvEasyBleDevice;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recorders in range for the NvEasy stand-in: one folder each under a root named by its setting.
 */
public final class RecorderFolder {
    public final File root;

    public RecorderFolder(File root) {
        this.root = root;
        // This is a JVM-wide system property, so each new folder replaces the previous root.
        System.setProperty(NvEasyBleManager.RECORDERS_SETTING, root.getPath());
        DartSide.resetSingletons();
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
        // Example: sn 1, scene 0, start 100, end 160 and name A give files/1_0_100_160_A.
        File file = new File(recorder, "files/" + sn + "_" + scene + "_" + start + "_" + end + "_" + name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Real Opus: a 440 Hz tone at 16 kHz mono in 20 ms frames of 80 bytes (32 kbit/s, constant). */
    public static byte[] opusFrames(int frames) throws OpusException {
        // Each frame is 320 samples, which is 20 ms at 16000 Hz. At 32000 bit/s, 20 ms is 640
        // bits, which gives the 80 bytes per packet; VBR is off so every packet has that size.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short[] pcm = new short[320];
        byte[] packet = new byte[80];
        for (int frame = 0; frame < frames; frame++) {
            for (int i = 0; i < pcm.length; i++) {
                // The phase uses the absolute sample index, so the tone runs on without a jump
                // from one frame to the next.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + i) / 16000.0));
            }
            // Any packet that is not exactly 80 bytes fails the test, so the output length is
            // always frames times 80.
            assertEquals(80, encoder.encode(pcm, 0, 320, packet, 0, 80));
            out.write(packet, 0, 80);
        }
        return out.toByteArray();
    }

    /** Scans and connects through the recorder channel, the phone's Wi-Fi on or off. */
    public static void connect(DartSide dart, String mac, boolean wifiOn) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiOn);
        dart.await("dting/ble", "startScan", null);
        // Waits up to 5000 ms for an onDeviceFound event whose map carries this MAC.
        DartSide.runUntil(() -> dart.callsTo("dting/ble", "onDeviceFound").stream()
                .anyMatch(found -> mac.equals(((Map<?, ?>) found).get("mac"))), 5000);
        assertEquals(true, dart.await("dting/ble", "connectDevice", Map.of("uuid", mac)).value);
        DartSide.runUntil(() -> !dart.callsTo("dting/ble", "onConnected").isEmpty(), 5000);
    }

    /** Scans through the controller and connects to the recorder with that MAC. */
    public static NvEasyBleDevice connect(BleController controller, String mac) {
        List<NvEasyBleDevice> found = new ArrayList<>();
        controller.setScanListener(new ScanListener() {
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
        // Waits for the first onScanFinished batch, then takes the device with the wanted MAC and
        // fails the test if it is absent.
        DartSide.runUntil(() -> !found.isEmpty(), 5000);
        NvEasyBleDevice device = found.stream().filter(d -> d.getMac().equals(mac)).findFirst().orElse(null);
        assertNotNull(mac + " in range", device);
        controller.connectDevice(device);
        DartSide.runUntil(() -> controller.isConnected(device), 5000);
        return device;
    }
}
