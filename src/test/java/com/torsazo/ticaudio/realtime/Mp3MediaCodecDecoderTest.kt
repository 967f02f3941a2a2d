package com.torsazo.ticaudio.realtime

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.Mp3TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Mp3MediaCodecDecoderTest {
    @Before fun setUp() = Mp3TestSupport.installDecoder()

    @Test
    fun streamedMp3ComesOutAs16kPcmAfterTheWarmUpFrames() {
        // 2 s of 16 kHz mono at 32 kbps: 144-byte frames of 576 samples.
        val mp3 = Mp3TestSupport.encode(AudioTestData.tone(100))
        val frames = generateSequence(0) { it + Mp3TestSupport.frameSize(mp3, it) }.takeWhile { Mp3TestSupport.frameSize(mp3, it) > 0 && it < mp3.size }.count()
        val decoder = Mp3MediaCodecDecoder()
        val out = LinkedBlockingQueue<Map<String, Any>>()
        assertTrue(decoder.start("s2") { out.add(it) })
        // Garbage before the first frame, then the stream in uneven pieces.
        decoder.feedMp3Data(byteArrayOf(0x12, 0x34, 0x56))
        for (at in mp3.indices step 500) decoder.feedMp3Data(mp3.copyOfRange(at, minOf(at + 500, mp3.size)))
        // Every frame but the three warm-up frames reaches the callback (the last may wait for
        // the header after it).
        var bytes = 0
        while (true) {
            val m = out.poll(if (bytes < (frames - 4) * 1152) 10_000L else 300L, TimeUnit.MILLISECONDS) ?: break
            assertEquals("pcm", m["type"])
            assertEquals("s2", m["sessionId"])
            bytes += (m["pcm"] as ByteArray).size
        }
        assertTrue("$bytes bytes of $frames frames", bytes >= (frames - 4) * 1152 && bytes <= (frames - 3) * 1152)
        decoder.stop()
        decoder.feedMp3Data(mp3)
        assertNull("no pcm after stop", out.poll(300, TimeUnit.MILLISECONDS))
        decoder.destroy()
    }

    @Test
    fun streamedMp3At48kHzIsDownsampledTo16k() {
        // 2 s of 48 kHz mono at 64 kbps: 192-byte frames of 1152 samples, a third of them kept.
        val mp3 = Mp3TestSupport.encode(AudioTestData.tone(300), rate = 48000, kbps = 64)
        val frames = generateSequence(0) { it + Mp3TestSupport.frameSize(mp3, it) }.takeWhile { Mp3TestSupport.frameSize(mp3, it) > 0 && it < mp3.size }.count()
        val decoder = Mp3MediaCodecDecoder()
        val out = LinkedBlockingQueue<Map<String, Any>>()
        assertTrue(decoder.start("s48") { out.add(it) })
        decoder.feedMp3Data(mp3)
        var bytes = 0
        while (true) {
            val m = out.poll(if (bytes < (frames - 4) * 768) 10_000L else 300L, TimeUnit.MILLISECONDS) ?: break
            bytes += (m["pcm"] as ByteArray).size
        }
        assertTrue("$bytes bytes of $frames frames", bytes >= (frames - 4) * 768 && bytes <= (frames - 3) * 768)
        decoder.destroy()
    }
}
