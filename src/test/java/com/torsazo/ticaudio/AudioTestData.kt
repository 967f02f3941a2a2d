package com.torsazo.ticaudio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusMode
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** Audio made in the tests: a 16 kHz tone, and the device Opus files encoded from it. */
object AudioTestData {
    const val SAMPLE_RATE = 16000
    const val FRAME_SAMPLES = 320

    /** A 440 Hz tone, [frames] 20 ms frames long. */
    fun tone(frames: Int, amplitude: Double = 8000.0): ShortArray =
        ShortArray(frames * FRAME_SAMPLES) { (amplitude * sin(2 * PI * 440 * it / SAMPLE_RATE)).toInt().toShort() }

    /** Old card .avo: 160-byte stereo CELT packets (64 kbps CBR). */
    fun avoPackets(frames: Int): ByteArray = encode(tone(frames), channels = 2, bitrate = 64000, packetBytes = 160)

    /** Pods / new card .opus: 80-byte mono packets (32 kbps CBR). */
    fun podsOpusPackets(frames: Int): ByteArray = encode(tone(frames), channels = 1, bitrate = 32000, packetBytes = 80)

    fun encode(mono: ShortArray, channels: Int, bitrate: Int, packetBytes: Int): ByteArray {
        val encoder = OpusEncoder(SAMPLE_RATE, channels, OpusApplication.OPUS_APPLICATION_AUDIO)
        encoder.bitrate = bitrate
        encoder.useVBR = false
        if (channels == 2) encoder.forceMode = OpusMode.MODE_CELT_ONLY
        val out = ByteArrayOutputStream()
        val packet = ByteArray(packetBytes)
        for (f in 0 until mono.size / FRAME_SAMPLES) {
            val pcm = ShortArray(FRAME_SAMPLES * channels) { mono[f * FRAME_SAMPLES + it / channels] }
            val len = encoder.encode(pcm, 0, FRAME_SAMPLES, packet, 0, packetBytes)
            check(len == packetBytes) { "packet of $len bytes, expected $packetBytes" }
            out.write(packet, 0, len)
        }
        return out.toByteArray()
    }

    fun writeFile(dir: File, name: String, bytes: ByteArray): File = File(dir, name).apply { writeBytes(bytes) }

    fun leU16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
    fun leU32(b: ByteArray, at: Int) = leU16(b, at) or (leU16(b, at + 2) shl 16)
}
