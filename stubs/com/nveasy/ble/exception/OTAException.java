// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.exception;

public class OTAException extends Exception {
    public OTAException(String message) {
        super(message);
    }
}
