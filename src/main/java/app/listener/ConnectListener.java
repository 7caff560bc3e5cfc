/*
 * Callbacks for one connect attempt: its start, then failure with the SDK's BleException, success
 * with the BluetoothGatt and status, or a later disconnect.
 */
package app.listener;

import android.bluetooth.BluetoothGatt;

import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.exception.BleException;

/**
 * Link events of a connect call.
 */
public interface ConnectListener {

    void onStartConnect(NvEasyBleDevice device);

    void onConnectFail(NvEasyBleDevice device, BleException exception);

    void onConnectSuccess(NvEasyBleDevice device, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActive, NvEasyBleDevice device, BluetoothGatt gatt, int status);
}
