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

    /** Bone-conduction .opus: 40-byte mono packets (16 kbps CBR). */
    fun bonePackets(frames: Int): ByteArray = encode(tone(frames), channels = 1, bitrate = 16000, packetBytes = 40)

    /** New card (160-byte) and watch (80-byte) streams: stereo SILK packets. */
    fun silkStereoPackets(frames: Int, packetBytes: Int): ByteArray =
        encode(tone(frames), channels = 2, bitrate = packetBytes * 400, packetBytes = packetBytes, mode = OpusMode.MODE_SILK_ONLY)

    fun encode(mono: ShortArray, channels: Int, bitrate: Int, packetBytes: Int, mode: OpusMode? = null): ByteArray {
        val encoder = OpusEncoder(SAMPLE_RATE, channels, OpusApplication.OPUS_APPLICATION_AUDIO)
        encoder.bitrate = bitrate
        encoder.useVBR = false
        if (mode != null) encoder.forceMode = mode else if (channels == 2) encoder.forceMode = OpusMode.MODE_CELT_ONLY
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

/** Records a player's callbacks; [onPrepared] and [onPlaying] hooks run on the play thread. */
class PlayerEvents(
    private val onPreparedHook: (Int) -> Unit = {},
    private val onPlayingHook: () -> Unit = {},
) : com.torsazo.ticaudio.audio.OnAudioTrackPlayStateChangeListener {
    val events = java.util.concurrent.LinkedBlockingQueue<String>()
    @Volatile var duration = -1

    override fun onPrepared(childCount: Int) { duration = childCount; events.add("prepared"); onPreparedHook(childCount) }
    override fun onPlaying() { events.add("playing"); onPlayingHook() }
    override fun onProgress(status: Boolean, curProcess: Int, totalDuration: Int) {}
    override fun onPlayPaused() { events.add("paused") }
    override fun onPlayComplete() { events.add("complete") }
    override fun onPlayError() { events.add("error") }

    /** Waits for [name]; fails after [timeoutMs]. */
    fun await(name: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            val e = events.poll(left.coerceAtLeast(0), java.util.concurrent.TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no $name event")
            if (e == name) return
        }
    }
}

/** A canonical 44-byte-header WAV of 16-bit mono [pcm] at [rate]. */
fun wavBytes(pcm: ShortArray, rate: Int = AudioTestData.SAMPLE_RATE): ByteArray {
    val b = java.nio.ByteBuffer.allocate(44 + pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { b.putShort(it) }
    return b.array()
}

fun shortsToLeBytes(pcm: ShortArray): ByteArray =
    java.nio.ByteBuffer.allocate(pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply { pcm.forEach { putShort(it) } }.array()

/** What OpusDecode gives for [packets] of [packetBytes] each, as little-endian PCM. */
fun decodedPcm(packets: ByteArray, packetBytes: Int): ByteArray {
    val d = com.torsazo.ticaudio.codec.OpusDecode.newDecode()
    val out = java.io.ByteArrayOutputStream()
    for (i in 0 until packets.size / packetBytes) out.write(shortsToLeBytes(d.decode(packets.copyOfRange(i * packetBytes, (i + 1) * packetBytes))))
    d.destroy()
    return out.toByteArray()
}
