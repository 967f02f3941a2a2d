package com.torsazo.ticdevice.model

/**
 * 电池电量信息
 */
data class BatteryInfo(
    val leftLevel: Int,      // 左Pad电量
    val rightLevel: Int,     // 右Pad电量
    val caseLevel: Int,      // 充电仓电量
    val isCharging: Boolean = false  // 是否正在充电
) {
    /**
     * 获取主设备电量（取左右Pad中较高的值）
     */
    fun getMainLevel(): Int = maxOf(leftLevel, rightLevel)
}
