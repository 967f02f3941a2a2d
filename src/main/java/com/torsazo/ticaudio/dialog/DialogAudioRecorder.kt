/*
 * Captures 16 kHz mono PCM16 audio from the VOICE_COMMUNICATION source on a dedicated
 * HandlerThread and passes each frame of up to 1280 bytes first to the VAD helper and then to the
 * caller's callback. startRecording checks permission, prepares the VAD, asks the router to select
 * a headset or phone mic, and then opens the AudioRecord. The read loop keeps running only while
 * isRecording is set and audioRecord still points to the recorder it started with. stopRecording
 * clears both and posts release to the record thread; release() also quits that thread.
 */
package com.torsazo.ticaudio.dialog

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 录音模块：
 *
 * - 麦克风：手机内置麦 / 有线耳机麦 / 蓝牙 SCO 麦
 * - 内置 VAD（检测语音结束）
 */
class DialogAudioRecorder(private val context: Context) {

  companion object {
    private const val TAG = "DialogAudioRecorder"
    const val SAMPLE_RATE = 16000
    const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    const val BYTES_PER_SAMPLE = 2
    const val BUFFER_SIZE_MS = 40
    /** 回调 PCM 帧大小（40ms @ 16kHz mono PCM16 = 1280 bytes） */
    const val CALLBACK_BUFFER_SIZE = 1280
  }

  /**
   * Written by stopRecording on the caller's thread and read by the loop on the record thread. The
   * loop compares it by identity to notice a stop.
   */
  @Volatile
  private var audioRecord: AudioRecord? = null
  private var audioRouter: DialogAudioRouter? = null
  /**
   * Obtained from getInstance(), so startRecording re-initializes it and replaces its onSpeechEnd
   * on every call.
   */
  private val vadHelper = DialogVadHelper.getInstance()

  private var recordThread: HandlerThread? = null
  private var recordHandler: Handler? = null
  @Volatile
  private var isRecording = false
  private var pcmCallback: ((ByteArray) -> Unit)? = null

  var currentSource: String = "phone_mic"
    private set

  /** VAD 检测到语音结束时的回调 */
  var onVadSpeechEnd: (() -> Unit)? = null

  fun setAudioRouter(router: DialogAudioRouter) {
    audioRouter = router
  }

  /**
   * 开始录音（需要已获得 RECORD_AUDIO 权限）。
   *
   * @param source mic source：
   * - "headset_mic"：耳机麦（有线耳机或蓝牙耳机）
   * - 其他值：手机内置麦
   */
  fun startRecording(
    source: String,
    vadConfig: DialogVadConfig = DialogVadConfig(),
    callback: (ByteArray) -> Unit
  ): Boolean {
    // A second start while recording returns false and changes nothing, including the callback and
    // source.
    if (isRecording) {
      Log.w(TAG, "已经在录音中")
      return false
    }

    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
      != android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
      Log.e(TAG, "没有录音权限")
      return false
    }

    currentSource = source
    pcmCallback = callback

    // 初始化 VAD
    vadHelper.initialize(vadConfig)
    vadHelper.reset()
    vadHelper.onSpeechEnd = {
      // VAD 触发后由上层决定是否停止录音
      Log.d(TAG, "🔇 VAD 检测到语音结束")
      onVadSpeechEnd?.invoke()
    }

    // 切换音频源（MODE_IN_COMMUNICATION 已由 router.init() 设置，不需要在这里重复 setMode）
    if (source == "headset_mic") {
      // The result is ignored. With no headset connected, recording still starts and currentSource
      // stays "headset_mic".
      audioRouter?.switchToHeadsetMic()
    } else {
      // 其他来源：切回手机麦
      audioRouter?.switchToPhoneMic()
    }

    return startRecordingInternal()
  }

  private fun startRecordingInternal(): Boolean {
    try {
      val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
      if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
        Log.e(TAG, "无效的缓冲区大小: $minBufferSize")
        return false
      }

      // Example: if minBufferSize is 1280, this is max(2560, 5120) = 5120 bytes. The buffer always
      // holds at least four callback frames.
      val bufferSize = maxOf(minBufferSize * 2, CALLBACK_BUFFER_SIZE * 4)

      // VOICE_COMMUNICATION：启用系统级 AEC/NS/AGC
      audioRecord = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        SAMPLE_RATE,
        CHANNEL_CONFIG,
        AUDIO_FORMAT,
        bufferSize
      )

      // A failed construction is released and cleared so the next start begins from null.
      if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
        Log.e(TAG, "AudioRecord 初始化失败")
        audioRecord?.release()
        audioRecord = null
        return false
      }

      // 录音工作线程
      ensureWorkThread()

      audioRecord?.startRecording()
      // Set before the runnable is posted so that its first isRecording check passes.
      isRecording = true

      // 读取循环
      recordHandler?.post(readRunnable)

      return true
    } catch (e: Exception) {
      Log.e(TAG, "启动录音失败", e)
      return false
    }
  }

  /**
   * The loop's error path calls this under the same lock after checking the recorder identity.
   * This keeps a session that is already stopped or replaced from being stopped twice.
   */
  @Synchronized
  fun stopRecording(): Boolean {
    if (!isRecording) {
      Log.w(TAG, "当前没有在录音")
      return false
    }

    // Cleared first so the loop's while-condition fails on its next check.
    isRecording = false
    vadHelper.reset()
    vadHelper.onSpeechEnd = null

    try {
      val record = audioRecord
      // Nulled before stop() so the loop's identity check fails even if the flag is set again by a
      // new session.
      audioRecord = null
      record?.stop()
      // stop() unblocks a pending read; release runs on the record thread after the loop returns.
      if (record != null && recordHandler?.post { record.release() } != true) record.release()
    } catch (e: Exception) {
      Log.e(TAG, "停止录音失败", e)
    }

    pcmCallback = null
    onVadSpeechEnd = null
    return true
  }

  fun isRecording(): Boolean = isRecording

  /**
   * 运行时切换录音源
   */
  fun switchMicSource(source: String): Boolean {
    // When idle, only the label changes. The router is not touched, and startRecording later
    // applies its own source argument.
    if (!isRecording) {
      // 未在录音，仅记录源
      currentSource = source
      return true
    }

    if (source == "headset_mic") {
      audioRouter?.switchToHeadsetMic()
    } else {
      audioRouter?.switchToPhoneMic()
    }
    currentSource = source
    return true
  }

  private val readRunnable = object : Runnable {
    override fun run() {
      if (!isRecording) return
      val record = audioRecord ?: return

      val buffer = ByteArray(CALLBACK_BUFFER_SIZE)
      // Runs on the record thread until stopRecording clears the flag or the recorder. A zero-byte
      // read retries, and a negative one ends this session.
      while (isRecording && audioRecord === record) {
        val bytesRead = record.read(buffer, 0, CALLBACK_BUFFER_SIZE)
        if (bytesRead > 0) {
          // Copying gives each consumer an array that the next read won't overwrite. A full read
          // copies 1280 bytes; a short read of 640 copies only 640.
          val data = if (bytesRead == buffer.size) buffer.copyOf() else buffer.copyOf(bytesRead)

          // VAD 处理（内部会在 speechEnd 时触发回调）
          vadHelper.processPcmData(data)

          pcmCallback?.invoke(data)
        } else if (bytesRead < 0) {
          Log.e(TAG, "读取音频数据失败: $bytesRead")
          synchronized(this@DialogAudioRecorder) {
            if (audioRecord === record) stopRecording()
          }
          break
        }
      }
    }
  }

  /**
   * Created once and reused across sessions until release() nulls it.
   */
  private fun ensureWorkThread() {
    if (recordThread != null) return
    val thread = HandlerThread("DialogAudioRecorder")
    thread.start()
    recordHandler = Handler(thread.looper)
    recordThread = thread
  }

  fun release() {
    stopRecording()
    // Drops a read loop that was posted but has not started yet. quitSafely still delivers
    // messages already due, such as a posted record.release().
    recordHandler?.removeCallbacks(readRunnable)
    recordThread?.quitSafely()
    recordThread = null
    recordHandler = null
  }
}
