// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.exception;

public class FilesReceiverException extends Exception {
    public enum FilesExceptionType {
        WIFI_REQUEST_TIMEOUT, BLE_REQUEST_TIMEOUT, WIFI_OPERATION_TIMEOUT, FILES_LIST_ERROR, WIFI_CONNECT_ERROR
    }

    private final FilesExceptionType type;

    public FilesReceiverException(FilesExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public FilesExceptionType getType() {
        return type;
    }
}
