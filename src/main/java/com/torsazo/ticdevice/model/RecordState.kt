/*
 * Enum of recording states, with no data or behaviour attached.
 */
package com.torsazo.ticdevice.model

/**
 * 录音状态
 */
enum class RecordState {
    IDLE,
    RECORDING,
    PAUSED,
    STOPPED
}
