package com.torsazo.ticdevice.callback

/**
 * 心率数据
 */
data class HeartRateData(
    val timestamp: Long,
    val heartRate: Int
)
