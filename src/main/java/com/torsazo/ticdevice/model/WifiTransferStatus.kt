/*
 * Enum of Wi-Fi transfer link states: off, connecting, connected or failed.
 */
package com.torsazo.ticdevice.model

/**
 * WiFi 传输状态
 */
enum class WifiTransferStatus {
    OFF,
    CONNECTING,
    CONNECTED,
    FAILED
}
