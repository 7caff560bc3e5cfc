// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
