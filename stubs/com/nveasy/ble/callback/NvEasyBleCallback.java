// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
// The device events of one connection.
package com.nveasy.ble.callback;

import com.nveasy.ble.data.ErrorType;
import com.nveasy.ble.data.NvEasyOpusFormat;

public abstract class NvEasyBleCallback {

    public abstract void onANC(int mode);

    public abstract void onAuthSN(String authSN, String bleMac, String wifiMac, String labelSN);

    public abstract void onBleFailed(ErrorType errorType);

    public abstract void onBleName(boolean success, String name);

    public abstract void onBlePrepared();

    public abstract void onBluetoothName(boolean success, String name);

    public abstract void onBound(boolean bound, boolean success);

    public abstract void onButton(int id, int state);

    public abstract void onCall(int state, String phone);

    public abstract void onChargeStatus(int status, int left, int right, int caseBattery);

    public abstract void onCommandFailed(String command);

    public abstract void onCustom(String key, String value);

    public abstract void onDeviceRecord(int active, int totalCount, int currentIndex);

    /** Free bytes first, then the capacity. */
    public abstract void onDeviceStorage(long freeBytes, long totalBytes);

    public abstract void onEDR(int state, String mac, String name);

    public abstract void onEQ(int mode);

    public abstract void onFactory(boolean success);

    public abstract void onFormatStorage(boolean success, long freeBytes, long totalBytes);

    public abstract void onMicGain(boolean success, int gain, int type, int mode);

    public abstract void onOffTime(boolean success, int value);

    public abstract void onPair(boolean success);

    public abstract void onPlay(int state);

    public abstract void onQueryVersion(String softwareVersion, String hardwareVersion);

    public abstract void onReadDeviceInfo(String role, String leftMac, String rightMac, String caseMac, String authSN, String labelSN, String wifiMac);

    public abstract void onRecord(int active, int totalCount, int totalBytes, int usedBytes, int freeBytes, int recordTime);

    public abstract void onRecordExtended(int active, int recordId, NvEasyOpusFormat opusFormat, int duration, int totalBytes, int usedBytes, String name);

    /** A mark during a recording: status 0 is done, 1 means no recording runs. */
    public abstract void onRecordMark(int status, int sn, String fileName, int index, int offsetSeconds, int source);

    /** The recording that record() started (active 1) or stopped (active 0), by its SN and name. */
    public abstract void onRecordWithSN(int active, int scene, int totalCount, int sampleRate, int channels, int duration, int sn, String name);

    public abstract void onSetVolume(int volume);

    /** Realtime audio: whole Opus frames of frameBytes each, length bytes in all. */
    public abstract void onStream(byte[] data, int frameBytes, int length);

    public abstract void onSwitch(int state);

    public abstract void onUnbound(boolean success);

    public abstract void onUnpair(boolean success);

    public abstract void onUpdateBattery(int left, int right, int status);
}
