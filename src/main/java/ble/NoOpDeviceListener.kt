/*
 * Implements ConnectionListener with empty callbacks; BleManager registers it so connection-state
 * changes and raw data are dropped.
 */
package ble

import com.nveasy.ble.data.NvEasyBleDevice

import app.listener.ConnectionListener

class NoOpDeviceListener : ConnectionListener {
    override fun onConnectionStateChanged(device: NvEasyBleDevice, connected: Boolean, bonded: Boolean) {
    }

    override fun onDataReceived(device: NvEasyBleDevice, data: ByteArray, width: Int, length: Int) {
    }
}
