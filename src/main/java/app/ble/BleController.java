/*
 * Gathers the app's Bluetooth LE work behind one object. A BleService core owns the library
 * manager, and four helpers are built on that same manager. State and stream data go to the state
 * dispatcher. File lists, downloads and the Wi-Fi calls go to the file dispatcher, device commands
 * to the command dispatcher, and firmware files to the OTA updater. Callers reach the object
 * through getInstance, and nearly every public method forwards one call to one of these parts.
 * Replies travel back two ways: the constructor wires the core's info events into the command
 * dispatcher, and setDeviceListener wraps the app's listener so stream and record events also feed
 * the state dispatcher.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Network;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.data.ErrorType;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyDownloadFile;

import app.ble2.BleCommandDispatcher;
import app.ble2.BleDeviceManager;
import app.ble2.BleFileDispatcher;
import app.ble2.BleService;
import app.ble2.BleStateDispatcher;
import app.ble2.OtaUpdater;

import app.listener.BleCallback;
import app.listener.ConnectListener;
import app.listener.ConnectionListener;
import app.listener.DeviceListener;
import app.listener.FilesListener;
import app.listener.OtaListener;
import app.listener.ScanListener;

import java.io.File;
import java.util.List;

/**
 * Holds one of each part for the whole life of the object. The fields are public and final, so
 * callers can use them directly or through the getters near the end, which return the same
 * objects.
 */
public class BleController {

    /**
     * Shared instance that getInstance fills on first use. It stays null until then, and within
     * this class only getInstance assigns it.
     */
    public static BleController instance;

    /**
     * Stores the application context rather than the one passed in, so keeping the controller does
     * not keep an Activity alive.
     */
    public final Context context;
    /**
     * Core service that owns the library manager shared by the four helpers. Scanning, connecting
     * and several queries go to it directly.
     */
    public final BleService core;
    /**
     * State dispatcher. It receives raw stream bytes and record-state changes from the wrapper
     * built in setDeviceListener, and it handles the record start, stop and mark calls.
     */
    public final BleStateDispatcher dataChannel;
    /**
     * File dispatcher. It handles file lists, downloads, record deletion and the Wi-Fi calls, and
     * isWifiConnected reports its isEnabled result.
     */
    public final BleFileDispatcher networkLink;
    /**
     * Command dispatcher. It sends setting and query commands and receives the core's info replies
     * through the listener registered in the constructor.
     */
    public final BleCommandDispatcher commandChannel;
    public final OtaUpdater otaUpdater;
    public final BleDeviceManager deviceManager;

    /**
     * The build order matters here. The core must exist first because its manager is handed to
     * each helper. The device manager comes last because it needs both the core and the state
     * dispatcher.
     */
    public BleController(Context context) {
        this.context = context.getApplicationContext();

        core = new BleService(this.context);

        // Fetched once, so the four helpers built next all receive the object returned by this
        // single call.
        NvEasyBleManager manager = core.getBleManager();
        dataChannel = new BleStateDispatcher(this.context, manager);
        networkLink = new BleFileDispatcher(this.context, manager);
        commandChannel = new BleCommandDispatcher(this.context, manager);
        otaUpdater = new OtaUpdater(this.context, manager);
        // Unlike the other helpers, the device manager gets the core and the state dispatcher
        // rather than the raw manager.
        deviceManager = new BleDeviceManager(this.context, core, dataChannel);

        // Device info replies from the core are handed to the command channel
        core.setInfoListener(new BleService.InfoListener() {
            @Override
            public void onReadDeviceInfo(NvEasyBleDevice device, String versionCpu, String usedFlash, String totalFlash, String usedRam, String totalRam, String fileTotalNumber, String voiceCopyNumber) {
                // Each callback passes its arguments on in the order they arrive, to the notify
                // method matching their types. For example, onMicGain's flag and three ints go to
                // notifyFlagAndInts(device, success, keep, aec, usbGain).
                commandChannel.notifyDetails(device, versionCpu, usedFlash, totalFlash, usedRam, totalRam, fileTotalNumber, voiceCopyNumber);
            }

            @Override
            public void onAuthSN(NvEasyBleDevice device, String channel, String authCode, String authSign, String sn) {
                commandChannel.notifyInfo(device, channel, authCode, authSign, sn);
            }

            @Override
            public void onBleName(NvEasyBleDevice device, boolean success, String newName) {
                // The two name callbacks take different notify methods: onBleName goes to
                // notifyStatusText, while onBluetoothName further down goes to notifyFileName.
                // Changing one path leaves the other untouched.
                commandChannel.notifyStatusText(device, success, newName);
            }

            @Override
            public void onMicGain(NvEasyBleDevice device, boolean success, int keep, int aec, int usbGain) {
                commandChannel.notifyFlagAndInts(device, success, keep, aec, usbGain);
            }

            @Override
            public void onBound(NvEasyBleDevice device, boolean success, boolean keep) {
                commandChannel.notifyTwoFlags(device, success, keep);
            }

            @Override
            public void onRecordMark(NvEasyBleDevice device, int seq, int version, String time, int mode, int battery, int remainCapacity) {
                // All six values, from seq through remainCapacity, go to notifyMixed in the same
                // order.
                commandChannel.notifyMixed(device, seq, version, time, mode, battery, remainCapacity);
            }

            @Override
            public void onOffTime(NvEasyBleDevice device, boolean success, int auto) {
                commandChannel.notifyFlagAndInt(device, success, auto);
            }

            @Override
            public void onDeviceStorage(NvEasyBleDevice device, long total, long free) {
                // Storage sizes stay long from callback to dispatcher, so large byte counts are
                // never narrowed to int here.
                commandChannel.notifyTwoLongs(device, total, free);
            }

            @Override
            public void onChargeStatus(NvEasyBleDevice device, int battery, int charging, int version, int remain) {
                // The four ints are forwarded in order: battery, charging, version, remain.
                commandChannel.notifyFourInts(device, battery, charging, version, remain);
            }

            @Override
            public void onUnbound(NvEasyBleDevice device, boolean unbound) {
                commandChannel.notifyDeviceFlag(device, unbound);
            }

            @Override
            public void onFormatStorage(NvEasyBleDevice device, boolean auto, long offline, long total) {
                commandChannel.notifyFlagAndLongs(device, auto, offline, total);
            }

            @Override
            public void onBluetoothName(NvEasyBleDevice device, boolean success, String newName) {
                commandChannel.notifyFileName(device, success, newName);
            }
        });
    }

    /**
     * Synchronized so two threads calling at once cannot each build a controller. Only the first
     * caller's context is used, and later ones are ignored. Because the constructor keeps the
     * application context, any context works.
     */
    public static synchronized BleController getInstance(Context context) {
        if (instance == null) {
            instance = new BleController(context);
        }
        return instance;
    }

    /**
     * Plain pass-through to the core's adapter.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return core.getBluetoothAdapter();
    }

    /**
     * Starting and stopping scans are both handled by the core. The listener from setScanListener
     * is stored in the core as well.
     */
    public void startScan() {
        core.startScan();
    }

    public void stopScan() {
        core.stopScan();
    }

    public void enableBluetooth() {
        core.enableBluetooth();
    }

    /**
     * Connect and disconnect go to the core, not to a helper. isConnected below also asks the
     * core, while isChannelReady asks the state dispatcher instead.
     */
    public void connectDevice(NvEasyBleDevice NvEasyBleDevice) {
        core.connect(NvEasyBleDevice);
    }

    public void disconnectDevice(NvEasyBleDevice NvEasyBleDevice) {
        core.disconnect(NvEasyBleDevice);
    }

    public void queryCall(NvEasyBleDevice NvEasyBleDevice) {
        core.queryCall(NvEasyBleDevice);
    }

    public boolean isConnected(NvEasyBleDevice NvEasyBleDevice) {
        return core.isConnected(NvEasyBleDevice);
    }

    /**
     * Forwards the device and string to the core's createBond2. Nothing here checks the payload,
     * so a null or empty string reaches the core unchanged.
     */
    public void sendPayload(NvEasyBleDevice NvEasyBleDevice, String payload) {
        core.createBond2(NvEasyBleDevice, payload);
    }

    /**
     * The BleCallback becomes the command dispatcher's listener. It is separate from the
     * DeviceListener below, which the core receives directly.
     */
    public void setBleCallback(BleCallback callback) {
        commandChannel.setListener(callback);
    }

    public void setScanListener(ScanListener scanListener) {
        core.setScanListener(scanListener);
    }

    public void setConnectListener(ConnectListener connectListener) {
        core.setConnectListener(connectListener);
    }

    /**
     * Each call builds a new wrapper around the given listener and hands it to the core. The
     * wrapper is installed even when deviceListener is null, so stream and record events still
     * reach the state dispatcher when the app has no listener.
     */
    public void setDeviceListener(DeviceListener deviceListener) {
        // Audio data and stream state also go to the data channel before reaching the listener
        core.setDeviceListener(new DeviceListener() {
            @Override
            public void onStream(NvEasyBleDevice NvEasyBleDevice, byte[] data, int start, int len) {
                // The state dispatcher gets the chunk before the app listener. The same array,
                // start and len go to both, so both read the same slice. If onData throws, the app
                // listener does not receive the chunk.
                dataChannel.onData(NvEasyBleDevice, data, start, len);
                if (deviceListener != null) {
                    deviceListener.onStream(NvEasyBleDevice, data, start, len);
                }
            }

            @Override
            public void onRecord(NvEasyBleDevice NvEasyBleDevice, int stateCode, int channelId, int streamId, int rate, int channels, int sampleSize) {
                // Only the first two ints go to the state dispatcher. For example, onRecord(d, 2,
                // 5, 9, 16000, 1, 16) calls onConnectionChanged(d, 2, 5), then passes all six
                // values to the app listener.
                dataChannel.onConnectionChanged(NvEasyBleDevice, stateCode, channelId);
                if (deviceListener != null) {
                    deviceListener.onRecord(NvEasyBleDevice, stateCode, channelId, streamId, rate, channels, sampleSize);
                }
            }

            @Override
            public void onRecordWithSN(NvEasyBleDevice NvEasyBleDevice, int model, int wavScene, int codecType, int channelCount, int wakeupChannels, int sampleRate, int sampleSizeInBits, String version) {
                // Here model and wavScene fill the same two slots that onRecord fills with
                // stateCode and channelId. So onRecordWithSN(d, 3, 1, ...) calls
                // onConnectionChanged(d, 3, 1) before the app listener runs.
                dataChannel.onConnectionChanged(NvEasyBleDevice, model, wavScene);
                if (deviceListener != null) {
                    deviceListener.onRecordWithSN(NvEasyBleDevice, model, wavScene, codecType, channelCount, wakeupChannels, sampleRate, sampleSizeInBits, version);
                }
            }

            // From this callback on, the wrapper only forwards to the app listener and drops the
            // event when there is none. The state dispatcher does not see these events.
            @Override
            public void onBluetoothName(NvEasyBleDevice NvEasyBleDevice, boolean isRecord, String recordScene) {
                if (deviceListener != null) {
                    deviceListener.onBluetoothName(NvEasyBleDevice, isRecord, recordScene);
                }
            }

            @Override
            public void onANC(NvEasyBleDevice NvEasyBleDevice, int battery) {
                if (deviceListener != null) {
                    deviceListener.onANC(NvEasyBleDevice, battery);
                }
            }

            @Override
            public void onUnbound(NvEasyBleDevice NvEasyBleDevice, boolean charging) {
                if (deviceListener != null) {
                    deviceListener.onUnbound(NvEasyBleDevice, charging);
                }
            }

            @Override
            public void onUpdateBattery(NvEasyBleDevice NvEasyBleDevice, int language, int volume, int iotConfig) {
                if (deviceListener != null) {
                    deviceListener.onUpdateBattery(NvEasyBleDevice, language, volume, iotConfig);
                }
            }

            @Override
            public void onFactory(NvEasyBleDevice NvEasyBleDevice, boolean isStart) {
                if (deviceListener != null) {
                    deviceListener.onFactory(NvEasyBleDevice, isStart);
                }
            }

            @Override
            public void onBleName(NvEasyBleDevice NvEasyBleDevice, boolean state, String volume) {
                if (deviceListener != null) {
                    deviceListener.onBleName(NvEasyBleDevice, state, volume);
                }
            }

            @Override
            public void onEQ(NvEasyBleDevice NvEasyBleDevice, int state) {
                if (deviceListener != null) {
                    deviceListener.onEQ(NvEasyBleDevice, state);
                }
            }

            @Override
            public void onPlay(NvEasyBleDevice NvEasyBleDevice, int screenBrightness) {
                if (deviceListener != null) {
                    deviceListener.onPlay(NvEasyBleDevice, screenBrightness);
                }
            }

            // Forwarded as-is; the controller keeps no readiness state of its own for the device.
            @Override
            public void onBlePrepared(NvEasyBleDevice NvEasyBleDevice) {
                if (deviceListener != null) {
                    deviceListener.onBlePrepared(NvEasyBleDevice);
                }
            }

            @Override
            public void onButton(NvEasyBleDevice NvEasyBleDevice, int thinkingStep, int faceDirection) {
                if (deviceListener != null) {
                    deviceListener.onButton(NvEasyBleDevice, thinkingStep, faceDirection);
                }
            }

            @Override
            public void onChargeStatus(NvEasyBleDevice NvEasyBleDevice, int wifiStatus, int netMode, int signalValue, int lastError) {
                if (deviceListener != null) {
                    deviceListener.onChargeStatus(NvEasyBleDevice, wifiStatus, netMode, signalValue, lastError);
                }
            }

            @Override
            public void onSetVolume(NvEasyBleDevice NvEasyBleDevice, int battery) {
                if (deviceListener != null) {
                    deviceListener.onSetVolume(NvEasyBleDevice, battery);
                }
            }

            @Override
            public void onQueryVersion(NvEasyBleDevice NvEasyBleDevice, String sn, String authCode) {
                if (deviceListener != null) {
                    deviceListener.onQueryVersion(NvEasyBleDevice, sn, authCode);
                }
            }

            @Override
            public void onPair(NvEasyBleDevice NvEasyBleDevice, boolean back) {
                if (deviceListener != null) {
                    deviceListener.onPair(NvEasyBleDevice, back);
                }
            }

            @Override
            public void onSwitch(NvEasyBleDevice NvEasyBleDevice, int percent) {
                if (deviceListener != null) {
                    deviceListener.onSwitch(NvEasyBleDevice, percent);
                }
            }

            @Override
            public void onUnpair(NvEasyBleDevice NvEasyBleDevice, boolean conflict) {
                if (deviceListener != null) {
                    deviceListener.onUnpair(NvEasyBleDevice, conflict);
                }
            }

            @Override
            public void onCustom(NvEasyBleDevice NvEasyBleDevice, String fileType, String filePath) {
                if (deviceListener != null) {
                    // Null strings are passed on as empty ones
                    deviceListener.onCustom(NvEasyBleDevice, fileType == null ? "" : fileType, filePath == null ? "" : filePath);
                }
            }

            // downloadUrl is passed through unchanged, even when null, unlike the two strings in
            // onCustom.
            @Override
            public void onRecordMark(NvEasyBleDevice NvEasyBleDevice, int versionNum, int size, String downloadUrl, int reserved1, int reserved2, int reserved3) {
                if (deviceListener != null) {
                    deviceListener.onRecordMark(NvEasyBleDevice, versionNum, size, downloadUrl, reserved1, reserved2, reserved3);
                }
            }

            @Override
            public void onOffTime(NvEasyBleDevice NvEasyBleDevice, boolean allowed, int seconds) {
                if (deviceListener != null) {
                    deviceListener.onOffTime(NvEasyBleDevice, allowed, seconds);
                }
            }

            // Failures go only to the app listener; the wrapper does not tell the state dispatcher
            // about them.
            @Override
            public void onBleFailed(NvEasyBleDevice NvEasyBleDevice, ErrorType errorType) {
                if (deviceListener != null) {
                    deviceListener.onBleFailed(NvEasyBleDevice, errorType);
                }
            }

            @Override
            public void onDeviceRecord(NvEasyBleDevice NvEasyBleDevice, int uploadVersion, int downloadVersion, int maxFileNum) {
                if (deviceListener != null) {
                    deviceListener.onDeviceRecord(NvEasyBleDevice, uploadVersion, downloadVersion, maxFileNum);
                }
            }

            @Override
            public void onCommandFailed(NvEasyBleDevice NvEasyBleDevice, String deviceName) {
                if (deviceListener != null) {
                    deviceListener.onCommandFailed(NvEasyBleDevice, deviceName);
                }
            }

            @Override
            public void onBound(NvEasyBleDevice NvEasyBleDevice, boolean status, boolean success) {
                if (deviceListener != null) {
                    deviceListener.onBound(NvEasyBleDevice, status, success);
                }
            }

            // Both longs are forwarded without any range check.
            @Override
            public void onFormatStorage(NvEasyBleDevice NvEasyBleDevice, boolean startOrChange, long curTime, long timeLimit) {
                if (deviceListener != null) {
                    deviceListener.onFormatStorage(NvEasyBleDevice, startOrChange, curTime, timeLimit);
                }
            }

            @Override
            public void onCall(NvEasyBleDevice NvEasyBleDevice, int size, String missList) {
                if (deviceListener != null) {
                    deviceListener.onCall(NvEasyBleDevice, size, missList);
                }
            }

            // These DeviceListener forms of onReadDeviceInfo, onAuthSN, onMicGain and
            // onDeviceStorage are separate from the InfoListener ones in the constructor. Those go
            // to the command dispatcher; these go only to the app listener.
            @Override
            public void onReadDeviceInfo(NvEasyBleDevice NvEasyBleDevice, String version, String authCode, String sn, String authSign, String domain, String language, String disclaimer) {
                if (deviceListener != null) {
                    deviceListener.onReadDeviceInfo(NvEasyBleDevice, version, authCode, sn, authSign, domain, language, disclaimer);
                }
            }

            @Override
            public void onAuthSN(NvEasyBleDevice NvEasyBleDevice, String login, String password, String access, String reserved) {
                if (deviceListener != null) {
                    deviceListener.onAuthSN(NvEasyBleDevice, login, password, access, reserved);
                }
            }

            @Override
            public void onMicGain(NvEasyBleDevice NvEasyBleDevice, boolean status, int current, int vadGain, int outputGain) {
                if (deviceListener != null) {
                    deviceListener.onMicGain(NvEasyBleDevice, status, current, vadGain, outputGain);
                }
            }

            @Override
            public void onDeviceStorage(NvEasyBleDevice NvEasyBleDevice, long total, long free) {
                if (deviceListener != null) {
                    deviceListener.onDeviceStorage(NvEasyBleDevice, total, free);
                }
            }

            @Override
            public void onEDR(NvEasyBleDevice NvEasyBleDevice, int apLevel, String northName, String southName) {
                if (deviceListener != null) {
                    deviceListener.onEDR(NvEasyBleDevice, apLevel, northName, southName);
                }
            }
        });
    }

    /**
     * Queries are split between parts. This one, and the name, storage, device info, off-time and
     * mic-gain queries, use the command dispatcher. The battery, EDR, switch and version queries
     * go straight to the core.
     */
    public void queryAuthSn(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.queryAuthSn(NvEasyBleDevice);
    }

    /**
     * This only queries the battery through the core.
     */
    public void queryBattery(NvEasyBleDevice NvEasyBleDevice) {
        core.queryBattery(NvEasyBleDevice);
    }

    public void queryBleName(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.queryBleName(NvEasyBleDevice);
    }

    public void queryBluetoothName(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.queryBluetoothName(NvEasyBleDevice);
    }

    public void queryEdr(NvEasyBleDevice NvEasyBleDevice) {
        core.queryEdr(NvEasyBleDevice);
    }

    public void queryDeviceStorage(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.queryDeviceStorage(NvEasyBleDevice);
    }

    /**
     * This sends the factory reset command through the command channel.
     */
    public void factoryReset(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.factoryReset(NvEasyBleDevice);
    }

    /**
     * This only reads device info.
     */
    public void readDeviceInfo(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.readDeviceInfo(NvEasyBleDevice);
    }

    public void queryOffTime(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.queryOffTime(NvEasyBleDevice);
    }

    public void queryMicGain(NvEasyBleDevice NvEasyBleDevice, int mode) {
        // mode is passed on without a check.
        commandChannel.queryMicGain(NvEasyBleDevice, mode);
    }

    public void querySwitch(NvEasyBleDevice NvEasyBleDevice) {
        core.querySwitch(NvEasyBleDevice);
    }

    /**
     * This issues the storage format command.
     */
    public void formatDeviceStorage(NvEasyBleDevice NvEasyBleDevice) {
        commandChannel.formatDeviceStorage(NvEasyBleDevice);
    }

    public void queryVersion(NvEasyBleDevice NvEasyBleDevice) {
        core.queryVersion(NvEasyBleDevice);
    }

    /**
     * Switches the AI mode through the core.
     */
    public void switchAiMode(NvEasyBleDevice NvEasyBleDevice, int mode) {
        // mode is handed to the core unchecked, like the mic-gain mode above.
        core.switchAiMode(NvEasyBleDevice, mode);
    }

    /**
     * Initializes the core with the given app key.
     */
    public void initialize(String appKey) {
        core.initialize(appKey);
    }

    /**
     * setBleName and setBluetoothName below call separate command dispatcher methods, matching the
     * two separate name queries above.
     */
    public void setBleName(NvEasyBleDevice NvEasyBleDevice, String text) {
        commandChannel.setBleName(NvEasyBleDevice, text);
    }

    public void unbindDevice(NvEasyBleDevice NvEasyBleDevice, boolean keep, boolean unbind) {
        // keep and unbind go on in this order. setWifiOptions below takes the same pair but sends
        // it to the file dispatcher's switchWifi instead.
        commandChannel.unbindDevice(NvEasyBleDevice, keep, unbind);
    }

    public void bindDevice(NvEasyBleDevice NvEasyBleDevice, boolean keep) {
        commandChannel.bindDevice(NvEasyBleDevice, keep);
    }

    public void markRecord(NvEasyBleDevice NvEasyBleDevice) {
        // Marking a record uses the state dispatcher, the same part that handles the start and
        // stop calls below, not the command dispatcher.
        dataChannel.markRecord(NvEasyBleDevice);
    }

    public void setBluetoothName(NvEasyBleDevice NvEasyBleDevice, String name) {
        commandChannel.setBluetoothName(NvEasyBleDevice, name);
    }

    public void setMicGain(NvEasyBleDevice NvEasyBleDevice, int gain, int volume, int mode) {
        commandChannel.setMicGain(NvEasyBleDevice, gain, volume, mode);
    }

    /**
     * Sets the off time.
     */
    public void setOffTime(NvEasyBleDevice NvEasyBleDevice, int seconds) {
        commandChannel.setOffTime(NvEasyBleDevice, seconds);
    }

    /**
     * Deletes a record file through the file dispatcher.
     */
    public void deleteRecordFile(NvEasyBleDevice NvEasyBleDevice, int sn, String fileName) {
        networkLink.deleteRecordFile(NvEasyBleDevice, sn, fileName);
    }

    public String getAppKey() {
        return core.getAppKey();
    }

    public void setWifiEnabled(boolean enabled) {
        // setWifiEnabled and isWifiConnected both work through the file dispatcher's enabled
        // state. isWifiConnected returns its isEnabled result directly.
        networkLink.setEnabled(enabled);
    }

    public boolean isWifiConnected() {
        return networkLink.isEnabled();
    }

    /**
     * Returns the file dispatcher's reconnectWifi result.
     */
    public boolean reconnectWifi(NvEasyBleDevice NvEasyBleDevice) {
        return networkLink.reconnectWifi(NvEasyBleDevice);
    }

    /**
     * The getters return the same final objects as the public fields.
     */
    public BleDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public BleCommandDispatcher getCommandChannel() {
        return commandChannel;
    }

    public OtaUpdater getOtaUpdater() {
        return otaUpdater;
    }

    public BleStateDispatcher getDataChannel() {
        return dataChannel;
    }

    public BleFileDispatcher getNetworkLink() {
        return networkLink;
    }

    public BleService getCoreManager() {
        return core;
    }

    /**
     * Asks the core for its manager on each call rather than reusing the object fetched in the
     * constructor.
     */
    public NvEasyBleManager getBleManager() {
        return core.getBleManager();
    }

    public boolean connectWifi(NvEasyBleDevice NvEasyBleDevice, Network network, String deviceId, int timeoutMs, String clientId, int qos) {
        // timeoutMs and qos are passed on unchecked, and the returned boolean is the file
        // dispatcher's result.
        return networkLink.connectWifi(NvEasyBleDevice, network, deviceId, timeoutMs, clientId, qos);
    }

    /**
     * This requests the file list from the device.
     */
    public void requestFilesList(NvEasyBleDevice NvEasyBleDevice) {
        networkLink.requestFilesList(NvEasyBleDevice);
    }

    /**
     * Each listener setter targets exactly one part: OTA events to the updater, connection events
     * to the state dispatcher, and file events to the file dispatcher.
     */
    public void setOtaListener(OtaListener listener) {
        otaUpdater.setListener(listener);
    }

    public void setConnectionListener(ConnectionListener listener) {
        dataChannel.setListener(listener);
    }

    public void setFilesListener(FilesListener listener) {
        networkLink.setListener(listener);
    }

    public boolean isChannelReady(NvEasyBleDevice NvEasyBleDevice) {
        // Asks the state dispatcher rather than the core, so for the same device it can answer
        // differently from isConnected.
        return dataChannel.isConnected(NvEasyBleDevice);
    }

    /**
     * Reports whether Bluetooth is enabled.
     */
    public boolean isBluetoothEnabled() {
        return core.isBluetoothEnabled();
    }

    /**
     * Stops the recorder's own recording through the state dispatcher's disconnected mark.
     */
    public void stopRecord(NvEasyBleDevice NvEasyBleDevice) {
        dataChannel.markDisconnected(NvEasyBleDevice);
    }

    /**
     * Starts the recorder's own recording, a meeting or not, through the state dispatcher's
     * connected mark.
     */
    public void startRecord(NvEasyBleDevice NvEasyBleDevice, boolean meeting) {
        dataChannel.markConnected(NvEasyBleDevice, meeting);
    }

    /**
     * Starts the recorder's own recording (a meeting) or stops it.
     */
    public void switchRecording(NvEasyBleDevice NvEasyBleDevice, boolean enable) {
        // true always starts a meeting recording; for example, switchRecording(d, true) calls
        // markConnected(d, true). A non-meeting recording can only be started through startRecord.
        if (enable) {
            startRecord(NvEasyBleDevice, true);
        } else {
            stopRecord(NvEasyBleDevice);
        }
    }

    /**
     * Asks the recorder for its recordings, the last one among them.
     */
    public void queryLastRecord(NvEasyBleDevice NvEasyBleDevice) {
        // This is the same call requestFilesList makes. This method does not pick out the last
        // record itself.
        networkLink.requestFilesList(NvEasyBleDevice);
    }

    public void uploadFile(NvEasyBleDevice NvEasyBleDevice, File file, boolean flag) {
        // Hands the file to the OTA updater's startUpdate, not to the file dispatcher, and passes
        // the flag on unchanged.
        otaUpdater.startUpdate(NvEasyBleDevice, file, flag);
    }

    public void downloadFiles(NvEasyBleDevice NvEasyBleDevice, List<NvEasyDownloadFile> list, boolean flag) {
        // Both download methods and stopDownload go to the file dispatcher. downloadRecordFiles
        // takes one extra flag, passed on in order after the first.
        networkLink.downloadFiles(NvEasyBleDevice, list, flag);
    }

    public void downloadRecordFiles(NvEasyBleDevice NvEasyBleDevice, List<NvEasyDownloadFile> list, boolean flag, boolean flag2) {
        networkLink.downloadRecordFiles(NvEasyBleDevice, list, flag, flag2);
    }

    public void stopDownload(NvEasyBleDevice NvEasyBleDevice) {
        networkLink.stopDownload(NvEasyBleDevice);
    }

    public void setWifiOptions(NvEasyBleDevice NvEasyBleDevice, boolean keep, boolean unbind) {
        networkLink.switchWifi(NvEasyBleDevice, keep, unbind);
    }

    public boolean playOpus(NvEasyBleDevice NvEasyBleDevice, byte[] data, int off, int len) {
        // Returns the core's playOpus result for the len bytes of data starting at off.
        return core.playOpus(NvEasyBleDevice, data, off, len);
    }
}
