/*
 * One alarm: id, hour and minute, on/off flag, repeat-day value.
 */
package com.torsazo.ticdevice.callback

data class Alarm(
    val id: Int,
    val hour: Int,
    val minute: Int,
    val enabled: Boolean = true,
    val repeatDays: Int = 0
)
