/*
 * Four callbacks of one firmware update: ready, failed with the SDK's OTAException, progress with
 * the kind of file being sent, and done.
 */
package app.listener;

import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.exception.OTAException;

/**
 * Firmware update events, each tagged with the device being updated.
 */
public interface OtaListener {

    void onPrepared(NvEasyBleDevice device);

    void onFail(NvEasyBleDevice device, OTAException exception);

    void onProgress(NvEasyBleDevice device, int progress, int fileType);

    void onSuccess(NvEasyBleDevice device);
}
