/*
 * Checks the two noise-suppression singletons against generated PCM. DenoiseHelper must refuse
 * frames before TicAudioSDK.initDenoise and must then learn steady Gaussian noise. VadHelper must
 * refuse frames before initVad and after cleanupVad, and in between must tell tone frames from
 * noise. tearDown cleans up both helpers, so no initialised state carries into the next test.
 */
package com.torsazo.ticaudio.denoise

import com.torsazo.ticaudio.AudioTestData
import com.torsazo.ticaudio.TicAudioSDK
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class DenoiseVadTest {
    /**
     * The seed is fixed, and both noise() and the per-sample draws in the speech frame share this
     * generator, so every run sees the same samples.
     */
    private val random = Random(7)

    @After fun tearDown() {
        TicAudioSDK.cleanupDenoise()
        TicAudioSDK.cleanupVad()
    }

    private fun noise(n: Int, amplitude: Int) = ShortArray(n) { (random.nextGaussian() * amplitude).toInt().toShort() }
    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)

    @Test
    fun denoiseAttenuatesSteadyNoiseAndKeepsSpeech() {
        val helper = DenoiseHelper.getInstance()
        assertFalse("process before init", helper.process(ShortArray(480), 1f, ShortArray(480)))
        TicAudioSDK.initDenoise()
        val out = ShortArray(480)
        // A second of noise alone: the filter learns it and turns it down.
        var noiseOut = 0.0
        repeat(33) {
            val frame = noise(480, 300)
            assertTrue(helper.process(frame, 1.0f, out))
            // This is overwritten on each pass, so the assertion below checks only the 33rd
            // frame's output-to-input RMS ratio.
            noiseOut = rms(out) / rms(frame)
        }
        assertTrue("noise kept at $noiseOut", noiseOut < 0.3)
        // Then the tone over the same noise passes nearly whole.
        val tone = AudioTestData.tone(3)
        val speech = ShortArray(480) { (tone[it] + noise(1, 300)[0]).toShort() }
        helper.process(speech, 1.0f, out)
        // Only the output of this second pass is measured; the first call's output is discarded.
        helper.process(speech, 1.0f, out)
        assertTrue(rms(out) / rms(speech) > 0.8)
    }

    @Test
    fun vadAnswersSpeechBetweenItsThresholds() {
        val vad = VadHelper.getInstance()
        assertFalse("process before init", vad.process(ShortArray(160)))
        TicAudioSDK.initVad()
        repeat(30) { assertFalse(vad.process(noise(160, 50))) }
        val tone = AudioTestData.tone(1)
        assertTrue(vad.process(tone.copyOfRange(0, 160)))
        assertTrue(vad.process(tone.copyOfRange(160, 320)))
        // Back to the noise: speech ends at once.
        assertFalse(vad.process(noise(160, 50)))
        // A quiet hum 6 dB over the noise stays below the 0.6 ceiling.
        repeat(5) { assertFalse(vad.process(ShortArray(160) { (it % 2 * 200 - 100).toShort() })) }
        // After cleanup, process must return false again, even for a tone frame that was accepted
        // before.
        TicAudioSDK.cleanupVad()
        assertFalse("process after cleanup", vad.process(tone.copyOfRange(0, 160)))
    }
}
