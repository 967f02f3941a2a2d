/*
 * Lists the audio sources RealtimeAudioProcessor accepts, giving each the byte length of one
 * encoded frame and the start-of-frame alignment it needs.
 */
package com.torsazo.ticaudio.realtime

enum class AudioDeviceType {
    CARD, NEWCARD, TICPODS, WATCH;

    fun isStereo(): Boolean = false

    val frameSize: Int
        get() = when (this) {
            CARD, NEWCARD -> 160
            TICPODS, WATCH -> 80
        }

    fun needsFrameHeaderAlignment(): Boolean = this == CARD
    fun needsOpusTocAlignment(): Boolean = this == WATCH || this == NEWCARD
}
