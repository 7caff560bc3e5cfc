/*
 * One wide callback interface in which every method takes the device first, so a single
 * implementation can serve several recorders, and the rest of each signature is that event's
 * values. Identity, storage, battery, recording, call and audio events all come through here.
 * Failures arrive by command name in onCommandFailed and as an SDK ErrorType in onBleFailed.
 */
package app.listener;

import com.nveasy.ble.data.ErrorType;
import com.nveasy.ble.data.NvEasyBleDevice;

/**
 * Every device event of the SDK, tagged with the device it came from.
 */
public interface DeviceListener {

    /**
     * All seven identity values arrive as strings.
     */
    void onReadDeviceInfo(NvEasyBleDevice device, String deviceId, String firmwareVersion, String hardwareVersion, String model, String manufacturer, String appVersion, String bleVersion);

    void onAuthSN(NvEasyBleDevice device, String sn, String model, String firmwareVersion, String hardwareVersion);

    void onBleName(NvEasyBleDevice device, boolean success, String name);

    void onMicGain(NvEasyBleDevice device, boolean enabled, int micGain, int audioGain, int playGain);

    void onBound(NvEasyBleDevice device, boolean bound, boolean success);

    void onRecordMark(NvEasyBleDevice device, int recordId, int markId, String timestamp, int category, int channel, int severity);

    void onOffTime(NvEasyBleDevice device, boolean success, int delay);

    /**
     * Sizes here and in onFormatStorage are longs, while onRecord and onRecordWithSN carry their
     * byte counts as ints.
     */
    void onDeviceStorage(NvEasyBleDevice device, long totalBytes, long freeBytes);

    void onChargeStatus(NvEasyBleDevice device, int status, int battery, int voltage, int temperature);

    void onUnbound(NvEasyBleDevice device, boolean success);

    void onFormatStorage(NvEasyBleDevice device, boolean success, long totalBytes, long freeBytes);

    void onBluetoothName(NvEasyBleDevice device, boolean success, String name);

    void onFactory(NvEasyBleDevice device, boolean success);

    /**
     * The bytes come as an array with an offset and a length, not as a slice of their own.
     */
    void onStream(NvEasyBleDevice device, byte[] data, int offset, int length);

    void onPair(NvEasyBleDevice device, boolean success);

    void onRecord(NvEasyBleDevice device, int active, int totalCount, int totalBytes, int usedBytes, int freeBytes, int recordTime);

    void onANC(NvEasyBleDevice device, int mode);

    void onCommandFailed(NvEasyBleDevice device, String command);

    void onCall(NvEasyBleDevice device, int state, String phone);

    void onQueryVersion(NvEasyBleDevice device, String firmwareVersion, String hardwareVersion);

    void onBleFailed(NvEasyBleDevice device, ErrorType errorType);

    void onDeviceRecord(NvEasyBleDevice device, int active, int totalCount, int currentIndex);

    /**
     * Carries the most values of any event here; only the last, name, is a string.
     */
    void onRecordWithSN(NvEasyBleDevice device, int active, int recordId, int totalCount, int sampleRate, int channels, int duration, int totalBytes, String name);

    void onUpdateBattery(NvEasyBleDevice device, int left, int right, int status);

    void onEQ(NvEasyBleDevice device, int mode);

    void onEDR(NvEasyBleDevice device, int state, String name, String phone);

    void onCustom(NvEasyBleDevice device, String key, String value);

    void onSwitch(NvEasyBleDevice device, int state);

    void onBlePrepared(NvEasyBleDevice device);

    void onPlay(NvEasyBleDevice device, int state);

    void onUnpair(NvEasyBleDevice device, boolean success);

    void onButton(NvEasyBleDevice device, int id, int state);

    void onSetVolume(NvEasyBleDevice device, int volume);
}
