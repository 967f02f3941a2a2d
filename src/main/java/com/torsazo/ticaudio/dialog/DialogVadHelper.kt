/*
 * Turns 16 kHz 16-bit mono PCM into one end-of-speech event per utterance. The shared instance
 * must be initialized first, which sets up VadHelper with a DialogVadConfig; until then
 * processPcmData drops its input. processPcmData queues bytes, cuts them into 320-byte frames of
 * 10 ms and asks VadHelper whether each frame is voiced. processFrame feeds that flag to a
 * two-state counter machine. Twenty voiced frames in a row enter speaking, and 120 silent frames
 * in a row then fire onSpeechEnd and return to idle.
 */
package com.torsazo.ticaudio.dialog

import android.util.Log
import com.torsazo.ticaudio.denoise.VadHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 检测用户说话结束，自动触发 onSpeechEnd 回调
 */
class DialogVadHelper {
    /**
     * Called synchronously on the thread that calls processPcmData, once per utterance, when 120
     * silent frames follow speech.
     */
    var onSpeechEnd: (() -> Unit)? = null

    /**
     * Holds one element per byte and keeps any remainder shorter than 320 bytes between calls.
     */
    private val audioBuffer = LinkedBlockingQueue<Byte>()
    private val isInitialized = AtomicBoolean(false)

    /**
     * initialize compares the incoming config against this value to skip redundant setup, and
     * cleanup restores the defaults.
     */
    @Volatile
    private var currentConfig = DialogVadConfig()

    private var isSpeaking = false
    private var activeFrameCount = 0
    private var silentFrameCount = 0
    private var logCounter = 0 // 日志计数器

    companion object {
        private const val TAG = "DialogVadHelper"

        // VAD 参数
        const val FRAME_SAMPLES = 160 // 160 samples
        const val FRAME_BYTES = 320 // 320 bytes (160 * 2)
        /**
         * These two counts, not the window lengths in DialogVadConfig, drive processFrame; the
         * config is passed only to VadHelper.init.
         */
        const val SPEECH_START_FRAMES = 20 // 开始说话：连续20帧有声（200ms）
        const val SPEECH_END_FRAMES = 120 // 结束说话：连续120帧无声（1200ms）

        @Volatile
        private var instance: DialogVadHelper? = null

        /**
         * Double-checked creation: the lock is taken only while instance is still null.
         */
        fun getInstance(): DialogVadHelper {
            return instance ?: synchronized(this) {
                instance ?: DialogVadHelper().also {
                    instance = it
                }
            }
        }
    }

    /**
     * 初始化 VAD
     */
    fun initialize(config: DialogVadConfig = DialogVadConfig()) {
        // Re-initializing with an equal config does nothing, while a different config tears down
        // VadHelper and initializes it again. Counters and buffered bytes are kept in both cases,
        // and only reset clears them.
        val previousConfig = currentConfig
        if (isInitialized.get()) {
            if (config == previousConfig) {
                Log.d(TAG, "VAD 已经使用相同配置初始化过了")
                return
            }
            VadHelper.getInstance().cleanup()
            isInitialized.set(false)
        }

        currentConfig = config
        VadHelper.getInstance().init(
            config.speechWinLen, 
            config.silenceWinLen, 
            config.speechThrCeil, 
            config.speechThrFloor
        )
        isInitialized.set(true)
        Log.d(
            TAG,
            "✅ VAD 初始化成功: speechWinLen=${config.speechWinLen}, silenceWinLen=${config.silenceWinLen}, ceil=${config.speechThrCeil}, floor=${config.speechThrFloor}"
        )
    }

    /**
     * 释放 VAD 资源
     */
    fun cleanup() {
        // getAndSet makes a second call, or a call made before initialize, return at once.
        if (!isInitialized.getAndSet(false)) return

        VadHelper.getInstance().cleanup()
        reset()
        currentConfig = DialogVadConfig()

        Log.d(TAG, "VAD 资源已释放")
    }

    /**
     * 重置 VAD 状态
     */
    fun reset() {
        audioBuffer.clear()
        isSpeaking = false
        activeFrameCount = 0
        silentFrameCount = 0
        logCounter = 0
        Log.d(TAG, "🔄 VAD 状态已重置")
    }

    /**
     * 处理 PCM 数据（16kHz, 16-bit, mono）
     */
    fun processPcmData(pcmData: ByteArray) {
        // Input that arrives before initialize is dropped, not buffered.
        if (!isInitialized.get()) {
            Log.w(TAG, "⚠️ VAD 未初始化")
            return
        }

        // 添加到缓冲区
        for (byte in pcmData) {
            audioBuffer.offer(byte)
        }

        // 处理完整帧（320 字节 = 160 samples = 10ms）
        while (audioBuffer.size >= FRAME_BYTES) {
            val frameData = ByteArray(FRAME_BYTES) { audioBuffer.poll() ?: 0 }
            processFrame(frameData)
        }
    }

    /**
     * 处理一帧音频数据
     */
    private fun processFrame(frameData: ByteArray) {
        logCounter++

        // 将 ByteArray 转换成 ShortArray（Little Endian）
        val shortArray = ShortArray(FRAME_SAMPLES)
        val bb = ByteBuffer.wrap(frameData).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until FRAME_SAMPLES) {
            shortArray[i] = bb.short
        }

        val hasVoice = VadHelper.getInstance().process(shortArray)

        // 每 50 帧（500ms）打印一次状态
        if (logCounter % 50 == 1) {
            Log.d(
                TAG,
                "🔊 VAD: 帧=$logCounter, 有声=$hasVoice, 状态=${if (isSpeaking) "speaking" else "idle"}, 静音帧=$silentFrameCount"
            )
        }

        if (!isSpeaking) {
            // 未在说话状态：检测开始说话
            if (hasVoice) {
                activeFrameCount++
                if (activeFrameCount >= SPEECH_START_FRAMES) {
                    isSpeaking = true
                    silentFrameCount = 0 // 重置静音帧计数
                    Log.d(TAG, "🎙️ VAD: 进入说话状态")
                }
            } else {
                // Any silent frame while idle restarts the count, so speech starts only after 20
                // voiced frames in a row.
                activeFrameCount = 0
            }
        } else {
            // 正在说话状态：检测结束说话
            if (hasVoice) {
                // 有声，重置静音计数
                silentFrameCount = 0
            } else {
                // 静音，增加静音计数
                silentFrameCount++
                if (silentFrameCount >= SPEECH_END_FRAMES) {
                    // After the callback the machine returns to idle, so another 20 voiced frames
                    // in a row are needed before the next end can fire.
                    Log.d(TAG, "🔇 VAD: 静音超过 1200ms，触发语音结束")
                    onSpeechEnd?.invoke()

                    // 重置状态并等待下一轮说话
                    isSpeaking = false
                    activeFrameCount = 0
                    silentFrameCount = 0
                }
            }
        }
    }
}
