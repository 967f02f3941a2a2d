package com.torsazo.ticdevice.model

/**
 * 网络配置
 */
data class NetworkInfo(
    val enabled: Boolean,
    val operator: String? = null,
    val signal: Int = 0
)
