// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.exception;

public class FilesReceiverException extends Exception {

    public enum Type {
        WIFI_CONNECT_ERROR,
        WIFI_OPERATION_TIMEOUT,
        FILES_LIST_ERROR,
        WIFI_REQUEST_TIMEOUT,
        BLE_REQUEST_TIMEOUT,
        FILE_NOT_EXIST
    }

    private final Type type;

    public FilesReceiverException(Type type, String message) {
        super(type + ": " + message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
