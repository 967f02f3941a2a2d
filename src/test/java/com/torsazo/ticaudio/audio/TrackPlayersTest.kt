/*
 * Drives the AudioTrack-based players that TicAudioSDK makes for WAV files, for 80-byte Opus
 * packets and for 160-byte AVO packets, all at 16 kHz mono 16-bit. Each test writes a file into a
 * temporary folder and then calls setChangeListener, init and playRandom, in that order. It waits
 * on PlayerEvents and compares the bytes CapturingAudioTrack collected with the expected PCM,
 * often a decodedPcm reference decode. Hooks in PlayerEvents make player calls from inside the
 * prepared or playing callbacks, which is how seeks and pauses land at a known point. setUp clears
 * the capture and initializes the SDK, and player creation throws without that.
 */
package com.torsazo.ticaudio.audio

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.CapturingAudioTrack
import com.torsazo.ticaudio.PlayerEvents
import com.torsazo.ticaudio.TicAudioSDK
import com.torsazo.ticaudio.decodedPcm
import com.torsazo.ticaudio.shortsToLeBytes
import com.torsazo.ticaudio.wavBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingAudioTrack::class])
class TrackPlayersTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() {
        CapturingAudioTrack.reset()
        // The player factories need this application context; the last test shows what happens
        // without it.
        TicAudioSDK.initialize(RuntimeEnvironment.getApplication())
    }

    private fun file(name: String, bytes: ByteArray): String = AudioTestData.writeFile(tmp.root, name, bytes).path

    // ---- WAV ----

    @Test
    fun wavPlayerWritesTheFilesPcmAndCompletes() {
        // tone(50) is 50 frames of 320 samples: 16000 samples, or 32000 bytes of PCM.
        val pcm = shortsToLeBytes(AudioTestData.tone(50))
        val player = TicAudioSDK.createWavPlayer(file("a.wav", wavBytes(AudioTestData.tone(50))))
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // The duration counts the 44-byte header: 32044 bytes at 32000 bytes/s.
        assertEquals(1001, events.duration)
        // Only the PCM reaches the track; the 44 header bytes are skipped.
        assertArrayEquals(pcm, CapturingAudioTrack.written())
        player.destroy()
    }

    @Test
    fun wavPlayerPausesHoldsAndResumes() {
        lateinit var player: WavAudioTrackPlayer
        var paused = false
        // The flag makes the hook pause on the first playing event only, so the later resume is
        // not undone.
        val events = PlayerEvents(onPlayingHook = { if (!paused) { paused = true; player.pause() } })
        player = TicAudioSDK.createWavPlayer(file("a.wav", wavBytes(AudioTestData.tone(50))))
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("paused")
        // One 2880-byte read goes out, then the player holds.
        CapturingAudioTrack.awaitWritten(2880)
        // The wait gives any stray write time to show before the count is checked.
        Thread.sleep(200)
        assertEquals(2880, CapturingAudioTrack.written().size)
        player.resume()
        events.await("complete")
        // After resume the rest follows, and the whole 32000 bytes reach the track once.
        assertEquals(32000, CapturingAudioTrack.written().size)
        // From the end, playOrPause starts over from the first sample.
        assertEquals(1, player.playOrPause())
        // A second full pass doubles the written bytes to 64000.
        CapturingAudioTrack.awaitWritten(64000)
        assertEquals(64000, CapturingAudioTrack.written().size)
        player.destroy()
    }

    @Test
    fun wavPlayerSeeksToA480ByteBoundaryAndRejectsOutOfRange() {
        val bytes = wavBytes(AudioTestData.tone(100))
        val seek = CompletableFuture<HashMap<String, Any>?>()
        lateinit var player: WavAudioTrackPlayer
        // The seeks run inside the prepared hook, before any PCM is written. total is the reported
        // duration, so one past it and a negative value both return null.
        val events = PlayerEvents(onPreparedHook = { total ->
            assertNull(player.seekTo(total + 1))
            assertNull(player.seekTo(-1))
            seek.complete(player.seekTo(1000))
        })
        player = TicAudioSDK.createWavPlayer(file("a.wav", bytes))
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // currentTime is a byte offset into the file, header included, as the comparison with
        // bytes below shows.
        val position = (seek.get(5, TimeUnit.SECONDS)!!["currentTime"] as Long).toInt()
        // The offset minus the 44-byte header must be a multiple of 480; for example, 31724 gives
        // 31680 % 480 = 0, plus 44, which is 44.
        assertEquals(44, (position - 44) % 480 + 44)
        // 1000 ms into the two-second file is about 32000 bytes of data, and rounding down to a
        // boundary keeps the offset within 31000 to 32044.
        assertTrue(position in 31000..32044)
        // Everything written begins exactly at the seek point and runs to the end of the file.
        assertArrayEquals(bytes.copyOfRange(position, bytes.size), CapturingAudioTrack.written())
        player.destroy()
    }

    @Test
    fun wavPlayerDenoisesWholeFramesWhenTheNoiseLevelIsRaised() {
        // The speed of 1.5 passed here reaches the track at init.
        val player = TicAudioSDK.createWavPlayer(file("a.wav", wavBytes(AudioTestData.tone(54))), 1.5f, 0.2f)
        player.init()
        assertEquals(1.5f, CapturingAudioTrack.lastSpeed, 0f)
        // setSpeed takes effect on the track at once.
        assertEquals("speed_updated", player.setSpeed(2f)["status"])
        assertEquals(2f, CapturingAudioTrack.lastSpeed, 0f)
        // A noise level of 1.0 makes the playback that follows go through the denoiser.
        assertEquals("noise_level_updated", player.setNoiseLevel(1.0f)["status"])
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.playRandom()
        events.await("complete")
        // 54 frames of 320 samples = 17280 samples = 36 denoise frames of 480.
        val out = CapturingAudioTrack.written()
        // 17280 samples are 34560 bytes, and all of them come out, since no partial frame is left.
        assertEquals(17280 * 2, out.size)
        // The denoised bytes differ from the plain tone.
        assertFalse(out.contentEquals(shortsToLeBytes(AudioTestData.tone(54))))
        player.destroy()
    }

    @Test
    fun wavPlayerWaveformHasOnePointPairPerBlock() {
        val player = TicAudioSDK.createWavPlayer(file("a.wav", wavBytes(AudioTestData.tone(50))))
        val result = CompletableFuture<Map<String, Any>>()
        player.generateWaveformForAudioFile(file("b.wav", wavBytes(AudioTestData.tone(50))), 10) { result.complete(it) }
        val map = result.get(10, TimeUnit.SECONDS)
        assertEquals("success", map["status"])
        // For the same tone the player reported 1001, but the waveform reports 1000.
        assertEquals(1000, map["duration"])
        // Each point is a map that holds a max and a min amplitude.
        @Suppress("UNCHECKED_CAST")
        val points = map["waveform"] as List<Map<String, Double>>
        assertEquals(10, points.size)
        // The 8000-amplitude tone peaks near 8000 / 32767.
        assertTrue(points.all { it["max"]!! in 0.2..0.3 && it["min"]!! in -0.3..-0.2 })
    }

    // ---- Pods / new card Opus (80-byte packets) ----

    @Test
    fun opusTrackPlayerDecodesEveryPacketOnce() {
        // 37 packets: two full 15-packet reads and a short last read of 7.
        val packets = AudioTestData.podsOpusPackets(37)
        // Each 80-byte packet decodes to 320 samples: 640 bytes, or 20 ms.
        val player = TicAudioSDK.createOpusTrackPlayer(file("a.opus", packets))
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // 37 packets of 20 ms make 740 ms.
        assertEquals(740, events.duration)
        // The capture matches a reference decode of all the packets in order, so no packet is
        // skipped or repeated, even across the short last read.
        assertArrayEquals(decodedPcm(packets, 80), CapturingAudioTrack.written())
        player.destroy()
    }

    @Test
    fun opusTrackPlayerPlaysAFileShorterThanOneRead() {
        // Four packets are fewer than one 15-packet read.
        val packets = AudioTestData.podsOpusPackets(4)
        val player = TicAudioSDK.createOpusTrackPlayer(file("a.opus", packets))
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        assertArrayEquals(decodedPcm(packets, 80), CapturingAudioTrack.written())
        player.destroy()
    }

    @Test
    fun opusTrackPlayerSeeksToAPacketBoundary() {
        val packets = AudioTestData.podsOpusPackets(50)
        lateinit var player: OpusAudioTrackPlayer
        // One past the duration returns null; the 500 ms seek is then made from within the
        // prepared hook.
        val events = PlayerEvents(onPreparedHook = { assertNull(player.seekTo(it + 1)); player.seekTo(500) })
        player = TicAudioSDK.createOpusTrackPlayer(file("a.opus", packets))
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // 500 ms is packet 25; decoding restarts there with the same decoder, so 25 packets' worth.
        assertEquals(25 * 640, CapturingAudioTrack.written().size)
        player.destroy()
    }

    @Test
    fun opusTrackPlayerDenoisesAndDrawsItsWaveform() {
        val packets = AudioTestData.podsOpusPackets(30)
        // This player is built with 2.0 as its last value, and its output below comes out
        // denoised.
        val player = TicAudioSDK.createOpusTrackPlayer(file("a.opus", packets), 1.0f, 2.0f)
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // Two reads of 15 packets: 4800 samples each, ten whole denoise frames.
        val out = CapturingAudioTrack.written()
        // A read of 4800 samples is exactly ten 480-sample frames, so nothing is held back: 30 *
        // 640 bytes.
        assertEquals(30 * 640, out.size)
        assertFalse(out.contentEquals(decodedPcm(packets, 80)))
        val wave = CompletableFuture<Map<String, Any>>()
        // The waveform reads another file, 50 packets long, or 1000 ms, not the one this player
        // played.
        player.generateWaveformForAudioFile(file("b.opus", AudioTestData.podsOpusPackets(50)), 10) { wave.complete(it) }
        val map = wave.get(10, TimeUnit.SECONDS)
        assertEquals(1000, map["duration"])
        assertEquals(10, (map["waveform"] as List<*>).size)
        player.destroy()
    }

    // ---- Old card AVO (160-byte packets) ----

    @Test
    fun avoTrackPlayerDecodesEveryPacketOnce() {
        // 20 packets: one full 15-packet read and a short last read of 5.
        val packets = AudioTestData.avoPackets(20)
        lateinit var player: OldAvoAudioTrackPlayer
        val events = PlayerEvents()
        // Each 160-byte packet also decodes to 640 bytes: 20 ms of 16 kHz mono.
        player = TicAudioSDK.createAvoTrackPlayer(file("a.avo", packets))
        player.setChangeListener(events)
        player.init()
        player.playRandom()
        events.await("complete")
        // 20 packets of 20 ms give 400 ms.
        assertEquals(400, events.duration)
        assertArrayEquals(decodedPcm(packets, 160), CapturingAudioTrack.written())
        player.destroy()
    }

    @Test
    fun avoTrackPlayerPauseOnlyActsWhilePlaying() {
        val packets = AudioTestData.avoPackets(45)
        lateinit var player: OldAvoAudioTrackPlayer
        var paused = false
        // The first playing event pauses the player; later ones leave it alone.
        val events = PlayerEvents(onPlayingHook = { if (!paused) { paused = true; player.pause() } })
        player = TicAudioSDK.createAvoTrackPlayer(file("a.avo", packets))
        player.setChangeListener(events)
        player.init()
        player.resume() // not paused: nothing happens
        player.playRandom()
        events.await("paused")
        // The first 15-packet read, 9600 bytes, reaches the track before the pause holds.
        CapturingAudioTrack.awaitWritten(15 * 640)
        Thread.sleep(200)
        assertEquals(15 * 640, CapturingAudioTrack.written().size)
        // playOrPause while paused resumes the player and returns 1.
        assertEquals(1, player.playOrPause())
        events.await("complete")
        // All 45 packets come out exactly once: 28800 bytes.
        assertEquals(45 * 640, CapturingAudioTrack.written().size)
        assertTrue(events.events.none { it == "error" })
        player.destroy()
    }

    @Test
    fun avoTrackPlayerWaveformTakesOnePacketPerPoint() {
        val player = TicAudioSDK.createAvoTrackPlayer(file("a.avo", AudioTestData.avoPackets(10)))
        val wave = CompletableFuture<Map<String, Any>>()
        // 40 packets of 20 ms give 800 ms, drawn as 8 points.
        player.generateWaveformForAudioFile(file("b.avo", AudioTestData.avoPackets(40)), 8) { wave.complete(it) }
        val map = wave.get(10, TimeUnit.SECONDS)
        assertEquals("success", map["status"])
        assertEquals(800, map["duration"])
        @Suppress("UNCHECKED_CAST")
        val points = map["waveform"] as List<Map<String, Double>>
        assertEquals(8, points.size)
        // Each point's peak above 0.1 shows real signal.
        assertTrue(points.all { it["max"]!! > 0.1 })
    }

    @Test
    fun trackPlayersReportAFileThatCantBeOpened() {
        // No file exists at this path, so each player fails to open it.
        val missing = File(tmp.root, "none").path
        val wav = TicAudioSDK.createWavPlayer("$missing.wav")
        val opus = TicAudioSDK.createOpusTrackPlayer("$missing.opus")
        val avo = TicAudioSDK.createAvoTrackPlayer("$missing.avo")
        val events = listOf(PlayerEvents(), PlayerEvents(), PlayerEvents())
        wav.setChangeListener(events[0]); wav.init(); wav.playRandom()
        opus.setChangeListener(events[1]); opus.init(); opus.playRandom()
        avo.setChangeListener(events[2]); avo.init(); avo.playRandom()
        // Each player reports an error event rather than throwing.
        events.forEach { it.await("error") }
        // Each is back to initialized, where play/pause has nothing to act on.
        assertEquals(listOf(0, 0, 0), listOf(wav.playOrPause(), opus.playOrPause(), avo.playOrPause()))
        wav.destroy(); opus.destroy(); avo.destroy()
    }

    @Test(expected = IllegalStateException::class)
    fun sdkRefusesPlayersBeforeInitialize() {
        // Clearing the private field by reflection undoes setUp's initialize.
        val field = TicAudioSDK::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }
        field.set(TicAudioSDK, null)
        // With no context the factory throws IllegalStateException, which the annotation expects.
        TicAudioSDK.createWavPlayer(File(tmp.root, "x.wav").path)
    }
}
