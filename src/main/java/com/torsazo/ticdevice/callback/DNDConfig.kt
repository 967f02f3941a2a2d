package com.torsazo.ticdevice.callback

/**
 * 免打扰配置
 */
data class DNDConfig(val enabled: Boolean, val startHour: Int = 22, val startMinute: Int = 0, val endHour: Int = 7, val endMinute: Int = 0)
