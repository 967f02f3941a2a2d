package com.torsazo.ticdevice.callback

/**
 * 表盘信息
 */
data class DialInfo(
    val id: String,
    val name: String,
    val isBuiltIn: Boolean = false,
    val isActive: Boolean = false
)
