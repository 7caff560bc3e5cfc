/*
 * Wraps a BLE manager library so the app gets scan, connection and per-device events on the
 * Android main thread, with the device each event came from. startScan and connect hand the
 * manager forwarder objects. Each forwarder callback reads the current listener field and, if one
 * is set, posts the call to mainHandler. The connection callbacks also keep connectedDevices up to
 * date, adding a device on success and removing it on disconnect; getConnectedDevices exposes that
 * list read-only. Listeners can be set or swapped at any time, because each one is read when an
 * event arrives rather than when a forwarder is created.
 */
package app.ble2;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.callback.NvEasyBleCallback;
import com.nveasy.ble.callback.NvEasyBleConnectCallback;
import com.nveasy.ble.callback.NvEasyBleScanCallback;
import com.nveasy.ble.data.ErrorType;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyOpusFormat;
import com.nveasy.ble.exception.BleException;

import app.listener.ConnectListener;
import app.listener.DeviceListener;
import app.listener.ScanListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The command and query methods only delegate to bleManager and return nothing from the device's
 * reply; the only state the service keeps itself is the listeners, the app key and
 * connectedDevices.
 */
public class BleService {
    private static final String TAG = "BleService";
    private final Application appContext;
    private final NvEasyBleManager bleManager;
    private ConnectListener connectListener;
    /**
     * Written from the library's connection callbacks and read by any caller; the copy-on-write
     * list lets those threads share it without locking, and each iteration walks a snapshot.
     */
    private final List<NvEasyBleDevice> connectedDevices = new CopyOnWriteArrayList<>();
    private DeviceListener deviceListener;
    private InfoListener infoListener;
    /**
     * Set only by initialize, so it is null until that has been called.
     */
    private String appKey;
    /**
     * Bound to the main looper, so every listener call posted through it runs on the UI thread in
     * the order it was posted.
     */
    private final Handler mainHandler;
    private ScanListener scanListener;

    /**
     * Receives a subset of the device reports that also reach DeviceListener; for each of them the
     * InfoListener post is queued before the DeviceListener post, so it runs first on the main
     * thread.
     */
    public interface InfoListener {
        void onAuthSN(NvEasyBleDevice device, String sn, String model, String firmwareVersion, String hardwareVersion);

        void onBleName(NvEasyBleDevice device, boolean success, String name);

        void onBluetoothName(NvEasyBleDevice device, boolean success, String name);

        void onBound(NvEasyBleDevice device, boolean bound, boolean success);

        void onChargeStatus(NvEasyBleDevice device, int status, int battery, int voltage, int temperature);

        void onDeviceStorage(NvEasyBleDevice device, long total, long free);

        void onFormatStorage(NvEasyBleDevice device, boolean success, long total, long free);

        void onMicGain(NvEasyBleDevice device, boolean enabled, int gain, int bass, int treble);

        void onOffTime(NvEasyBleDevice device, boolean enabled, int minutes);

        void onReadDeviceInfo(NvEasyBleDevice device, String deviceId, String firmwareVersion, String hardwareVersion, String model, String manufacturer, String appVersion, String bleVersion);

        void onRecordMark(NvEasyBleDevice device, int value, int recordId, String name, int x, int y, int z);

        void onUnbound(NvEasyBleDevice device, boolean success);
    }

    /**
     * A new instance is created on each startScan; it passes on only devices whose id mark,
     * lowercased, equals one of two accepted values, both for live results and for the final list.
     */
    private class ScanForwarder implements NvEasyBleScanCallback {
        ScanForwarder() {
        }

        @Override // com.nveasy.ble.callback.NvEasyBleScanCallback
        public void onScanning(NvEasyBleDevice device) {
            // Copied to a local so the null check and the posted call use the same listener, even
            // if setScanListener replaces it before the main thread runs the post; every forwarder
            // below follows the same pattern.
            ScanListener scanListener = BleService.this.scanListener;
            if (scanListener != null && (device.getIdMark().toLowerCase(Locale.ROOT).equals("ilynse") || device.getIdMark().toLowerCase(Locale.ROOT).equals("nveasy"))) {
                BleService.this.mainHandler.post(() -> scanListener.onScanning(device));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleScanCallback
        public void onScanFinished(List<NvEasyBleDevice> devices) {
            ScanListener scanListener = BleService.this.scanListener;
            // With no listener the whole step is skipped, including the logging.
            if (scanListener != null) {
                Log.d(TAG, "onScanFinished: " + devices.size());
                // A fresh list is built so the listener gets only matching devices; for example, a
                // finished scan of five devices, two of which match, logs 5 and posts a
                // two-element list. An empty input gives an empty list, which is still posted.
                List<NvEasyBleDevice> resultDevices = new ArrayList<>();
                for (NvEasyBleDevice device : devices) {
                    Log.d(TAG, "onScanFinished: " + device.getIdMark() + " " + device.getMac());
                    if (device.getIdMark().toLowerCase(Locale.ROOT).equals("ilynse") || device.getIdMark().toLowerCase(Locale.ROOT).equals("nveasy")) {
                        resultDevices.add(device);
                    }
                }
                BleService.this.mainHandler.post(() -> scanListener.onScanFinished(resultDevices));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleScanCallback
        public void onScanStarted(boolean success) {
            ScanListener scanListener = BleService.this.scanListener;
            if (scanListener != null) {
                BleService.this.mainHandler.post(() -> scanListener.onScanStarted(success));
            }
        }
    }

    /**
     * One instance is created per connect call; apart from forwarding link events, it is the only
     * code that writes connectedDevices.
     */
    private class ConnectForwarder implements NvEasyBleConnectCallback {
        ConnectForwarder() {
        }

        @Override // com.nveasy.ble.callback.NvEasyBleConnectCallback
        public void onStartConnect(NvEasyBleDevice device) {
            ConnectListener connectListener = BleService.this.connectListener;
            if (connectListener != null) {
                BleService.this.mainHandler.post(() -> connectListener.onStartConnect(device));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleConnectCallback
        public void onConnectFail(NvEasyBleDevice device, BleException exception) {
            ConnectListener connectListener = BleService.this.connectListener;
            if (connectListener != null) {
                BleService.this.mainHandler.post(() -> connectListener.onConnectFail(device, exception));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleConnectCallback
        public void onConnectSuccess(NvEasyBleDevice device, BluetoothGatt gatt, int status) {
            // The contains check keeps a device from being listed twice if success is reported
            // again for it; matching uses the device's equals.
            if (!BleService.this.connectedDevices.contains(device)) {
                // The list is updated before the listener post, so when the main thread runs
                // onConnectSuccess, getConnectedDevices already includes the device.
                BleService.this.connectedDevices.add(device);
            }
            ConnectListener connectListener = BleService.this.connectListener;
            if (connectListener != null) {
                BleService.this.mainHandler.post(() -> connectListener.onConnectSuccess(device, gatt, status));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleConnectCallback
        public void onDisConnected(boolean isActive, NvEasyBleDevice device, BluetoothGatt gatt, int status) {
            // The device is removed whatever isActive says; removing a device that is not in the
            // list does nothing.
            BleService.this.connectedDevices.remove(device);
            ConnectListener connectListener = BleService.this.connectListener;
            if (connectListener != null) {
                BleService.this.mainHandler.post(() -> connectListener.onDisConnected(isActive, device, gatt, status));
            }
        }
    }

    /**
     * The library's per-device callbacks carry no device argument, so each instance holds the
     * device it was created for and attaches it to every event it passes on. Events that have an
     * InfoListener method go to both listeners; all others go only to DeviceListener.
     */
    private class DeviceForwarder extends NvEasyBleCallback {
        /**
         * Fixed at construction, so one forwarder serves exactly one device.
         */
        private final NvEasyBleDevice device;

        DeviceForwarder(NvEasyBleDevice device) {
            this.device = device;
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onANC(int mode) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onANC(this.device, mode));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onAuthSN(String sn, String model, String firmwareVersion, String hardwareVersion) {
            // The InfoListener post is queued first, so on the main thread it always runs before
            // DeviceListener receives the same event; the same order holds for every dual-dispatch
            // method below.
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onAuthSN(this.device, sn, model, firmwareVersion, hardwareVersion));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onAuthSN(this.device, sn, model, firmwareVersion, hardwareVersion));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onBleFailed(ErrorType errorType) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onBleFailed(this.device, errorType));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onBleName(boolean success, String message) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onBleName(this.device, success, message));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onBleName(this.device, success, message));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onBlePrepared() {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onBlePrepared(this.device));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onBluetoothName(boolean success, String message) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onBluetoothName(this.device, success, message));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onBluetoothName(this.device, success, message));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onBound(boolean bound, boolean success) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onBound(this.device, bound, success));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onBound(this.device, bound, success));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onButton(int id, int state) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onButton(this.device, id, state));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onCall(int state, String phone) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onCall(this.device, state, phone));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onChargeStatus(int status, int battery, int voltage, int temperature) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onChargeStatus(this.device, status, battery, voltage, temperature));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onChargeStatus(this.device, status, battery, voltage, temperature));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onCommandFailed(String command) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onCommandFailed(this.device, command));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onCustom(String key, String value) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                // A null key or value becomes an empty string before posting, so
                // DeviceListener.onCustom never receives null from here.
                String safeKey = key == null ? "" : key;
                String safeValue = value == null ? "" : value;
                BleService.this.mainHandler.post(() -> deviceListener.onCustom(this.device, safeKey, safeValue));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onDeviceRecord(int active, int totalCount, int currentIndex) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onDeviceRecord(this.device, active, totalCount, currentIndex));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onDeviceStorage(long totalBytes, long freeBytes) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onDeviceStorage(this.device, totalBytes, freeBytes));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onDeviceStorage(this.device, totalBytes, freeBytes));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onEDR(int state, String name, String phone) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onEDR(this.device, state, name, phone));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onEQ(int mode) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onEQ(this.device, mode));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onFactory(boolean success) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onFactory(this.device, success));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onFormatStorage(boolean success, long totalBytes, long freeBytes) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onFormatStorage(this.device, success, totalBytes, freeBytes));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onFormatStorage(this.device, success, totalBytes, freeBytes));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onMicGain(boolean enabled, int micGain, int audioGain, int playGain) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onMicGain(this.device, enabled, micGain, audioGain, playGain));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onMicGain(this.device, enabled, micGain, audioGain, playGain));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onOffTime(boolean success, int delay) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onOffTime(this.device, success, delay));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onOffTime(this.device, success, delay));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onPair(boolean success) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onPair(this.device, success));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onPlay(int state) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onPlay(this.device, state));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onQueryVersion(String firmwareVersion, String hardwareVersion) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onQueryVersion(this.device, firmwareVersion, hardwareVersion));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onReadDeviceInfo(String deviceId, String firmwareVersion, String hardwareVersion, String model, String manufacturer, String appVersion, String bleVersion) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onReadDeviceInfo(this.device, deviceId, firmwareVersion, hardwareVersion, model, manufacturer, appVersion, bleVersion));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onReadDeviceInfo(this.device, deviceId, firmwareVersion, hardwareVersion, model, manufacturer, appVersion, bleVersion));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onRecord(int active, int totalCount, int totalBytes, int usedBytes, int freeBytes, int recordTime) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onRecord(this.device, active, totalCount, totalBytes, usedBytes, freeBytes, recordTime));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onRecordExtended(int active, int recordId, NvEasyOpusFormat opusFormat, int duration, int totalBytes, int usedBytes, String name) {
            // With no Opus format, the sample rate and channel count are reported as 0. A null
            // name becomes "". The event goes out through DeviceListener.onRecordWithSN; there is
            // no separate extended method, so the total count, which this report lacks, is 0 and
            // usedBytes is not passed on.
            int sampleRate = opusFormat != null ? opusFormat.getSampleRate() : 0;
            int channels = opusFormat != null ? opusFormat.getChannels() : 0;
            String safeName = name != null ? name : "";
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onRecordWithSN(this.device, active, recordId, 0, sampleRate, channels, duration, totalBytes, safeName));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onRecordMark(int recordId, int markId, String timestamp, int category, int channel, int severity) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onRecordMark(this.device, recordId, markId, timestamp, category, channel, severity));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onRecordMark(this.device, recordId, markId, timestamp, category, channel, severity));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onRecordWithSN(int active, int recordId, int totalCount, int sampleRate, int channels, int duration, int totalBytes, String name) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                // Passed on without the null-to-empty replacement that onRecordExtended applies,
                // so name reaches the listener exactly as the library supplied it.
                BleService.this.mainHandler.post(() -> deviceListener.onRecordWithSN(this.device, active, recordId, totalCount, sampleRate, channels, duration, totalBytes, name));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onSetVolume(int volume) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onSetVolume(this.device, volume));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onStream(byte[] data, int offset, int length) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                // The array reference is posted, not copied, so the listener reads the buffer as
                // it stands when the main thread runs, together with offset and length as
                // received.
                BleService.this.mainHandler.post(() -> deviceListener.onStream(this.device, data, offset, length));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onSwitch(int state) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onSwitch(this.device, state));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onUnbound(boolean success) {
            InfoListener infoListener = BleService.this.infoListener;
            if (infoListener != null) {
                BleService.this.mainHandler.post(() -> infoListener.onUnbound(this.device, success));
            }
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onUnbound(this.device, success));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onUnpair(boolean success) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onUnpair(this.device, success));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleCallback
        public void onUpdateBattery(int left, int right, int status) {
            DeviceListener deviceListener = BleService.this.deviceListener;
            if (deviceListener != null) {
                BleService.this.mainHandler.post(() -> deviceListener.onUpdateBattery(this.device, left, right, status));
            }
        }
    }

    public BleService(Context context) {
        // Keeps the application context rather than the caller's context, so the service does not
        // hold an Activity; the cast throws ClassCastException if getApplicationContext returns
        // something other than an Application.
        this.appContext = (Application) context.getApplicationContext();
        // Obtained from the static getInstance rather than constructed; getBleManager returns this
        // same object, which is the kind OtaUpdater's constructor accepts.
        this.bleManager = NvEasyBleManager.getInstance();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setScanListener(ScanListener listener) {
        // ScanForwarder reads this at each event, so it can be set before or after startScan;
        // while it is null, scan events are not passed on.
        this.scanListener = listener;
    }

    public void setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
    }

    public void startScan() {
        // A new forwarder per scan; because it reads scanListener only when events arrive, any
        // event that comes while the field is null is lost rather than queued.
        this.bleManager.scan(new ScanForwarder());
    }

    public void stopScan() {
        this.bleManager.stopScan();
    }

    public void switchAiMode(NvEasyBleDevice device, int mode) {
        this.bleManager.switchAIMode(device, mode);
    }

    public void connect(NvEasyBleDevice device) {
        // Registers two callbacks: ConnectForwarder for link state, which also keeps
        // connectedDevices current, and a DeviceForwarder bound to this device for its data and
        // command replies.
        bleManager.connect(device, new ConnectForwarder(), createConnectCallback(device));
    }

    /**
     * Public so callers can get a device-bound forwarder themselves; it reports through this
     * service's listeners just like the one connect creates.
     */
    public final NvEasyBleCallback createConnectCallback(NvEasyBleDevice device) {
        return new DeviceForwarder(device);
    }

    /**
     * Bonds at the platform level by MAC address, using bleManager only to obtain the adapter.
     */
    public void createBond2(NvEasyBleDevice device, String mac) {
        try {
            BluetoothAdapter adapter = this.bleManager.getBluetoothAdapter();
            // checkBluetoothAddress accepts only the colon-separated form with uppercase hex
            // digits, so a lowercase or malformed address, or a null adapter, turns the call into
            // a no-op with nothing logged.
            if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
                // Starts bonding with the system; neither its boolean result nor the later bond
                // state is reported through this service's listeners.
                adapter.getRemoteDevice(mac).createBond();
            }
        } catch (SecurityException exception) {
            Log.e(TAG, "createBond error", exception);
        }
    }

    public void disconnect(NvEasyBleDevice device) {
        // connectedDevices is not changed here; the device leaves the list only when
        // onDisConnected arrives.
        this.bleManager.disconnect(device);
    }

    public void enableBluetooth() {
        this.bleManager.enableBluetooth();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bleManager.getBluetoothAdapter();
    }

    public List<NvEasyBleDevice> getConnectedDevices() {
        // A read-only view, not a copy: later connects and disconnects show through it, and
        // iterating it walks a snapshot of the copy-on-write list.
        return Collections.unmodifiableList(this.connectedDevices);
    }

    public NvEasyBleManager getBleManager() {
        return this.bleManager;
    }

    public String getVersion() {
        // Static library version, available without initialize or any device.
        return NvEasyBleManager.getVersion();
    }

    public void initialize(String key) {
        // The key is stored before init is called, so getAppKey returns it even if init throws.
        this.appKey = key;
        this.bleManager.init(this.appContext, key);
    }

    /**
     * The app key the core was last initialized with, or null before initialize.
     */
    public String getAppKey() {
        return this.appKey;
    }

    public boolean isBluetoothEnabled() {
        return this.bleManager.isBlueEnable();
    }

    public boolean isConnected(NvEasyBleDevice device) {
        // Asks bleManager, not the connectedDevices list kept by this class.
        return this.bleManager.isConnected(device);
    }

    public boolean playOpus(NvEasyBleDevice device, byte[] data, int sampleRate, int channels) {
        // Always returns true once the data has been handed to the manager; the result says
        // nothing about whether playback worked.
        this.bleManager.playOpus(device, data, sampleRate, channels);
        return true;
    }

    public void queryBattery(NvEasyBleDevice device) {
        this.bleManager.queryBattery(device);
    }

    public void queryCall(NvEasyBleDevice device) {
        this.bleManager.queryCall(device);
    }

    public void queryEdr(NvEasyBleDevice device) {
        this.bleManager.queryEdr(device);
    }

    public void querySwitch(NvEasyBleDevice device) {
        this.bleManager.querySwitch(device);
    }

    public void queryVersion(NvEasyBleDevice device) {
        this.bleManager.queryVersion(device);
    }

    public void setInfoListener(InfoListener listener) {
        // Optional second receiver for the events declared in InfoListener; setting it to null
        // stops only that extra delivery, and DeviceListener still gets the events.
        this.infoListener = listener;
    }

    public void setConnectListener(ConnectListener listener) {
        // ConnectForwarder reads this per event; connectedDevices is kept up to date even while it
        // is null.
        this.connectListener = listener;
    }
}
