package com.torsazo.ticaudio

import android.content.Context
import com.torsazo.ticaudio.audio.OldAvoAudioTrackPlayer
import com.torsazo.ticaudio.audio.OpusAudioTrackPlayer
import com.torsazo.ticaudio.audio.WavAudioTrackPlayer
import com.torsazo.ticaudio.codec.OpusDecode
import com.torsazo.ticaudio.denoise.DenoiseHelper
import com.torsazo.ticaudio.denoise.VadHelper

/**
 * TicAudio SDK 统一入口类
 *
 * 提供音频处理 SDK 的统一初始化和对象创建能力。
 * 使用前必须先调用 [initialize] 进行初始化。
 *
 * 使用示例：
 * ```
 * // 在 Application.onCreate() 中初始化
 * TicAudioSDK.initialize(this)
 *
 * // 创建 WAV 播放器
 * val player = TicAudioSDK.createWavPlayer("/path/to/audio.wav")
 * ```
 */
object TicAudioSDK {

    /**
     * Holds only the application context, so this singleton never keeps an Activity alive; stays
     * null until initialize runs.
     */
    private var applicationContext: Context? = null

    /**
     * 初始化 TicAudio SDK
     *
     * 必须在使用其他功能前调用此方法。建议在 Application.onCreate() 中调用。
     *
     * @param context 应用上下文
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Storing applicationContext means passing an Activity does not pin it; a second call
        // replaces the stored value.
        applicationContext = context.applicationContext
    }

    /**
     * 获取已初始化的应用上下文
     *
     * @return Application Context
     * @throws IllegalStateException 如果 SDK 未初始化
     */
    @JvmStatic
    fun getContext(): Context {
        // Every create*Player call goes through here, so creating a player before initialize
        // throws IllegalStateException.
        return applicationContext
            ?: throw IllegalStateException("TicAudioSDK not initialized. Call TicAudioSDK.initialize(context) first.")
    }

    /**
     * 创建 WAV 音频播放器
     *
     * @param filePath WAV 文件路径
     * @param speed 播放速度，默认 1.0x
     * @param noiseLevel 降噪强度，默认 0.2
     * @return WavAudioTrackPlayer 实例
     */
    @JvmStatic
    fun createWavPlayer(filePath: String, speed: Float = 1.0f, noiseLevel: Float = 0.2f): WavAudioTrackPlayer {
        // Speed and noiseLevel are passed on unchanged; no range check happens at this level.
        return WavAudioTrackPlayer(filePath, speed, noiseLevel, getContext())
    }

    /**
     * 创建 OPUS 音频播放器
     *
     * @param filePath OPUS 文件路径
     * @param speed 播放速度，默认 1.0x
     * @param noiseLevel 降噪强度，默认 0.2
     * @return OpusAudioTrackPlayer 实例
     */
    @JvmStatic
    fun createOpusTrackPlayer(filePath: String, speed: Float = 1.0f, noiseLevel: Float = 0.2f): OpusAudioTrackPlayer {
        return OpusAudioTrackPlayer(filePath, speed, noiseLevel, getContext())
    }

    /**
     * 创建 AVO 音频播放器
     *
     * @param filePath AVO 文件路径
     * @param speed 播放速度，默认 1.0x
     * @param noiseLevel 降噪强度，默认 0.2
     * @return OldAvoAudioTrackPlayer 实例
     */
    @JvmStatic
    fun createAvoTrackPlayer(filePath: String, speed: Float = 1.0f, noiseLevel: Float = 0.2f): OldAvoAudioTrackPlayer {
        return OldAvoAudioTrackPlayer(filePath, speed, noiseLevel, getContext())
    }

    /**
     * 创建 OPUS 解码器
     *
     * 用于将 Opus 编码数据解码为 PCM 数据。
     *
     * @param channel 通道数，默认 1
     * @return OpusDecode 实例
     */
    @JvmStatic
    fun createOpusDecoder(channel: Int = 1): OpusDecode {
        // Needs no context, so a decoder can be created before initialize.
        return OpusDecode.newDecode(channel)
    }

    // ==================== 降噪相关 ====================

    /**
     * 初始化降噪模块
     */
    @JvmStatic
    fun initDenoise() {
        // Goes straight to the DenoiseHelper singleton and does not depend on initialize.
        DenoiseHelper.getInstance().init()
    }

    /**
     * 释放降噪模块
     */
    @JvmStatic
    fun cleanupDenoise() {
        DenoiseHelper.getInstance().cleanup()
    }

    // ==================== VAD 相关 ====================

    /**
     * 初始化 VAD（语音活动检测）模块
     *
     * @param speechWinLen 语音窗口长度，默认 20
     * @param silenceWinLen 静默窗口长度，默认 120
     * @param speechThrCeil 语音阈值上限，默认 0.6
     * @param speechThrFloor 语音阈值下限，默认 0.3
     */
    @JvmStatic
    fun initVad(
        speechWinLen: Int = 20,
        silenceWinLen: Int = 120,
        speechThrCeil: Float = 0.6f,
        speechThrFloor: Float = 0.3f
    ) {
        // The four values are forwarded unchanged in the same order; the defaults keep the ceiling
        // (0.6) above the floor (0.3).
        VadHelper.getInstance().init(speechWinLen, silenceWinLen, speechThrCeil, speechThrFloor)
    }

    /**
     * 释放 VAD 模块
     */
    @JvmStatic
    fun cleanupVad() {
        VadHelper.getInstance().cleanup()
    }
}
