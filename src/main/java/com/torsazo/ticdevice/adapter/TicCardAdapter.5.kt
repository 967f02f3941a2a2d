package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

internal class TicCardAdapter(
    internal val context: Context,
    internal val eventHandler: TicCardEventHandler,
    internal val eventListenerProvider: () -> TicCardEventListener?
) {
    
    private val handler = Handler(Looper.getMainLooper())
    private var eventListener: TicCardEventListener? = null
    
    internal val bleManager = CardBleManager(context, eventHandler)
    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()
    
    private var autoSyncSessionId = 0
    private var autoSyncTotalSize: Int? = null
    private var autoSyncOffset = 0
    private var autoSyncFile: RandomAccessFile? = null
    private var autoSyncFilePath: String? = null
    private var autoSyncInterrupted = false
    private var autoSyncFinishAfterStop = false
    private var autoSyncStreamOnly = false
    private var autoSyncChunkBuffer = ByteArray(0)
    private var autoSyncChunkStart = 0  // 当前块的起始偏移
    private var autoSyncChunkReceivedBytes = 0  // 当前块收到的字节数
    // 当前 autoSync 实例标识，清理时归零
    private var autoSyncInstanceId = 0L
    /**
     * Runs only while a session is active, where a session id of 0 means idle. It is removed each
     * time a chunk ends.
     */
    private val autoSyncTimeoutRunnable = Runnable {
        if (autoSyncSessionId != 0) {
            TicLogger.w("⚠️ autoSync 超时无响应，取消并清理 session=$autoSyncSessionId")
            cleanupAutoSyncState()
        }
    }
    
    // Connect WiFi Hotspot listener and timeout runnable
    private var connectWifiHotspotListener: ConnectWifiHotspotListener? = null
    private var connectWifiHotspotSsid: String? = null
    private var connectWifiHotspotPassword: String? = null
    private var connectWifiHotspotRetryCount = 0
    private val connectWifiHotspotTimeoutRunnable = Runnable {
        val listener = connectWifiHotspotListener
        if (listener != null) {
            // Each timeout sends cmd10 again and re-arms the same runnable until the retry limit
            // is reached.
            if (connectWifiHotspotRetryCount < getWifiHotspotMaxRetries()) {
                // 重试
                connectWifiHotspotRetryCount++
                TicLogger.w("⚠️ connectWifiHotspot: 第 ${connectWifiHotspotRetryCount} 次重试，发送 cmd10")
                bleManager.sendOpenWifi()
                handler.postDelayed(connectWifiHotspotTimeoutRunnable, getWifiHotspotTimeoutMs())
            } else {
                // 重试耗尽：以 SN 推导的凭据回调兜底
                val fallbackIsNewCard = isCurrentDeviceNewCard()
                val fallbackSsid = connectWifiHotspotSsid
                val fallbackPassword = connectWifiHotspotPassword
                // The pending request is cleared before the listener is called, so a later timeout
                // or a new request cannot use it again. The credentials were captured above for
                // the callback.
                connectWifiHotspotListener = null
                connectWifiHotspotSsid = null
                connectWifiHotspotPassword = null
                handler.post {
                    listener.onHotspotRetryExhausted(fallbackIsNewCard, fallbackSsid, fallbackPassword)
                }
            }
        }
    }
    
    private fun onAutoSyncVoiceData(packet: CardBleParser.VoiceDataPacket) {
        if (packet.isEmpty) {
            // 空包：块传输结束信号
            handler.removeCallbacks(autoSyncTimeoutRunnable)
            // A new card that sends the end-of-chunk signal without any data gets a retry of the
            // same chunk. Nothing is written and no progress is reported.
            if (autoSyncChunkReceivedBytes == 0 && isCurrentDeviceNewCard()) {
                // 新卡本块未收到任何数据：100ms 后重新请求本块
                TicLogger.d("📦 autoSync: 新卡收到0字节，100ms后重试 offset=$autoSyncOffset")
                // This lambda reads autoSyncInstanceId when it runs after the 100 ms delay, not
                // when it is posted. The offset is left unchanged, so the same chunk is requested
                // again.
                handler.postDelayed({ requestNextAutoSyncChunk(autoSyncInstanceId) }, 100)
                return
            }
            // The received count can exceed the buffer size, for example when a packet arrives
            // twice. Capping it stops copyOf from padding with zeros. With a 4096-byte buffer and
            // 4608 bytes counted, only 4096 bytes are written.
            val actualBytes = autoSyncChunkReceivedBytes.coerceAtMost(autoSyncChunkBuffer.size)
            val chunkSize = autoSyncChunkReceivedBytes
            val chunkData = autoSyncChunkBuffer.copyOf(actualBytes)
            if (!autoSyncStreamOnly && chunkData.isNotEmpty()) {
                try {
                    autoSyncFile?.write(chunkData)
                } catch (e: Exception) {
                    TicLogger.e("❌ autoSync 文件写入失败: ${e.message}")
                    val firstDevice = connectedDevices.values.firstOrNull()
                    cleanupAutoSyncState()
                    handler.post {
                        eventListener?.onError(firstDevice, TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "AutoSync file write error: ${e.message}", e))
                    }
                    return
                }
            }
            // The next offset uses the uncapped received count. For example, a chunk start of 8192
            // plus 4096 bytes gives 12288.
            autoSyncOffset = autoSyncChunkStart + chunkSize
            val device = connectedDevices.values.firstOrNull()
            // These values are captured before the posted callback runs, because requesting the
            // next chunk or a cleanup may change the fields first.
            val sessionId = autoSyncSessionId
            val offset = autoSyncOffset
            val total = autoSyncTotalSize
            val chunkBytes = chunkData
            val chunkStart = autoSyncChunkStart
            if (device != null) {
                if (autoSyncStreamOnly) {
                    // Stream data goes to the listener directly on the current thread. Progress
                    // below is posted to the main thread instead.
                    eventListener?.onAutoSyncStreamData(device, sessionId, chunkStart, chunkBytes)
                } else {
                    handler.post { eventListener?.onAutoSyncProgress(device, sessionId, offset, total) }
                }
            }
            requestNextAutoSyncChunk(autoSyncInstanceId)
        } else {
            // 非空包：按 packet.offset 写入 chunk buffer 相对位置
            val localOffset = packet.offset - autoSyncChunkStart
            if (localOffset >= 0 && localOffset + packet.data.size <= autoSyncChunkBuffer.size) {
                System.arraycopy(packet.data, 0, autoSyncChunkBuffer, localOffset, packet.data.size)
                autoSyncChunkReceivedBytes += packet.data.size
            }
        }
    }

    private fun finishAutoSync() {
        autoSyncFile?.close()
        val path = autoSyncFilePath ?: return
        // The session id and device are captured before cleanupAutoSyncState() resets the session
        // id to 0.
        val sessionId = autoSyncSessionId
        val device = connectedDevices.values.firstOrNull()
        TicLogger.d("✅ autoSync 完成: session=$sessionId path=$path")
        cleanupAutoSyncState()
        handler.post { device?.let { eventListener?.onAutoSyncCompleted(it, sessionId, path) } }
    }
    
    //==========================协议回调处理（内部方法）==========================

    private fun onAutoSyncRecordStopped(sessionId: Int, fileSize: Int) {
        // Ignores stop events for another session, and any stop event when no session is active.
        if (autoSyncSessionId != sessionId || autoSyncSessionId == 0) return
        TicLogger.d("📦 autoSync 录音停止: session=$sessionId fileSize=$fileSize finishAfterStop=$autoSyncFinishAfterStop")
        if (autoSyncFinishAfterStop) {
            // 等待 Buffer 数据读完后完成
            autoSyncTotalSize = fileSize
            // Completes now only if every byte up to fileSize has already been read. Otherwise the
            // state is kept so the remaining buffered data can still arrive.
            if (autoSyncOffset >= fileSize) {
                finishAutoSync()
            }
            // 否则等待后续数据包读完 Buffer 数据
        } else {
            // 立即完成
            finishAutoSync()
        }
    }

    private fun cleanupAutoSyncState() {
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        // A failed close is ignored so that the rest of the state is still reset.
        try {
            autoSyncFile?.close()
        } catch (_: Exception) {
        }
        autoSyncSessionId = 0
        autoSyncTotalSize = null
        autoSyncOffset = 0
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = 0
        autoSyncFile = null
        autoSyncFilePath = null
        autoSyncInterrupted = false
        autoSyncFinishAfterStop = false
        autoSyncStreamOnly = false
        autoSyncInstanceId = 0L
        autoSyncChunkReceivedBytes = 0
    }

    
    //==========================文件管理==========================

    fun deleteFile(fileId: String) {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")) }
            return
        }
        // The file id must be a decimal integer string, because it is sent as the record id.
        val recordId = fileId.toIntOrNull()
        if (recordId == null) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid file ID")) }
            return
        }

        bleManager.sendDeleteRecord(recordId)
    }

    fun syncTime() {
        if (!isConnected()) return
        bleManager.sendSyncTime()
    }

    fun queryDeviceStatus() {
        if (!isConnected()) return

        bleManager.sendReadStatus()
    }

    fun queryVersion() {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")) }
            return
        }
        // 优先使用原始固件版本字节的格式化结果，为空时回退到 firmwareVersion
        handler.post {
            // The device is looked up again on the main thread, since it may have gone away after
            // the connection check.
            val d = connectedDevices.values.firstOrNull() ?: return@post
            // Uses the formatted raw version bytes when they are non-empty, and falls back to
            // firmwareVersion otherwise.
            val version = formatFirmwareVersion(d.rawFirmwareVersion).takeIf { it.isNotEmpty() } ?: d.firmwareVersion
            TicLogger.d("📋 queryVersion: $version (from SSN)")
            eventListener?.onVersionReceived(d, version)
        }
    }

    fun queryBattery() {
        // The error is only reported when some device is still in the map. With an empty map, the
        // failure is silent.
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        bleManager.sendGetBattery()
    }

    fun queryStorage() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        bleManager.sendGetStorage()
    }

    //==========================WiFi 配置==========================

    fun configWifi(ssid: String, password: String) {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        if (ssid.isBlank()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.INVALID_PARAMETER, "WiFi SSID cannot be empty"))
                }
            }
            return
        }

        bleManager.sendConfigWifi(ssid, password)
    }

    fun openWifi() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        bleManager.sendOpenWifi()
    }

    /**
     * 热点连接（cmd10 入口）：
     *
     * 由 SN 推导 SSID（"TicNote-" + SN 后 4 位）与密码（SN 后 8 位），发送 cmd10，
     * 并启动超时计时器（[getWifiHotspotTimeoutMs] ms）。
     * 未连接或 SN 缺失/不足 8 位时回调 [ConnectWifiHotspotListener.onError]。
     *
     * @see ConnectWifiHotspotListener
     */
    fun connectWifiHotspot(listener: ConnectWifiHotspotListener) {
        if (!isConnected()) {
            handler.post {
                listener.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }
        val device = connectedDevices.values.firstOrNull()
        val sn = device?.serialNumber
        // SN<8 认为不合规，回调错误
        if (sn.isNullOrBlank() || sn.length < 8) {
            handler.post {
                listener.onError(TicDeviceError(ErrorCode.INVALID_PARAMETER, "Serial number missing or too short for WiFi hotspot"))
            }
            return
        }
        val ssid = "TicNote-${sn.takeLast(4)}"
        val password = sn.takeLast(8)

        // A new request replaces a pending one. Its timer is removed so only one timer is ever
        // armed, and the old listener is never called.
        if (connectWifiHotspotListener != null) {
            handler.removeCallbacks(connectWifiHotspotTimeoutRunnable)
            TicLogger.d("⚠️ connectWifiHotspot: 覆盖上一次未完成的请求")
        }
        connectWifiHotspotListener = listener
        connectWifiHotspotSsid = ssid
        connectWifiHotspotPassword = password
        connectWifiHotspotRetryCount = 0

        val timeout = getWifiHotspotTimeoutMs()
        handler.postDelayed(connectWifiHotspotTimeoutRunnable, timeout)
        TicLogger.d("📤 connectWifiHotspot: 发送 cmd10，${timeout}ms 内无应答则重试（最多 5 次），重试耗尽仍返回 SN 推导凭据 (newCard=${isCurrentDeviceNewCard()})")
        // The timer is armed before sending, so a reply that arrives immediately still finds the
        // timer running and can cancel it.
        bleManager.sendOpenWifi()
    }

    fun closeWifi() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        bleManager.sendCloseWifi()
    }
}
