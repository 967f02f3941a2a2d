package com.torsazo.ticdevice.model

/**
 * 经典蓝牙 (EDR) 状态
 */
data class EdrStatus(
    val connected: Boolean,
    val edrMac: String? = null
)
