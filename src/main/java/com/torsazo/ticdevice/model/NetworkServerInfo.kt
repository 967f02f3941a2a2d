package com.torsazo.ticdevice.model

/**
 * 设备上报服务器的配置
 */
data class NetworkServerInfo(
    val serverRegion: Int,
    val serverType: Int,
    val url: String,
    val interval: Int = 0
)
