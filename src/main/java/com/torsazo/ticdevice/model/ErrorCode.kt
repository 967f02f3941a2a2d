/*
 * Defines the public error codes, each with a fixed number grouped by area: 1xxx Bluetooth and
 * permissions, 2xxx scanning and connection, 3xxx characteristics and BLE, 4xxx recording, 5xxx
 * files, 6xxx OTA, 7xxx Wi-Fi, 8xxx operation timeout and 9xxx general SDK errors. Declaration
 * order does not follow the numbers.
 */
package com.torsazo.ticdevice.model

/**
 * 错误码定义
 * 对外API使用的错误码枚举
 */
enum class ErrorCode(val value: Int) {
    UNKNOWN(0),
    BLUETOOTH_DISABLED(1001),
    BLUETOOTH_PERMISSION_DENIED(1002),
    LOCATION_PERMISSION_DENIED(1003),
    SCAN_FAILED(2001),
    CONNECTION_FAILED(2002),
    CONNECTION_TIMEOUT(2003),
    DEVICE_NOT_CONNECTED(2004),
    DEVICE_DISCONNECTED(2005),
    SERVICE_DISCOVERY_FAILED(2006),
    WRITE_CHARACTERISTIC_FAILED(3001),
    READ_CHARACTERISTIC_FAILED(3002),
    RECORD_START_FAILED(4001),
    RECORD_STOP_FAILED(4002),
    DEVICE_RECORDING(4003),
    FILE_NOT_FOUND(5001),
    FILE_DOWNLOAD_FAILED(5002),
    STORAGE_INSUFFICIENT(5003),
    OTA_FAILED(6001),
    OTA_INVALID_FIRMWARE(6002),
    OTA_CANCELLED(6003),
    WIFI_CONFIG_FAILED(7001),
    WIFI_OPEN_FAILED(7002),
    OPERATION_TIMEOUT(8001),
    SDK_NOT_INITIALIZED(9001),
    AUTH_FAILED(9002),
    INVALID_PARAMETER(9003),
    NOT_IMPLEMENTED(9004),
    DELETE_FAILED(9005),
    RECORD_FAILED(4004),
    DEVICE_NOT_FOUND(2007),
    SERVICE_NOT_FOUND(2008),
    CHARACTERISTIC_NOT_FOUND(2009),
    BLE_ERROR(3003),
    COMMAND_FAILED(3004),
    FEATURE_NOT_SUPPORTED(9006),
    NETWORK_ERROR(9007),
    FILE_DOWNLOAD_TIMEOUT(5004),

    // 文件相关错误
    FILE_NOT_EXIST(5005),            // 文件不存在
    FILE_TRANSFER_CANCELLED(5006),   // 文件传输被取消
    FILE_LIST_ERROR(5007);           // 文件列表错误

    companion object {
        /**
         * Scans all entries for the number; no two entries share one, and an unlisted number falls
         * back to UNKNOWN, so 5002 gives FILE_DOWNLOAD_FAILED while 1234 gives UNKNOWN.
         */
        fun fromValue(value: Int): ErrorCode {
            return values().find { it.value == value } ?: UNKNOWN
        }
    }
}
