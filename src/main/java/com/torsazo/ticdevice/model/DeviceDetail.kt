package com.torsazo.ticdevice.model

/**
 * 设备详细信息（设备应答的键值）
 */
data class DeviceDetail(
    val values: Map<String, String>
)
