package com.torsazo.ticdevice.model

/**
 * 网络状态
 */
data class NetworkState(
    val connected: Boolean,
    val type: String? = null
)
