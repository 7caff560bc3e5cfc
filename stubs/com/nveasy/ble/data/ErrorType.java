// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.data;

public enum ErrorType {
    NOTIFY,
    MTU,
    SDK,
    NOISE_CANCELLATION,
    APP_KEY
}
