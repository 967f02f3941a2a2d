/*
 * Checks that CardBleParser rebuilds reply frames that arrive cut into 20-byte notifications. Each
 * frame is built little-endian with type 1 and a 16-bit command, fed part by part to addData, and
 * decoded by the callback into replies and errors for the assertions.
 */
package com.torsazo.ticdevice.cardBle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class CardBleParserTest {
    private val replies = mutableListOf<Any>()
    private val errors = mutableListOf<String>()
    private val callback = object : CardBleParser.ParseCallback {
        override fun onCommand(command: Int, response: Any) { replies += response }
        override fun onVoiceData(packet: CardBleParser.VoiceDataPacket) {}
        override fun onAudioDataReceived(data: ByteArray) {}
        override fun onError(message: String) { errors += message }
    }

    private fun reply(cmd: Int, build: ByteBuffer.() -> Unit): ByteArray {
        val b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
        b.put(1).putShort(cmd.toShort()).build()
        return b.array().copyOf(b.position())
    }

    /** Sends [frame] as a card on a 23-byte MTU does: in notifications of 20 bytes. */
    private fun notifyIn20ByteParts(frame: ByteArray) =
        frame.toList().chunked(20).forEach { CardBleParser.addData(it.toByteArray(), callback) }

    @Test
    fun longRepliesSplitOverNotificationsAreParsedWhole() {
        // Empties the parser's buffer so bytes from an earlier test cannot be read as the start of
        // these frames.
        CardBleParser.clearBuffer()
        // The frame is 41 bytes: 3 of header, uid 7, total 3, start 0 and three 10-byte entries.
        // It arrives as parts of 20, 20 and 1 bytes.
        notifyIn20ByteParts(reply(26) {
            putInt(7).putShort(3).putShort(0)
            for (id in 1..3) putInt(1000 + id).putInt(id * 100).putShort(0)
        })
        // The frame is 37 bytes: the header, the name zero-padded to 33 bytes, then 1. It arrives
        // as parts of 20 and 17 bytes.
        notifyIn20ByteParts(reply(15) { put("office-wifi".toByteArray().copyOf(33)).put(1) })
        assertEquals(listOf<Any>(
            CardBleParser.FileListResponse(7, 3, 0, (1..3).map { CardBleParser.FileInfo(1000 + it, it * 100, 0) }),
            CardBleParser.WifiSearchResponse("office-wifi", 1),
        ), replies)
        assertTrue(errors.toString(), errors.isEmpty())
    }
}
