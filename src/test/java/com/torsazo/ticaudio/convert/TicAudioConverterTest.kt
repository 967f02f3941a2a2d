/*
 * Checks how TicAudioConverter turns AVO and pods Opus recordings into WAV, and the result codes
 * it gives: 0 with the output path on success, -1 for a missing input and -3 when the WAV can't be
 * written. Each conversion reports through a callback that convert waits on for up to 30 seconds.
 * assertWav checks the 44-byte header and returns the PCM after it. The last test checks the SDK's
 * Opus decoder against concentus.
 */
package com.torsazo.ticaudio.convert

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.AudioTestData.leU16
import com.torsazo.ticaudio.AudioTestData.leU32
import com.torsazo.ticaudio.codec.OpusDecode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TicAudioConverterTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds one instance per test method, so each test gets its own converter, which
     * tearDown shuts down.
     */
    private val converter = TicAudioConverter()

    @After fun tearDown() = converter.shutdown()

    private fun convert(run: ((ConvertResult) -> Unit) -> Unit): ConvertResult {
        val done = CompletableFuture<ConvertResult>()
        run { done.complete(it) }
        return done.get(30, TimeUnit.SECONDS)
    }

    /** Checks a 16 kHz mono 16-bit WAV with [samples] samples and returns its PCM. */
    private fun assertWav(file: File, samples: Int): ByteArray {
        val b = file.readBytes()
        assertEquals("RIFF", String(b, 0, 4))
        assertEquals("WAVE", String(b, 8, 4))
        // Offset 22 holds the channel count, 24 the sample rate, 34 the bits per sample and 40 the
        // data size in bytes.
        assertEquals(1, leU16(b, 22))
        assertEquals(16000, leU32(b, 24))
        assertEquals(16, leU16(b, 34))
        assertEquals("data", String(b, 36, 4))
        assertEquals(samples * 2, leU32(b, 40))
        assertEquals(44 + samples * 2, b.size)
        return b.copyOfRange(44, b.size)
    }

    @Test
    fun convertAvo2WavDecodesEvery160BytePacket() {
        val avo = AudioTestData.writeFile(tmp.root, "rec.avo", AudioTestData.avoPackets(25))
        val wav = File(tmp.root, "out/rec.wav")
        val result = convert { converter.convertAvo2Wav(avo.path, wav.path, it) }
        assertEquals(0, result.code)
        assertEquals(wav.path, result.outPath)
        // 25 packets of 320 samples each make 8000 samples.
        val pcm = assertWav(wav, 25 * 320)
        // The tone comes back: the second half carries real signal, not silence.
        val loud = (pcm.size / 2 until pcm.size step 2).count { abs(AudioTestData.leU16(pcm, it).toShort().toInt()) > 1000 }
        // The count covers the second half's 4000 samples that exceed 1000 in magnitude.
        assertTrue("decoded audio is silent", loud > 1000)
        // The temporary PCM beside it is gone.
        assertEquals(listOf("rec.wav"), wav.parentFile!!.list()!!.toList())
    }

    @Test
    fun convertPodsOpus2WavDecodesEvery80BytePacket() {
        // A partial packet at the end (a recording cut short) adds nothing.
        val opus = AudioTestData.writeFile(tmp.root, "rec.opus", AudioTestData.podsOpusPackets(30) + ByteArray(30))
        val wav = File(tmp.root, "rec.wav")
        assertEquals(0, convert { converter.convertPodsOpus2Wav(opus.path, wav.path, it) }.code)
        // 30 whole packets give 9600 samples; the 30 trailing bytes add none.
        assertWav(wav, 30 * 320)
    }

    @Test
    fun failedWavWriteAnswersMinusThreeAndLeavesNoPcm() {
        val avo = AudioTestData.writeFile(tmp.root, "rec.avo", AudioTestData.avoPackets(5))
        // A folder that holds a file stands where the WAV should go.
        val wav = File(tmp.root, "rec.wav").apply { mkdirs(); File(this, "keep").writeText("") }
        // A WAV that can't be written gives -3.
        assertEquals(-3, convert { converter.convertAvo2Wav(avo.path, wav.path, it) }.code)
        // Only the input and the blocking folder remain, so no intermediate PCM is left behind.
        assertEquals(listOf("rec.avo", "rec.wav"), tmp.root.list()!!.sorted())
    }

    @Test
    fun missingInputAnswersMinusOne() {
        val result = convert { converter.convertAvo2Wav(File(tmp.root, "none.avo").path, File(tmp.root, "x.wav").path, it) }
        assertEquals(-1, result.code)
    }

    @Test
    fun opusDecodeGivesOneFrameOfSamplesPerPacket() {
        val packets = AudioTestData.podsOpusPackets(3)
        // The default is mono: 320 samples per 80-byte packet.
        val decoder = com.torsazo.ticaudio.TicAudioSDK.createOpusDecoder()
        try {
            for (i in 0 until 3) {
                assertEquals(320, decoder.decode(packets.copyOfRange(i * 80, i * 80 + 80)).size)
            }
            // A packet that is not Opus decodes to nothing rather than failing.
            assertEquals(0, decoder.decode(ByteArray(80) { 0xFF.toByte() }).size)
        } finally {
            decoder.destroy()
        }
        // Stereo: both channels' samples, interleaved.
        val stereo = AudioTestData.avoPackets(1)
        // The reference is concentus decoding the 160 bytes as stereo, 320 samples per channel,
        // into 640 interleaved shorts.
        val expected = ShortArray(640).also { io.github.jaredmdobson.concentus.OpusDecoder(16000, 2).decode(stereo, 0, 160, it, 0, 320, false) }
        val stereoDecoder = com.torsazo.ticaudio.TicAudioSDK.createOpusDecoder(2)
        assertArrayEquals(expected, stereoDecoder.decode(stereo))
        stereoDecoder.destroy()
    }
}
