/*
 * Plays streamed 16-bit mono PCM speech through an AudioTrack in stream mode, fed packet by packet
 * through playPcm. Incoming packets are first held in pendingBuffers until enough audio has
 * collected, then moved to pcmQueue, which playRunnable drains on a dedicated HandlerThread with
 * blocking writes to the track. A 200 ms timer, reset on every packet, starts playback of a short
 * stream that never reaches the prebuffer threshold, and 2 seconds of empty queue stops the track
 * and returns to prebuffering. playPcm calls init itself when no track exists or the sample rate
 * changes, and release tears down both the track and the thread.
 */
package com.torsazo.ticaudio.dialog

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 对话 TTS 音频播放器
 *
 * 特点：
 * - 使用 MODE_STREAM 进行流式播放
 * - 默认采样率：16000Hz
 * - 独立的播放线程，避免阻塞主线程
 * - 队列管理，支持打断（barge-in）
 */
class DialogAudioPlayer(private val context: Context) {
    companion object {
        private const val TAG = "DialogAudioPlayer"
        const val DEFAULT_SAMPLE_RATE = 16000
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        
        /**
         * TTS 流结束检测超时时间：
         * - 如果此超时时间内没有收到新的音频包，判定为 TTS 流结束
         */
        private const val TTS_END_TIMEOUT_MS = 200
        
        /**
         * 预缓冲配置：
         * - 第一个 PCM 包到来后，先缓存，等待至少 N 个包或 M 毫秒后才开始播放
         * - 避免系统调度抖动导致的断续
         */
        private const val MIN_START_DURATION_MS = 300   // 至少 300ms
        /**
         * Playback starts when either limit is reached first: at 16000 Hz a 640-byte packet lasts
         * 20 ms, so three such packets start playback at 60 ms, while a single 9600-byte packet
         * (300 ms) starts it alone.
         */
        private const val MIN_BUFFERS_TO_START = 3      // 或至少 3 个包
        
        /**
         * 空队列等待超时（毫秒）：
         * - 队列为空时，等待新数据的超时时间
         * - 超过此时间则停止播放并重置预缓冲状态
         */
        private const val EMPTY_TIMEOUT_MS = 2000L      // 2秒
    }

    /**
     * Null until init succeeds and again after release; playPcm treats null as a reason to rebuild
     * the track.
     */
    private var audioTrack: AudioTrack? = null
    private var playThread: HandlerThread? = null
    private var playHandler: Handler? = null
    /**
     * Filled by playPcm and startPlaybackFromPending from caller threads and drained only by
     * playRunnable on the play thread, hence the concurrent queue.
     */
    private val pcmQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Counts every playPcm call, empty packets included, and is used only to tag log lines.
     */
    private var playCount = 0
    private var currentSampleRate = DEFAULT_SAMPLE_RATE
    private var audioRouter: DialogAudioRouter? = null
    
    /**
     * Volatile because caller threads set these flags while the play loop checks them on every
     * iteration; clearing playing or setting paused makes the loop return after its current write.
     */
    @Volatile
    private var playing = false
    
    @Volatile
    private var paused = false
    
    // TTS 流状态跟踪
    private var lastPcmReceiveTime = 0L
    /**
     * Created once on first use and reused, so removeCallbacks can find the pending instance;
     * release sets it to null.
     */
    private var ttsEndRunnable: Runnable? = null

    
    // 预缓冲状态：等待最小缓冲区再开始播放
    @Volatile
    private var buffering = true                        // 是否正在缓冲
    /**
     * Guarded by its own monitor, which also guards bufferedDurationMs and the switch of buffering
     * to false.
     */
    private val pendingBuffers = mutableListOf<ByteArray>()
    private var bufferedDurationMs = 0                  // 当前缓冲的总时长（ms）

    
    fun setAudioRouter(router: DialogAudioRouter) {
        audioRouter = router
    }
    
    /**
     * Returns true without touching the buffering state when a track already exists at this rate.
     * Otherwise it releases any track of another rate, resets prebuffering, builds a new track and
     * starts the play thread. Returns false if the minimum buffer size query fails, the track is
     * not initialized, or building throws.
     */
    fun init(sampleRate: Int = DEFAULT_SAMPLE_RATE): Boolean {
        // 如果已经初始化且采样率相同,直接复用
        if (audioTrack != null && currentSampleRate == sampleRate) {
            Log.d(TAG, "播放器已初始化且采样率匹配,复用现有实例")
            return true
        }
        
        // 如果采样率不同,需要重新初始化
        if (audioTrack != null && currentSampleRate != sampleRate) {
            Log.w(TAG, "采样率变化 ($currentSampleRate -> $sampleRate),需要重新初始化")
            release()
        }
        
        currentSampleRate = sampleRate
        
        // 清空流状态
        synchronized(pendingBuffers) {
            pendingBuffers.clear()
            bufferedDurationMs = 0
        }
        buffering = true
        
        return try {
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )
            
            if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                Log.e(TAG, "无效的缓冲区大小: $minBufferSize")
                return false
            }
            
            // Sized at four times the platform minimum reported for this rate and format; in
            // stream mode, writes block while this buffer is full.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)  // 通话用途
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AUDIO_FORMAT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(CHANNEL_CONFIG)
                        .build()
                )
                .setBufferSizeInBytes(minBufferSize * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            
            // A track that fails to initialize is released and cleared, so the next init or
            // playPcm call starts again from scratch.
            if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack 初始化失败")
                audioTrack?.release()
                audioTrack = null
                return false
            }
            
            // 启动播放线程
            ensureWorkThread()
            
            // 设置首选输出设备
            updatePreferredDevice()
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "初始化播放器失败", e)
            false
        }
    }
    
    /**
     * 更新首选输出设备
     */
    private fun updatePreferredDevice() {
        // Does nothing until both a track and a router exist, so a router set after init takes
        // effect on the next playPcm call.
        val track = audioTrack ?: return
        val router = audioRouter ?: return
        
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return
            
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            
            // Takes the first match in the order getDevices returns, so when both SCO and A2DP
            // outputs are connected the one listed earlier wins.
            val targetDevice = if (router.shouldPlayOnSpeaker()) {
                // 手机扬声器模式：查找内置扬声器
                outputDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // 蓝牙耳机模式：查找第一个 SCO 或 A2DP 设备
                outputDevices.find {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                }
            }
            
            if (targetDevice != null) {
                track.setPreferredDevice(targetDevice)
                router.shouldPlayOnSpeaker()
            } else {
                // 找不到目标设备，清除首选设备，使用系统默认
                track.setPreferredDevice(null)
                val targetName = if (router.shouldPlayOnSpeaker()) "手机扬声器" else "蓝牙耳机"
                Log.w(TAG, "⚠️ 未找到目标设备: $targetName, 使用系统默认")
            }
        } catch (e: Exception) {
            Log.e(TAG, "设置首选设备失败", e)
        }
    }
    
    /**
     * 播放 PCM 数据
     * @param pcmData PCM 音频数据
     * @param sampleRate 采样率
     * 
     * 预缓冲策略：
     * - 先缓存前 N 个包或 M ms 的数据再开始播放
     * - 减少因为来包抖动、系统调度导致的“卡顿”（buffer underflow / underrun）
     */
    fun playPcm(pcmData: ByteArray, sampleRate: Int = DEFAULT_SAMPLE_RATE): Boolean {
        // Returns false for an empty packet or a failed init, and true once the packet is buffered
        // or queued.
        val packetId = ++playCount
        
        if (pcmData.isEmpty()) {
            Log.w(TAG, "[$packetId] PCM 数据为空")
            return false
        }
        
        // 计算当前 PCM 包的时长（ms）：
        // 按 16bit 单声道、当前采样率计算，每毫秒 sampleRate * 2 / 1000 字节
        val durationMs = (pcmData.size * 1000L / (sampleRate * 2L).coerceAtLeast(1L)).toInt()
        
        // 更新最后接收时间并重置 TTS 结束检测
        lastPcmReceiveTime = System.currentTimeMillis()
        
        // 如果采样率改变，重新初始化
        if (audioTrack == null || currentSampleRate != sampleRate) {
            // The duration computed above uses the caller's sampleRate: 3200 bytes at 16000 Hz
            // gives 3200*1000/32000 = 100 ms. A rate change releases the current track, which also
            // drops queued and prebuffered audio of the old rate before the new track is built.
            release()
            if (!init(sampleRate)) {
                return false
            }
        }
        
        // The timer is reset after init, so the handler exists even for the first packet.
        resetTtsEndTimer()
        
        // 更新首选设备（以防路由变化）
        updatePreferredDevice()
        
        // 预缓冲模式：先缓存，等待足够数据再播放
        if (buffering) {
            // 在 buffering 状态下，将 PCM 数据加入待缓冲列表
            synchronized(pendingBuffers) {
                // Checked again under the lock because the TTS end timer on the play thread may
                // have flushed the prebuffer between the outer check and this point.
                if (buffering) {
                    pendingBuffers.add(pcmData)
                    bufferedDurationMs += durationMs
                } else {
                    // The prebuffer was already moved to the queue, so this packet follows it.
                    pcmQueue.offer(pcmData)
                }
            }
            
            // 判断是否可以开始播放：
            // - 要么累积的缓冲区时间 >= MIN_START_DURATION_MS
            // - 要么累积的 buffer 个数 >= MIN_BUFFERS_TO_START
            val canStartPlayback = bufferedDurationMs >= MIN_START_DURATION_MS 
                || pendingBuffers.size >= MIN_BUFFERS_TO_START
            
            // The threshold is read after the lock is released; when the packet went to the queue
            // instead, the pending list is already empty and the check fails.
            if (canStartPlayback) {
                Log.d(TAG, "[$packetId] 预缓冲完成，开始播放: ${pendingBuffers.size}包, ${bufferedDurationMs}ms")
                startPlaybackFromPending()
            } else {
                Log.d(TAG, "[$packetId] 预缓冲中: ${pendingBuffers.size}/${MIN_BUFFERS_TO_START} 包, ${bufferedDurationMs}/${MIN_START_DURATION_MS}ms")
            }
        } else {
            // 已经在播放，直接加入队列
        pcmQueue.offer(pcmData)
        
        // startPlayback also returns early when playing is already set, so repeated starts post
        // only one loop.
        if (!playing) {
                // 兜底：如果意外没在播放，启动播放
            startPlayback()
        }
            Log.d(TAG, "[$packetId] size=${pcmData.size}B duration=${durationMs}ms queue=${pcmQueue.size}")
        }
        
        return true
    }
    
    /**
     * 重置 TTS 结束检测定时器
     * 每次收到新 PCM 数据时调用，如果超过 TTS_END_TIMEOUT_MS 没有新数据，判定为 TTS 流结束
     */
    private fun resetTtsEndTimer() {
        // 取消之前的定时器
        playHandler?.let { handler ->
            ttsEndRunnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
        }
        
        // 创建新的 TTS 结束检测任务
        if (ttsEndRunnable == null) {
            // Runs on the play thread; if the play loop is running there, this waits until the
            // loop returns, since a looper runs its posts one at a time.
            ttsEndRunnable = Runnable {
                onTtsEndDetected()
            }
        }
        
        // Skipped when there is no handler, for example after release has set it to null.
        playHandler?.let { handler ->
            handler.postDelayed(ttsEndRunnable!!, TTS_END_TIMEOUT_MS.toLong())
        }
    }
    
    /**
     * TTS 流结束检测触发
     */
    private fun onTtsEndDetected() {
        // Example: a lone 100 ms packet stays below both thresholds, and if no further packet
        // arrives within 200 ms, this moves it to the queue and starts playback.
        Log.d(TAG, "🔕 静默超时检测触发")
        
        // 处理未达预缓冲阈值的残留数据
        if (buffering && pendingBuffers.isNotEmpty()) {
            Log.d(TAG, "预缓冲超时，强制开始播放: ${pendingBuffers.size}包, ${bufferedDurationMs}ms")
            startPlaybackFromPending()
        }
    }
    
    /**
     * 从预缓冲列表开始播放
     * 将待缓冲的数据批量加入队列，并切换到正常播放状态
     */
    private fun startPlaybackFromPending() {
        synchronized(pendingBuffers) {
            // Cleared under the lock so later playPcm calls take the queue path instead of adding
            // to pendingBuffers.
            buffering = false
            // Moves packets in arrival order, ahead of any packet that playPcm queues after
            // buffering turns false.
            for (data in pendingBuffers) {
                pcmQueue.offer(data)
            }
            val count = pendingBuffers.size
            val duration = bufferedDurationMs
            pendingBuffers.clear()
            bufferedDurationMs = 0
            
            Log.d(TAG, "✅ 预缓冲数据已加入队列: ${count} 包, ${duration}ms, 队列大小=${pcmQueue.size}")
        }
        
        // 启动播放线程
        if (!playing) {
            startPlayback()
        }
    }
    
    /**
     * Starts the track before setting playing and posting the loop, so the loop's first write goes
     * to a playing track.
     */
    private fun startPlayback() {
        if (playing) return
        
        audioTrack?.play()
        playing = true
        paused = false
        
        playHandler?.post(playRunnable)
        Log.d(TAG, "开始播放")
    }
    
    /**
     * Leaves the queue and prebuffer untouched; pausing and then flushing discards audio already
     * written to the track but not yet played.
     */
    private fun stopPlaybackInternal() {
        playing = false
        paused = false
        
        try {
            audioTrack?.pause()
            audioTrack?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "停止播放失败", e)
        }
    }
    
    /**
     * Always returns true. Clears the queue and returns to prebuffering, so the next packet begins
     * a fresh prebuffer.
     */
    fun stopPlayback(): Boolean {
        Log.d(TAG, "停止播放")
        
        // 取消TTS结束检测定时器
        playHandler?.removeCallbacks(ttsEndRunnable ?: Runnable {})
        
        stopPlaybackInternal()
        pcmQueue.clear()
        
        // 清空预缓冲状态
        synchronized(pendingBuffers) {
            pendingBuffers.clear()
            bufferedDurationMs = 0
        }
        buffering = true
        
        return true
    }
    
    fun pause(): Boolean {
        // Fails if nothing is playing or playback is already paused; the loop sees paused and
        // returns after its current write.
        if (!playing || paused) return false
        
        paused = true
        audioTrack?.pause()
        Log.d(TAG, "暂停播放")
        return true
    }
    
    fun resume(): Boolean {
        if (!playing || !paused) return false
        
        paused = false
        audioTrack?.play()
        // The handler runs posts one at a time, so this new loop starts only after the earlier
        // loop has returned on seeing paused.
        playHandler?.post(playRunnable)
        Log.d(TAG, "恢复播放")
        return true
    }
    
    /**
     * Also false during prebuffering, since playing only becomes true once playback starts.
     */
    fun isPlaying(): Boolean {
        return playing && !paused
    }
    
    /**
     * Returns when playing is cleared or paused is set, or after EMPTY_TIMEOUT_MS of empty queue
     * while polling every 10 ms. For example, if the queue first comes up empty at time T and
     * nothing new arrives, the loop stops the track at about T plus 2000 ms.
     */
    private val playRunnable = object : Runnable {
        override fun run() {
            var emptySince = 0L
            while (playing && !paused) {
                val pcmData = pcmQueue.poll()
                
                if (pcmData != null) {
                    emptySince = 0L  // 重置空队列计时
                    try {
                        // In stream mode this blocks until the whole packet fits in the track
                        // buffer, which paces the loop at playback speed.
                        audioTrack?.write(pcmData, 0, pcmData.size)
                    } catch (e: Exception) {
                        Log.e(TAG, "写入音频数据失败", e)
                    }
                } else {
                    // 队列为空，启动计时
                    val now = System.currentTimeMillis()
                    if (emptySince == 0L) {
                        emptySince = now
                        Log.d(TAG, "队列播完，等待新数据")
                    }
                    
                    val waitDuration = now - emptySince
                    if (waitDuration < EMPTY_TIMEOUT_MS) {
                        Thread.sleep(10)  // 在超时内继续等待
                        continue
                    }
                    
                    // 超时，退出循环
                    Log.d(TAG, "等待超时 (${waitDuration}ms)，停止播放，重置为预缓冲状态")
                    stopPlaybackInternal()
                    
                    // 重置为预缓冲状态
                    buffering = true
                    // After this reset the next playPcm packet goes to pendingBuffers, and
                    // playback restarts only when a threshold or the TTS end timer is reached
                    // again.
                    bufferedDurationMs = 0
                    break
                }
            }
        }
    }
    
    /**
     * Creates the thread and its handler once; later calls reuse them until release clears both.
     */
    private fun ensureWorkThread() {
        if (playThread == null) {
            playThread = HandlerThread("DialogAudioPlayer").apply {
                start()
                playHandler = Handler(looper)
            }
        }
    }
    
    /**
     * Stops playback, then hands the old track to a release task; playPcm also calls this before
     * rebuilding on a rate change.
     */
    fun release() {
        stopPlayback()
        
        val track = audioTrack
        audioTrack = null
        val releaseTrack = Runnable {
            try {
                track?.release()
            } catch (e: Exception) {
                Log.e(TAG, "释放播放器失败", e)
            }
        }
        
        // Drops pending timer and loop posts so the release task is next in line.
        playHandler?.removeCallbacksAndMessages(null)
        // Runs on the play thread after any running loop has returned from its write.
        if (playHandler?.post(releaseTrack) != true) releaseTrack.run()
        // quitSafely still runs messages that are already due, including the release task posted
        // just above.
        playThread?.quitSafely()
        playThread = null
        playHandler = null
        ttsEndRunnable = null
        lastPcmReceiveTime = 0L
        Log.d(TAG, "播放器已释放")
    }
}
