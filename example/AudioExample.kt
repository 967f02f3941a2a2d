/*
 * Converts first and analyses second. The converter's callback completes a future that the test
 * waits on for up to 60 s, and a non-zero result code ends the run before any WAV parsing. VAD is
 * set up before the frame loop and cleaned up after the file is closed. The loop feeds one 10 ms
 * frame at a time and keeps in speechFrom the start index of the open speech stretch, or -1 when
 * there is none.
 */
package example

import com.torsazo.ticaudio.TicAudioSDK
import com.torsazo.ticaudio.audio.WavHeaderReader
import com.torsazo.ticaudio.convert.ConvertResult
import com.torsazo.ticaudio.convert.TicAudioConverter
import com.torsazo.ticaudio.denoise.VadHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The audio SDK's example: converts the recording named by -Din (a card .avo or a pods .opus, as
 * the device downloads save them) into a WAV file beside it, then prints the WAV header and the
 * stretches where VadHelper finds speech, in 10 ms frames of the first channel.
 */
@RunWith(RobolectricTestRunner::class)
class AudioExample {
    @Test
    fun run() {
        val input = File(System.getProperty("in") ?: error("name the recording: -Din=<file.avo|file.opus>"))
        val wav = File(input.parentFile, input.nameWithoutExtension + ".wav")
        val converter = TicAudioConverter()
        val done = CompletableFuture<ConvertResult>()
        if (input.extension == "avo") converter.convertAvo2Wav(input.path, wav.path) { done.complete(it) }
        else converter.convertPodsOpus2Wav(input.path, wav.path) { done.complete(it) }
        val result = done.get(60, TimeUnit.SECONDS)
        converter.shutdown()
        println("convert ${result.code} ${result.message} ${result.outPath ?: ""}")
        if (result.code != 0) return

        val header = WavHeaderReader(wav.path).wavHeader
        // Bytes per sample frame across all channels: 2 channels of 16 bits give 4, so a 64
        // 000-byte data chunk holds 16 000 samples per channel.
        val frameBytes = header.numchannels * header.bitspersample / 8
        val samples = header.subchunk2size / frameBytes
        println("wav rate ${header.samplerate} Hz, channels ${header.numchannels}, samples $samples, " +
            "duration ${"%.2f".format(samples.toDouble() / header.samplerate)} s")

        // Samples in 10 ms: at 16 000 Hz this is 160, so pcm holds 160 × frameBytes bytes and
        // index / 100.0 is in seconds.
        val frame = (header.samplerate / 100).toInt()
        val pcm = ByteArray(frame * frameBytes)
        TicAudioSDK.initVad()
        var speechFrom = -1
        RandomAccessFile(wav, "r").use { raf ->
            raf.seek(header.len.toLong())
            var index = 0
            while (true) {
                // A short or empty read at end of file counts as silence, so a stretch still open
                // is printed ending at that index before the loop breaks.
                val whole = raf.read(pcm) == pcm.size
                val speech = whole && VadHelper.getInstance().process(ShortArray(frame) {
                    // Takes the first 2 bytes of each sample frame as a little-endian short, which
                    // is the first channel's 16-bit sample.
                    ByteBuffer.wrap(pcm, it * frameBytes, 2).order(ByteOrder.LITTLE_ENDIAN).short
                })
                if (speech && speechFrom < 0) speechFrom = index
                if (!speech && speechFrom >= 0) {
                    println("speech %.2f s - %.2f s".format(speechFrom / 100.0, index / 100.0))
                    speechFrom = -1
                }
                if (!whole) break
                index++
            }
        }
        TicAudioSDK.cleanupVad()
    }
}
