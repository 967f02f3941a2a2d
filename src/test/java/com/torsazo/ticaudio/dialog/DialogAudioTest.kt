/*
 * Exercises the dialog audio stack under Robolectric. The recorder reads from a scripted
 * ShadowAudioRecord source and hands PCM chunks and a speech-end event back to the test. The VAD
 * helper is fed PCM directly so turn ends can be counted. The player's writes are caught by the
 * CapturingAudioTrack shadow. The router is checked against the shadowed AudioManager's mode, its
 * devices and a SCO broadcast. setUp clears the capturing track, and tearDown removes the
 * microphone source and cleans up the VAD singleton.
 */
package com.torsazo.ticaudio.dialog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.CapturingAudioTrack
import com.torsazo.ticaudio.shortsToLeBytes
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingAudioTrack::class])
class DialogAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before fun setUp() = CapturingAudioTrack.reset()

    @After fun tearDown() {
        ShadowAudioRecord.clearSource()
        DialogVadHelper.getInstance().cleanup()
    }

    /** A microphone that gives [pcm] in real time, then silence. */
    private fun microphone(pcm: ByteArray) {
        // Every call of the source shares this read position. It advances by each requested size,
        // and bytes past the end of pcm come back as zeros.
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(1)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (at + i < pcm.size) pcm[at + i] else 0
                at += sizeInBytes
                return sizeInBytes
            }
        })
    }

    /**
     * Each call makes a fresh Random(3), so equal lengths give identical samples and a shorter
     * call is a prefix of a longer one; there are 16 samples per millisecond.
     */
    private fun noise(ms: Int) = Random(3).let { r -> ShortArray(ms * 16) { (r.nextGaussian() * 40).toInt().toShort() } }

    @Test
    fun recorderDeliversMicPcmAndEndsTheTurnAfterSilence() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 300 ms of room noise, 500 ms of speech, then 1.6 s of room noise.
        val script = shortsToLeBytes(noise(300) + AudioTestData.tone(25) + noise(1600))
        microphone(script)
        val router = DialogAudioRouter(app)
        val recorder = DialogAudioRecorder(app)
        recorder.setAudioRouter(router)
        val heard = ByteArrayOutputStream()
        val chunkSizes = mutableSetOf<Int>()
        val ends = AtomicInteger()
        // The speech-end callback must run off the blocked test thread, so the test waits on this
        // latch and reads heard only under its lock.
        val ended = CountDownLatch(1)
        assertTrue(recorder.startRecording("phone_mic", DialogVadConfig()) { synchronized(heard) { heard.write(it); chunkSizes += it.size } })
        recorder.onVadSpeechEnd = { ends.incrementAndGet(); ended.countDown() }
        assertTrue(recorder.isRecording())
        assertFalse("a second start", recorder.startRecording("phone_mic") {})
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // The end comes 1.2 s into the silence, not before.
        val atEnd = synchronized(heard) { heard.size() }
        // The script is 32 bytes per millisecond, so 1.2 s into the silence is (300 + 500 + 1200)
        // * 32 = 64000 bytes; allowing one 1280-byte chunk of slack gives a floor of 62720.
        assertTrue("ended after $atEnd bytes", atEnd >= (300 + 500 + 1200) * 32 - 1280)
        assertTrue(recorder.stopRecording())
        assertFalse(recorder.isRecording())
        assertEquals(1, ends.get())
        // Every delivered chunk must be exactly 1280 bytes, so the set holds that one size.
        assertEquals(setOf(1280), chunkSizes)
        val got = synchronized(heard) { heard.toByteArray() }
        // Only the overlap is compared, because reads past the script deliver zeros that are not
        // in script.
        assertArrayEquals(script.copyOf(minOf(got.size, script.size)), got.copyOf(minOf(got.size, script.size)))
        recorder.release()
    }

    @Test
    fun recorderRefusesWithoutThePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val recorder = DialogAudioRecorder(app)
        // Without RECORD_AUDIO the start fails, so stop has nothing to stop and also returns
        // false.
        assertFalse(recorder.startRecording("phone_mic") {})
        assertFalse(recorder.stopRecording())
    }

    @Test
    fun vadHelperNeedsTwentyVoicedFramesInARowBeforeATurnCanEnd() {
        val vad = DialogVadHelper.getInstance()
        vad.initialize(DialogVadConfig())
        var ends = 0
        vad.onSpeechEnd = { ends++ }
        // 190 ms of speech (19 frames) is too short to start a turn.
        vad.processPcmData(shortsToLeBytes(noise(300)))
        // 19 * 160 samples is 19 frames of 10 ms, one frame short of the 20 needed.
        vad.processPcmData(shortsToLeBytes(AudioTestData.tone(10).copyOf(19 * 160)))
        vad.processPcmData(shortsToLeBytes(noise(2000)))
        assertEquals(0, ends)
        // 200 ms is enough; the end fires once, after 120 silent frames.
        vad.processPcmData(shortsToLeBytes(AudioTestData.tone(10)))
        // 1190 ms is 19040 samples, or 119 frames of 160, one silent frame short of the end; the
        // next call supplies the 120th.
        vad.processPcmData(shortsToLeBytes(noise(1190)))
        assertEquals(0, ends)
        vad.processPcmData(shortsToLeBytes(noise(2000)))
        // The count is still 1 after 2000 ms more noise, so a turn ends only once.
        assertEquals(1, ends)
    }

    @Test
    fun playerPrebuffersThenPlaysEveryPacketInOrder() {
        val player = DialogAudioPlayer(app)
        assertTrue(player.init(16000))
        // Each packet's first byte is overwritten with its index, so the byte comparison below
        // also proves the playback order.
        val packets = (0 until 5).map { shortsToLeBytes(AudioTestData.tone(5)).also { p -> p[0] = it.toByte() } }
        // Two 100 ms packets wait in the prebuffer; the third starts playback.
        assertTrue(player.playPcm(packets[0]))
        assertTrue(player.playPcm(packets[1]))
        assertFalse(player.isPlaying())
        assertTrue(player.playPcm(packets[2]))
        assertTrue(player.isPlaying())
        player.playPcm(packets[3])
        player.playPcm(packets[4])
        val expected = packets.fold(ByteArray(0)) { a, b -> a + b }
        // The bytes written to the capturing track must be the five packets joined in order.
        assertArrayEquals(expected, CapturingAudioTrack.awaitWritten(expected.size))
        assertTrue(player.pause())
        assertFalse(player.isPlaying())
        assertFalse("pause twice", player.pause())
        assertTrue(player.resume())
        assertTrue(player.stopPlayback())
        assertFalse(player.isPlaying())
        // After stopPlayback, an empty packet is refused.
        assertFalse(player.playPcm(ByteArray(0)))
        player.release()
    }

    @Test
    fun playerStartsAShortReplyWhenNoMoreArrives() {
        val player = DialogAudioPlayer(app)
        player.init()
        val packet = shortsToLeBytes(AudioTestData.tone(5))
        player.playPcm(packet)
        assertFalse(player.isPlaying())
        // 200 ms without another packet: the prebuffer plays as it is.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        // The main looper has been idled for 250 ms, past the 200 ms wait, before the prebuffered
        // packet is expected on the track.
        assertArrayEquals(packet, CapturingAudioTrack.awaitWritten(packet.size))
        player.release()
        // The same when that packet is the first one and builds the track itself.
        CapturingAudioTrack.reset()
        // This player is never given init(), unlike the one above.
        val first = DialogAudioPlayer(app)
        first.playPcm(packet)
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        assertArrayEquals(packet, CapturingAudioTrack.awaitWritten(packet.size))
        first.release()
    }

    @Test
    fun routerFollowsTheHeadsetAndScoState() {
        val router = DialogAudioRouter(app)
        router.init()
        // init() switches the mode to MODE_IN_COMMUNICATION; release() below must restore
        // MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(router.shouldPlayOnSpeaker())
        // With no headset input device, the switch fails and only the phone mic is listed.
        assertFalse(router.switchToHeadsetMic())
        assertEquals(listOf("phone_mic"), router.getAvailableInputDevices().map { it["type"] })
        // Adding a wired headset input to the shadow makes the headset mic available and then
        // current.
        shadowOf(audioManager).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        assertTrue(router.isAnyHeadsetConnected())
        assertTrue(router.switchToHeadsetMic())
        assertEquals(DialogAudioRouter.MicSource.HEADSET_MIC, router.currentMicSource)
        assertEquals(listOf("phone_mic", "headset_mic"), router.getAvailableInputDevices().map { it["type"] })
        assertEquals("headset", router.getCurrentAudioRouteString())
        audioManager.isSpeakerphoneOn = true
        // With speakerphone on, the route reads SPEAKER even though the headset stays connected.
        assertEquals(DialogAudioRouter.AudioRoute.SPEAKER, router.getCurrentAudioRoute())
        assertTrue(router.switchToPhoneMic())
        assertTrue(router.setSpeakerOff())
        assertFalse(router.shouldPlayOnSpeaker())
        var sco: Boolean? = null
        router.setDeviceChangeListener(object : DialogAudioRouter.DeviceChangeListener {
            override fun onDeviceChanged(devices: List<AudioDeviceInfo>) {}
            override fun onBluetoothScoStateChanged(connected: Boolean) { sco = connected }
        })
        // sco is read only after the main looper is idled, which is where the broadcast gets
        // delivered.
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        ShadowLooper.idleMainLooper()
        assertEquals(true, sco)
        router.release()
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }
}
