package com.torsazo.ticdevice.model

/**
 * WiFi 传输的连接信息（设备热点与其地址）
 */
data class WifiConnectionInfo(
    val ssid: String,
    val password: String,
    val ip: String? = null,
    val port: Int = 0
)
