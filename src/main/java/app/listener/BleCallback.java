/*
 * Declares the replies to device commands grouped by the shape of their values rather than by
 * command, so each method's name says what it carries: strings, flags, ints or longs, always after
 * the device they came from.
 */
package app.listener;

import com.nveasy.ble.data.NvEasyBleDevice;

/**
 * Replies to the query and set commands, as BleCommandDispatcher hands them on.
 */
public interface BleCallback {

    /**
     * All seven details arrive as strings, so any number parsing is left to the implementer.
     */
    void onDetails(NvEasyBleDevice device, String type, String role, String leftVad, String rightVad, String auto, String wifi, String mixMode);

    void onInfo(NvEasyBleDevice device, String model, String hwVer, String swVer, String revId);

    void onStatusText(NvEasyBleDevice device, boolean status, String message);

    void onFlagAndInts(NvEasyBleDevice device, boolean flag, int value1, int value2, int value3);

    void onTwoFlags(NvEasyBleDevice device, boolean flag1, boolean flag2);

    void onMixed(NvEasyBleDevice device, int value, int value2, String text, int value3, int value4, int value5);

    void onFlagAndInt(NvEasyBleDevice device, boolean flag, int value);

    void onTwoLongs(NvEasyBleDevice device, long value1, long value2);

    void onFourInts(NvEasyBleDevice device, int value1, int value2, int value3, int value4);

    void onDeviceFlag(NvEasyBleDevice device, boolean flag);

    void onFlagAndLongs(NvEasyBleDevice device, boolean flag, long value1, long value2);

    void onFileName(NvEasyBleDevice device, boolean status, String name);
}
