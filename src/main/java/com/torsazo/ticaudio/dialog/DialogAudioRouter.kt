/*
 * Manages the audio mode, Bluetooth SCO and mic/speaker preferences for a voice dialog through
 * AudioManager. init switches to MODE_IN_COMMUNICATION, requests the Bluetooth headset profile
 * proxy, starts SCO if a Bluetooth headset is already connected, and registers a receiver for
 * headset, Bluetooth connection and SCO broadcasts. The mic and speaker switch methods only update
 * fields that callers read; they do not reroute audio. getCurrentAudioRoute is computed from live
 * AudioManager and device state plus the local SCO flag. release reverses init by stopping SCO,
 * restoring MODE_NORMAL, closing the proxy and unregistering the receiver.
 */
package com.torsazo.ticaudio.dialog

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

/**
 * 音频设备路由：
 * - 输入：手机内置麦 / 有线耳机麦 / 蓝牙 SCO
 * - 输出：扬声器（speaker）/ 非外放（earpiece / headset / bluetooth）
 */
class DialogAudioRouter(private val context: Context) {

  companion object {
    private const val TAG = "DialogAudioRouter"
  }

  /**
   * getCurrentAudioRoute checks these in the order SPEAKER, BLUETOOTH, HEADSET, with EARPIECE as
   * the fallback.
   */
  enum class AudioRoute {
    SPEAKER,
    EARPIECE,
    HEADSET,
    BLUETOOTH,
  }

  enum class MicSource {
    PHONE_MIC,
    HEADSET_MIC,
    BLUETOOTH_SCO,
  }

  private val audioManager: AudioManager =
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Stays null on a device without Bluetooth, in which case every Bluetooth check reads as
   * disconnected.
   */
  private var bluetoothAdapter: BluetoothAdapter? = null
  /**
   * Arrives asynchronously through onServiceConnected. Until then isBluetoothHeadsetConnected
   * returns false, so init's own check can miss a connected headset; the service callback repeats
   * the check.
   */
  private var bluetoothHeadset: BluetoothHeadset? = null
  private var headsetReceiver: BroadcastReceiver? = null
  private var deviceChangeListener: DeviceChangeListener? = null

  /**
   * Local record of whether SCO was started here. It is set only when the AudioManager calls don't
   * throw, and it keeps start and stop from running twice.
   */
  private var isBluetoothScoOn = false
  private var isSpeakerOn = false

  var currentMicSource: MicSource = MicSource.PHONE_MIC
    private set

  fun init() {
    // 切到通讯模式
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

    initBluetooth()

    // 蓝牙耳机已连接时走蓝牙 SCO，否则默认外放
    if (isBluetoothHeadsetConnected()) {
      startBluetoothSco()
      isSpeakerOn = false
    } else {
      isSpeakerOn = true
    }

    // Registered after the SCO decision. onServiceConnected starts SCO only while headsetReceiver
    // is non-null, which means after this point and before release().
    registerHeadsetReceiver()
  }

  fun release() {
    stopBluetoothSco()

    // 恢复音频模式
    try {
      audioManager.mode = AudioManager.MODE_NORMAL
    } catch (e: Exception) {
      Log.e(TAG, "恢复音频模式失败", e)
    }

    bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset)
    headsetReceiver?.let {
      try {
        context.unregisterReceiver(it)
      } catch (e: Exception) {
        Log.e(TAG, "取消广播接收器失败", e)
      }
    }
    headsetReceiver = null
  }

  fun switchToPhoneMic(): Boolean {
    currentMicSource = MicSource.PHONE_MIC
    // 仅记录选择，不做强制切换
    return true
  }

  fun switchToHeadsetMic(): Boolean {
    // A wired headset wins over Bluetooth. With neither connected, this returns false and leaves
    // currentMicSource unchanged.
    return when {
      isWiredHeadsetConnected() -> {
        currentMicSource = MicSource.HEADSET_MIC
        true
      }
      isBluetoothHeadsetConnected() -> {
        currentMicSource = MicSource.BLUETOOTH_SCO
        true
      }
      else -> false
    }
  }

  /**
   * The phone mic entry is always first. After it, each wired-headset or SCO input adds one entry,
   * and other input types are skipped.
   */
  fun getAvailableInputDevices(): List<Map<String, Any>> {
    val list = mutableListOf<Map<String, Any>>()
    list.add(mapOf("id" to "phone_mic", "name" to "手机麦克风", "type" to "phone_mic"))

    val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
    for (device in inputs) {
      when (device.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
          list.add(mapOf("id" to "wired_headset", "name" to (device.productName?.toString() ?: "有线耳机"), "type" to "headset_mic"))
        }
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
          list.add(mapOf("id" to "bluetooth_sco", "name" to (device.productName?.toString() ?: "蓝牙耳机"), "type" to "bluetooth"))
        }
      }
    }
    return list
  }

  fun setSpeakerOn(): Boolean {
    isSpeakerOn = true
    // 这里只记录偏好
    return true
  }

  fun setSpeakerOff(): Boolean {
    isSpeakerOn = false
    return true
  }

  fun shouldPlayOnSpeaker(): Boolean = isSpeakerOn

  fun getCurrentAudioRoute(): AudioRoute {
    return when {
      // Reads the system speakerphone state rather than the isSpeakerOn preference. For example,
      // with a wired headset plugged in and speakerphone on, the result is SPEAKER.
      audioManager.isSpeakerphoneOn -> AudioRoute.SPEAKER
      // 蓝牙：要求 SCO 已开启且蓝牙耳机仍处于连接状态
      isBluetoothScoOn && isBluetoothHeadsetConnected() -> AudioRoute.BLUETOOTH
      isWiredHeadsetConnected() -> AudioRoute.HEADSET
      else -> AudioRoute.EARPIECE
    }
  }

  fun getCurrentAudioRouteString(): String {
    return when (getCurrentAudioRoute()) {
      AudioRoute.SPEAKER -> "speaker"
      AudioRoute.EARPIECE -> "earpiece"
      AudioRoute.HEADSET -> "headset"
      AudioRoute.BLUETOOTH -> "bluetooth"
    }
  }

  private fun initBluetooth() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    bluetoothAdapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
      override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        if (profile == BluetoothProfile.HEADSET) {
          // A proxy of an unexpected type becomes null rather than throwing.
          bluetoothHeadset = proxy as? BluetoothHeadset
          // 代理异步到达：此时若蓝牙耳机已连接，则走蓝牙 SCO
          if (headsetReceiver != null && isBluetoothHeadsetConnected()) {
            startBluetoothSco()
            isSpeakerOn = false
          }
        }
      }

      override fun onServiceDisconnected(profile: Int) {
        if (profile == BluetoothProfile.HEADSET) {
          bluetoothHeadset = null
        }
      }
    }, BluetoothProfile.HEADSET)
  }

  private fun startBluetoothSco() {
    if (!isBluetoothScoOn) {
      try {
        // The mode is set again here because this also runs from the asynchronous service
        // callback.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.startBluetoothSco()
        audioManager.isBluetoothScoOn = true
        isBluetoothScoOn = true
      } catch (e: Exception) {
        Log.e(TAG, "开启蓝牙 SCO 失败", e)
      }
    }
  }

  private fun stopBluetoothSco() {
    if (isBluetoothScoOn) {
      try {
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
        isBluetoothScoOn = false
      } catch (e: Exception) {
        Log.e(TAG, "关闭蓝牙 SCO 失败", e)
      }
    }
  }

  fun isWiredHeadsetConnected(): Boolean {
    val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
    return inputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
  }

  fun isBluetoothHeadsetConnected(): Boolean {
    // A null proxy or null device list counts as not connected.
    return bluetoothHeadset?.connectedDevices?.isNotEmpty() == true
  }

  fun isAnyHeadsetConnected(): Boolean = isWiredHeadsetConnected() || isBluetoothHeadsetConnected()

  private fun registerHeadsetReceiver() {
    headsetReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
          Intent.ACTION_HEADSET_PLUG -> {
            // Defaults to -1 when the extra is missing, which logs as disconnected.
            val state = intent.getIntExtra("state", -1)
            Log.d(TAG, "有线耳机状态变化: ${if (state == 1) "已连接" else "已断开"}")
          }
          BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
            val bluetoothState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            Log.d(TAG, "蓝牙耳机连接状态变化: $bluetoothState")
          }
          AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
            val scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
            Log.d(TAG, "蓝牙 SCO 状态变化: $scoState")
            // The listener gets true only for SCO_AUDIO_STATE_CONNECTED. Connecting, disconnected,
            // error, or a missing extra (-1) all report false.
            deviceChangeListener?.onBluetoothScoStateChanged(
              scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED
            )
          }
        }
      }
    }

    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_HEADSET_PLUG)
      addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
      addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }
    context.registerReceiver(headsetReceiver, filter)
  }

  fun setDeviceChangeListener(listener: DeviceChangeListener?) {
    deviceChangeListener = listener
  }

  /**
   * Only onBluetoothScoStateChanged is called by this class, from the SCO broadcast branch.
   */
  interface DeviceChangeListener {
    fun onDeviceChanged(devices: List<AudioDeviceInfo>)
    fun onBluetoothScoStateChanged(connected: Boolean)
  }
}
