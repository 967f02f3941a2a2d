/*
 * Plays one audio file by pulling compressed samples with MediaExtractor, decoding them with
 * MediaCodec on a background thread and streaming the PCM into an AudioTrack. When the noise level
 * is high enough, each decoded chunk first goes through DenoiseHelper in 480-sample frames. The
 * constructor builds the extractor, codec and track, and playMp3File starts the decode thread and
 * a main-thread progress loop. Pause, resume, seekTo and the audio-focus listener steer that
 * thread only through the shared isPlaying, isPaused and mCurStatus fields. mCurStatus is -1
 * before preparation and after release, 1 when ready or playing, 2 when paused and 3 after end of
 * stream.
 */
package com.torsazo.ticaudio.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.media3.common.util.Log
import com.torsazo.ticaudio.denoise.DenoiseHelper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Mp3AudioPlayer(
    private val context: Context,
    private val filePath: String,
    speed: Float,
    level: Float,
) {

    private val TAG = "Mp3Player"

    private var mediaExtractor: MediaExtractor? = null
    private var mediaCodec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Stays -1 until a track with an "audio/" mime is found; it is still -1 if initialization
     * stops early.
     */
    private var audioTrackIndex = -1
    private var isPlaying = false
    private var isPaused = false

    private var playbackThread: Thread? = null
    /**
     * Holds microseconds only briefly inside initializePlayer and milliseconds afterwards; it
     * bounds seek targets and currentPosition.
     */
    private var totalDuration = 0L
    /**
     * Int copy of totalDuration handed to the listener's onPrepared and onProgress.
     */
    private var mTotalDurationMills = 0
    /**
     * Milliseconds, taken from the presentation time of the last decoded buffer written, or set
     * directly by seeks and restarts.
     */
    private var currentPosition = 0L

    /**
     * These defaults survive only when audioFormat is null; the AudioTrack setup reads them.
     */
    private var sampleRate = 16000
    private var channelCount = 1
    private var audioFormat: MediaFormat? = null

    /**
     * pause, resume and playOrPause each act only when this holds the code they expect.
     */
    private var mCurStatus = -1

    private var changeListener: OnAudioTrackPlayStateChangeListener? = null

    var currentSpeed = 1.0f
        private set
    /**
     * Values strictly above 0.2 switch noise reduction on in playAudio, so the default keeps it
     * off until a higher level is set.
     */
    private var currentNoiseLevel: Float = 0.2f

    /**
     * Status captured when focus is lost, so that regaining focus resumes only what was playing;
     * reset to -1 on each gain.
     */
    private var beforePauseStatus = -1

    private val denoiseHelper: DenoiseHelper = DenoiseHelper.getInstance()

    /**
     * Samples from the last applyNoiseReduction call that did not fill a 480-sample frame; they
     * are prepended to the next chunk and dropped on seek, restart or denoise error.
     */
    private var remainderBuffer: ShortArray? = null

    /**
     * The waveform thread checks this before delivering a result and calls the listener only while
     * it is false; generateWaveformForAudioFile clears it at each start.
     */
    @Volatile
    private var isComplete = false

    // Audio Focus Management
    private var audioManager: AudioManager? = null
    /**
     * Built once in setupAudioFocus and reused for every request and abandon, so one listener
     * receives all focus changes.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null

    // Handler for progress updates
    private val mainHandler = Handler(Looper.getMainLooper())

    // High frequency progress update runnable
    private val progressRunnable = object : Runnable {
        // Reschedules itself every 300 ms whether or not it reported, so the loop runs on through
        // pauses and completion until release removes it; playMp3File removes any pending copy
        // before posting so only one loop exists.
        override fun run() {
            if (isPlaying && !isPaused && mTotalDurationMills > 0) {
                changeListener?.onProgress(false, currentPosition.toInt(), mTotalDurationMills)
            }
            mainHandler.postDelayed(this, 300)
        }
    }

    /**
     * Focus handling is set up first so the request object exists before any playback asks for
     * focus.
     */
    init {
        currentSpeed = speed
        currentNoiseLevel = level
        setupAudioFocus()
        initializePlayer()
    }

    /**
     * May be set or replaced at any time; each callback reads the current listener when it fires,
     * and null silences them.
     */
    fun setChangeListener(listener: OnAudioTrackPlayStateChangeListener?) {
        changeListener = listener
    }

    /**
     * Builds extractor, codec and track in that order. A file without audio or any exception
     * leaves later ones null, which playMp3File then reports as an error; mCurStatus becomes 1
     * only after every step succeeds.
     */
    private fun initializePlayer() {
        try {
            val startTime = System.currentTimeMillis()
            Log.d(TAG, "开始初始化播放器")
            // Setup MediaExtractor to read MP3 file
            mediaExtractor = MediaExtractor()
            mediaExtractor!!.setDataSource(filePath)

            audioTrackIndex = selectAudioTrack(mediaExtractor)
            if (audioTrackIndex < 0) {
                Log.e(TAG, "No audio track found")
                // Posted rather than called so that a listener attached right after construction
                // on the main thread still receives it.
                mainHandler.post { changeListener?.onPlayError() }
                return
            }

            audioFormat = mediaExtractor?.getTrackFormat(audioTrackIndex)
            mediaExtractor?.selectTrack(audioTrackIndex)

            // Extract audio parameters
            sampleRate = audioFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 16000
            channelCount = audioFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
            // KEY_DURATION is in microseconds; formats without it fall through to the file-size
            // estimate.
            totalDuration = audioFormat?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
                ?.getLong(MediaFormat.KEY_DURATION) ?: 0L
            // If duration is not available from format, estimate from file size
            if (totalDuration <= 0) {
                // The estimate is in milliseconds, so it is scaled to microseconds to share the
                // division below: 80,000 ms becomes 80,000,000 µs and then 80,000 ms again.
                totalDuration = estimateDurationFromFileSize(filePath) * 1000
            }

            // From here on totalDuration is in milliseconds.
            totalDuration /= 1000
            mTotalDurationMills = totalDuration.toInt()

            Log.d(
                TAG,
                "Audio format: sampleRate=$sampleRate, channels=$channelCount, duration=${totalDuration}ms"
            )

            // Setup MediaCodec to decode MP3
            val mimeType = audioFormat?.getString(MediaFormat.KEY_MIME) ?: ""
            // An empty mime makes createDecoderByType throw, which the catch below turns into
            // onPlayError.
            mediaCodec = MediaCodec.createDecoderByType(mimeType)
            mediaCodec?.configure(audioFormat, null, null, 0)
            mediaCodec?.start()

            // Setup AudioTrack for playback
            val channelConfig =
                if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            // Any channel count other than 1 is played as stereo, and the written samples are
            // treated as 16-bit PCM.
            val audioFormatConfig = AudioFormat.ENCODING_PCM_16BIT
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, audioFormatConfig
            )

            // The track buffer is four times the platform minimum; MODE_STREAM means audio is
            // pushed with write() as it is decoded.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder().setEncoding(audioFormatConfig)
                        .setSampleRate(sampleRate).setChannelMask(channelConfig).build()
                )
                .setBufferSizeInBytes(minBufferSize * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            // Apply playback speed
            audioTrack?.let { track ->
                track.playbackParams = track.getPlaybackParams()
                    .setSpeed(currentSpeed)
            }
            Log.d(TAG, "AudioTrack initialized with speed: $currentSpeed")

            // Initialize denoise processor
            denoiseHelper.init()

            mCurStatus = 1

            // onPrepared receives the duration in milliseconds.
            mainHandler.post { changeListener?.onPrepared(mTotalDurationMills) }
            Log.d(TAG, "结束初始化播放器 ${System.currentTimeMillis() - startTime}")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing player", e)
            mainHandler.post { changeListener?.onPlayError() }
        }
    }

    /**
     * Requires successful initialization, otherwise onPlayError is called synchronously on the
     * caller's thread. While paused, isPlaying stays true, so this returns early and resume() is
     * the way back. seekTo passes false to restart without announcing onPlaying again.
     */
    fun playMp3File(triggerPlayingEvent: Boolean = true) {
        Log.d(TAG, "========== playMp3File 开始 ==========")
        Log.d(TAG, "triggerPlayingEvent=$triggerPlayingEvent, isPlaying=$isPlaying, isPaused=$isPaused")

        if (mediaExtractor == null || mediaCodec == null || audioTrack == null) {
            Log.e(TAG, "Player not initialized")
            changeListener?.onPlayError()
            return
        }

        if (isPlaying) {
            Log.d(TAG, "Already playing, 直接返回")
            return
        }

        // 请求音频焦点
        Log.d(TAG, "准备请求音频焦点...")
        // A refused or delayed focus grant is only logged; playback starts anyway.
        val focusGranted = requestAudioFocus()
        if (!focusGranted) {
            Log.e(TAG, "⚠️ 警告：无法获取音频焦点！这可能导致与其他应用同时播放")
        }

        isPlaying = true
        isPaused = false
        mCurStatus = 1

        // Each start creates a new thread; seekTo and release stop it with interrupt and join
        // before touching the codec.
        playbackThread = Thread {
            playAudio()
        }
        playbackThread?.start()

        // Start progress updates (only one pending progress loop at a time)
        mainHandler.removeCallbacks(progressRunnable)
        mainHandler.post(progressRunnable)

        // Notify playing started
        if (triggerPlayingEvent) {
            Log.d(TAG, "触发 onPlaying 事件")
            // Called on the caller's thread, unlike the initialization callbacks, which go through
            // mainHandler.
            changeListener?.onPlaying()
        } else {
            Log.d(TAG, "不触发 onPlaying 事件（静默启动）")
        }

        Log.d(TAG, "播放已启动，speed=$currentSpeed")
        Log.d(TAG, "========== playMp3File 结束 ==========")
    }

    /**
     * Runs on playbackThread. Each pass feeds at most one compressed sample and drains at most one
     * decoded buffer, both with 10 ms timeouts, so the loop notices a cleared isPlaying or an
     * interrupt soon. It ends on a cleared flag, an interrupt or the decoder's end-of-stream
     * buffer.
     */
    private fun playAudio() {
        val bufferInfo = MediaCodec.BufferInfo()

        try {
            while (isPlaying && !Thread.interrupted()) {
                if (isPaused) {
                    // While paused the decoder is neither fed nor drained; an interrupt during
                    // this sleep surfaces as the InterruptedException caught below.
                    Thread.sleep(10)
                    continue
                }

                // Feed input to decoder
                val inputBufferIndex = mediaCodec?.dequeueInputBuffer(10000) ?: -1
                if (inputBufferIndex >= 0) {
                    val inputBuffer: ByteBuffer? = mediaCodec?.getInputBuffer(inputBufferIndex)
                    val sampleSize = if (inputBuffer != null) {
                        mediaExtractor?.readSampleData(inputBuffer, 0) ?: -1
                    } else {
                        -1
                    }

                    // readSampleData returns -1 past the last sample, so any non-positive size
                    // ends input with an empty end-of-stream buffer.
                    if (sampleSize > 0) {
                        mediaCodec?.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            sampleSize,
                            mediaExtractor?.sampleTime ?: 0L,
                            0
                        )
                        // Advances only after queuing, so the next pass reads the following
                        // sample.
                        mediaExtractor?.advance()
                    } else {
                        mediaCodec?.queueInputBuffer(
                            inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                    }
                }

                // Get decoded output
                val outputBufferIndex = mediaCodec?.dequeueOutputBuffer(bufferInfo, 10000) ?: -1
                if (outputBufferIndex >= 0) {
                    val outputBuffer: ByteBuffer? = mediaCodec?.getOutputBuffer(outputBufferIndex)

                    // A zero-size buffer is still released below and may carry the end-of-stream
                    // flag, so only the write is skipped.
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        val chunk = ByteArray(bufferInfo.size)
                        outputBuffer[chunk]

                        // Apply noise reduction if level is above threshold
                        val processedChunk = if (currentNoiseLevel > 0.2f) {
                            // A level of exactly 0.2 passes the chunk through; a short chunk may
                            // come back empty because its samples wait in remainderBuffer.
                            applyNoiseReduction(chunk)
                        } else {
                            chunk
                        }

                        // Play the processed audio
                        audioTrack?.play()
                        // play() before every write restarts the track after seekTo or playOrPause
                        // paused and flushed it; this write blocks until the data fits, which
                        // paces the loop to playback.
                        audioTrack?.write(processedChunk, 0, processedChunk.size)

                        // Update current position
                        currentPosition = (bufferInfo.presentationTimeUs / 1000).coerceIn(0, totalDuration)
                    }

                    // Every output buffer goes back to the codec, with or without data; false
                    // means it is not rendered to a surface.
                    mediaCodec?.releaseOutputBuffer(outputBufferIndex, false)

                    // Check if this is the last sample with end of stream flag
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // Status 3 lets playOrPause restart from the beginning. A final progress
                        // at full duration is posted before onPlayComplete.
                        isPlaying = false
                        isPaused = false
                        playbackThread = null
                        mCurStatus = 3
                        abandonAudioFocus()

                        mainHandler.post {
                            changeListener?.onProgress(false, mTotalDurationMills, mTotalDurationMills)
                            changeListener?.onPlayComplete()
                        }
                        break
                    }
                }
            }
        } catch (e: InterruptedException) {
            // seekTo and release interrupt this thread, and this ends the loop without an error
            // callback.
            Log.d(TAG, "Playback thread interrupted (normal behavior for seek)")
            // This is expected behavior when seeking, not an error
        } catch (e: Exception) {
            // Any other failure posts onPlayError; the state flags are left as they are.
            Log.e(TAG, "Error in playback thread", e)
            mainHandler.post {
                changeListener?.onPlayError()
            }
        }
    }

    /**
     * Apply denoise processing to audio data in blocks of 480 samples.
     * Strategy: prepend leftover samples from last call, process in frameSize blocks,
     * save the remainder for next call.
     * @param audioData byte array of PCM data (16-bit samples)
     * @return processed byte array
     */
    private fun applyNoiseReduction(audioData: ByteArray): ByteArray {
        try {
            // The chunk is read as little-endian 16-bit samples.
            var shorts = DataConvertUtil.byteToShort(audioData, ByteOrder.LITTLE_ENDIAN)

            // Prepend remainder from last call
            remainderBuffer?.let { rem ->
                if (rem.isNotEmpty()) {
                    val combined = ShortArray(rem.size + shorts.size)
                    System.arraycopy(rem, 0, combined, 0, rem.size)
                    System.arraycopy(shorts, 0, combined, rem.size, shorts.size)
                    shorts = combined
                }
            }

            val frameSize = 480
            // Example: 100 leftover shorts plus a chunk of 1152 give 1252; fullBlocks is 2, so 960
            // shorts are denoised and returned and 292 are kept for the next call.
            val fullBlocks = shorts.size / frameSize
            val remainderCount = shorts.size % frameSize

            // With fewer than 480 samples nothing is returned yet and the caller writes an empty
            // array; the samples come out once later chunks complete a frame.
            if (fullBlocks <= 0) {
                // Not enough for a full frame, save everything for next call
                remainderBuffer = shorts
                return ByteArray(0)
            }

            val outputShorts = ShortArray(fullBlocks * frameSize)
            // Both frame arrays are reused for every block; whatever process leaves in outputBlock
            // is copied out.
            val inputBlock = ShortArray(frameSize)
            val outputBlock = ShortArray(frameSize)

            for (i in 0 until fullBlocks) {
                val offset = i * frameSize
                System.arraycopy(shorts, offset, inputBlock, 0, frameSize)
                // The level is read per frame, so a change through setNoiseReductionParams applies
                // from the next frame.
                denoiseHelper.process(inputBlock, currentNoiseLevel, outputBlock)
                System.arraycopy(outputBlock, 0, outputShorts, offset, frameSize)
            }

            // Save remainder for next call
            remainderBuffer = if (remainderCount > 0) {
                ShortArray(remainderCount).also { System.arraycopy(shorts, fullBlocks * frameSize, it, 0, remainderCount) }
            } else {
                null
            }

            // Output covers exactly fullBlocks * 480 samples, so at most 479 samples are held back
            // at any time.
            val result = DataConvertUtil.shorts2Bytes(outputShorts)
            Log.d(TAG, "降噪完成：输出=${result.size}字节（${fullBlocks * frameSize}个short）")
            return result

        } catch (e: Exception) {
            // On failure the untouched input chunk is played and the carried samples are
            // discarded, so playback continues with a possible gap.
            Log.e(TAG, "降噪处理出错", e)
            remainderBuffer = null
            return audioData
        }
    }


    /**
     * Target in milliseconds, clamped to 0..totalDuration; for example 90,000 on a 60,000 ms file
     * seeks to 60,000. Returns "seeked" with the clamped time and duration in ms, or "error" with
     * a message.
     */
    fun seekTo(position: Long): HashMap<String, Any> {
        Log.d(TAG, "Seeking to: $position ms")

        if (mediaExtractor == null) {
            return hashMapOf("status" to "error", "message" to "Player not initialized")
        }

        val seekPosition = when {
            position < 0 -> 0L
            position > totalDuration -> totalDuration
            else -> position
        }

        try {
            // 1. 临时停止播放线程（但不清空播放线程引用）
            val wasPaused = isPaused
            // Whether a decode thread exists decides if playback restarts; after completion
            // playbackThread is null, so a seek then only moves the position, mCurStatus stays 3,
            // and playOrPause still restarts from 0.
            val hadPlaybackThread = playbackThread != null
            
            Log.d(TAG, "seekTo 状态检查: wasPaused=$wasPaused, hadPlaybackThread=$hadPlaybackThread, mCurStatus=$mCurStatus")
            
            // Clearing isPlaying stops the loop and is also needed by playMp3File below, which
            // returns early while it is true; interrupt wakes a paused thread, and join waits up
            // to a second so the codec is idle before the flush.
            isPlaying = false
            playbackThread?.interrupt()
            playbackThread?.join(1000)

            // 2. 重置位置
            mediaExtractor?.seekTo(seekPosition * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // The extractor seek takes microseconds and lands on the sync sample at or before the
            // target; the codec flush drops buffers from the old position, and pausing and
            // flushing the track discards audio already queued.
            mediaCodec?.flush()
            audioTrack?.pause()
            audioTrack?.flush()
            // Leftover denoise samples belong to the old position.
            remainderBuffer = null

            // 3. 更新当前位置状态
            currentPosition = seekPosition

            // 4. 如果之前有播放线程在运行，重新启动它
            if (hadPlaybackThread) {
                Log.d(TAG, "seekTo: 检测到之前有播放线程，重新启动播放线程")
                // 重新开始播放，使用静默模式（不触发 onPlaying 事件）
                // 如果之前是暂停状态，恢复暂停
                if (wasPaused) {
                    Log.d(TAG, "seekTo: 恢复暂停状态（wasPaused=$wasPaused）")
                    // A paused player gets a fresh thread that idles in the pause poll, without a
                    // focus request or onPlaying; status 2 keeps resume() working.
                    isPaused = true
                    mCurStatus = 2
                    isPlaying = true
                    playbackThread = Thread { playAudio() }
                    playbackThread?.start()
                } else {
                    Log.d(TAG, "seekTo: 继续播放（wasPaused=$wasPaused）")
                    // Focus is requested again and the progress loop reposted, but onPlaying is
                    // not fired.
                    playMp3File(triggerPlayingEvent = false)
                }
            } else {
                Log.d(TAG, "seekTo: 从未启动过播放线程，不自动播放，只更新位置")
            }

            return hashMapOf(
                "status" to "seeked",
                "currentTime" to seekPosition,
                "duration" to totalDuration
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error during seek", e)
            // Failures from join, the extractor seek or the flushes end up here as an error map.
            return hashMapOf("status" to "error", "message" to "Seek failed: ${e.message}")
        }
    }

    /**
     * Only acts in status 1. The decode thread stops feeding the track but stays alive; focus is
     * abandoned and onPlayPaused runs on the caller's thread.
     */
    fun pause() {
        if (mCurStatus == 1) {
            isPaused = true
            mCurStatus = 2
            abandonAudioFocus()
            changeListener?.onPlayPaused()
        }
    }

    /**
     * Only acts in status 2; clearing isPaused lets the waiting decode loop carry on from where it
     * stopped.
     */
    fun resume() {
        if (mCurStatus == 2) {
            // 恢复播放时重新请求音频焦点
            val focusGranted = requestAudioFocus()
            if (!focusGranted) {
                Log.w(TAG, "无法获取音频焦点，但继续播放")
            }
            
            isPaused = false
            mCurStatus = 1
            changeListener?.onPlaying()
        }
    }

    /**
     * Toggles between status 1 and 2; in status 3 it rewinds and starts a new thread, and in
     * status -1 it does nothing.
     */
    fun playOrPause() {
        if (mCurStatus == 2) {
            resume()
        } else if (mCurStatus == 1) {
            pause()
        } else if (mCurStatus == 3) {
            Log.d(TAG, "播放完成，重新从头开始播放")
            currentPosition = 0
            // Resetting isPlaying is what lets playMp3File below start a thread.
            isPlaying = false
            isPaused = false
            playbackThread = null
            try {
                // Same reset sequence as seekTo with target 0; a failure is only logged and
                // playMp3File is still attempted.
                mediaExtractor?.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                mediaCodec?.flush()
                audioTrack?.pause()
                audioTrack?.flush()
                remainderBuffer = null
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting player", e)
            }
            playMp3File()
        }
    }

    /**
     * Milliseconds, updated by the decode thread as buffers are written.
     */
    fun getCurrentPosition(): Long {
        return currentPosition
    }

    /**
     * Milliseconds; this is the file-size estimate when the format carried no duration.
     */
    fun getDuration(): Long {
        return totalDuration
    }

    /**
     * Any value is stored; only values above 0.2 enable denoising.
     */
    fun setNoiseReductionParams(level: Float): HashMap<String, Any> {
        currentNoiseLevel = level

        return hashMapOf(
            "status" to "noise_level_updated", "level" to level
        )
    }

    fun setPlaybackSpeed(speed: Float): HashMap<String, Any> {
        // For example, 4.0 becomes 3.0 and 0.25 becomes 0.5. The clamped value is kept even if the
        // track rejects it, and the map reports the old and new speeds.
        val clampedSpeed = when {
            speed < 0.5f -> 0.5f
            speed > 3.0f -> 3.0f
            else -> speed
        }

        val previousSpeed = currentSpeed
        currentSpeed = clampedSpeed

        // Update AudioTrack playback parameters if available
        audioTrack?.let { track ->
            try {
                // Exceptions from the track are only logged.
                track.playbackParams = track.getPlaybackParams()
                    .setSpeed(clampedSpeed)
                Log.d(TAG, "AudioTrack speed updated from ${previousSpeed}x to ${currentSpeed}x")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating playback speed", e)
            }
        }

        return hashMapOf(
            "status" to "speed_updated",
            "speed" to clampedSpeed,
            "previous_speed" to previousSpeed,
            "message" to "Playback speed updated to ${clampedSpeed}x"
        )
    }

    /**
     * A snapshot of the shared fields, with status as the raw mCurStatus code.
     */
    fun getPlaybackInfo(): HashMap<String, Any> {
        return hashMapOf(
            "currentSpeed" to currentSpeed,
            "currentPosition" to currentPosition,
            "duration" to totalDuration,
            "isPlaying" to isPlaying,
            "isPaused" to isPaused,
            "status" to mCurStatus
        )
    }

    /**
     * Stops the thread first because it uses the codec, extractor and track freed afterwards; join
     * can throw InterruptedException, hence the declaration. Afterwards mCurStatus is -1 and
     * playMp3File reports an error.
     */
    @Throws(InterruptedException::class)
    fun release() {
        Log.d(TAG, "Releasing player")
        isPlaying = false
        isPaused = false

        playbackThread?.interrupt()
        playbackThread?.join(1000)

        // Stop progress updates
        mainHandler.removeCallbacks(progressRunnable)

        // 放弃音频焦点
        abandonAudioFocus()

        mediaCodec?.stop()
        mediaCodec?.release()
        mediaExtractor?.release()
        audioTrack?.stop()
        audioTrack?.release()

        mediaCodec = null
        mediaExtractor = null
        audioTrack = null
        mCurStatus = -1

        Log.d(TAG, "Player released")
    }

    /**
     * Returns milliseconds from the file size and an assumed bitrate. For example, a
     * 1,310,720-byte .mp3 gives 1,310,720 * 8 * 1000 / 131072 = 80,000 ms, and a missing file,
     * whose length is 0, gives 0.
     */
    private fun estimateDurationFromFileSize(filePath: String): Long {
        try {
            val file = File(filePath)
            val fileSizeBytes = file.length()

            Log.d(TAG, "File size: $fileSizeBytes bytes")

            // Estimate based on typical MP3 bitrate
            // This is a rough estimation since we don't have the exact bitrate
            val estimatedBitrate = if (file.name.lowercase().endsWith(".mp3")) {
                131072
            }    // Assume 128 * 1024 bits/s for MP3
            else {
                98304
            }         // Assume 96 * 1024 bits/s for other formats

            return (fileSizeBytes * 8 * 1000) / estimatedBitrate
        } catch (e: Exception) {
            Log.e(TAG, "Error estimating duration", e)
            return 0L
        }
    }

    /**
     * Returns the index of the first track whose mime starts with "audio/", or -1 when there is
     * none or the extractor is null.
     */
    private fun selectAudioTrack(extractor: MediaExtractor?): Int {
        val numTracks = extractor?.trackCount ?: 0
        for (i in 0 until numTracks) {
            val format = extractor?.getTrackFormat(i)
            val mime = format?.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                return i
            }
        }
        return -1
    }

    // ================== 音频焦点管理 ==================

    /**
     * 设置音频焦点监听和管理
     */
    private fun setupAudioFocus() {
        // Only prepares the listener and request object; requestAudioFocus and abandonAudioFocus
        // use them later.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // 创建焦点变化监听器
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Resumes only when focus was lost during playback, so a player paused by the user
                // stays paused.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // 根据失去焦点之前的状态决定是否恢复播放
                    if (beforePauseStatus == 2) {
                        Log.d(TAG, "重新获得焦点 失去焦点之前是暂停，不用任何处理")
                    } else if (beforePauseStatus == 1) {
                        Log.d(TAG, "重新获得焦点 失去焦点之前是播放，恢复播放")
                        resume()
                    } else {
                        Log.d(TAG, "重新获得焦点 = $beforePauseStatus")
                    }
                    beforePauseStatus = -1
                }

                // Pauses without pause(), so focus is kept and the system can later send
                // AUDIOFOCUS_GAIN to trigger the resume above. Ducking and other changes are
                // ignored.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    beforePauseStatus = mCurStatus
                    Log.d(TAG, "暂时失去焦点，暂停播放")
                    if (mCurStatus == 1) {
                        isPaused = true
                        mCurStatus = 2
                        changeListener?.onPlayPaused()
                    }
                }

                // pause() also abandons focus here, so no later gain arrives through this request.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    beforePauseStatus = mCurStatus
                    Log.d(TAG, "长时间失去焦点，停止播放")
                    pause()
                }
            }
        }

        // 构建音频焦点请求（不立即请求，只设置监听器）
        audioFocusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            ).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(audioFocusChangeListener!!)
                .build()

        // Accepting delayed focus gain requires a change listener, which the builder supplies;
        // requestAudioFocus still treats a delayed grant as failure.
        Log.d(TAG, "音频焦点监听器已设置（还未请求焦点）")
    }

    /**
     * 请求音频焦点
     * @return true 表示成功获得焦点，false 表示失败
     */
    private fun requestAudioFocus(): Boolean {
        val am = audioManager ?: run {
            Log.e(TAG, "AudioManager is null")
            return false
        }

        // Without a request the result falls back to 0, AUDIOFOCUS_REQUEST_FAILED, so only an
        // immediate grant returns true.
        val result = audioFocusRequest?.let { am.requestAudioFocus(it) } ?: 0
        val success = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.d(TAG, "请求音频焦点: ${if (success) "成功" else "失败"} (result=$result)")
        return success
    }

    /**
     * 放弃音频焦点
     */
    private fun abandonAudioFocus() {
        val am = audioManager ?: return

        // Uses the same request object as requestAudioFocus, which is how the system matches the
        // abandon to the request.
        val result = audioFocusRequest?.let { am.abandonAudioFocusRequest(it) } ?: 0
        Log.d(TAG, "放弃音频焦点 (result=$result)")
    }

    /**
     * Decodes the audio file on a background thread and delivers the result (status, duration and
     * one level per block, the block's peak in percent of full scale, or an error message) to the
     * listener.
     * @param filePath Path to the audio file
     * @param blockSize Number of blocks, that is of waveform levels
     * @param listener Receives the result map
     */
    fun generateWaveformForAudioFile(
        filePath: String,
        blockSize: Int,
        listener: WaveformResultListener
    ) {
        // Cleared at each call, so a result is delivered unless isComplete is set during decoding.
        isComplete = false
        Thread {
            val start = System.currentTimeMillis()
            Log.d(TAG, "开始解析MP3波形 传入blockSize=$blockSize")
            // Extractor and codec are local to this thread and separate from the playback ones;
            // the finally block releases both on every path, including the early return.
            var extractor: MediaExtractor? = null
            var codec: MediaCodec? = null
            try {
                // Urgent-audio priority makes the scheduler favour this decoding thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                // 初始化提取器，用于读取MP3文件数据
                extractor = MediaExtractor()
                extractor.setDataSource(filePath)

                // 查找音频轨道
                val trackIndex = selectAudioTrack(extractor)
                if (trackIndex < 0) {
                    Log.e(TAG, "MP3文件中未找到音频轨道")
                    listener.onWaveFromResult(
                        hashMapOf<String, Any>(
                            "status" to "error",
                            "message" to "文件读取失败"
                        )
                    )
                    return@Thread
                }

                // 获取音频轨道格式信息
                val format = extractor.getTrackFormat(trackIndex)

                extractor.selectTrack(trackIndex)

                // 计算音频总播放时长
                var durationUs = format.getLong(MediaFormat.KEY_DURATION)
                // Size-based estimate at an assumed 131072 bit/s, in microseconds: 1,310,720 bytes
                // give 80,000 ms, that is 80,000,000 µs.
                if (durationUs <= 0) {
                    // 按文件大小预估时长（微秒）
                    durationUs = File(filePath).length() * 8 * 1000L / 131072 * 1000
                }

                val normalizedWaveformData = arrayListOf<Int>()
                // Decode the whole track; each sample counts toward its block's peak.
                val maxima = IntArray(blockSize)
                val minima = IntArray(blockSize)
                // Expected count of interleaved samples, at least 1 so the block division never
                // divides by zero; 60 s at 44,100 Hz stereo gives 5,292,000.
                val totalSamples = (durationUs * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1_000_000 *
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).coerceAtLeast(1)
                var decoded = 0L
                // Falls back to "audio/mpeg" when the format has no mime.
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME) ?: "audio/mpeg")
                codec.configure(format, null, null, 0)
                codec.start()
                val bufferInfo = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    // Once end of stream is queued no more input is requested, and the loop keeps
                    // draining output until the flagged buffer arrives.
                    val inputIndex = if (inputDone) -1 else codec.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        val sampleSize = codec.getInputBuffer(inputIndex)?.let { extractor.readSampleData(it, 0) } ?: -1
                        if (sampleSize > 0) {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                    val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                    // Negative indices just retry; the loop ends only on the end-of-stream flag or
                    // an exception.
                    if (outputIndex < 0) continue
                    codec.getOutputBuffer(outputIndex)?.order(ByteOrder.nativeOrder())?.asShortBuffer()?.let { samples ->
                        for (j in 0 until bufferInfo.size / 2) {
                            // Maps the running sample count proportionally onto blocks: with
                            // 5,292,000 samples and 100 blocks, sample 100,000 lands in block 1.
                            // Samples past the estimate collect in the last block, and blockSize 0
                            // gives index -1, which throws into the error result.
                            val block = (decoded++ * blockSize / totalSamples).toInt().coerceAtMost(blockSize - 1)
                            // Both extremes start at 0, so a silent block stays 0, maxima are
                            // never negative and minima never positive.
                            maxima[block] = maxOf(maxima[block], samples.get(j).toInt())
                            minima[block] = minOf(minima[block], samples.get(j).toInt())
                        }
                    }
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                // Peak as a percentage of 32768: max 16384 and min -20000 give 20000 * 100 / 32768
                // = 61, and a min of -32768 gives 100.
                for (i in 0 until blockSize) normalizedWaveformData += maxOf(maxima[i], -minima[i]) * 100 / 32768

                // 构造返回结果
                val map = hashMapOf<String, Any>(
                    "status" to "success",
                    "duration" to durationUs / 1000,
                    "waveform" to normalizedWaveformData
                )
                if (isComplete.not()) {
                    listener.onWaveFromResult(map)
                }
                Log.d(TAG, "MP3波形解析完成 耗时=${System.currentTimeMillis() - start}ms")
            } catch (e: Exception) {
                // 异常处理
                Log.e(TAG, "Error generating MP3 waveform", e)
                if (isComplete.not()) {
                    listener.onWaveFromResult(
                        hashMapOf<String, Any>(
                            "status" to "error",
                            "message" to "波形生成失败: ${e.message}"
                        )
                    )
                }
            } finally {
                // Runs after the early return and after errors as well.
                codec?.release()
                extractor?.release()
            }
        }.start()
    }

    private data class AmplitudeResult(val max: Int, val min: Int)

}
