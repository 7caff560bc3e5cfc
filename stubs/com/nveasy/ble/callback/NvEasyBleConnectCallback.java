// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.exception.BleException;

public interface NvEasyBleConnectCallback {

    void onStartConnect(NvEasyBleDevice device);

    void onConnectFail(NvEasyBleDevice device, BleException exception);

    void onConnectSuccess(NvEasyBleDevice device, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActive, NvEasyBleDevice device, BluetoothGatt gatt, int status);
}
