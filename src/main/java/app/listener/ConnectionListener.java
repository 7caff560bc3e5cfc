/*
 * Two callbacks: one for connection and bond changes together, one for received bytes with two int
 * sizes beside the array.
 */
package app.listener;

import com.nveasy.ble.data.NvEasyBleDevice;

/**
 * Connection and bond state changes, and data from devices marked connected.
 */
public interface ConnectionListener {

    void onConnectionStateChanged(NvEasyBleDevice device, boolean connected, boolean bonded);

    void onDataReceived(NvEasyBleDevice device, byte[] data, int width, int length);
}
