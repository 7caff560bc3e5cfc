// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
// It plays the recorders in range from the folder named by the nveasy.recorders setting (layout in
// the README) and answers on its own threads, as the SDK does: scan, connect, file list, downloads
// over BLE or the recorder's Wi-Fi hotspot (address from the nveasy.hotspot.address setting,
// loopback by default), deletes, OTA, realtime recording with marks, and the query and set
// commands, which answer with the values last set. The SDK's app key cannot be verified here: the
// stand-in accepts no key and reports ErrorType.APP_KEY when a recorder connects.
package com.nveasy.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.Network;
import android.util.Log;

import com.nveasy.ble.callback.NvEasyBleCallback;
import com.nveasy.ble.callback.NvEasyBleConnectCallback;
import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.callback.NvEasyBleFilesCallback.WifiStatus;
import com.nveasy.ble.callback.NvEasyBleOTACallback;
import com.nveasy.ble.callback.NvEasyBleScanCallback;
import com.nveasy.ble.data.ErrorType;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyDownloadFile;
import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.BleException;
import com.nveasy.ble.exception.FilesReceiverException;
import com.nveasy.ble.exception.OTAException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class NvEasyBleManager {
    public static final String RECORDERS_SETTING = "nveasy.recorders";
    public static final String HOTSPOT_SETTING = "nveasy.hotspot.address";
    private static final String TAG = "NvEasyStandIn";
    private static NvEasyBleManager instance;

    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final Map<String, StandInRecorder> recorders = new ConcurrentHashMap<>();
    private Context context;

    public static synchronized NvEasyBleManager getInstance() {
        if (instance == null) {
            instance = new NvEasyBleManager();
        }
        return instance;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void init(Context context, String appKey) {
        this.context = context.getApplicationContext();
        Log.w(TAG, "the app key cannot be verified here; recorders will report APP_KEY");
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return context == null ? BluetoothAdapter.getDefaultAdapter()
                : ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void scan(NvEasyBleScanCallback callback) {
        control.execute(() -> {
            callback.onScanStarted(true);
            List<NvEasyBleDevice> found = new ArrayList<>();
            File[] dirs = new File(System.getProperty(RECORDERS_SETTING, "")).listFiles(File::isDirectory);
            for (File dir : dirs == null ? new File[0] : dirs) {
                try {
                    StandInRecorder fresh = new StandInRecorder(dir);
                    StandInRecorder known = recorders.putIfAbsent(fresh.device.getMac(), fresh);
                    NvEasyBleDevice device = known == null ? fresh.device : known.device;
                    callback.onScanning(device);
                    found.add(device);
                } catch (IOException e) {
                    Log.w(TAG, "not a recorder: " + dir, e);
                }
            }
            callback.onScanFinished(found);
        });
    }

    public void stopScan() {
        // A scan reports everything in range at once, so there is nothing left to stop.
    }

    public void connect(NvEasyBleDevice device, NvEasyBleConnectCallback connectCallback, NvEasyBleCallback callback) {
        control.execute(() -> {
            connectCallback.onStartConnect(device);
            StandInRecorder recorder = recorders.get(device.getMac());
            if (recorder == null || context == null) {
                connectCallback.onConnectFail(device, new BleException(context == null ? "SDK not initialized" : "recorder not in range"));
                return;
            }
            if (recorder.gatt == null) {
                recorder.gatt = getBluetoothAdapter().getRemoteDevice(device.getMac())
                        .connectGatt(context, false, new BluetoothGattCallback() {
                        });
            }
            recorder.connectCallback = connectCallback;
            recorder.callback = callback;
            recorder.device.setState(NvEasyBleDevice.STATE_CONNECTED, true);
            connectCallback.onConnectSuccess(recorder.device, recorder.gatt, 0);
            callback.onBleFailed(ErrorType.APP_KEY);
            callback.onBlePrepared();
        });
    }

    public void disconnect(NvEasyBleDevice device) {
        onRecorder(device, recorder -> {
            recorder.stopTransfer = true;
            stopStream(recorder);
            recorder.hotspotOpen = false;
            recorder.hotspotConnected = false;
            recorder.device.setState(NvEasyBleDevice.STATE_CONNECTED, false);
            recorder.gatt.disconnect();
            recorder.gatt.close();
            recorder.connectCallback.onDisConnected(true, recorder.device, recorder.gatt, 0);
            recorder.gatt = null;
        });
    }

    public boolean isConnected(NvEasyBleDevice device) {
        StandInRecorder recorder = device == null ? null : recorders.get(device.getMac());
        return recorder != null && recorder.device.hasState(NvEasyBleDevice.STATE_CONNECTED);
    }

    // ---- recordings ----

    public void setFilesCallback(NvEasyBleDevice device, NvEasyBleFilesCallback callback) {
        StandInRecorder recorder = recorders.get(device.getMac());
        if (recorder != null) {
            recorder.filesCallback = callback;
        }
    }

    public void getFilesList(NvEasyBleDevice device) {
        onRecorder(device, recorder -> recorder.filesCallback.onFilesList(recorder.files()));
    }

    public void deleteRecordFile(NvEasyBleDevice device, int sn, String fileName) {
        onRecorder(device, recorder -> {
            File file = recorder.fileOf(sn, fileName);
            boolean deleted = file != null && file.delete();
            if (recorder.filesCallback != null) {
                recorder.filesCallback.onDeleteFile(deleted, sn, fileName);
            }
        });
    }

    public void downloadRecordFiles(NvEasyBleDevice device, List<NvEasyDownloadFile> files, boolean skipExisting, boolean wifi) {
        List<NvEasyDownloadFile> wanted = new ArrayList<>(files);
        onRecorder(device, recorder -> {
            recorder.stopTransfer = false;
            new Thread(() -> transfer(recorder, wanted, wifi), "NvEasyTransfer").start();
        });
    }

    private void transfer(StandInRecorder recorder, List<NvEasyDownloadFile> wanted, boolean wifi) {
        NvEasyBleFilesCallback callback = recorder.filesCallback;
        if (wifi && !recorder.hotspotConnected) {
            callback.onException(new FilesReceiverException(FilesReceiverException.Type.WIFI_CONNECT_ERROR, "hotspot not connected"));
            return;
        }
        int packetBytes = recorder.getInt(wifi ? "wifiPacketBytes" : "packetBytes", wifi ? 4000 : 800);
        int stallAfter = recorder.getInt("stallAfterPackets", 0);
        List<NvEasyFile> done = new ArrayList<>();
        for (NvEasyDownloadFile item : wanted) {
            File file = recorder.fileOf(item.getSn(), null);
            if (file == null) {
                callback.onException(new FilesReceiverException(FilesReceiverException.Type.FILE_NOT_EXIST, "SN " + item.getSn()));
                continue;
            }
            byte[] data;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                callback.onException(new FilesReceiverException(FilesReceiverException.Type.FILE_NOT_EXIST, e.getMessage()));
                continue;
            }
            int from = Math.min(Math.max(item.getOffset(), 0), data.length);
            int total = (data.length - from + packetBytes - 1) / packetBytes;
            for (int index = 1; index <= total; index++) {
                if (recorder.stopTransfer) {
                    return;
                }
                if (stallAfter > 0 && index > stallAfter) {
                    FilesReceiverException.Type timeout = wifi ? FilesReceiverException.Type.WIFI_REQUEST_TIMEOUT
                            : FilesReceiverException.Type.BLE_REQUEST_TIMEOUT;
                    callback.onException(new FilesReceiverException(timeout, "no data after packet " + stallAfter));
                    return;
                }
                int start = from + (index - 1) * packetBytes;
                byte[] packet = Arrays.copyOfRange(data, start, Math.min(start + packetBytes, data.length));
                callback.onFileStream(index == total, item.getSn(), total, index, packet);
                pause(recorder.getInt("packetDelayMs", 2));
            }
            for (NvEasyFile listed : recorder.files()) {
                if (listed.sn == item.getSn()) {
                    done.add(listed);
                }
            }
        }
        callback.onFinished(done);
    }

    public void stopDownloadFiles(NvEasyBleDevice device) {
        StandInRecorder recorder = recorders.get(device.getMac());
        if (recorder != null) {
            recorder.stopTransfer = true;
        }
    }

    public void switchWifi(NvEasyBleDevice device, boolean enable, boolean notify) {
        onRecorder(device, recorder -> {
            NvEasyBleFilesCallback callback = recorder.filesCallback;
            if (!enable) {
                callback.onWifiStatus(WifiStatus.STOPPING);
                recorder.hotspotOpen = false;
                recorder.hotspotConnected = false;
                callback.onWifiStatus(WifiStatus.STOPPED);
                return;
            }
            callback.onWifiStatus(WifiStatus.OPENING);
            if (!Boolean.parseBoolean(recorder.get("wifi", "true"))) {
                callback.onWifiStatus(WifiStatus.CANCELLED);
                return;
            }
            recorder.hotspotOpen = true;
            callback.onWifiStatus(WifiStatus.OPENED);
            String address = hotspotAddress();
            callback.onWifiOpened(address, recorder.wifiPort(), address, 0,
                    recorder.get("wifiSsid", device.getName() + "_AP"), recorder.get("wifiPassword", "12345678"));
            callback.onWifiStatus(WifiStatus.CONNECTING);
            recorder.hotspotConnected = true;
            callback.onWifiStatus(WifiStatus.CONNECTED);
        });
    }

    public boolean onConnectedWifi(NvEasyBleDevice device, Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        StandInRecorder recorder = recorders.get(device.getMac());
        boolean matches = recorder != null && recorder.hotspotOpen
                && hotspotAddress().equals(serverIp) && recorder.wifiPort() == serverPort;
        if (matches) {
            recorder.hotspotConnected = true;
        }
        return matches;
    }

    public boolean reconnectWifi(NvEasyBleDevice device) {
        StandInRecorder recorder = recorders.get(device.getMac());
        if (recorder == null || !recorder.hotspotOpen) {
            return false;
        }
        recorder.hotspotConnected = true;
        return true;
    }

    /**
     * The enable flag is ignored, and the image is read but never sent anywhere. After onPrepared,
     * progress rises in steps of a tenth of the file, 10, 20 and so on up to 100 percent for a
     * 1000-byte file, and then onSuccess follows. A real OTA update writes the image to the
     * recorder instead.
     */
    public void otaUpdate(NvEasyBleDevice device, File file, boolean enable, NvEasyBleOTACallback callback) {
        control.execute(() -> {
            if (!isConnected(device)) {
                callback.onFail(new OTAException("device not connected"));
                return;
            }
            if (file == null || !file.isFile()) {
                callback.onFail(new OTAException("OTA file not found: " + file));
                return;
            }
            byte[] image;
            try {
                image = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                callback.onFail(new OTAException("OTA file unreadable: " + e.getMessage()));
                return;
            }
            callback.onPrepared();
            int step = Math.max(1, image.length / 10);
            for (int sent = step; sent < image.length + step; sent += step) {
                callback.onProgress((int) (Math.min(sent, image.length) * 100L / Math.max(1, image.length)), 0);
            }
            callback.onSuccess();
        });
    }

    // ---- realtime recording ----

    public void record(NvEasyBleDevice device, int start, int scene) {
        onRecorder(device, recorder -> {
            if (start == 1 && recorder.stream == null) {
                recorder.recordingSn = recorder.nextSn();
                recorder.recordingName = String.format("REC%04d", recorder.recordingSn);
                recorder.recordingScene = scene;
                recorder.recordingStart = System.currentTimeMillis();
                recorder.marks = 0;
                recorder.recorded = new ByteArrayOutputStream();
                recorder.callback.onRecordWithSN(1, scene, recorder.files().size() + 1, 16000, 1, 0,
                        recorder.recordingSn, recorder.recordingName);
                recorder.stream = new Thread(() -> stream(recorder), "NvEasyRealtime");
                recorder.stream.start();
            } else if (start == 0 && recorder.stream != null) {
                stopStream(recorder);
                long end = System.currentTimeMillis();
                try {
                    recorder.save(recorder.recordingSn, scene, recorder.recordingStart / 1000, end / 1000,
                            recorder.recordingName, recorder.recorded.toByteArray());
                } catch (IOException e) {
                    recorder.callback.onCommandFailed("record: " + e.getMessage());
                }
                recorder.callback.onRecordWithSN(0, scene, recorder.files().size(), 16000, 1,
                        (int) ((end - recorder.recordingStart) / 1000), recorder.recordingSn, recorder.recordingName);
            }
        });
    }

    /** Streams the realtime audio, five frames each 100 ms, looping, until stopped. */
    private void stream(StandInRecorder recorder) {
        try {
            byte[] audio = recorder.realtimeAudio();
            int frameBytes = recorder.getInt("frameBytes", 80);
            int chunk = frameBytes * 5;
            for (int pos = 0; audio.length >= chunk && !Thread.currentThread().isInterrupted(); pos = (pos + chunk) % (audio.length - audio.length % chunk)) {
                byte[] data = Arrays.copyOfRange(audio, pos, pos + chunk);
                recorder.recorded.write(data, 0, data.length);
                recorder.callback.onStream(data, frameBytes, data.length);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "realtime stream ends: " + e);
        }
    }

    private static void stopStream(StandInRecorder recorder) {
        Thread stream = recorder.stream;
        if (stream != null) {
            stream.interrupt();
            try {
                stream.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.stream = null;
        }
    }

    public void recordMark(NvEasyBleDevice device) {
        onRecorder(device, recorder -> {
            if (recorder.stream == null) {
                recorder.callback.onRecordMark(1, 0, "", 0, 0, 0);
            } else {
                recorder.marks++;
                recorder.callback.onRecordMark(0, recorder.recordingSn, recorder.recordingName, recorder.marks,
                        (int) ((System.currentTimeMillis() - recorder.recordingStart) / 1000), 0);
            }
        });
    }

    public void playOpus(NvEasyBleDevice device, byte[] data, int sampleRate, int channels) {
        onRecorder(device, recorder -> recorder.callback.onPlay(1));
    }

    // ---- queries and settings ----

    public void queryAuthSN(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onAuthSN(r.authSN(), device.getMac(), r.get("wifiMac", ""), r.get("labelSN", "")));
    }

    public void readDeviceInfo(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onReadDeviceInfo(r.get("role", "single"), "", "", "", r.authSN(),
                r.get("labelSN", ""), r.get("wifiMac", "")));
    }

    public void queryBleName(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onBleName(true, r.get("bleName", device.getName())));
    }

    public void setBleName(NvEasyBleDevice device, String name) {
        onRecorder(device, r -> {
            r.settings.setProperty("bleName", name);
            r.callback.onBleName(true, name);
        });
    }

    public void queryBluetoothName(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onBluetoothName(true, r.get("bluetoothName", device.getName())));
    }

    public void setBluetoothName(NvEasyBleDevice device, String name) {
        onRecorder(device, r -> {
            r.settings.setProperty("bluetoothName", name);
            r.callback.onBluetoothName(true, name);
        });
    }

    public void queryMicGain(NvEasyBleDevice device, int type) {
        onRecorder(device, r -> r.callback.onMicGain(true, r.getInt("micGain", 0), type, r.getInt("micMode", 0)));
    }

    public void setMicGain(NvEasyBleDevice device, int value, int type, int mode) {
        onRecorder(device, r -> {
            r.settings.setProperty("micGain", String.valueOf(value));
            r.settings.setProperty("micMode", String.valueOf(mode));
            r.callback.onMicGain(true, value, type, mode);
        });
    }

    public void queryOffTime(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onOffTime(true, r.getInt("offTime", 0)));
    }

    public void setOffTime(NvEasyBleDevice device, int value) {
        onRecorder(device, r -> {
            r.settings.setProperty("offTime", String.valueOf(value));
            r.callback.onOffTime(true, value);
        });
    }

    public void queryDeviceStorage(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onDeviceStorage(r.capacityBytes() - r.usedBytes(), r.capacityBytes()));
    }

    public void formatDeviceStorage(NvEasyBleDevice device) {
        onRecorder(device, r -> {
            for (NvEasyFile file : r.files()) {
                r.fileOf(file.sn, file.name).delete();
            }
            r.callback.onFormatStorage(true, r.capacityBytes(), r.capacityBytes());
        });
    }

    public void queryBattery(NvEasyBleDevice device) {
        onRecorder(device, r -> {
            int battery = r.getInt("battery", 100);
            r.callback.onChargeStatus(r.getInt("chargeStatus", 0), battery, battery, battery);
        });
    }

    public void queryVersion(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onQueryVersion(r.get("softwareVersion", "1.0.0"), r.get("hardwareVersion", "1.0")));
    }

    public void queryEdr(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onEDR(r.getInt("edrState", 0), device.getMac(), r.get("bluetoothName", device.getName())));
    }

    public void querySwitch(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onSwitch(r.getInt("switch", 1)));
    }

    public void queryCall(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onCall(r.getInt("callState", 0), r.get("callNumber", "")));
    }

    public void switchAIMode(NvEasyBleDevice device, int mode) {
        onRecorder(device, r -> {
            r.settings.setProperty("aiMode", String.valueOf(mode));
            r.callback.onCustom("aiMode", String.valueOf(mode));
        });
    }

    public void boundDevice(NvEasyBleDevice device, boolean bound) {
        onRecorder(device, r -> {
            r.settings.setProperty("bound", String.valueOf(bound));
            r.callback.onBound(bound, true);
        });
    }

    public void unboundDevice(NvEasyBleDevice device, boolean keepFiles, boolean reset) {
        onRecorder(device, r -> {
            r.settings.setProperty("bound", "false");
            r.callback.onUnbound(true);
        });
    }

    public void factoryMode(NvEasyBleDevice device) {
        onRecorder(device, r -> r.callback.onFactory(true));
    }

    private static String hotspotAddress() {
        return System.getProperty(HOTSPOT_SETTING, "127.0.0.1");
    }

    /** Runs a command on the SDK thread for a connected recorder; others are ignored. */
    private void onRecorder(NvEasyBleDevice device, Consumer<StandInRecorder> command) {
        control.execute(() -> {
            StandInRecorder recorder = device == null ? null : recorders.get(device.getMac());
            if (recorder == null || !recorder.device.hasState(NvEasyBleDevice.STATE_CONNECTED)) {
                Log.w(TAG, "no connected recorder for " + (device == null ? null : device.getMac()));
                return;
            }
            command.accept(recorder);
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
