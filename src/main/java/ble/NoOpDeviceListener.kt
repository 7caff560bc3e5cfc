package ble

import com.nveasy.ble.data.NvEasyBleDevice

import callback.ConnectionListener

/**
 * Empty handlers for both callbacks; BleManager installs it as the task listener.
 */
class NoOpDeviceListener : ConnectionListener {
    override fun a(device: NvEasyBleDevice, z: Boolean, z1: Boolean) {
    }

    override fun b(device: NvEasyBleDevice, data: ByteArray, i: Int, i1: Int) {
    }
}
