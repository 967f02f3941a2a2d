/*
 * Holds one sport session; distance and calories default to zero.
 */
package com.torsazo.ticdevice.callback

data class SportData(
    val timestamp: Long,
    val sportType: Int,
    val duration: Int,
    val distance: Int = 0,
    val calories: Int = 0
)
