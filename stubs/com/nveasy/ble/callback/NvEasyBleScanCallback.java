// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.callback;

import com.nveasy.ble.data.NvEasyBleDevice;

import java.util.List;

public interface NvEasyBleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(NvEasyBleDevice device);

    void onScanFinished(List<NvEasyBleDevice> devices);
}
