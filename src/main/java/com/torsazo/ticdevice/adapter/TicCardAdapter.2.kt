package com.torsazo.ticdevice.adapter

import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.util.TicLogger
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter {

    private val handler = Handler(Looper.getMainLooper())
    private val bleManager = CardBleManager()

    /**
     * Connected devices, keyed by MAC address.
     */
    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()

    /**
     * True while a record start is in flight; the 15 s timeout resets it if no start response
     * clears it.
     */
    private var isStartingRecord: Boolean = false

    private var startRecordTimeoutRunnable: Runnable? = null

    /**
     * 注册持久监听器，所有 BLE 指令的异步响应常开监听
     */
    private fun registerPersistentListeners() {
        // 录音开始
        bleManager.registerCommandListener(20) { response ->
            if (response is CardBleParser.RecordStartResponse) {
                // Each listener posts to the main looper, so every on* callback runs on the main
                // thread. A response of any other type is dropped without a callback.
                handler.post { onRecordStarted(response) }
            }
        }

        // 灯光状态
        bleManager.registerCommandListener(24) { response ->
            if (response is CardBleParser.RecordStartResponse) {
                handler.post { onLightStatusReceived(response) }
            }
        }

        // 录音停止
        bleManager.registerCommandListener(23) { response ->
            if (response is CardBleParser.RecordStopResponse) {
                handler.post { onRecordStopped(response) }
            }
        }

        // 录音暂停
        bleManager.registerCommandListener(21) { response ->
            if (response is CardBleParser.RecordPauseResumeResponse) {
                handler.post { onRecordPaused(response) }
            }
        }

        // 录音恢复
        bleManager.registerCommandListener(22) { response ->
            if (response is CardBleParser.RecordPauseResumeResponse) {
                handler.post { onRecordResumed(response) }
            }
        }

        // 删除文件确认响应
        bleManager.registerCommandListener(31) { response ->
            if (response is CardBleParser.DeleteConfirmResponse) {
                handler.post { onFileDeleteConfirmed(response) }
            }
        }

        // 删除录音响应
        bleManager.registerCommandListener(30) { response ->
            if (response is CardBleParser.DeleteRecordResponse) {
                handler.post { onDeleteRecordAck(response) }
            }
        }

        // 文件列表
        bleManager.registerCommandListener(26) { response ->
            if (response is CardBleParser.FileListResponse) {
                handler.post { onFileListReceived(response) }
            }
        }

        // 通用设置查询
        bleManager.registerCommandListener(8) { response ->
            if (response is CardBleParser.GeneralSettingResponse) {
                handler.post { onGeneralSettingReceived(response) }
            }
        }

        // 设备状态
        bleManager.registerCommandListener(3) { response ->
            if (response is CardBleParser.StatusResponse) {
                handler.post { onDeviceStatusReceived(response) }
            }
        }

        // 查询工作模式
        bleManager.registerCommandListener(11) { response ->
            if (response is CardBleParser.WifiStatusResponse) {
                // Only the status field is passed on, not the whole response.
                handler.post { onRecordModeReceived(response.status) }
            }
        }

        // 指令 28、29：响应只接收，不回调
        bleManager.registerCommandListener(28) { _ -> }
        // Responses to 28 and 29 are taken in and ignored, with no callback.
        bleManager.registerCommandListener(29) { _ -> }

        // 握手响应
        bleManager.registerCommandListener(1) { response ->
            if (response is CardBleParser.HandshakeResponse) {
                handler.post { onHandshakeResponse(response) }
            }
        }

        // SSN 响应
        bleManager.registerCommandListener(2) { response ->
            if (response is CardBleParser.SSNResponse) {
                handler.post { onSSNReceived(response) }
            }
        }

        // 电量响应
        bleManager.registerCommandListener(9) { response ->
            if (response is CardBleParser.BatteryResponse) {
                handler.post { onBatteryReceived(response) }
            }
        }

        // 存储容量响应
        bleManager.registerCommandListener(6) { response ->
            if (response is CardBleParser.StorageResponse) {
                handler.post { onStorageReceived(response) }
            }
        }

        // WiFi 配网响应
        bleManager.registerCommandListener(14) { response ->
            if (response is CardBleParser.StatusOnlyResponse) {
                handler.post { onConfigWifiResponse(response) }
            }
        }

        // 打开 WiFi 响应
        bleManager.registerCommandListener(10) { response ->
            if (response is CardBleParser.WifiStatusResponse) {
                handler.post { onOpenWifiResponse(response) }
            }
        }

        // 同步时间响应
        bleManager.registerCommandListener(4) { response ->
            if (response is CardBleParser.SyncTimeResponse) {
                handler.post { onSyncTimeResponse(response) }
            }
        }

        // 设置 USB 模式响应
        bleManager.registerCommandListener(12) { response ->
            if (response is CardBleParser.StatusOnlyResponse) {
                handler.post { onSetUsbModeResponse(response) }
            }
        }

        // 删除录音响应
        bleManager.registerCommandListener(30) { response ->
            if (response is CardBleParser.DeleteRecordResponse) {
                handler.post { onDeleteRecordResponse(response) }
            }
        }

        // 语音数据
        bleManager.setVoiceDataCallback { packet ->
            handler.post { onVoiceData(packet) }
        }
    }

    fun disconnect(device: TicCardDevice) {
        TicLogger.d("🔌 断开连接: ${device.deviceName}")
        // Local state is cleared before the BLE link is closed.
        cleanupAllState()

        bleManager.disconnect()
        // The map is keyed by MAC address; removing a device that is not in it does nothing.
        connectedDevices.remove(device.macAddress)
    }

    private fun scheduleStartRecordTimeout() {
        cancelStartRecordTimeout()
        // This runs through the main-looper handler, so it touches isStartingRecord on the same
        // thread as the posted response callbacks.
        startRecordTimeoutRunnable = Runnable {
            // The flag is checked again because a start response may already have cleared it; the
            // timeout only resets a start that is still pending.
            if (isStartingRecord) {
                TicLogger.w("⚠️ startRecord 超时(15s)，重置 isStartingRecord")
                isStartingRecord = false
            }
        }
        // Only one timeout is ever pending, because the previous one is cancelled first; 15000L ms
        // is the 15 s named in the log line.
        handler.postDelayed(startRecordTimeoutRunnable!!, 15000L)
    }

    private fun cancelStartRecordTimeout() {
        // removeCallbacks needs the same Runnable instance that was posted; clearing the field
        // afterwards makes a repeat cancel a no-op.
        startRecordTimeoutRunnable?.let { handler.removeCallbacks(it) }
        startRecordTimeoutRunnable = null
    }

}
