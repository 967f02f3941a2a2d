package com.torsazo.ticaudio

import de.sciss.jump3r.lowlevel.LameEncoder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat

/** MP3 in the tests: data made with jump3r, and an "audio/mpeg" MediaCodec decoding with JLayer. */
object Mp3TestSupport {

    /** [pcm] (mono, [rate] Hz) as MPEG Layer III at [kbps], CBR. */
    fun encode(pcm: ShortArray, rate: Int = 16000, kbps: Int = 32): ByteArray {
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        val encoder = LameEncoder(format, kbps, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false)
        val input = shortsToLeBytes(pcm)
        val out = ByteArrayOutputStream()
        val mp3 = ByteArray(encoder.mP3BufferSize)
        var at = 0
        while (at < input.size) {
            val n = minOf(encoder.pcmBufferSize, input.size - at)
            out.write(mp3, 0, encoder.encodeBuffer(input, at, n, mp3))
            at += n
        }
        out.write(mp3, 0, encoder.encodeFinish(mp3))
        encoder.close()
        return out.toByteArray()
    }

    /** Registers an "audio/mpeg" decoder: each input buffer's whole frames come out as 16-bit PCM. */
    fun installDecoder() {
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(16 * 1024, 256 * 1024, StreamDecoder()))
    }

    /**
     * Decodes the frames of a byte stream that arrives in pieces; a partial frame waits. One
     * Bitstream reads the whole stream, since Layer III frames draw on earlier frames' bits.
     */
    class StreamDecoder : ShadowMediaCodec.CodecConfig.Codec {
        private val feed = java.util.ArrayDeque<Byte>()
        private val pending = ByteArrayOutputStream()
        private var decoder = Decoder()
        private var stream = newStream()

        private fun newStream() = Bitstream(object : java.io.InputStream() {
            override fun read(): Int = feed.pollFirst()?.toInt()?.and(0xFF) ?: -1
        })

        override fun onConfigured(format: android.media.MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            feed.clear()
            pending.reset()
            decoder = Decoder()
            stream = newStream()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            pending.write(ByteArray(input.remaining()).also { input.get(it) })
            val data = pending.toByteArray()
            var pos = 0
            output.order(ByteOrder.LITTLE_ENDIAN)
            while (true) {
                val size = frameSize(data, pos)
                if (size <= 0 || pos + size > data.size) break
                for (i in pos until pos + size) feed.addLast(data[i])
                val header = stream.readFrame() ?: break
                val samples = decoder.decodeFrame(header, stream) as SampleBuffer
                stream.closeFrame()
                for (i in 0 until samples.bufferLength) output.putShort(samples.buffer[i])
                pos += size
            }
            pending.reset()
            pending.write(data, pos, data.size - pos)
        }
    }

    /** The length of the Layer III frame at [pos], or 0 when no frame header is there. */
    fun frameSize(b: ByteArray, pos: Int): Int {
        if (pos + 4 > b.size || b[pos].toInt() and 0xFF != 0xFF || b[pos + 1].toInt() and 0xE0 != 0xE0) return 0
        val version = (b[pos + 1].toInt() shr 3) and 3 // 3 = MPEG-1
        val bitrateIndex = (b[pos + 2].toInt() shr 4) and 15
        val rateIndex = (b[pos + 2].toInt() shr 2) and 3
        val padding = (b[pos + 2].toInt() shr 1) and 1
        if (bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0
        val mpeg1 = version == 3
        val kbps = (if (mpeg1) intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        else intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))[bitrateIndex]
        val rate = when (version) { 3 -> intArrayOf(44100, 48000, 32000); 2 -> intArrayOf(22050, 24000, 16000); else -> intArrayOf(11025, 12000, 8000) }[rateIndex]
        return (if (mpeg1) 144 else 72) * kbps * 1000 / rate + padding
    }
}
