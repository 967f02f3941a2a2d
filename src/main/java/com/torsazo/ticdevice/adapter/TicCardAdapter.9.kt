package com.torsazo.ticdevice.adapter

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordSource
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.util.TicLogger
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter {

    private companion object {
        const val NETWORK_MONITOR_TIMEOUT_MS = 30_000L  // 30秒等网络超时
    }

    private lateinit var context: Context
    private lateinit var handler: Handler
    private lateinit var bleManager: CardBleManager
    private lateinit var connectedDevices: ConcurrentHashMap<String, TicCardDeviceImpl>

    private var eventListener: TicCardEventListener? = null
    private var pendingConnectCallback: CardConnectionCallback? = null
    private var pendingBindWithServerCallback: ((Boolean) -> Unit)? = null

    private var isStartingRecord = false
    private var isRecordingByStatus = false

    private lateinit var pausedDurations: MutableList<Long>
    private var pauseStartTime = 0L
    private var lastPausedFileSize: Int? = null
    private var lastKnownFileSizeTime = 0L
    private var currentSessionId = 0       // 当前录音 sessionId（0=未在录）
    private var currentRecordScene = 0

    // 网络监控：ConnectivityManager 默认网络回调
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var networkTimeoutRunnable: Runnable

    /**
     * 启动网络监控：ConnectivityManager 默认网络回调
     */
    private fun startNetworkMonitor() {
        // A non-null networkCallback means a monitor is already registered, so a second call does
        // nothing and never registers a duplicate callback.
        if (networkCallback != null) return
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // 超时兜底
        handler.postDelayed(networkTimeoutRunnable, NETWORK_MONITOR_TIMEOUT_MS)

        // 网络回调
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // The network must be both INTERNET and VALIDATED, meaning the system has
                // confirmed it actually reaches the internet. A connected but captive or
                // unvalidated network does not trigger uploads.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    TicLogger.d("Card networkMonitor: 网络已恢复, 开始上传 ${waitingOssUploads.size} 个文件")
                    // 在 handler 线程上执行上传
                    handler.post { flushWaitingUploads() }
                    // The callback unregisters itself after the first usable network, so uploads
                    // are flushed once per monitoring session.
                    stopNetworkMonitor()
                }
            }
        }
        networkCallback = callback
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            TicLogger.d("Card startNetworkMonitor: 已注册网络回调, 超时=${NETWORK_MONITOR_TIMEOUT_MS}ms")
        } catch (e: Exception) {
            TicLogger.e("Card startNetworkMonitor failed: ${e.message}, 回退到延时上传")
            // Clearing the field lets a later startNetworkMonitor try registering again.
            networkCallback = null
            handler.removeCallbacks(networkTimeoutRunnable)
            // registerDefaultNetworkCallback 失败时回退：延迟5秒直接尝试上传
            handler.postDelayed({ flushWaitingUploads() }, 5000)
        }
    }

    private fun stopNetworkMonitor() {
        handler.removeCallbacks(networkTimeoutRunnable)
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, so state is reset even if
        // unregisterNetworkCallback throws.
        networkCallback = null
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.unregisterNetworkCallback(callback)
            TicLogger.d("Card stopNetworkMonitor: 已注销网络回调")
        } catch (_: Exception) {}
    }

    private fun flushWaitingUploads() {
        if (waitingOssUploads.isEmpty()) return
        // The list is copied and then cleared. Anything re-queued while the loop runs goes into
        // the emptied list, not the one being iterated.
        val uploads = waitingOssUploads.toList()
        waitingOssUploads.clear()
        TicLogger.d("Card flushWaitingUploads: 开始上传 ${uploads.size} 个文件")
        for (upload in uploads) {
            uploadLocalFileToOss(upload.localPath, upload.fileId)
        }
    }

    // 待上传列表（网络不可用时暂存）
    private lateinit var waitingOssUploads: MutableList<PendingOssUpload>

    // ==================== 录音指令响应处理 ====================

    /**
     * cmd=20 响应：录音启动（设备触发）
     */
    private fun onRecordStarted(resp: CardBleParser.RecordStartResponse) {
        // 重置启动中标志
        isStartingRecord = false
        // A sessionId of 0 means no session. isStartingRecord has already been reset above, so
        // even an ignored response ends the starting state.
        if (resp.sessionId == 0) {
            TicLogger.d("⚠️ onRecordStarted: sessionId=0, 忽略")
            return
        }
        // 录音开始前停止传输
        stopTransfersForRecording()
        // 读取持久化的 sessionId
        val persistedSessionId = getPrefs().getInt("current_session_id", 0)
        // A match against the persisted id catches the same session after the in-memory id was
        // lost, such as after a process restart. Accumulated pause durations are kept in that
        // case.
        if (resp.sessionId == currentSessionId || resp.sessionId == persistedSessionId) {
            // 重复 sessionId：不清除暂停数据
            TicLogger.d("⚠️ onRecordStarted: 重复 sessionId=${resp.sessionId} (memory=$currentSessionId, persisted=$persistedSessionId), 跳过clearPausedDurations")
            currentSessionId = resp.sessionId
            currentRecordScene = resp.scene
        } else {
            clearPausedDurations()
            currentSessionId = resp.sessionId
            currentRecordScene = resp.scene
        }
        // 持久化 sessionId
        getPrefs().edit().putInt("current_session_id", resp.sessionId).apply()
        TicLogger.d("✅ onRecordStarted(cmd=20 设备触发): sessionId=$currentSessionId scene=$currentRecordScene startTime=${resp.startTime}")
        // 设备触发，填充 DEVICE
        val recordInfo = RecordInfo(
            state = RecordState.RECORDING,
            status = resp.status,
            mode = resp.scene,
            sessionId = resp.sessionId,
            startTimestamp = resp.startTime.toLong(),
            source = RecordSource.DEVICE
        )
        // Only the first entry in connectedDevices receives record events.
        val device = connectedDevices.values.firstOrNull()
        if (device != null) {
            device.recordState = RecordState.RECORDING
            eventListener?.onRecordStateChanged(device, recordInfo)
        }
    }

    private var pendingLightStatusQuery = false
    private var lightStatusRetryCount = 0
    private var lightStatusRetryRunnable: Runnable? = null

    /**
     * cmd=24 响应：App 触发录音后拿到设备端实际 session。
     */
    private fun onLightStatusReceived(resp: CardBleParser.RecordStartResponse) {
        // Any cmd=24 response ends the pending query and cancels the scheduled retry.
        pendingLightStatusQuery = false
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        lightStatusRetryRunnable = null
        TicLogger.d("📥 lightStatus(cmd=24 App触发): sessionId=${resp.sessionId} scene=${resp.scene} status=${resp.status}")

        if (resp.sessionId != 0) {
            // App 触发录音拿到 sessionId，录音启动成功
            if (isStartingRecord) {
                TicLogger.d("📥 lightStatus: 录音已通过 cmd=24 确认启动，重置 isStartingRecord")
                isStartingRecord = false
                cancelStartRecordTimeout()
            }
            lightStatusRetryCount = 0
            stopTransfersForRecording()
            val persistedSessionId = getPrefs().getInt("current_session_id", 0)
            if (resp.sessionId == currentSessionId || resp.sessionId == persistedSessionId) {
                TicLogger.d("⚠️ lightStatus: 重复 sessionId=${resp.sessionId} (memory=$currentSessionId, persisted=$persistedSessionId), 跳过clearPausedDurations")
                currentSessionId = resp.sessionId
                currentRecordScene = resp.scene
            } else {
                clearPausedDurations()
                currentSessionId = resp.sessionId
                currentRecordScene = resp.scene
            }
            getPrefs().edit().putInt("current_session_id", resp.sessionId).apply()

            // cmd=24 响应 App 触发的录音，填充 APP
            val recordInfo = RecordInfo(
                state = RecordState.RECORDING,
                status = resp.status,
                mode = resp.scene,
                sessionId = resp.sessionId,
                startTimestamp = resp.startTime.toLong(),
                source = RecordSource.APP
            )
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                device.recordState = RecordState.RECORDING
                eventListener?.onRecordStateChanged(device, recordInfo)
            }
        } else if (resp.status != 0) {
            // status != 0 说明设备报告录音启动失败
            lightStatusRetryCount = 0
            TicLogger.d("⚠️ lightStatus: 录音启动失败 status=${resp.status}")
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                // A failed start is reported as RECORDING with sessionId 0. Listeners must read
                // status to detect the failure.
                val recordInfo = RecordInfo(
                    state = RecordState.RECORDING,  // 保持 RECORDING 状态，由 status 标记失败
                    status = resp.status,
                    mode = resp.scene,
                    sessionId = 0,
                    startTimestamp = null,
                    source = RecordSource.APP
                )
                eventListener?.onRecordStateChanged(device, recordInfo)
            }
        }
        // status == 0 && sessionId == 0 时不做处理
    }

    private fun requestLightStatusWithRetry(reason: String) {
        if (pendingLightStatusQuery) return
        // The query is only sent while connected, with no known session, and while the device
        // status reports recording.
        if (!isConnected || currentSessionId != 0 || !isRecordingByStatus) return
        pendingLightStatusQuery = true
        // Sends happen at retry counts 0, 1, 2 and 3. That gives 4 sends, and it gives up after
        // about 4 × 1200 = 4800ms without a response.
        TicLogger.d("📤 发送 lightStatus(cmd=24): reason=$reason retry=$lightStatusRetryCount/3")
        bleManager.sendGetLightStatus()
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        val task = Runnable {
            // The flag must be cleared before the recursive call, or the guard at the top would
            // return immediately.
            pendingLightStatusQuery = false
            if (isConnected && currentSessionId == 0 && isRecordingByStatus) {
                // 多次重试仍未拿到 sessionId 则停止重试，保持 deviceStatus 兜底展示
                if (lightStatusRetryCount >= 3) {
                    TicLogger.w("⚠️ lightStatus(cmd=24) 多次重试仍未拿到 sessionId，保持 deviceStatus 兜底展示")
                    // 不重试，不清除状态
                } else {
                    lightStatusRetryCount++
                    requestLightStatusWithRetry("timeout_retry")
                }
            } else {
                // The counter is reset once the conditions no longer hold, so a later recording
                // starts with a full set of retries.
                lightStatusRetryCount = 0
            }
        }
        lightStatusRetryRunnable = task
        // 1200ms 内未收到响应则重试
        handler.postDelayed(task, 1200)
    }

    /**
     * 录音暂停响应
     */
    private fun onRecordPaused(resp: CardBleParser.RecordPauseResumeResponse) {
        TicLogger.d("✅ onRecordPaused: sessionId=${resp.sessionId} size=${resp.size}")
        // The pause start is persisted along with the file size, so the pause can still be
        // measured after a restart.
        pauseStartTime = System.currentTimeMillis()
        // 保存最后已知文件大小和暂停状态
        lastPausedFileSize = resp.size
        lastKnownFileSizeTime = pauseStartTime
        getPrefs().edit()
            .putLong("pause_start_time", pauseStartTime)
            .putInt("last_paused_file_size", resp.size)
            .putLong("last_known_file_size_time", lastKnownFileSizeTime)
            .apply()
        val device = connectedDevices.values.firstOrNull()
        if (device != null) {
            device.recordState = RecordState.PAUSED
            eventListener?.onRecordStateChanged(device, RecordInfo(
                state = RecordState.PAUSED,
                status = resp.status,
                mode = currentRecordScene,
                sessionId = resp.sessionId,
                fileSize = resp.size.toLong()
            ))
        }
    }

    /**
     * 录音恢复响应
     */
    private fun onRecordResumed(resp: CardBleParser.RecordPauseResumeResponse) {
        TicLogger.d("✅ onRecordResumed: sessionId=${resp.sessionId} size=${resp.size}")
        // A pauseStartTime of 0 means no pause was recorded, so nothing is added. For example,
        // pausing at 10_000 and resuming at 13_500 adds 3500ms.
        if (pauseStartTime > 0) {
            val pauseMs = System.currentTimeMillis() - pauseStartTime
            pausedDurations.add(pauseMs)
            savePausedDurations()
            TicLogger.d("📊 暂停时长: ${pauseMs}ms, 累计暂停次数: ${pausedDurations.size}")
        }
        // This is reset so that a repeated resume response does not add the same pause twice.
        pauseStartTime = 0L
        // 更新最后已知文件大小
        lastPausedFileSize = resp.size
        lastKnownFileSizeTime = System.currentTimeMillis()
        getPrefs().edit()
            .putLong("pause_start_time", 0L)
            .putInt("last_paused_file_size", resp.size)
            .putLong("last_known_file_size_time", lastKnownFileSizeTime)
            .apply()
        val device = connectedDevices.values.firstOrNull()
        if (device != null) {
            device.recordState = RecordState.RECORDING
            eventListener?.onRecordStateChanged(device, RecordInfo(
                state = RecordState.RECORDING,
                status = resp.status,
                mode = currentRecordScene,
                sessionId = resp.sessionId,
                fileSize = resp.size.toLong()
            ))
        }
    }

    /**
     * 录音停止响应
     */
    private fun onRecordStopped(resp: CardBleParser.RecordStopResponse) {
        if (resp.sessionId == 0) {
            TicLogger.d("⚠️ onRecordStopped: sessionId=0, 忽略")
            return
        }
        // The scene is captured before it may be reset below, so the STOPPED event still reports
        // it.
        val scene = currentRecordScene
        // 只在停止的是当前 session 时才清除（防止停止旧 session 时重置新录音状态）
        if (resp.sessionId == currentSessionId) {
            currentSessionId = 0
            currentRecordScene = 0
        }
        clearPausedDurations()
        getPrefs().edit().remove("current_session_id").apply()  // 清除持久化 sessionId
        TicLogger.d("✅ onRecordStopped: sessionId=${resp.sessionId} fileSize=${resp.fileSize}")
        // 录音停止后的自动同步
        onAutoSyncRecordStopped(resp.sessionId, resp.fileSize)
        val device = connectedDevices.values.firstOrNull()
        if (device != null) {
            device.recordState = RecordState.STOPPED
            eventListener?.onRecordStateChanged(device, RecordInfo(
                state = RecordState.STOPPED,
                status = resp.status,
                mode = scene,
                sessionId = resp.sessionId,
                fileSize = resp.fileSize.toLong()
            ))
        }
        // 录音停止后自动刷新文件列表（获取最新文件）
        handler.postDelayed({
            if (isConnected) {
                TicLogger.d("📤 录音停止后自动刷新文件列表")
                getFileList()
            }
        }, 300)
    }

    /**
     * 录音模式切换结果
     *
     * status: 0=录音, 其他=电话
     */
    private fun onRecordModeReceived(status: Int) {
        TicLogger.d("📥 录音模式: status=$status (${if (status == 0) "录音" else "电话"})")
        // Unlike the other handlers, this one picks the first device that reports isConnected.
        val device = connectedDevices.values.firstOrNull { it.isConnected }
        if (device != null) {
            eventListener?.onRecordModeChanged(device, status)
        }
    }

    /**
     * 握手响应：协议版本协商结果
     */
    private fun onHandshakeResponse(resp: CardBleParser.HandshakeResponse) {
        TicLogger.d("📥 握手响应: status=${resp.status} proto=${resp.protVersion} ch=${resp.channels} wifi=${resp.supportWifi}")
        val connectedDevice = connectedDevices.values.firstOrNull()
        if (connectedDevice != null) {
            connectedDevice.protocolVersion = resp.protVersion
            connectedDevice.channels = resp.channels
            connectedDevice.supportsWifi = resp.supportWifi
            TicLogger.d("✅ 握手完成: ${connectedDevice.deviceName}")
            // Once the handshake completes, the device's time is synced and USB mode 0 is set.
            bleManager.sendSyncTime()
            bleManager.sendSetUsbMode(0)
            // 握手完成后继续服务端绑定
            pendingBindWithServerCallback?.let { callback ->
                TicLogger.d("握手完成 → bindDeviceWithServer 继续")
                callback(true)
            }
            // 通知连接回调
            pendingConnectCallback?.onConnected(connectedDevice)
            // The callback is cleared so onConnected fires only once per connect request.
            pendingConnectCallback = null
            eventListener?.onDeviceReady(connectedDevice)
        }
    }
}
