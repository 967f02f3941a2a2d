package com.torsazo.ticdevice.callback

/**
 * Step count record whose distance and calories default to zero.
 */
data class StepsData(
    val timestamp: Long,
    val steps: Int,
    val distance: Int = 0,
    val calories: Int = 0
)
