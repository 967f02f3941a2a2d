package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordSource
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.scan.UteScanDevice
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * 手表适配器，实现 Clip 协议业务逻辑
 *
 * 内部持有的组件:
 * - TicWatchDeviceImpl: 当前连接的手表设备
 */
class TicWatchAdapter(private val context: Context) {

    // 设备类型标识
    private val deviceType = DeviceType.WATCH

    /**
     * Every listener callback is posted to this main-looper handler, so listeners always run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var eventListener: TicWatchEventListener? = null
    private val gson = Gson()

    // 扫描相关
    private val scannedDevices = ConcurrentHashMap<String, UteScanDevice>()
    private val lastReportTime = ConcurrentHashMap<String, Long>()
    private val rejectedAddresses = ConcurrentHashMap<String, Boolean>()

    // 连接相关
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()
    private var userId: String = ""

    // 录音相关
    @Volatile
    private var recordState: RecordState = RecordState.IDLE

    // ---- 文件列表分页请求状态 ----
    private var fileListTotals: Int = 0
    private var fileListReceived: Int = 0
    private var pendingFileListPages = mutableListOf<ClipProtocolHandler.FileInfo>()

    // ---- 文件下载相关 ----
    private var downloadSessionId: Int = 0
    private var downloadTotalSize: Int = 0
    private var downloadReceivedSize: Int = 0
    @Volatile
    private var isDownloading: Boolean = false
    private var downloadOutputStream: FileOutputStream? = null
    private var autoSyncSessionId: Int = 0
    private var currentSessionId: Int = 0

    // ---- 启动静默同步会话相关状态 ----
    private var autoSyncOffset: Int = 0
    private var autoSyncInterrupted: Boolean = false
    private var autoSyncChunkBuffer: ByteArray = ByteArray(0)
    private val autoSyncTimeoutRunnable = Runnable {
        if (autoSyncSessionId != 0) {
            TicLogger.e("TicWatchAdapter ❌ autoSync 分块传输超时 30s, session=$autoSyncSessionId offset=$autoSyncOffset")
            // Events are tied to the first connected device. A timeout with nothing connected
            // still posts an error with a null device.
            val device = connectedDevices.values.firstOrNull()
            // The session id is copied before cleanup so that the timeout error names the session
            // that timed out.
            val sessionIdToReport = autoSyncSessionId
            cleanupAutoSyncState()
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "AutoSync chunk timeout (30s) session=$sessionIdToReport"))
            }
        }
    }

    // Clip 协议回调：将解析结果转换为 TicWatchEventListener 事件
    private val clipParseCallback = object : ClipProtocolHandler.ClipParseCallback {

        override fun onCommandResponse(cmd: Int, response: Any) {
            // State fields are updated even when no device is connected. Only the listener events
            // are skipped in that case.
            val device = connectedDevices.values.firstOrNull()

            when (cmd) {
                // 查询状态
                3 -> {
                    val statusResp = response as? ClipProtocolHandler.StatusResponse ?: return
                    // Status values 1 and 256 both count as recording, and 2 and 512 both count as
                    // paused. Any other value, including 0, is treated as idle.
                    val newState = when (statusResp.state) {
                        1 -> RecordState.RECORDING
                        2 -> RecordState.PAUSED
                        256 -> RecordState.RECORDING
                        512 -> RecordState.PAUSED
                        else -> RecordState.IDLE
                    }

                    val currentState = getRecordState()
                    if (currentState != newState) {
                        val wasRecording = currentState == RecordState.RECORDING || currentState == RecordState.PAUSED
                        recordState = newState
                        // When the device reports idle after recording or pausing, listeners get
                        // STOPPED, but the stored state is IDLE. For example, PAUSED followed by
                        // status 0 stores IDLE and reports STOPPED. IDLE followed by IDLE posts
                        // nothing because the state has not changed.
                        val finalState = if (newState == RecordState.IDLE && wasRecording) {
                            RecordState.STOPPED
                        } else {
                            newState
                        }
                        if (device != null) {
                            handler.post { eventListener?.onRecordStateChanged(device, RecordInfo(state = finalState, sessionId = currentSessionId)) }
                        }
                    }
                }
                // 查询电量
                9 -> {
                    val batteryResp = response as? ClipProtocolHandler.BatteryResponse ?: return
                    if (device != null) {
                        handler.post { eventListener?.onBatteryUpdated(device, BatteryInfo(batteryResp.level, 0, 0, batteryResp.charging == 1)) }
                    }
                }
                // 获取文件列表
                26 -> {
                    val fileListResp = response as? ClipProtocolHandler.FileListResponse ?: return

                    // 累积分页结果
                    fileListTotals = fileListResp.totals
                    pendingFileListPages.addAll(fileListResp.files)
                    fileListReceived = pendingFileListPages.size

                    // totals is overwritten by each page, while the received count is the running
                    // size of the accumulated list. The next request starts at that count. For
                    // example, with totals 25 and a first page of 10 files, the next request uses
                    // startIndex 10. If totals is 0, an empty list is emitted straight away.
                    if (fileListReceived >= fileListTotals) {
                        // 全部分页收到，转换为 TicFile 列表
                        val ticFiles = pendingFileListPages.map { clipFile ->
                            TicFile(
                                fileId = clipFile.sessionId.toString(), // 使用 sessionId 作为 ID
                                fileName = "${clipFile.sessionId}.ogg", // 使用 sessionId 构建文件名
                                fileSize = clipFile.fileSize.toLong(),
                                duration = 0,
                                // The session id is the recording's start time in seconds.
                                createTime = clipFile.sessionId.toLong(),
                                mode = 0
                            )
                        }
                        
                        if (device != null) {
                            handler.post { eventListener?.onFileListReceived(device, ticFiles) }
                        }
                        // The list is cleared only after the full list is emitted, so the pages of
                        // one listing keep adding up until the total is reached.
                        pendingFileListPages.clear()
                    } else {
                        // 发起下一页请求
                        val nextPageBuf = ClipProtocolHandler.buildGetFileList(startIndex = fileListReceived)
                        sendClipCommand(nextPageBuf)
                    }
                }
                // 同步文件头
                28 -> {
                    val headerResp = response as? ClipProtocolHandler.SyncFileHeaderResponse ?: return
                    if (headerResp.status == 0) {
                        // Header 已收到，开始接收数据包
                        // 不需要做额外操作，数据包会通过 onVoiceData 回调到达
                    } else {
                        // A header error during auto-sync only clears the auto-sync state and
                        // posts no listener event. Outside auto-sync, it ends the download as
                        // failed.
                        if (autoSyncSessionId != 0) {
                            TicLogger.e("TicWatchAdapter autoSync sync file header error: status=${headerResp.status}")
                            cleanupAutoSyncState()
                        } else {
                            finishDownload(success = false, errorMsg = "Sync file failed: status=${headerResp.status}")
                        }
                    }
                }
                // 同步文件尾
                29 -> {
                    response as? ClipProtocolHandler.SyncFileTailResponse ?: return
                    // The tail ends a normal download only. While an auto-sync session is active,
                    // the tail is ignored here.
                    if (autoSyncSessionId == 0) {
                        // 文件传输完成
                        finishDownload(success = true, errorMsg = null)
                    }
                }
                // 删除录音
                30 -> {
                    val deleteResp = response as? ClipProtocolHandler.DeleteRecordResponse ?: return
                    // 文件删除完成，定位到对应的文件ID
                    if (device != null) {
                        handler.post { eventListener?.onFileDeleteCompleted(device, deleteResp.sessionId.toString(), deleteResp.status == 0) }
                    }
                }
                // 删除确认
                31 -> {
                    val confirmResp = response as? ClipProtocolHandler.DeleteConfirmResponse ?: return
                    // 删除确认完成，通知事件监听
                    if (device != null) {
                        // A confirmation counts as successful for any status of 0 or above, while
                        // a delete response (command 30) needs exactly 0.
                        handler.post { eventListener?.onFileDeleteCompleted(device, confirmResp.sessionId.toString(), confirmResp.status >= 0) }
                    }
                }
                // 开始录音：20 由设备发起，24 由 App 发起
                20, 24 -> {
                    val rsr = response as? ClipProtocolHandler.RecordStartResponse
                    if (rsr != null) {
                        // Command 20 means the device started the recording, and 24 means the app
                        // started it. Both are handled the same way apart from the reported
                        // source.
                        val sourceType = if (cmd == 20) RecordSource.DEVICE else RecordSource.APP
                        TicLogger.d("TicWatchAdapter record start cmd=$cmd source=$sourceType status=${rsr.status} sid=${rsr.sessionId}")
                        if (rsr.status == 0) {
                            currentSessionId = rsr.sessionId
                            recordState = RecordState.RECORDING
                            device?.let {
                                handler.post {
                                    eventListener?.onRecordStateChanged(it, RecordInfo(
                                        RecordState.RECORDING,
                                        1,
                                        mode = rsr.scene,
                                        sessionId = rsr.sessionId,
                                        startTimestamp = rsr.startTime.toLong(),
                                        source = sourceType
                                    ))
                                }
                            }
                        } else {
                            // A rejected start sets the state back to IDLE and reports
                            // COMMAND_FAILED instead of a state change.
                            recordState = RecordState.IDLE
                            device?.let { handler.post { eventListener?.onError(it, TicDeviceError(ErrorCode.COMMAND_FAILED, "Record start failed: status=${rsr.status}")) } }
                        }
                    }
                }
                // 暂停录音
                21 -> {
                    val presp = response as? ClipProtocolHandler.RecordPauseResumeResponse
                    // A nonzero status leaves the record state unchanged and posts nothing.
                    if (presp != null && presp.status == 0) {
                        recordState = RecordState.PAUSED
                        device?.let { handler.post { eventListener?.onRecordStateChanged(it, RecordInfo(RecordState.PAUSED, 2, sessionId = presp.sessionId, fileSize = presp.size.toLong())) } }
                    }
                }
                // 恢复录音
                22 -> {
                    val presp = response as? ClipProtocolHandler.RecordPauseResumeResponse
                    if (presp != null && presp.status == 0) {
                        recordState = RecordState.RECORDING
                        device?.let { handler.post { eventListener?.onRecordStateChanged(it, RecordInfo(RecordState.RECORDING, 3, sessionId = presp.sessionId, fileSize = presp.size.toLong())) } }
                    }
                }
                // 停止录音
                23 -> {
                    val stopResp = response as? ClipProtocolHandler.RecordStopResponse ?: return
                    recordState = RecordState.IDLE
                    // 录音结束，标记下载中断
                    if (autoSyncSessionId != 0) {
                        // The interrupted flag is set before onAutoSyncRecordStopped runs, so that
                        // call already sees it.
                        autoSyncInterrupted = true
                    }
                    // 通知 autoSync 录音已结束
                    onAutoSyncRecordStopped(stopResp.sessionId, stopResp.fileSize)
                    device?.let { handler.post { eventListener?.onRecordStateChanged(it, RecordInfo(RecordState.STOPPED, 0, sessionId = stopResp.sessionId, fileSize = stopResp.fileSize.toLong())) } }
                }
            }
        }

        override fun onVoiceData(packet: ClipProtocolHandler.VoiceDataPacket) {
            // 自动同步模式：检查 sessionId 是否匹配
            if (packet.sessionId == autoSyncSessionId && autoSyncSessionId != 0) {
                onAutoSyncVoiceData(packet)
                return
            }

            // Normal download data is written only while a download is active. Empty packets,
            // whether flagged empty or carrying no bytes, are dropped.
            if (!isDownloading || packet.isEmpty) return
            
            if (packet.data.isEmpty()) return

            try {
                downloadOutputStream?.write(packet.data)
                downloadReceivedSize += packet.data.size

                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
                    // Progress is a fraction from 0 to 1, so 5120 of 20480 bytes gives 0.25. It
                    // stays 0 when the total size is not known.
                    val progress = if (downloadTotalSize > 0) {
                        downloadReceivedSize.toFloat() / downloadTotalSize
                    } else {
                        0f
                    }
                    handler.post { eventListener?.onFileDownloadProgress(device, downloadSessionId.toString(), progress) }
                }
            } catch (e: Exception) {
                TicLogger.e("TicWatchAdapter write voice data error", throwable = e)
                finishDownload(success = false, errorMsg = e.message)
            }
        }

        override fun onRealtimeAudio(packet: ClipProtocolHandler.RealtimeAudioPacket) {
            // Realtime audio is dropped when no device is connected.
            val device = connectedDevices.values.firstOrNull() ?: return
            handler.post { eventListener?.onRealtimeAudioReceived(device, packet.data) }
        }

        override fun onError(message: String) {
            TicLogger.e("TicWatchAdapter Clip parse error: $message")
        }
    }

}
