/*
 * Three scan callbacks: whether the scan began, each device as it is found, and the whole list at
 * the end.
 */
package app.listener;

import com.nveasy.ble.data.NvEasyBleDevice;

import java.util.List;

/**
 * Scan events, already filtered to the recorders this app supports.
 */
public interface ScanListener {

    void onScanStarted(boolean success);

    void onScanning(NvEasyBleDevice device);

    void onScanFinished(List<NvEasyBleDevice> devices);
}
