/*
 * Streams each device type's packet data into RealtimeAudioProcessor and checks that the joined
 * PCM callbacks equal decodedPcm of the same packets. The data is split into fixed-size chunks
 * that cut across packets, and some streams are preceded by stray bytes. The run helper owns one
 * processor per call: it waits for the start and stop status, gathers PCM in callback order and
 * destroys the processor.
 */
package com.torsazo.ticaudio.realtime

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.decodedPcm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioProcessorTest {

    /** Streams [stream] in [chunk]-byte pieces as [deviceType] and returns the PCM callbacks. */
    private fun run(deviceType: String, stream: ByteArray, chunk: Int, expectedBytes: Int): List<ByteArray> {
        val processor = RealtimeAudioProcessor()
        val status = LinkedBlockingQueue<Map<String, Any>>()
        processor.startProcessing(mapOf("deviceType" to deviceType, "sessionId" to "s1")) { status.add(it) }
        // Start must report success within 5 s; a missing status yields null, and the !! then
        // throws.
        assertEquals("success", status.poll(5, TimeUnit.SECONDS)!!["status"])
        val pcm = LinkedBlockingQueue<Map<String, Any>>()
        for (at in stream.indices step chunk) processor.processAudioChunk(stream.copyOfRange(at, minOf(at + chunk, stream.size)), "s1") { pcm.add(it) }
        val parts = mutableListOf<ByteArray>()
        var total = 0
        // The loop stops once expectedBytes have arrived, or after 5 s with no callback; a short
        // result then fails the byte comparison in the test.
        while (total < expectedBytes) {
            val m = pcm.poll(5, TimeUnit.SECONDS) ?: break
            assertEquals("pcm", m["type"])
            assertEquals("s1", m["sessionId"])
            parts += m["pcm"] as ByteArray
            total += parts.last().size
        }
        processor.stopProcessing { status.add(it) }
        assertEquals("success", status.poll(5, TimeUnit.SECONDS)!!["status"])
        processor.destroy()
        return parts
    }

    /**
     * The callbacks are concatenated in order, so any gap, repeat or reordering shows up in the
     * comparison.
     */
    private fun joined(parts: List<ByteArray>) = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()

    @Test
    fun cardStreamAlignsOnTheFrameHeaderAndBatchesEightFrames() {
        val packets = AudioTestData.avoPackets(20)
        // Three stray bytes before the first 0xBC header are dropped.
        val parts = run("card", byteArrayOf(1, 2, 3) + packets, 100, 20 * 640)
        assertArrayEquals(decodedPcm(packets, 160), joined(parts))
        // 20 packets give 12800 bytes in total, yet no single callback may exceed 8 * 640 = 5120
        // bytes.
        assertTrue(parts.all { it.size <= 8 * 640 })
    }

    @Test
    fun newCardStreamAlignsOnAnOpusToc() {
        val packets = AudioTestData.silkStereoPackets(10, 160)
        val parts = run("newcard", byteArrayOf(0, 0) + packets, 333, 10 * 640)
        assertArrayEquals(decodedPcm(packets, 160), joined(parts))
    }

    @Test
    fun podsStreamDecodes80BytePacketsAsTheyCome() {
        val packets = AudioTestData.podsOpusPackets(12)
        assertArrayEquals(decodedPcm(packets, 80), joined(run("ticpods", packets, 50, 12 * 640)))
    }

    @Test
    fun watchStreamAlignsOnAnOpusToc() {
        val packets = AudioTestData.silkStereoPackets(9, 80)
        assertArrayEquals(decodedPcm(packets, 80), joined(run("watch", byteArrayOf(0x10) + packets, 80, 9 * 640)))
    }
}
