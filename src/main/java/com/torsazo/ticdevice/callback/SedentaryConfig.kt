package com.torsazo.ticdevice.callback

/** 久坐提醒配置 */
data class SedentaryConfig(val enabled: Boolean, val startHour: Int = 9, val endHour: Int = 18, val intervalMinutes: Int = 60)
