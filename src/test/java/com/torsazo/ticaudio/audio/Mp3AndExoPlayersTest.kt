/*
 * Runs the MP3 and ExoPlayer-based players under Robolectric. Each MP3 test encodes a tone with
 * Mp3TestSupport and registers the bytes as the extractor's track for the file path, and the
 * shadow codec decodes them. CapturingAudioTrack keeps whatever PCM the player writes. Durations
 * and byte counts follow from MPEG-2 Layer III at 16 kHz, where a frame is 576 samples, so 36 ms
 * and 1152 bytes of 16-bit mono. runUntil pumps the main looper until a named listener event
 * arrives, and setUp must clear the capture and install the decoder before any player is built.
 */
package com.torsazo.ticaudio.audio

import android.media.MediaFormat
import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.CapturingAudioTrack
import com.torsazo.ticaudio.Mp3TestSupport
import com.torsazo.ticaudio.PlayerEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingAudioTrack::class])
class Mp3AndExoPlayersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CapturingAudioTrack.reset()
        Mp3TestSupport.installDecoder()
    }

    /** An MP3 file, with the track that the platform's extractor would find in it. */
    private fun mp3File(frames: Int, pcm: ShortArray = AudioTestData.tone(frames), duration: Boolean = true): Pair<String, Int> {
        val mp3 = Mp3TestSupport.encode(pcm)
        val file = AudioTestData.writeFile(tmp.root, "a.mp3", mp3)
        var count = 0
        var at = 0
        // Counts frames by walking from one header to the next, stopping at the end or at the
        // first position frameSize rejects; the tests compare against this count, not the number
        // passed in.
        while (at < mp3.size && Mp3TestSupport.frameSize(mp3, at) > 0) { at += Mp3TestSupport.frameSize(mp3, at); count++ }
        val format = MediaFormat.createAudioFormat("audio/mpeg", 16000, 1)
        // Each frame is 36 ms (576 samples at 16000 Hz), so 100 frames give 3600 ms; with duration
        // false the key is left out.
        if (duration) format.setLong(MediaFormat.KEY_DURATION, count * 36_000L)
        // Any extractor opened on this path then gets this format and these bytes as its track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, mp3)
        return file.path to count
    }

    @Test
    fun mp3PlayerDecodesTheWholeFileToTheTrack() {
        val (path, frames) = mp3File(100)
        val player = Mp3AudioPlayer(app, path, 1.0f, 0.2f)
        val events = PlayerEvents()
        player.setChangeListener(events)
        // The duration is known straight after the constructor, before any prepared event.
        assertEquals(frames * 36L, player.getDuration())
        // onPrepared reaches the listener set after the constructor.
        runUntil(events, "prepared")
        assertEquals(frames * 36, events.duration)
        player.playMp3File()
        runUntil(events, "complete")
        // Every decoded frame reaches the track: 576 samples of 2 bytes each.
        assertEquals(frames * 1152, CapturingAudioTrack.written().size)
        // After completion the status reads 3.
        assertEquals(3, player.getPlaybackInfo()["status"])
        player.release()
    }

    @Test
    fun mp3PlayerEstimatesTheDurationFromTheFileSizeWhenTheTrackHasNone() {
        val (path, _) = mp3File(20, duration = false)
        val player = Mp3AudioPlayer(app, path, 1.0f, 0.2f)
        // An .mp3 file is taken as 128 kbit/s (131072 bit/s).
        assertEquals(java.io.File(path).length() * 8 * 1000 / 131072, player.getDuration())
        player.release()
    }

    @Test
    fun mp3WaveformGivesLowLevelsForSilenceThenHighOnesForTheTone() {
        // Fifty frames of zeros, then tone(50), so silence then tone; the frames argument goes
        // unused when pcm is given.
        val (path, frames) = mp3File(0, ShortArray(50 * AudioTestData.FRAME_SAMPLES) + AudioTestData.tone(50))
        val player = Mp3AudioPlayer(app, path, 1.0f, 0.2f)
        var result: Map<String, Any>? = null
        player.generateWaveformForAudioFile(path, 10) { result = it }
        val end = System.currentTimeMillis() + 10_000
        // The waveform callback arrives from another thread, so the test polls for it for up to
        // ten seconds.
        while (result == null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("success", result!!["status"])
        assertEquals(frames * 36L, result!!["duration"])
        val levels = result!!["waveform"] as List<*>
        assertEquals(10, levels.size)
        // Only the outer four of the ten levels are checked, which leaves the two middle levels
        // near the silence-to-tone edge free; on failure the message prints every level.
        assertTrue(levels.toString(), levels.take(4).all { it as Int <= 2 } && levels.takeLast(4).all { it as Int >= 15 })
        player.release()
    }

    @Test
    fun mp3PlayerClampsSpeedAndSeekAndDenoisesWholeFrames() {
        val (path, frames) = mp3File(100)
        val player = Mp3AudioPlayer(app, path, 1.0f, 0.2f)
        // Speed is clamped into 0.5 to 3.0, and the clamped value is what the track receives.
        assertEquals(3.0f, player.setPlaybackSpeed(5f)["speed"])
        assertEquals(3.0f, CapturingAudioTrack.lastSpeed, 0f)
        assertEquals(0.5f, player.setPlaybackSpeed(0.1f)["speed"])
        // Seek positions are clamped into the range from 0 to the duration.
        assertEquals(0L, player.seekTo(-5)["currentTime"])
        assertEquals(frames * 36L, player.seekTo(1_000_000)["currentTime"])
        player.seekTo(0)
        // Paused before it plays: the pause holds until resume.
        assertEquals("noise_level_updated", player.setNoiseReductionParams(1.0f)["status"])
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.playMp3File()
        runUntil(events, "complete")
        // Denoise runs on whole 480-sample frames; the rest waits for more.
        assertEquals(frames * 576 / 480 * 960, CapturingAudioTrack.written().size)
        player.release()
    }

    @Test
    fun mp3PlayerPausesOnlyWhilePlaying() {
        val (path, _) = mp3File(20)
        val player = Mp3AudioPlayer(app, path, 1.0f, 0.2f)
        val events = PlayerEvents()
        player.setChangeListener(events)
        player.pause()
        // A pause right after construction still brings a paused event and sets isPaused to true.
        events.await("paused")
        assertEquals(true, player.getPlaybackInfo()["isPaused"])
        // This second pause, made while already paused, must add no event; the empty list after
        // resume's playing event checks that.
        player.pause()
        player.resume()
        events.await("playing")
        assertTrue(events.events.isEmpty())
        player.release()
    }

    /** Runs the main looper until [events] has [name], as the app's main thread would. */
    private fun runUntil(events: PlayerEvents, name: String) {
        // The 20-second limit makes a missing event fail with the events seen so far, rather than
        // hang.
        val end = System.currentTimeMillis() + 20_000
        while (!events.events.contains(name)) {
            check(System.currentTimeMillis() < end) { "no $name: ${events.events}" }
            // Idling the main looper delivers the callbacks the players post to it; the short
            // sleep gives their worker threads time to post more.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    @Test
    fun opusPlayerPlaysThroughExoPlayerAtItsSpeed() {
        // tone(100) is two seconds of 16 kHz mono, written as a WAV and played at speed 2.
        val path = AudioTestData.writeFile(tmp.root, "a.wav", com.torsazo.ticaudio.wavBytes(AudioTestData.tone(100))).path
        val player = OpusPlayer(app, path, 2.0f, 0.2f)
        val events = PlayerEvents()
        player.changeListener = events
        player.playOpusFile()
        runUntil(events, "complete")
        assertEquals(2000, events.duration)
        // Two seconds at double speed: about one second of samples reaches the track.
        val written = CapturingAudioTrack.written().size
        // One second of 16-bit 16 kHz mono is 32000 bytes; the range allows about 2000 bytes
        // either way.
        assertTrue("$written bytes", written in 30000..34000)
        assertEquals(3, player.mCurStatus)
        player.release()
    }

    @Test
    fun opusPlayerPausesResumesAndRestartsFromTheEnd() {
        val path = AudioTestData.writeFile(tmp.root, "a.wav", com.torsazo.ticaudio.wavBytes(AudioTestData.tone(50))).path
        val player = OpusPlayer(app, path, 1.0f, 0.2f)
        val events = PlayerEvents()
        player.changeListener = events
        player.playOpusFile()
        runUntil(events, "prepared")
        player.playOrPause()
        // Status 2 means paused, and the ExoPlayer no longer wants to play.
        assertEquals(2, player.mCurStatus)
        assertEquals(false, player.exoPlayer!!.playWhenReady)
        player.playOrPause()
        assertEquals(1, player.mCurStatus)
        // The speed goes straight through to ExoPlayer's playback parameters.
        assertEquals(1.5f, player.setPlaybackSpeed(1.5f)["speed"])
        assertEquals(1.5f, player.exoPlayer!!.playbackParameters.speed, 0f)
        runUntil(events, "complete")
        events.events.clear()
        // From the end, playOrPause seeks to the start and plays again.
        player.playOrPause()
        assertEquals(0L, player.getCurrentPosition())
        runUntil(events, "complete")
        player.release()
        // After release the status reads -1.
        assertEquals(-1, player.mCurStatus)
    }

    @Test
    fun opusPlayerWaveformReadsTheFileThroughTheCodec() {
        val (path, frames) = mp3File(100)
        val player = OpusPlayer(app, path, 1.0f, 0.2f)
        var result: Map<String, Any>? = null
        player.generateWaveformForAudioFile(path, 20) { result = it }
        // The result is read right after the call, so the callback must already have run before
        // generateWaveformForAudioFile returns.
        assertEquals("success", result!!["status"])
        assertEquals(frames * 36L, result!!["duration"])
        assertEquals(20, (result!!["waveform"] as List<*>).size)
        player.release()
    }
}
