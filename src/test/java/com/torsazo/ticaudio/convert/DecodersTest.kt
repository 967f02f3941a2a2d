/*
 * Checks the chunk decoders and the file converters that turn AVO packets (160 bytes) and Opus
 * packets (80 bytes) into 16 kHz mono PCM. The chunk decoders keep the bytes of a partial packet
 * until a later chunk completes it, and reset drops them. The converters run asynchronously and
 * report a ConvertResult through a callback, which the convert helper turns into a blocking call.
 * The expected PCM comes from decodedPcm, or from a fresh OpusDecode fed the same packets in
 * order.
 */
package com.torsazo.ticaudio.convert

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.AudioTestData.leU16
import com.torsazo.ticaudio.AudioTestData.leU32
import com.torsazo.ticaudio.audio.DataConvertUtil
import com.torsazo.ticaudio.codec.OpusDecode
import com.torsazo.ticaudio.decodedPcm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DecodersTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun avoChunkDecoderKeepsPartialPacketsForTheNextChunk() {
        // Six packets make 960 bytes.
        val packets = AudioTestData.avoPackets(6)
        val decoder = AvoToPcmDecoder()
        val heard = mutableListOf<List<Int>>()
        // The listener records the size, sample rate, channels and bits of each decoded chunk.
        decoder.listener = OnPcmDecodedListener { pcm, rate, channels, bits -> heard += listOf(pcm.size, rate, channels, bits) }
        // 250 bytes: one packet now, the other 90 bytes wait.
        assertEquals(640, decoder.decodeChunk(packets.copyOfRange(0, 250))!!.size)
        // 70 more bytes complete the second packet.
        assertEquals(640, decoder.decodeChunk(packets.copyOfRange(250, 320))!!.size)
        // Bytes 320 to 960 are exactly four packets, which give 2560 bytes of PCM.
        val rest = decoder.decodeChunk(packets.copyOfRange(320, 960))!!
        // The first callback carried 640 bytes of 16000 Hz, one-channel, 16-bit PCM.
        assertEquals(listOf(640, 16000, 1, 16), heard[0])
        assertEquals(4 * 640, rest.size)
        decoder.release()
    }

    @Test
    fun opusChunkDecoderDecodesWhole80BytePacketsAndResets() {
        val packets = AudioTestData.podsOpusPackets(5)
        val decoder = OpusToPcmDecoder(80)
        // 60 bytes are less than one packet, so the result is null; an empty chunk gives null as
        // well.
        assertNull(decoder.decodeChunk(packets.copyOfRange(0, 60)))
        assertNull(decoder.decodeChunk(ByteArray(0)))
        // The 60 held bytes plus 340 new ones make five whole packets, decoded as if read in one
        // piece.
        val pcm = decoder.decodeChunk(packets.copyOfRange(60, 400))!!
        assertArrayEquals(decodedPcm(packets, 80), pcm)
        // reset drops the partial packet held back.
        decoder.decodeChunk(packets.copyOfRange(0, 40))
        decoder.reset()
        assertEquals(640, decoder.decodeChunk(packets.copyOfRange(0, 80))!!.size)
        decoder.release()
    }

    @Test
    fun realConvertOpus2PcmWritesOneFramePerWhole160BytePacket() {
        val packets = AudioTestData.avoPackets(7)
        // A partial packet at the end (a recording cut short) adds nothing.
        val input = AudioTestData.writeFile(tmp.root, "in.avo", packets + packets.copyOfRange(0, 50))
        // The output goes into a pcm folder that the test never creates.
        val out = File(tmp.root, "pcm/out.pcm")
        DataConvertUtil.realConvertOpus2Pcm(input.path, out.path)
        assertArrayEquals(decodedPcm(packets, 160), out.readBytes())
    }

    /**
     * Blocks until the callback completes the future, and fails after 30 seconds.
     */
    private fun convert(run: ((ConvertResult) -> Unit) -> Unit): ConvertResult {
        val done = CompletableFuture<ConvertResult>()
        run { done.complete(it) }
        return done.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun mergeDualOpusToWavPutsMicLeftAndBoneRight() {
        val converter = TicAudioConverter()
        // The mic file has 12 packets and the bone file 10, each bone packet 40 bytes long, as
        // read below.
        val mic = AudioTestData.writeFile(tmp.root, "mic.opus", AudioTestData.avoPackets(12))
        val bone = AudioTestData.writeFile(tmp.root, "bone.opus", AudioTestData.bonePackets(10))
        val out = File(tmp.root, "merged.wav")
        assertEquals(0, convert { converter.mergeDualOpusToWav(mic.path, bone.path, out.path, it) }.code)
        val b = out.readBytes()
        // These are the WAV header's channels (2), byte rate (16000 × 2 channels × 2 bytes =
        // 64000) and block align (4).
        assertEquals(2, leU16(b, 22))
        assertEquals(64000, leU32(b, 28))
        assertEquals(4, leU16(b, 32))
        // The shorter bone track sets the length: 10 frames of 320 stereo samples.
        assertEquals(10 * 320 * 4, leU32(b, 40))
        assertEquals(44 + 10 * 320 * 4, b.size)
        // The right channel is the bone track's decode, aligned to the end.
        val boneDecode = OpusDecode.newDecode(16000, 1)
        val bonePackets = bone.readBytes()
        val lastBone = (0 until 10).map { boneDecode.decode(bonePackets.copyOfRange(it * 40, it * 40 + 40)) }.last()
        // Each 4-byte stereo frame holds left and then right, so the right sample sits at offset 2
        // in each of the last 320 frames.
        val lastRight = (0 until 320).map { leU16(b, b.size - 320 * 4 + it * 4 + 2).toShort() }
        assertEquals(lastBone.toList(), lastRight)
        converter.shutdown()
    }

    @Test
    fun mergeDualOpusToOpusWrites80BytePacketsThePodsReadersDecode() {
        val converter = TicAudioConverter()
        val mic = AudioTestData.writeFile(tmp.root, "mic.opus", AudioTestData.avoPackets(8))
        val bone = AudioTestData.writeFile(tmp.root, "bone.opus", AudioTestData.bonePackets(8))
        val out = File(tmp.root, "merged.opus")
        assertEquals(0, convert { converter.mergeDualOpusToOpus(mic.path, bone.path, out.path, it) }.code)
        // Eight merged frames, one 80-byte packet each.
        assertEquals(8 * 80, out.length())
        val pcm = OpusToPcmDecoder(80).decodeChunk(out.readBytes())!!
        assertEquals(8 * 640, pcm.size)
        // Some sample in the second half exceeds 1000 in magnitude, so the merged audio is not
        // silent.
        assertTrue((pcm.size / 2 until pcm.size step 2).any { Math.abs(leU16(pcm, it).toShort().toInt()) > 1000 })
        // A missing mic file gives code -1.
        assertEquals(-1, convert { converter.mergeDualOpusToOpus(File(tmp.root, "none").path, bone.path, out.path, it) }.code)
        converter.shutdown()
    }
}
