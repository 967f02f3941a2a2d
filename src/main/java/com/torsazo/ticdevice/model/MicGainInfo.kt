package com.torsazo.ticdevice.model

/**
 * 麦克风增益：工况模式与两路麦克风的增益
 */
data class MicGainInfo(
    val mode: Int,
    val mic1Gain: Int,
    val mic2Gain: Int
)
