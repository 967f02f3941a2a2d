/*
 * Holds the four tuning values that DialogVadHelper passes to VadHelper.init; data-class equality
 * lets initialize skip setup when an equal config is passed again.
 */
package com.torsazo.ticaudio.dialog

data class DialogVadConfig(
    val speechWinLen: Int = DEFAULT_SPEECH_WIN_LEN,
    val silenceWinLen: Int = DEFAULT_SILENCE_WIN_LEN,
    val speechThrCeil: Float = DEFAULT_SPEECH_THR_CEIL,
    val speechThrFloor: Float = DEFAULT_SPEECH_THR_FLOOR
) {
    companion object {
        const val DEFAULT_SPEECH_WIN_LEN = 20
        const val DEFAULT_SILENCE_WIN_LEN = 120
        const val DEFAULT_SPEECH_THR_CEIL = 0.6f
        const val DEFAULT_SPEECH_THR_FLOOR = 0.3f
    }
}
