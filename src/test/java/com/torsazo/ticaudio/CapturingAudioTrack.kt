/*
 * Replaces Robolectric's AudioTrack shadow so tests can read back every PCM byte the player
 * writes, whatever form of write it uses. Short, byte and ByteBuffer writes all append to one
 * shared buffer in the companion, in little-endian order, and report their full count as written.
 * The buffer and lastSpeed are static, so reset() must run between tests; awaitWritten polls until
 * enough bytes have arrived.
 */
package com.torsazo.ticaudio

import android.media.AudioTrack
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

/**
 * Robolectric's AudioTrack, which also keeps what is written as shorts (the stock shadow keeps
 * byte-array writes only) and the last playback speed: all PCM written reaches [written], little-endian.
 */
@Implements(AudioTrack::class)
class CapturingAudioTrack : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        // Low byte first: 0x1234 becomes 0x34 0x12, and -1 becomes 0xFF 0xFF.
        val bytes = ByteArray(sizeInShorts * 2)
        for (i in 0 until sizeInShorts) {
            val s = audioData[offsetInShorts + i].toInt()
            bytes[i * 2] = s.toByte()
            bytes[i * 2 + 1] = (s shr 8).toByte()
        }
        record(bytes, 0, bytes.size)
        // Reports every short as written.
        return sizeInShorts
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        record(audioData, offsetInBytes, sizeInBytes)
        return sizeInBytes
    }

    @Implementation
    override fun native_write_native_bytes(audioData: java.nio.ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteArray(sizeInBytes)
        // duplicate() shares the content but has its own position, so the caller's buffer position
        // is not moved.
        audioData.duplicate().apply { position(positionInBytes) }.get(bytes)
        record(bytes, 0, sizeInBytes)
        return sizeInBytes
    }

    @Implementation
    override fun setPlaybackParams(params: PlaybackParams) {
        super.setPlaybackParams(params)
        lastSpeed = params.speed
    }

    /** A real track always has parameters: normal speed until they are set. */
    @Implementation
    override fun getPlaybackParams(): PlaybackParams = super.getPlaybackParams() ?: PlaybackParams().setSpeed(1f)

    companion object {
        private val sink = ByteArrayOutputStream()
        @Volatile var lastSpeed = 0f

        // Synchronized because the player writes from its own thread while the test reads.
        private fun record(data: ByteArray, offset: Int, size: Int) = synchronized(sink) { sink.write(data, offset, size) }

        fun written(): ByteArray = synchronized(sink) { sink.toByteArray() }

        fun reset() = synchronized(sink) { sink.reset(); lastSpeed = 0f }

        /** Waits until [bytes] have been written, and returns what was. */
        fun awaitWritten(bytes: Int, timeoutMs: Long = 10_000): ByteArray {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                val now = written()
                if (now.size >= bytes) return now
                Thread.sleep(5)
            }
            // On timeout, returns what was written, which may be short, so the caller must check
            // the size.
            return written()
        }
    }
}
