package com.torsazo.ticdevice.model

/**
 * 4G 模块固件升级进度
 */
data class Module4GOtaProgress(
    val progress: Int,
    val status: String? = null
)
