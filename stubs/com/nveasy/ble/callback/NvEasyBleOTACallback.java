// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.callback;

import com.nveasy.ble.exception.OTAException;

public interface NvEasyBleOTACallback {

    void onPrepared();

    void onProgress(int progress, int fileType);

    void onSuccess();

    void onFail(OTAException exception);
}
