/*
 * Plays a local audio file through an ExoPlayer built with a single audio renderer. That renderer
 * feeds a sink that runs three processors in the order given: a denoising processor, a Sonic
 * processor held at unit speed and pitch, and silence skipping. Construction posts the player
 * setup to the main looper and requests audio focus; playOpusFile posts behind that setup. A
 * status code (-1 idle, 1 playing, 2 paused, 3 ended) is shared by the player listener, the focus
 * listener and playOrPause/pause/resume, which use it to gate transitions. Separately, a decoding
 * pass turns a file into a fixed number of max/min amplitude pairs for a waveform.
 */
package com.torsazo.ticaudio.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor
import androidx.media3.exoplayer.audio.SonicAudioProcessor
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.torsazo.ticaudio.denoise.DenoiseHelper
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap

/**
 * speed and level only seed currentSpeed and currentNoiseLevel. They take effect when the posted
 * setup builds the processor and when playOpusFile starts playback.
 */
class OpusPlayer(private val context: Context,
                 private val filePath: String,
                 speed: Float, level: Float) {

    private val TAG = "OpusPlayer"
    var exoPlayer: ExoPlayer?=null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set from the player's duration at STATE_READY when it is positive, or from a waveform scan
     * of this player's own file. Progress reports are sent only while it is above 0.
     */
    var mTotalDurationMills = 0
    var mCurStatus = -1 // 当前播放状态, 1是播放, 2是暂停, 3是播放结束, 默认是-1
    /**
     * Player creation, playback start and progress ticks all run through this main-looper handler.
     * It is also the renderer's event handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sonicProcessor: SonicAudioProcessor? = null
    private var customProcessor: CustomAudioProcessor? = null
    private var audioSink: DefaultAudioSink? = null
    private var currentSpeed = speed
    private var currentNoiseLevel = level
    var changeListener: OnAudioTrackPlayStateChangeListener? = null

    /**
     * setupExoPlayer only posts its work, so exoPlayer is still null when the constructor returns.
     * Calls made before the post runs hit the ?. chains and do nothing. Audio focus, by contrast,
     * is requested synchronously here.
     */
    init {
        setupExoPlayer()
        setupAudioFocus()
    }

    private fun setupExoPlayer() {
        mainHandler.post {
            // 创建自定义音频处理器
            customProcessor = CustomAudioProcessor().apply {
                // The denoise model is initialised before the processor is placed in the sink.
                // currentNoiseLevel is applied here, so a level set before this post runs is not
                // lost.
                initDenoise() // 初始化降噪模型
                setNoiseReductionParams(currentNoiseLevel) // 设置降噪参数
            }
            sonicProcessor = SonicAudioProcessor().apply {
                // The speed itself is the player's (setPlaybackSpeed): here it would apply twice.
                setSpeed(1.0f)
                setPitch(1.0f)
            }
            // 创建音频处理器列表
            val audioProcessors = arrayOf(
                customProcessor!!,
                sonicProcessor!!,
                SilenceSkippingAudioProcessor()
            )

            // 创建自定义音频接收器
            audioSink = DefaultAudioSink.Builder()
                .setAudioProcessors(audioProcessors)
                .build()

            // 创建ExoPlayer
            exoPlayer = ExoPlayer.Builder(context)
                .setRenderersFactory { _, _, _, _, _ ->
                    arrayOf(
                        MediaCodecAudioRenderer(
                            context,
                            MediaCodecSelector.DEFAULT,
                            false,
                            mainHandler,
                            null,
                            audioSink!!
                        )
                    )
                }
                .build()

            exoPlayer?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // STATE_READY can occur again after seeks or rebuffering, so onPrepared
                        // may fire more than once. An unknown duration is negative, which the > 0
                        // check filters out. Status only becomes 1 here, so pause() does nothing
                        // before the player is ready.
                        Player.STATE_READY -> {
                            // 播放器准备好了，可以开始播放
                            var realtimeTotalDurationMills = exoPlayer?.duration ?: 0
                            Log.d(TAG, "STATE_READY durationMs: $realtimeTotalDurationMills")
                            if (realtimeTotalDurationMills > 0) {
                                mTotalDurationMills = realtimeTotalDurationMills.toInt()
                                changeListener?.onPrepared(mTotalDurationMills)
                            }
                            if (exoPlayer?.playWhenReady == true) {
                                mCurStatus = 1
                                // Removing before posting keeps a repeated STATE_READY from
                                // starting a second 300 ms progress loop.
                                mainHandler.removeCallbacks(progressRunnable)
                                mainHandler.post(progressRunnable)
                                changeListener?.onPlaying()
                            }
                        }
                        // Status 3 lets playOrPause tell an ended file apart from a paused one.
                        // The progress loop is stopped here.
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "STATE_ENDED")
                            // 播放结束
                            mCurStatus = 3
                            changeListener?.onPlayComplete()
                            mainHandler.removeCallbacks(progressRunnable)
                        }
                    }
                }
            })

        }
    }


    /**
     * Runs on the main looper after the setup post. Any exception from building or preparing the
     * item goes to onPlayError instead of escaping.
     */
    fun playOpusFile() {
        // Posted behind setupExoPlayer's post, so the player exists when this runs.
        mainHandler.post {
        try {
            // The path string is parsed as a URI.
            val mediaItem = MediaItem.fromUri(filePath)
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            exoPlayer?.setPlaybackSpeed(currentSpeed)
            exoPlayer?.play()
            // onPlaying is sent here right away and can be sent again from STATE_READY once
            // playback is ready.
            changeListener?.onPlaying()
        } catch (e: Exception) {
            e.printStackTrace()
            changeListener?.onPlayError()
        }
        }
    }

    /**
     * Holds the status captured at focus loss, so that regaining focus resumes only if audio was
     * playing at that moment. It is reset to -1 after every gain.
     */
    private var beforePauseStatus = -1
    private fun setupAudioFocus(){
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val afChangeListener = AudioManager.OnAudioFocusChangeListener { focus ->
            when (focus) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (beforePauseStatus == 2) {
                        Log.d(TAG, "重新获得焦点 失去焦点之前是暂停，不用任何处理");
                    } else if (beforePauseStatus == 1) {
                        Log.d(TAG, "重新获得焦点 失去焦点之前是播放，恢复播放");
                        resume();
                    } else {
                        Log.d(TAG, "重新获得焦点 = $beforePauseStatus");
                    }
                    beforePauseStatus = -1;
                }
                // Permanent and transient loss are handled the same way. Focus changes not listed
                // here, such as a ducking request, leave playback as it is.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    beforePauseStatus = mCurStatus;
                    Log.d(TAG, "长时间失去焦点，停止播放");
                    pause();
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    beforePauseStatus = mCurStatus;
                    Log.d(TAG, "暂时失去焦点，暂停播放");
                    pause();
                }
            }
        }

        // Asks for full media focus with delayed gain allowed. A delayed grant arrives later as
        // AUDIOFOCUS_GAIN through afChangeListener.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(afChangeListener)
            .build()

        // Requested once, at construction, and abandoned in release().
        audioManager?.requestAudioFocus(audioFocusRequest!!)
        Log.d(TAG, "requestAudioFocus result");
    }

    /**
     * The level is stored and forwarded to the processor, which denoises only when the level
     * differs from 0.2f. The returned map echoes the level to the caller.
     */
    fun setNoiseReductionParams(level: Float): HashMap<String, Any> {
        currentNoiseLevel = level
        customProcessor?.setNoiseReductionParams(level)
        return HashMap<String, Any>().apply {
            put("status", "noise_level_updated")
            put("level", level)
        }
    }

    /**
     * Stored so that playOpusFile can apply it if the player does not exist yet. Otherwise it
     * takes effect on the live player immediately.
     */
    fun setPlaybackSpeed(speed: Float): HashMap<String, Any> {
        currentSpeed = speed

        exoPlayer?.setPlaybackSpeed(speed.toFloat())
        return HashMap<String, Any>().apply {
            put("status", "speed_updated")
            put("speed", speed)
        }
    }


    /**
     * position is in milliseconds. The map reports the requested position, not the one the player
     * actually settles on.
     */
    fun seekTo(position: Long): HashMap<String, Any> {
        exoPlayer?.seekTo(position)

        return HashMap<String, Any>().apply {
            put("status", "seeked")
            put("currentTime", position)
        }
    }

    /**
     * Returns 0 while no player exists, for example before setup or after release().
     */
    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0

    /**
     * Returns 0 without a player. A player with an unknown duration returns its negative sentinel
     * unchanged.
     */
    fun getDuration(): Long = exoPlayer?.duration ?: 0

    /**
     * This property is initialised after the init block has run; it is only referenced from the
     * posted listener and later calls. Each run reposts itself after 300 ms until removed by
     * pause, STATE_ENDED or release. For example, a 60000 ms file yields about 200 progress
     * reports.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val position: Long = getCurrentPosition()
            if (mTotalDurationMills > 0) {
                changeListener?.onProgress(false,position.toInt(), mTotalDurationMills)
            }
            val delayTime = 300
            mainHandler.postDelayed(this, delayTime.toLong())
        }
    }

    /**
     * Toggles according to status; in status -1 nothing happens.
     */
    fun playOrPause() {
        if (mCurStatus == 2) {
            resume()
        } else if (mCurStatus == 1) {
            pause()
        } else if (mCurStatus == 3) {
            seekTo(0)
            resume()
        }
    }

    /**
     * Acts only from status 1, so repeated calls send onPlayPaused just once. The focus listener
     * relies on this as well.
     */
    fun pause() {
        if (mCurStatus != 1) {
            return
        }
        mCurStatus = 2
        exoPlayer?.pause()
        changeListener?.onPlayPaused()
        mainHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Acts only from status 2, where pause() has already removed the runnable, so posting it here
     * starts a single loop.
     */
    fun resume() {
        if (mCurStatus != 2) {
            return
        }
        mCurStatus = 1
        exoPlayer?.play()
        changeListener?.onPlaying()
        mainHandler.post(progressRunnable)

    }

    /**
     * Nulls exoPlayer so that later calls become no-ops. Setting status to -1 also makes
     * playOrPause, pause and resume do nothing.
     */
    fun release() {
        exoPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
            exoPlayer = null
        }
        mainHandler.removeCallbacks(progressRunnable)
        audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        audioSink?.release()
        audioSink = null
        mCurStatus = -1
    }

    /**
     * Splits the duration into blockSize equal intervals. For each one it seeks to the sync sample
     * at or before the interval start, decodes one sample, and scans the output as 16-bit samples
     * for max and min. Each value is normalised to two decimals. Example: 66 s and 330 blocks give
     * 200000 µs per block; a max of 16384 gives 16384/32767*100 rounded to 50, so 0.5. IOException
     * comes from opening the source.
     */
    @Throws(IOException::class)
    fun generateWaveformForAudioFile(filePath : String, blockSize : Int = 330, listener: WaveformResultListener)  {
        Log.d(TAG, "Start analyzing AAC file: $filePath")

        var allBlockSize = blockSize;
        var localXData = DoubleArray(allBlockSize)
        var localBuffer = DoubleArray(allBlockSize)

        // Create a MediaExtractor
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var durationUs = 0L

        try {
            extractor.setDataSource(filePath)
            val trackIndex = selectAudioTrack(extractor)
            // With no audio track, the error map is delivered and the method returns. The finally
            // block still releases the extractor.
            if (trackIndex < 0) {
                Log.d(TAG, "trackIndex: $trackIndex");
                var responseMap: HashMap<String, Any> = HashMap()
                responseMap.put("status", "error")
                responseMap.put("message", "文件读取失败")
                listener.onWaveFromResult(responseMap);
                return;
            }

            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)

            durationUs = format.getLong(MediaFormat.KEY_DURATION) // 读取原始时长
            // Only the player's own file sets the duration used by the progress reports.
            if (filePath == this.filePath) mTotalDurationMills = (durationUs / 1000).toInt() // 转换为毫秒

            Log.d(TAG, "durationUs: $durationUs")

            val timeInterval = durationUs / blockSize

            // Create a decoder
            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()

            var curXIndex = 0.toLong();
            var max: Short = 0
            var min: Short = 0

            var curBlockSize = 0;
            // Each pass advances one interval and one block index. The index guard keeps writes
            // inside the arrays. A block whose output is not ready within 10 ms keeps 0.0 in both
            // arrays.
            while(curXIndex < durationUs ) {
                // Jump to the start of the next block
                extractor.seekTo(curXIndex, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // Decode the audio
                val inputIndex = codec.dequeueInputBuffer(10000)
                if (inputIndex >= 0) {
                    val inputBuffer = codec.getInputBuffer(inputIndex)
                    val sampleSize = inputBuffer?.let { extractor.readSampleData(it, 0) } ?: -1
                    if (sampleSize > 0) {
                        val pts : Long = extractor.sampleTime
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0)

                        val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                        // Negative dequeue results, including the informational codes, are handled
                        // the same as no output.
                        if (outIndex >= 0) {
                            val outputBuffer = codec.getOutputBuffer(outIndex)
                            if (outputBuffer != null) {
                                val shortBuffer = outputBuffer.asShortBuffer();
                                for (j in 0 until bufferInfo.size / 2) {
                                    val sample = shortBuffer.get(j)
                                    if (max < sample) max = sample
                                    if (min > sample) min = sample
                                }

                                if(curBlockSize < allBlockSize){
                                    localXData[curBlockSize] = Math.round((max.toDouble() / Short.MAX_VALUE.toDouble() * 100)).toDouble() / 100;
                                    // Minimums are divided by 32768, so the lowest sample maps to
                                    // exactly -1.0. max and min are reset so that each block
                                    // starts fresh.
                                    localBuffer[curBlockSize] = Math.round((min / -Short.MIN_VALUE.toDouble() * 100)).toDouble() / 100;
                                    max = 0;
                                    min = 0;
                                }
                            }
                            codec.releaseOutputBuffer(outIndex, false)
                        }
                    }
                }
                curXIndex += timeInterval;
                curBlockSize += 1;
            }
        } finally {
            // Runs on both success and exception, so the decoder and extractor are freed even when
            // setDataSource or decoder creation throws.
            codec?.stop()
            codec?.release()
            extractor.release()
        }

        // The waveform list always has exactly allBlockSize entries, and duration is in
        // milliseconds.
        var responseMap: HashMap<String, Any> = HashMap()
        responseMap.put("status", "success")
        responseMap.put("duration", durationUs / 1000)
        var waveformList: ArrayList<HashMap<String, Any>> = ArrayList()
        for (i in 0 until allBlockSize) {
            val map = HashMap<String, Any>()
            map["max"] = localXData[i]
            map["min"] = localBuffer[i]
            waveformList.add(map)
        }
        responseMap.put("waveform", waveformList)
        listener.onWaveFromResult(responseMap);
        Log.d(TAG, "End analyzing AAC ")
    }

    /**
     * Returns the first audio track's duration in milliseconds. It returns 0 when there is no
     * audio track or when any exception occurs.
     */
    private fun getDurationFromMediaExtractor(filePath: String): Long {
        var extractor: MediaExtractor? = null
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(filePath)
            val trackIndex = selectAudioTrack(extractor)
            if (trackIndex < 0) {
                Log.e("OpusPlayerKt", "No audio track found")
                return 0
            }
            val format = extractor.getTrackFormat(trackIndex)
            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            Log.d("OpusPlayerKt", "MediaExtractor duration: ${durationUs / 1000}ms")
            return durationUs / 1000 // 返回毫秒
        } catch (e: Exception) {
            Log.e("OpusPlayerKt", "Error getting duration from MediaExtractor", e)
            return 0
        } finally {
            extractor?.release()
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with audio/. It returns -1 when there
     * is none or when the extractor is null.
     */
    private fun selectAudioTrack(extractor: MediaExtractor?): Int {
        for (i in 0 until (extractor?.trackCount ?: 0)) {
            val format = extractor?.getTrackFormat(i)
            val mime = format?.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                return i
            }
        }
        return -1
    }

    @UnstableApi
    private class CustomAudioProcessor : AudioProcessor {
        private var inputFormat: AudioProcessor.AudioFormat? = null
        private var buffer: ByteBuffer? = null
        private var denoiseHelper = DenoiseHelper.getInstance()
        private var isActive = false

        // 降噪算法参数
        private var currentNoiseReduction = 0.2f

        fun initDenoise() {
            denoiseHelper.init()
        }

        fun setNoiseReductionParams(params: Float) {
            currentNoiseReduction = params
        }

        /**
         * No format conversion happens here. The denoise path reads the bytes as 16-bit
         * little-endian samples.
         */
        override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            inputFormat = inputAudioFormat
            return inputAudioFormat
        }

        /**
         * Reports false until flush sets it true.
         */
        override fun isActive(): Boolean = isActive

        /**
         * Consumes all remaining input bytes. Because buffer is replaced on each call, getOutput
         * must be drained before more input is queued.
         */
        override fun queueInput(inputBuffer: ByteBuffer) {
            if (inputBuffer.hasRemaining()) {
                // 读取输入数据
                val inputData = ByteArray(inputBuffer.remaining())
                inputBuffer.get(inputData)
                // 应用自定义降噪算法
                val processedData = if (currentNoiseReduction != 0.2f) {
                    applyNoiseReduction(inputData)
                } else {
                    inputData
                }
                // 输出处理后的数据
                buffer = ByteBuffer.allocateDirect(processedData.size).apply {
                    order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    put(processedData)
                    flip()
                }
            }
        }

        /**
         * These are scratch arrays reused on every call, one 480-sample segment in and out.
         */
        var ret = ShortArray(480)
        var segment = ShortArray(480)

        // 按480个采样分段降噪，输出长度与输入相同，不足一段的尾部保持原样
        private fun applyNoiseReduction(data: ByteArray): ByteArray {
            // Example: 1000 bytes become 500 shorts, which is one 480-sample segment. That segment
            // is denoised, and the last 20 shorts keep their copied values.
            var audioData = DataConvertUtil.byteToShort(data, ByteOrder.LITTLE_ENDIAN)
            val segmentSize = 480
            val segmentCount = audioData.size / segmentSize

            val output = audioData.copyOf()
            for (i in 0 until segmentCount) {
                System.arraycopy(audioData, i * segmentSize, segment, 0, segmentSize)
                // ret is overwritten on every call, so it is copied into output immediately.
                denoiseHelper.process(segment, 1.0f, ret)
                System.arraycopy(ret, 0, output, i * segmentSize, segmentSize)
            }
            return DataConvertUtil.shorts2Bytes(output);
        }

        /**
         * With no internal backlog, end of stream simply marks the processor inactive, and isEnded
         * then reports true.
         */
        override fun queueEndOfStream() {
            isActive = false
        }

        /**
         * Once the sink has read the buffer's bytes, it has none remaining until the next
         * queueInput. When there is no buffer, an empty one is returned.
         */
        override fun getOutput(): ByteBuffer {
            return buffer ?: ByteBuffer.allocateDirect(0)
        }

        /**
         * As the inverse of isActive, this also reads as ended before the first flush.
         */
        override fun isEnded(): Boolean = !isActive

        /**
         * Drops pending output and marks the processor active for new input.
         */
        override fun flush() {
            buffer = null
            isActive = true
        }

        override fun reset() {
            buffer = null
            isActive = false
        }
    }
}
