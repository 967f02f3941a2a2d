package com.torsazo.ticdevice.callback

/**
 * 睡眠数据
 */
data class SleepData(
    val date: Long,
    val totalMinutes: Int,
    val deepMinutes: Int = 0,
    val lightMinutes: Int = 0,
    val remMinutes: Int = 0,
    val awakeMinutes: Int = 0
)
