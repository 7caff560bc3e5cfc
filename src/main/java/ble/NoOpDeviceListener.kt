package ble

import com.nveasy.ble.data.NvEasyBleDevice

import app.listener.ConnectionListener

/**
 * Empty handlers for both callbacks; BleManager installs it as the task listener.
 */
class NoOpDeviceListener : ConnectionListener {
    override fun onConnectionStateChanged(device: NvEasyBleDevice, z: Boolean, z1: Boolean) {
    }

    override fun onDataReceived(device: NvEasyBleDevice, data: ByteArray, i: Int, i1: Int) {
    }
}
