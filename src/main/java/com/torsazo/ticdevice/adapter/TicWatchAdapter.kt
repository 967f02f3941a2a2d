/*
 * Connects an Android app to a watch through the UteBleClient SDK and keeps all scan, connection,
 * pairing, recording and transfer state in the fields of one adapter. It reaches the watch in two
 * ways. Settings and health calls are synchronous SDK requests that answer the caller's callback
 * at once, while Clip commands are byte arrays built by ClipProtocolHandler whose replies arrive
 * later in clipParseCallback. Most events go to one TicWatchEventListener through the main-looper
 * handler, and most operations act on the first entry of connectedDevices. init() must succeed
 * first; connectInternal then registers a state listener tagged with a generation number, and on
 * connection it opens the Clip channel and schedules device info, time, language and BT3 setup.
 * Plain downloads, chunked auto-sync and the server bind/unbind chain each keep their own fields,
 * which are reset by their own finish or cleanup methods.
 */
package com.torsazo.ticdevice.adapter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.Alarm
import com.torsazo.ticdevice.callback.BatteryCallback
import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.Bt3StateCallback
import com.torsazo.ticdevice.callback.DNDConfig
import com.torsazo.ticdevice.callback.HealthDataCallback
import com.torsazo.ticdevice.callback.HeartRateData
import com.torsazo.ticdevice.callback.OtaCallback
import com.torsazo.ticdevice.callback.RecordCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.SedentaryConfig
import com.torsazo.ticdevice.callback.SleepData
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.callback.WatchFaceParams
import com.torsazo.ticdevice.callback.WatchFaceParamsCallback
import com.torsazo.ticdevice.callback.WatchNotification
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordSource
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.ActivityRemind
import com.yc.nadalsdk.bean.AutoStressConfig
import com.yc.nadalsdk.bean.BloodOxygenRemind
import com.yc.nadalsdk.bean.ContactsInfo
import com.yc.nadalsdk.bean.DeviceBt3StateInfo
import com.yc.nadalsdk.bean.DeviceInfo
import com.yc.nadalsdk.bean.DeviceOperatorConfig
import com.yc.nadalsdk.bean.DevicePairedState
import com.yc.nadalsdk.bean.DoNotDisturbInfo
import com.yc.nadalsdk.bean.FitnessData
import com.yc.nadalsdk.bean.HeartRateIntervalConfig
import com.yc.nadalsdk.bean.HonorAccountConfig
import com.yc.nadalsdk.bean.MessageInfo
import com.yc.nadalsdk.bean.MotionGoalConfig
import com.yc.nadalsdk.bean.NotificationConfig
import com.yc.nadalsdk.bean.PaceZoneConfig
import com.yc.nadalsdk.bean.RemindConfig
import com.yc.nadalsdk.bean.Response
import com.yc.nadalsdk.bean.ScreenInfoConfig
import com.yc.nadalsdk.bean.SmsReplyInfo
import com.yc.nadalsdk.bean.SosCallInfo
import com.yc.nadalsdk.bean.SoundVibrationConfig
import com.yc.nadalsdk.bean.TimeClock
import com.yc.nadalsdk.bean.TimeDisplay
import com.yc.nadalsdk.bean.UserPhysicalInfo
import com.yc.nadalsdk.bean.WorldClockInfo
import com.yc.nadalsdk.ble.open.DeviceModeJX
import com.yc.nadalsdk.ble.open.UteBleClient
import com.yc.nadalsdk.listener.ClipDeviceWriteListener
import com.yc.nadalsdk.listener.SmsReplySyncListener
import com.yc.nadalsdk.log.LogUtils
import com.yc.nadalsdk.scan.UteScanCallback
import com.yc.nadalsdk.scan.UteScanDevice
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns the SDK client created by init(). The context is also used to register
 * broadcast receivers, open profile proxies and find the cache directory. The handler posts most
 * listener events to the main thread; onDeviceDiscovered is the one exception.
 */
class TicWatchAdapter(internal val context: Context) {


    companion object {
        private const val TAG = "TicWatchAdapter"
        private const val DEFAULT_SCAN_TIME = 10_000L
        private const val AUTO_SYNC_CHUNK_SIZE = 1600
    }


    // 设备类型标识
    private val deviceType = DeviceType.WATCH
    /**
     * Account id that setHonorAccountWithRetry sends once the watch reports paired state 1. It is
     * set through setUserId and stays empty until then, and an empty value makes the account step
     * end pairing at once.
     */
    private var userId: String = ""
    /**
     * Kept only so that disconnect() can tell the caller of the latest connect about the
     * disconnect. The state listener uses its own captured copy of the callback and never reads
     * this field.
     */
    private var connectionCallback: WatchConnectionCallback? = null
    private var eventListener: TicWatchEventListener? = null
    private var otaCallback: OtaCallback? = null
    /**
     * Set only after init() has completed every step. Most public calls check it before they touch
     * uteBleClient, because the lateinit client throws if it is read before init.
     */
    private var isInitialized = false


    private lateinit var uteBleClient: UteBleClient
    @Volatile
    private var recordState: RecordState = RecordState.IDLE
    private val gson = Gson()
    /**
     * Handler bound to the main looper. Listener events, the staggered post-connect steps, the 30
     * s connect watchdog, the auto-sync chunk timeout and the BT3 timers all run on the main
     * thread through it.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private val scannedDevices = ConcurrentHashMap<String, UteScanDevice>()  // Cache of scanned devices
    private val lastReportTime = ConcurrentHashMap<String, Long>()           // Last report time for scanned devices
    private val rejectedAddresses = ConcurrentHashMap<String, Boolean>()     // Rejected device addresses
    /**
     * An entry is added on STATE_CONNECTED and removed on STATE_DISCONNECTED or in disconnect().
     * checkReady treats a watch as usable only when some entry has isConnected set.
     */
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()  // Connected devices (address -> device impl)

    // Download-related fields
    private var downloadOutputStream: FileOutputStream? = null
    /**
     * Guards the single plain download. downloadFile refuses a second one while this is set,
     * onVoiceData drops download packets while it is clear, and finishDownload clears it.
     */
    @Volatile private var isDownloading = false
    private var downloadTotalSize = 0  // Total expected file size
    private var downloadReceivedSize = 0      // Bytes received so far
    private var downloadFilePath: String? = null   // Download file path
    private var downloadSessionId = 0             // Current CLIP session ID
    /**
     * File-list pages collect here until their count reaches the total reported by the device.
     * getFileList clears the list before it requests the first page, and a completed list clears
     * it again.
     */
    private var pendingFileListPages = mutableListOf<ClipProtocolHandler.FileInfo>()

    // Current device address
    private var currentDeviceAddress: String? = null

    // ===== OTA state fields =====
    /** True while an OTA update is running */
    @Volatile private var isOtaRunning = false
    
    // ===== Pairing state fields =====
    /** Flag indicating pairing request is in progress */
    @Volatile private var isPairingInProgress = false
    
    /** Flag indicating pairing has been deferred */
    @Volatile private var isPairingDeferred = false

    // ===== Scanning state field =====
    @Volatile private var isScanning = false

    // ===== Disconnecting state field =====
    /** True while a disconnect is in progress */
    @Volatile private var isDisconnecting = false

    // ===== CLIP channel readiness =====
    /** Whether the CLIP channel is ready for commands */
    @Volatile private var clipChannelReady = false

    // ===== Connection generation counter =====
    private var connectionGeneration = 0L

    // ===== CLIP Auto-sync state =====

    /** Session ID of the auto-sync transfer */
    private var autoSyncSessionId = 0

    /** Session ID of the current CLIP action */
    private var currentSessionId = 0

    /** Auto-sync instance ID */
    private var autoSyncInstanceId = 0L

    /** Set when auto-sync is interrupted */
    private var autoSyncInterrupted = false

    /** Streaming-only flag */
    private var autoSyncStreamOnly = false

    /** File list paging counters */
    private var fileListTotals = 0  // Total expected files
    private var fileListReceived = 0  // Files received so far

    private var autoSyncFilePath: String? = null       // Auto-sync temp file path
    private var autoSyncRaf: RandomAccessFile? = null  // Auto-sync streaming write file handle
    private var autoSyncTotalSize: Int? = null         // Auto-sync total bytes to receive
    private var autoSyncOffset = 0   // Auto-sync file write offset
    /**
     * requestNextAutoSyncChunk sizes this buffer to the current chunk. Voice packets are copied
     * into it at their offset measured from autoSyncChunkStart.
     */
    private var autoSyncChunkBuffer = ByteArray(0)
    /**
     * Sum of the packet sizes copied into the chunk buffer. When the empty end packet arrives,
     * this value sets how many buffer bytes are written and how far autoSyncOffset moves.
     */
    private var autoSyncChunkReceivedBytes = 0
    private var autoSyncChunkStart = 0  // Start offset of the current chunk
    /**
     * Fires 30 s after a chunk request unless the chunk's empty end packet or a cleanup removes it
     * first. When it fires, the whole auto-sync session is abandoned, not just the chunk retried.
     */
    private val autoSyncTimeoutRunnable = Runnable {
        if (autoSyncSessionId != 0) {
            TicLogger.e("TicWatchAdapter ❌ autoSync 分块传输超时 30s, session=$autoSyncSessionId offset=$autoSyncOffset")
            val device = connectedDevices.values.firstOrNull()
            // The session id is copied here because cleanupAutoSyncState resets the field to 0,
            // and the error message must still name the session.
            val sessionIdToReport = autoSyncSessionId
            cleanupAutoSyncState()
            // State is cleared before the error is posted, so a listener that starts a new
            // autoSyncFile in response starts from a clean state.
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "AutoSync chunk timeout (30s) session=$sessionIdToReport"))
            }
        }
    }

    /** Set when auto-sync should be finished after it stops */
    private var autoSyncFinishAfterStop = false

    // Clip 协议回调：将解析结果转换为 TicWatchEventListener 事件
    private val clipParseCallback = object : ClipProtocolHandler.ClipParseCallback {

        // Handles a parsed Clip reply by command number. Each branch casts the response to the
        // type it expects, and a failed cast leaves all state unchanged.
        override fun onCommandResponse(cmd: Int, response: Any) {
            // Events name the first entry of connectedDevices. When there is none, state fields
            // still change but no event is posted.
            val device = connectedDevices.values.firstOrNull()

            when (cmd) {
                // 查询状态
                3 -> {
                    val statusResp = response as? ClipProtocolHandler.StatusResponse ?: return
                    // Two device values map to each recording state, 1 and 256 to RECORDING and 2
                    // and 512 to PAUSED. Every other value counts as IDLE.
                    val newState = when (statusResp.state) {
                        1 -> RecordState.RECORDING
                        2 -> RecordState.PAUSED
                        256 -> RecordState.RECORDING
                        512 -> RecordState.PAUSED
                        else -> RecordState.IDLE
                    }

                    // Only a change is reported, so repeated status polls that return the same
                    // state post nothing.
                    val currentState = getRecordState()
                    if (currentState != newState) {
                        val wasRecording = currentState == RecordState.RECORDING || currentState == RecordState.PAUSED
                        recordState = newState
                        // A move from RECORDING or PAUSED to IDLE is reported as STOPPED. For
                        // example, if the state is PAUSED and a status of 0 arrives, recordState
                        // becomes IDLE but listeners see STOPPED. A move from IDLE to IDLE reports
                        // nothing.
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
                        // The reply carries only a level and a charging flag, where 1 means
                        // charging. The two middle BatteryInfo fields are filled with 0.
                        handler.post { eventListener?.onBatteryUpdated(device, BatteryInfo(batteryResp.level, 0, 0, batteryResp.charging == 1)) }
                    }
                }
                // 获取文件列表
                26 -> {
                    val fileListResp = response as? ClipProtocolHandler.FileListResponse ?: return

                    // 累积分页结果
                    fileListTotals = fileListResp.totals
                    // Totals is overwritten by every page, and the received count is the size of
                    // all pages gathered so far. For example, with totals 25 and pages of 10, the
                    // adapter requests seq 10, then seq 20, and converts the list when the third
                    // page arrives.
                    pendingFileListPages.addAll(fileListResp.files)
                    fileListReceived = pendingFileListPages.size

                    // A reply whose totals is 0 passes this test at once, so an empty list is
                    // posted without asking for more pages.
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
                        // The list is cleared only after map has copied the entries into TicFile
                        // objects, so clearing it does not affect the posted list.
                        pendingFileListPages.clear()
                    } else {
                        // 发起下一页请求
                        val nextPageBuf = ClipProtocolHandler.buildGetFileList(seq = fileListReceived)
                        sendClipCommand(nextPageBuf)
                    }
                }
                // 同步文件头
                28 -> {
                    val headerResp = response as? ClipProtocolHandler.SyncFileHeaderResponse ?: return
                    // Status 0 needs no action, because the file body arrives through onVoiceData.
                    // Any other status ends the active transfer, checking auto-sync before the
                    // plain download.
                    if (headerResp.status == 0) {
                        // Header 已收到，开始接收数据包
                        // 不需要做额外操作，数据包会通过 onVoiceData 回调到达
                    } else {
                        if (autoSyncSessionId != 0) {
                            TicLogger.e("TicWatchAdapter autoSync sync file header error: status=${headerResp.status}")
                            cleanupAutoSyncState()
                        } else {
                            finishDownload(success = false, error = "Sync file failed: status=${headerResp.status}")
                        }
                    }
                }
                // 同步文件尾
                29 -> {
                    // Only the type of the reply is checked. Auto-sync ends through its own chunk
                    // logic, so the tail reply completes only a plain download.
                    response as? ClipProtocolHandler.SyncFileTailResponse ?: return
                    if (autoSyncSessionId == 0) {
                        // 文件传输完成
                        finishDownload(success = true, error = null)
                    }
                }
                // 删除录音
                30 -> {
                    val deleteResp = response as? ClipProtocolHandler.DeleteRecordResponse ?: return
                    // 文件删除完成，定位到对应的文件ID
                    if (device != null) {
                        // Only status 0 counts as success here, while the confirm reply below
                        // accepts any status of 0 or more. Both replies report through
                        // onFileDeleteCompleted.
                        handler.post { eventListener?.onFileDeleteCompleted(device, deleteResp.sessionId.toString(), deleteResp.status == 0) }
                    }
                }
                // 删除确认
                31 -> {
                    val confirmResp = response as? ClipProtocolHandler.DeleteConfirmResponse ?: return
                    // 删除确认完成，通知事件监听
                    if (device != null) {
                        handler.post { eventListener?.onFileDeleteCompleted(device, confirmResp.sessionId.toString(), confirmResp.status >= 0) }
                    }
                }
                // 开始录音：20 由设备发起，24 由 App 发起
                20, 24 -> {
                    // Commands 20 and 24 share this branch; the only difference is the
                    // RecordSource reported to listeners.
                    val rsr = response as? ClipProtocolHandler.RecordStartResponse
                    if (rsr != null) {
                        val sourceType = if (cmd == 20) RecordSource.DEVICE else RecordSource.APP
                        TicLogger.d("TicWatchAdapter record start cmd=$cmd source=$sourceType status=${rsr.status} sid=${rsr.sessionId}")
                        if (rsr.status == 0) {
                            // The session id is stored because pauseRecord and resumeRecord send
                            // it back to the device.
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
                            // A failed start sets recordState to IDLE without posting a state
                            // change; only the error event goes out.
                            recordState = RecordState.IDLE
                            device?.let { handler.post { eventListener?.onError(it, TicDeviceError(ErrorCode.COMMAND_FAILED, "Record start failed: status=${rsr.status}")) } }
                        }
                    }
                }
                // 暂停录音
                21 -> {
                    val presp = response as? ClipProtocolHandler.RecordPauseResumeResponse
                    // A pause or resume reply with a non-zero status, or one that fails the cast,
                    // is ignored. Neither recordState nor any event changes.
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
                    if (autoSyncSessionId != 0 && !autoSyncFinishAfterStop) {
                        // Unless the session was started with finishAfterStop, this flag stops
                        // requestNextAutoSyncChunk from asking for more chunks before
                        // onAutoSyncRecordStopped ends the session.
                        autoSyncInterrupted = true
                    }
                    // 通知 autoSync 录音已结束
                    onAutoSyncRecordStopped(stopResp.sessionId, stopResp.fileSize)
                    // The posted event says STOPPED, while recordState itself was set to IDLE
                    // above.
                    device?.let { handler.post { eventListener?.onRecordStateChanged(it, RecordInfo(RecordState.STOPPED, 0, sessionId = stopResp.sessionId, fileSize = stopResp.fileSize.toLong())) } }
                }
            }
        }

        // Packets whose session matches a running auto-sync are checked first, so they never reach
        // the download stream. Every other packet feeds the plain download if one is active.
        // Packets flagged empty or carrying no data are dropped on the download path.
        override fun onVoiceData(packet: ClipProtocolHandler.VoiceDataPacket) {
            // 自动同步模式：检查 sessionId 是否匹配
            if (packet.sessionId == autoSyncSessionId && autoSyncSessionId != 0) {
                onAutoSyncVoiceData(packet)
                return
            }

            if (!isDownloading || packet.isEmpty) return
            
            if (packet.data.isEmpty()) return

            try {
                downloadOutputStream?.write(packet.data)
                downloadReceivedSize += packet.data.size

                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
                    // Progress is a fraction of the total and is posted once per packet. For
                    // example, 4000 of 16000 bytes gives 0.25. When the total was passed as 0,
                    // progress stays 0.
                    val progress = if (downloadTotalSize > 0) {
                        downloadReceivedSize.toFloat() / downloadTotalSize
                    } else {
                        0f
                    }
                    handler.post { eventListener?.onFileDownloadProgress(device, downloadSessionId.toString(), progress) }
                }
            } catch (e: Exception) {
                // A write failure closes the stream and reports a failed download. No stop command
                // is sent to the device here.
                TicLogger.e("TicWatchAdapter write voice data error", throwable = e)
                finishDownload(success = false, error = e.message)
            }
        }

        // Real-time audio is forwarded unchanged. It is dropped when connectedDevices is empty.
        override fun onRealtimeAudio(packet: ClipProtocolHandler.RealtimeAudioPacket) {
            val device = connectedDevices.values.firstOrNull() ?: return
            handler.post { eventListener?.onRealtimeAudioReceived(device, packet.data) }
        }

        // Parse errors are only logged, so listeners never learn of a malformed notification.
        override fun onError(message: String) {
            TicLogger.e("TicWatchAdapter Clip parse error: $message")
        }
    }

    /**
     * 只初始化SDK（不连接任何设备）
     */
    fun init(): Boolean {
        // After a success, later calls return true without creating a second client. After a
        // failure, isInitialized stays false, so the next call tries every step again.
        if (isInitialized) return true

        return try {
            TicLogger.d("⌚ init() start")
            // 1. 初始化SDK客户端
            uteBleClient = UteBleClient.initialize(context)

            // 2. SDK配置
            LogUtils.setLogEnable(true)
            LogUtils.setPrintEnable(true)
            uteBleClient.setSupportUserIdPair(true)

            // 3. 绑定设备通知监听器
            setupDeviceNotifyListener()

            // This line is reached only if every step above returned normally. An exception in any
            // step leaves the adapter uninitialized and makes init return false.
            isInitialized = true
            TicLogger.d("⌚ init() OK, btEnabled=${uteBleClient.isBluetoothEnable()}")
            true
        } catch (e: Exception) {
            TicLogger.e("⌚ init() FAILED", throwable = e)
            false
        }
    }
    fun isReady(): Boolean = isInitialized

    /**
     * Replaces the single listener. Every event is sent with a null-safe call, so passing null
     * silences all events.
     */
    fun setEventListener(listener: TicWatchEventListener?) {
        eventListener = listener
    }

    /**
     * 启动扫描（单轮 10 秒），可调用 stopScan() 提前结束
     */
    fun startScan() {
        // This check and the Bluetooth check report through the listener with a null device,
        // because no watch is known yet.
        if (!isInitialized) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(
                    ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            }
            return
        }
        if (!uteBleClient.isBluetoothEnable()) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(
                    ErrorCode.BLUETOOTH_DISABLED, "Bluetooth disabled"))
            }
            return
        }

        // Each scan starts with empty discovery and rejection caches, so devices rejected during
        // an earlier scan are evaluated again. lastReportTime is not cleared.
        isScanning = true
        scannedDevices.clear()
        rejectedAddresses.clear()
        startScanRound()
    }

    /** 单轮扫描，扫描结束后不会自动开始下一轮 */
    private fun startScanRound() {
        // stopScan clears isScanning, so a round requested after stopScan does nothing.
        if (!isScanning) return

        uteBleClient.scanDevice(object : UteScanCallback {
            override fun onScanning(device: UteScanDevice?) {
                // Results that carry no platform device are skipped and are not added to the
                // rejection cache.
                val sdkDevice = device?.device ?: return
                val macAddress = sdkDevice.address

                // 已拒绝的设备直接跳过，避免重复处理
                if (rejectedAddresses.containsKey(macAddress)) return

                val name = sdkDevice.name
                if (name == null || name.isEmpty()) {
                    // A nameless device is rejected for the rest of this scan, even if a later
                    // advertisement from it carries a name.
                    rejectedAddresses[macAddress] = true
                    return
                }

                // 过滤Watch设备
                if (!filterWatchDevice(device)) {
                    rejectedAddresses[macAddress] = true
                    return
                }

                // Every accepted sighting refreshes the cached scan result. STATE_CONNECTED later
                // builds its device object from this cache.
                val isNewDevice = !scannedDevices.containsKey(macAddress)
                scannedDevices[macAddress] = device

                // 新设备立即上报；已知设备限制频率避免UI刷屏
                if (!isNewDevice) {
                    // A first sighting records no report time. The second sighting is therefore
                    // compared with 0 or with a time left from an earlier scan, and after that a
                    // known device is reported at most once every 3000 ms.
                    val now = System.currentTimeMillis()
                    val lastTime = lastReportTime[macAddress] ?: 0L
                    if (now - lastTime < 3000) return
                    lastReportTime[macAddress] = now
                }

                // A new TicWatchDeviceImpl is built for every report, so listeners receive a
                // different object each time.
                val watch = createDevice(device)
                // Reading rssi is wrapped in a try, so a failure there still lets the device be
                // reported.
                try {
                    watch.rssi = device.rssi
                } catch (_: Exception) {}

                // This event is called directly from the scan callback rather than posted through
                // the handler, unlike most events in this class.
                eventListener?.onDeviceDiscovered(watch)
            }

            // The round ends here after 10 s and no new round starts on its own. isScanning stays
            // true until stopScan is called.
            override fun onScanComplete(scanDeviceList: List<UteScanDevice>?) {
                TicLogger.d("Watch 扫描结束，isScanning=$isScanning")
                // 不再自动开始下一轮，UI 由外部 stopScan() 控制结束
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    eventListener?.onError(null, TicDeviceError(
                        ErrorCode.SCAN_FAILED, "Scan failed: $errorCode"))
                }
            }
        }, 10000L)
    }

    /**
     * The flag is cleared first so that no further round can start. cancelScan is skipped before
     * init because uteBleClient does not exist yet.
     */
    fun stopScan() {
        isScanning = false
        if (isInitialized) {
            uteBleClient.cancelScan()
        }
    }

    /**
     * 连接到手表
     */
    fun connect(device: TicWatchDevice, callback: WatchConnectionCallback) {
        val mac = device.macAddress
        connectInternal(mac, device.deviceName, device.deviceId, callback)
    }

    /**
     * 通过MAC地址连接（无需先扫描）
     */
    fun connectByAddress(address: String, name: String?, callback: WatchConnectionCallback) {
        TicLogger.d("⌚ connectByAddress() address=$address name=$name")
        // The address is also used as the device id, and a null name becomes "Watch".
        connectInternal(address, name ?: "Watch", address, callback)
    }

    /**
     * Starts a BLE connection and installs a new state listener for it. Each call increments
     * connectionGeneration and captures the new value. The listener, the delayed connect and the
     * 30 s watchdog compare that captured value with the current one, and they do nothing once
     * another connect, a disconnect or a timeout has moved it on.
     */
    private fun connectInternal(mac: String, name: String, deviceId: String, callback: WatchConnectionCallback) {
        TicLogger.d("⌚ connectInternal mac=$mac name=$name deviceId=$deviceId")
        // The flag is cleared before the init check, so every attempt, even one that fails
        // immediately, lets the next paired-state-1 notification through again.
        isPairingDeferred = false  // reset for new connect attempt
        if (!isInitialized) {
            TicLogger.e("⌚ connect() SDK not initialized!")
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return
        }
        val btEnabled = uteBleClient.isBluetoothEnable()
        val sdkConnected = uteBleClient.isConnected
        val sdkGattConnected = uteBleClient.isConnectedGatt
        TicLogger.d("⌚ connect() btEnabled=$btEnabled, isConnected=$sdkConnected, isConnectedGatt=$sdkGattConnected, scannedDevices=${scannedDevices.keys}")
        // For example, connecting to watch A makes the generation 1, and connecting to watch B
        // then makes it 2. A's watchdog and any late A callbacks see the mismatch and stay silent.
        val generation = ++connectionGeneration
        connectionCallback = callback
        currentDeviceAddress = mac

        // 监听连接状态变化（每次连接重新注册，旧代次的回调被忽略）
        uteBleClient.uteBleConnection.setConnectStateListener { state ->
            TicLogger.d("⌚ connectStateListener state=$state gen=$generation currentGen=$connectionGeneration")
            if (generation != connectionGeneration) {
                TicLogger.w("⌚ connectStateListener stale gen, ignoring")
                return@setConnectStateListener
            }
            when (state) {
                BluetoothProfile.STATE_CONNECTING -> {
                    TicLogger.d("⌚ STATE_CONNECTING mac=$mac")
                    handler.post {
                        // AbstractMethodError is caught so that a listener implementation without
                        // onDeviceConnecting cannot crash the main thread. The device argument is
                        // null unless an entry for this address already exists.
                        try { eventListener?.onDeviceConnecting(connectedDevices[mac]) } catch (_: AbstractMethodError) {}
                    }
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    // 检查是否已被配对流程处理
                    val existing = connectedDevices[mac]
                    TicLogger.d("⌚ STATE_CONNECTED mac=$mac alreadyConnected=${existing?.isConnected}")
                    isDisconnecting = false
                    // An entry that is already marked connected means this event was handled once.
                    // Returning here keeps onConnected and the post-connect steps from firing
                    // twice.
                    if (existing != null && existing.isConnected) {
                        // 已通过配对流程完成连接，跳过重复处理
                        TicLogger.d("⌚ STATE_CONNECTED but already handled via pairing, skip duplicate callback")
                        return@setConnectStateListener
                    }
                    val device = scannedDevices[mac]
                    // The device object is looked up in this order: an existing entry, then a
                    // result from the scan cache, then a new object built from the connect
                    // arguments. The last case lets connectByAddress work without a scan.
                    val deviceImpl = connectedDevices[mac]
                        ?: (if (device != null) {
                            createDevice(device).also { it.isConnected = true }
                                .also { connectedDevices[mac] = it }
                        } else {
                            TicWatchDeviceImpl(context, this@TicWatchAdapter, deviceId, name, mac)
                                .also { it.isConnected = true }
                                .also { connectedDevices[mac] = it }
                        })
                    deviceImpl.isConnected = true
                    // The Clip channel is registered on every connect, before the events are
                    // posted. A listener that sends a record command from onDeviceReady therefore
                    // finds the channel ready.
                    setupClipChannel()
                    handler.post {
                        TicLogger.d("⌚ STATE_CONNECTED: firing onConnected")
                        // onConnected, onDeviceConnected and onDeviceReady fire together in one
                        // main-thread post, in that order.
                        callback.onConnected(deviceImpl)
                        eventListener?.onDeviceConnected(deviceImpl)
                        eventListener?.onDeviceReady(deviceImpl)
                    }
                    // 连接后延迟执行自动同步
                    handler.postDelayed({
                        autoReadDeviceInfoAfterConnect()
                    }, 300L)
                    handler.postDelayed({
                        autoSyncTimeAfterConnect()
                    }, 500L)
                    handler.postDelayed({
                        autoSyncLanguageAfterConnect()
                    }, 1000L)
                    // BT3.0: 连接 10s 后自动建立连接
                    handler.postDelayed({
                        autoConnectBt3()
                    }, 10_000L)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    TicLogger.d("⌚ STATE_DISCONNECTED mac=$mac")
                    // Every disconnect clears both the disconnecting and the pairing-in-progress
                    // flags. The next connect is then not delayed, and a new pairing can start.
                    isDisconnecting = false
                    isPairingInProgress = false
                    // If no entry exists for this address, nothing is reported. This keeps a
                    // device that disconnect() already removed from being announced twice.
                    val deviceImpl = connectedDevices.remove(mac) ?: return@setConnectStateListener
                    deviceImpl.isConnected = false
                    handler.post {
                        callback.onDisconnected(deviceImpl)
                        // The reason here is always UNKNOWN; only disconnect() reports
                        // USER_REQUESTED.
                        eventListener?.onDeviceDisconnected(deviceImpl, DisconnectReason.UNKNOWN)
                    }
                }
                else -> TicLogger.d("⌚ connect state=$state")
            }
        }

        try {
            // A running scan is cancelled before connecting, and any exception from the cancel is
            // ignored.
            uteBleClient.cancelScan()
        } catch (_: Exception) {}

        // 发起连接
        if (isDisconnecting) {
            TicLogger.d("⌚ connect() delaying 600ms (isDisconnecting)")
            // If a disconnect is still in progress, the connect waits 600 ms. It then proceeds
            // only if no newer connect, disconnect or timeout has changed the generation.
            handler.postDelayed({
                if (generation != connectionGeneration) return@postDelayed
                TicLogger.d("⌚ connect() calling uteBleClient.connect($mac) [delayed]")
                uteBleClient.connect(mac)
                TicLogger.d("⌚ connect() uteBleClient.connect() returned")
            }, 600L)
        } else {
            TicLogger.d("⌚ connect() calling uteBleClient.connect($mac)")
            uteBleClient.connect(mac)
            TicLogger.d("⌚ connect() uteBleClient.connect() returned")
        }

        // 30秒连接超时看门狗。
        handler.postDelayed({
            // This runs 30 s after the connect whatever happens. It reports a timeout only if this
            // attempt is still current and the device is not connected, and it then increments the
            // generation so late state events from this attempt are ignored.
            if (generation != connectionGeneration) return@postDelayed
            val current = connectedDevices[mac]
            if (current == null || !current.isConnected) {
                TicLogger.e("⌚ connect TIMEOUT 30s for $mac")
                callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "连接超时"))
                connectionGeneration++
            }
        }, 30_000L)
    }

    /**
     * 配对完成，只记录日志，不触发任何回调。
     */
    private fun onPairingCompleted() {
        // The address is needed only for the log line; when none is stored, the method returns
        // without logging.
        val mac = currentDeviceAddress ?: return
        TicLogger.d("⌚ onPairingCompleted mac=$mac")
    }

    // ==================== 连接后：自动读取设备信息 → 自动同步时间 ====================

    /**
     * 连接后自动读取设备信息
     *
     * 通过 UteBleClient.getDeviceInfo() 一次性获取 SN、固件版本、型号等信息，
     * 读取成功后更新 TicWatchDeviceImpl 并回调 onDeviceInfoReady。
     */
    private fun autoReadDeviceInfoAfterConnect() {
        if (!isInitialized) return
        // This runs 300 ms after connecting. If connectedDevices is empty by then, nothing is
        // read.
        val device = connectedDevices.values.firstOrNull() ?: return

        try {
            // The request asks for the address, BT model and version-type fields. The serial
            // number and firmware version are taken from the same reply.
            val infoRequest = com.yc.nadalsdk.bean.DeviceInfoRequest().apply {
                address = true
                deviceBtModel = true
                deviceVersionType = true
            }
            val result = uteBleClient.getUteBleConnection().getDeviceInfo(infoRequest)
            if (result != null && result.isSuccess && result.data != null) {
                val info = result.data as DeviceInfo
                val sn = info.serialNumber ?: ""
                val fw = info.deviceVersion ?: ""
                val mac = info.address ?: ""

                // 更新设备对象
                if (sn.isNotEmpty()) device.serialNumber = sn
                // Empty values leave the fields the device object already had, and
                // onDeviceInfoReady fires in either case.
                if (fw.isNotEmpty()) device.firmwareVersion = fw
                TicLogger.d("⌚ autoReadDeviceInfo: sn=$sn, fw=$fw, mac=$mac")

                // 回调通知应用层
                handler.post {
                    eventListener?.onDeviceInfoReady(device)
                }
            } else {
                TicLogger.e("⌚ autoReadDeviceInfo: failed code=${result?.errorCode}")
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ autoReadDeviceInfo error: ${e.message}")
        }
    }

    /**
     * 连接后自动同步时间（以手机当前时间为准）
     */
    private fun autoSyncTimeAfterConnect() {
        if (!isInitialized) return
        val device = connectedDevices.values.firstOrNull() ?: return

        try {
            val timeZone = TimeZone.getDefault()
            val now = System.currentTimeMillis()
            // getOffset includes daylight saving at the current instant. For example, +5:30 gives
            // 330 minutes, which splits into hour 5 and minute 30. A zone of -3:30 gives -210,
            // which splits into hour -3 and minute -30, because Kotlin integer division and
            // remainder truncate toward zero.
            val offsetMinutes = timeZone.getOffset(now) / 60000
            val utcHour = offsetMinutes / 60
            val utcMinute = offsetMinutes % 60

            val timeClock = com.yc.nadalsdk.bean.TimeClock().apply {
                timeSeconds = (now / 1000).toInt()
                this.timeZone = utcHour
                minuteOffset = utcMinute
            }
            val result = uteBleClient.getUteBleConnection().setTimeClock(timeClock)
            val success = result?.isSuccess == true
            TicLogger.d("⌚ autoSyncTime result: success=$success, tz=GMT${if (utcHour >= 0) "+" else ""}$utcHour${if (utcMinute != 0) ":$utcMinute" else ""}")

            // Success and failure are both reported through onSyncTimeCompleted. An exception is
            // only logged and produces no event.
            handler.post {
                eventListener?.onSyncTimeCompleted(device, success)
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ autoSyncTime failed: ${e.message}")
        }
    }

    /**
     * 连接后自动同步系统语言到手表
     *
     * Android Locale -> 手表内部语言码映射
     */
    private fun autoSyncLanguageAfterConnect() {
        if (!isInitialized) return
        try {
            val locale = Locale.getDefault()
            val langCode = resolveWatchLanguage(locale)
            // 英制国家使用英制单位(1), 其余公制(0)
            val unitSystem = if (locale.country in listOf("US", "GB", "MM", "LR")) 1 else 0
            // The result is only logged, so no listener learns whether the language reached the
            // watch.
            val result = uteBleClient.getUteBleConnection()
                .setLanguage(langCode, unitSystem)
            val success = result != null && result.isSuccess
            TicLogger.d("⌚ autoSyncLanguage: locale=$locale, lang=$langCode, unit=$unitSystem, success=$success")
        } catch (e: Exception) {
            TicLogger.e("⌚ autoSyncLanguage failed: ${e.message}")
        }
    }

    /**
     * 将 Android Locale 转换为手表内部语言码
     */
    private fun resolveWatchLanguage(locale: Locale): Int {
        val mapping = mapOf(
            "zh_CN" to 1, "zh_TW" to 23, "zh_HK" to 23, "zh" to 1,
            "en" to 2, "ko" to 3, "ja" to 4, "de" to 5,
            "es" to 6, "fr" to 7, "it" to 8, "pt" to 9,
            "ar" to 10, "hi" to 12, "pl" to 13, "ru" to 14,
            "nl" to 15, "tr" to 16, "bn" to 17, "ur" to 18,
            "id" to 19, "pa" to 20, "th" to 21, "cs" to 22,
            "he" to 24, "sk" to 25, "hu" to 26, "ro" to 27,
            "fi" to 98, "vi" to 99, "ms" to 64
        )
        val country = locale.language + "_" + locale.country
        // The language_country key is tried first, then the language alone, then English. For
        // example, zh_TW gives 23, fr_CA falls back to fr and gives 7, and an unmapped language
        // such as sw gives 2.
        return mapping[country] ?: mapping[locale.language] ?: 2 // default English
    }

    /**
     * 连接后自动连接 BT3 蓝牙音频通道
     *
     * 流程：
     * 1. 通过 queryDeviceBt3State() 查询 BT3 状态（MAC、名称、连接状态）
     * 2. 如果未连接，调用 openDeviceBt3(true) 开启手表侧 BT3
     * 3. 通过 requestDevicePairBt3() 告知手表 App 侧就绪
     * 4. 延迟 3 秒后，用 BluetoothAdapter 查询已配对设备中是否有匹配 BT3 MAC
     *    - 如果已配对：直接通过 Profile Proxy 连接 HEADSET + A2DP
     *    - 如果未配对：启动设备发现
     */
    private fun autoConnectBt3() {
        if (!isInitialized) return
        val device = connectedDevices.values.firstOrNull() ?: return
        // This runs 10 s after connecting and returns quietly if the first device has lost its
        // connection since then.
        if (!device.isConnected) return

        try {
            // Step 1: 查询 BT3 状态
            val bt3Result = uteBleClient.getUteBleConnection().queryDeviceBt3State()
            if (bt3Result == null || !bt3Result.isSuccess || bt3Result.data == null) {
                TicLogger.d("⌚ autoConnectBt3: queryBt3State failed, skip")
                return
            }
            val bt3State = bt3Result.data as DeviceBt3StateInfo
            // A connect state of 1 is treated as already connected and ends the flow; any other
            // value continues.
            if (bt3State.deviceBtConnectState == 1) {
                TicLogger.d("⌚ autoConnectBt3: already connected, skip")
                return
            }

            val bt3Mac = bt3State.deviceAddressBt3 ?: ""
            val bt3Name = bt3State.deviceNameBt3 ?: ""
            // Both the address and the name are needed, because the later system-side step looks
            // the device up by address and passes the name to discovery.
            if (bt3Mac.isEmpty() || bt3Name.isEmpty()) {
                TicLogger.d("⌚ autoConnectBt3: bt3 info incomplete, skip")
                return
            }
            TicLogger.d("⌚ autoConnectBt3: connecting $bt3Name ($bt3Mac)")

            // Step 2: 开启手表侧 BT3
            val openResult = uteBleClient.getUteBleConnection().openDeviceBt3(true)
            if (openResult == null || !openResult.isSuccess) {
                TicLogger.e("⌚ autoConnectBt3: openDeviceBt3 failed: ${openResult?.errorCode}")
                return
            }

            // Step 3: 发送配对就绪
            val pairResult = uteBleClient.getUteBleConnection().requestDevicePairBt3()
            // The pair request result is only logged and does not stop the flow; only the open
            // step must succeed.
            TicLogger.d("⌚ autoConnectBt3: requestPairBt3 result: ${pairResult?.isSuccess}")

            // Step 4: 延迟 3 秒后连接 BT3 蓝牙通道
            val delayedTask = Runnable {
                connectBt3SystemProfiles(bt3Mac, bt3Name)
            }
            // The 3 s wait is scheduled on the handler rather than slept, so
            // connectBt3SystemProfiles later runs on the main thread without blocking it in
            // between.
            handler.postDelayed(delayedTask, 3000)

        } catch (e: Exception) {
            TicLogger.e("⌚ autoConnectBt3 failed: ${e.message}")
        }
    }

    /**
     * 通过系统 BluetoothAdapter 的 Profile Proxy 连接 HEADSET + A2DP
     *
     * 仅当设备已配对时才直连，未配对时启动 discovery。
     */
    private fun connectBt3SystemProfiles(bt3Address: String, bt3Name: String) {
        // If there is no adapter or Bluetooth is off, the flow ends with a log line and no
        // listener event.
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (btAdapter == null || !btAdapter.isEnabled) {
            TicLogger.e("⌚ connectBt3SystemProfiles: BluetoothAdapter unavailable or disabled")
            return
        }

        // 仅在已配对时才直接连接
        val boundDevices = btAdapter.bondedDevices
        // The bonded device is matched by exact address string, so it must match the address the
        // SDK reported character for character.
        val bt3Device: BluetoothDevice? = boundDevices?.firstOrNull { it.address == bt3Address }

        if (bt3Device != null) {
            TicLogger.d("⌚ connectBt3SystemProfiles: found bonded device ${bt3Device.name} (${bt3Device.address})")
            connectHeadsetAndA2dp(btAdapter, bt3Device)
            return
        }

        // 未配对：启动 discovery，30 秒内未发现设备会超时
        TicLogger.d("⌚ connectBt3SystemProfiles: device not bonded, starting discovery for $bt3Name ($bt3Address)")
        startBt3Discovery(btAdapter, bt3Address, bt3Name)
    }

    /**
     * 开启设备发现，发现目标 BT3 后配对并连接。
     */
    private fun startBt3Discovery(
        btAdapter: BluetoothAdapter,
        bt3Address: String,
        bt3Name: String
    ) {
        // The receiver is registered for ACTION_FOUND before discovery starts, so no result is
        // missed. It is given the target address and name to match against.
        val receiver = Bt3DiscoveryReceiver(bt3Address, bt3Name, btAdapter, this)
        context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        // Any discovery that is already running is cancelled, so startDiscovery begins a fresh
        // one.
        if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
        btAdapter.startDiscovery()
        // 30 秒超时，取消 discovery 并注销 receiver
        handler.postDelayed({
            // This timeout runs even when the device was found earlier. Unregistering a receiver
            // that is already unregistered throws, and the catch absorbs that; the timeout message
            // is logged either way.
            if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
            TicLogger.e("⌚ bt3Discovery: timeout 30s, device not found")
        }, 30000)
    }

    /**
     * 仅对新发现的目标设备创建配对，配对成功后连接 HEADSET + A2DP
     */
    internal fun createBondAndConnect(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        TicLogger.d("⌚ createBondAndConnect: bonding ${device.address}")
        // The bond-state receiver is registered before the bond request, so the first state change
        // is observed.
        val receiver = BondReceiver(device, this, btAdapter)
        context.registerReceiver(
            receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        )
        try {
            // 通过反射指定经典蓝牙传输方式配对
            val method = device.javaClass.getMethod("createBond", Int::class.javaPrimitiveType)
            method.invoke(device, BluetoothDevice.TRANSPORT_BREDR)
        } catch (e: Exception) {
            device.createBond()
        }
    }

    /**
     * 通过系统 Profile Proxy 连接 HEADSET + A2DP
     */
    internal fun connectHeadsetAndA2dp(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        // getProfileProxy answers asynchronously. The HEADSET listener receives the target device,
        // this adapter and the Bluetooth adapter for when the proxy connects.
        @Suppress("DEPRECATION")
        btAdapter.getProfileProxy(context, HeadsetServiceListener(device, this, btAdapter), BluetoothProfile.HEADSET)
    }

    /**
     * 通过系统 A2DP Profile Proxy 单独连接 A2DP
     */
    internal fun connectA2dp(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        // Unlike the HEADSET path, this listener is built without a reference to this adapter.
        val serviceListener = A2dpServiceListener(device, btAdapter)
        @Suppress("DEPRECATION")
        btAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP)
    }

    /**
     * Sends the account to the watch up to maxRetries times and blocks its thread with
     * Thread.sleep between attempts, so it has to run off the main thread. Success, account state
     * 1, and running out of attempts all end in onPairingCompleted; only running out also posts an
     * error. For example, 3 retries with 2000 ms make three attempts with at most 4 s of sleep.
     */
    private fun setHonorAccountWithRetry(userId: String, maxRetries: Int, delayMs: Long) {
        // An empty userId ends pairing at once, without contacting the watch and without an error
        // event.
        if (userId.isEmpty()) {
            TicLogger.e("⌚ userId is empty, skip setHonorAccount")
            onPairingCompleted()
            return
        }

        TicLogger.d("⌚ setHonorAccountWithRetry account=$userId, maxRetries=$maxRetries")

        for (attempt in 1..maxRetries) {
            try {
                val config = HonorAccountConfig()
                config.setCurrentHuid(userId)

                val response: Response<HonorAccountConfig>? = uteBleClient.getUteBleConnection().setHonorAccount(config)
                val success = response?.isSuccess == true
                val errorCode = response?.errorCode ?: -1
                val honorConfig = response?.data as? HonorAccountConfig
                // -1 stands for a reply that carried no account data.
                val accountState = honorConfig?.accountJudgmentStatus ?: -1

                TicLogger.d("⌚ setHonorAccount attempt $attempt/$maxRetries: success=$success, code=$errorCode, state=$accountState (0=一致,1=不一致,2=无账号)")

                if (success) {
                    onPairingCompleted()
                    return
                }

                // A mismatch, state 1, stops the retries at once. Unlike running out of attempts,
                // it posts no error.
                if (accountState == 1) {
                    TicLogger.e("⌚ setHonorAccount: 账号不一致(state=1), 不重试")
                    onPairingCompleted()
                    return
                }

                // No sleep follows the last attempt, so the failure is reported without an extra
                // delay.
                if (attempt < maxRetries) {
                    TicLogger.d("⌚ setHonorAccount 通信失败(code=$errorCode), ${delayMs}ms后重试...")
                    Thread.sleep(delayMs)
                }
            } catch (e: Exception) {
                TicLogger.e("⌚ setHonorAccount attempt $attempt failed: ${e.message}")
                if (attempt < maxRetries) {
                    Thread.sleep(delayMs)
                }
            }
        }

        TicLogger.e("⌚ setHonorAccount 全部 $maxRetries 次重试失败")
        onPairingCompleted()

        handler.post {
            eventListener?.onError(connectedDevices.values.firstOrNull(),
                TicDeviceError(ErrorCode.COMMAND_FAILED, "setHonorAccount failed after $maxRetries retries"))
        }
    }

    /**
     * 断开连接
     */
    fun disconnect(device: TicWatchDevice) {
        // The flag is set and the generation incremented first, so the state listener ignores the
        // events this disconnect causes. The device is then removed and reported here instead.
        isDisconnecting = true
        connectionGeneration++
        // 记录回调后置空
        val callback = connectionCallback
        connectionCallback = null
        // An active download is failed first, which closes its file and posts its error before the
        // link goes down.
        if (isDownloading) {
            finishDownload(false, "Disconnected")
        }
        if (isInitialized) {
            // Errors while closing BT3 are swallowed, so the BLE disconnect always follows once
            // GATT is up.
            if (uteBleClient.isConnectedGatt()) {
                // 先关闭 BT3 再断开
                try {
                    uteBleClient.getUteBleConnection().openDeviceBt3(false)
                } catch (_: Exception) {}
                uteBleClient.disconnect()
            } else {
                // 没有活跃的 GATT，重置标志
                isDisconnecting = false
            }
        } else {
            isDisconnecting = false
        }
        // The entry is removed even when the SDK had no active GATT. Events are posted only when
        // an entry actually existed.
        val deviceImpl = connectedDevices.remove(device.macAddress)
        deviceImpl?.isConnected = false
        if (deviceImpl != null) {
            handler.post {
                // 通知断开
                callback?.onDisconnected(deviceImpl)
                eventListener?.onDeviceDisconnected(deviceImpl, DisconnectReason.USER_REQUESTED)
            }
        }
    }

    /**
     * 检查是否已连接
     */
    fun isConnected(address: String? = null): Boolean {
        // Before init this returns false instead of reading the lateinit client. With an address
        // it asks the SDK about that device; otherwise it uses the SDK's no-argument check.
        if (!isInitialized) return false
        return if (address != null) uteBleClient.isConnected(address) else uteBleClient.isConnected()
    }

    /**
     * 检查蓝牙是否开启
     */
    fun isBluetoothEnabled(): Boolean {
        return isInitialized && uteBleClient.isBluetoothEnable()
    }

    /**
     * 获取电量信息
     */
    fun getBatteryInfo(callback: BatteryCallback) {
        // Unlike the other command methods, this has no readiness check. Before init the lateinit
        // client throws, and the catch turns that into an UNKNOWN error. The two zeros fill fields
        // the SDK reply does not supply.
        try {
            val batteryResponse = uteBleClient.getUteBleConnection().getBatteryInfo()
            if (!batteryResponse.isSuccess || batteryResponse.data == null) {
                callback.onError(TicDeviceError(ErrorCode.READ_CHARACTERISTIC_FAILED, "Failed to get battery"))
                return
            }
            val battery = batteryResponse.data
            callback.onBattery(battery.percents, 0, 0)
        } catch (e: Exception) {
            callback.onError(TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
        }
    }

    /**
     * 查询设备电量（通过 TicWatchEventListener.onBatteryUpdated 通知）
     */
    fun queryBattery() {
        // This also lacks an init check and relies on the catch before init. A battery status of 1
        // is taken as charging.
        try {
            val batteryResponse = uteBleClient.getUteBleConnection().getBatteryInfo()
            if (!batteryResponse.isSuccess || batteryResponse.data == null) {
                handler.post {
                    eventListener?.onError(connectedDevices.values.firstOrNull(),
                        TicDeviceError(ErrorCode.READ_CHARACTERISTIC_FAILED, "Failed to get battery"))
                }
                return
            }
            val battery = batteryResponse.data!!
            val level = battery.percents
            val charging = battery.status == 1  // status 1 = 充电中

            TicLogger.d("TicWatchAdapter queryBattery: level=$level, charging=$charging, status=${battery.status}")

            // 回调经 handler 投递
            handler.post {
                // The device lookup and the batteryLevel update run inside the post, so both
                // happen on the main thread.
                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
                    device.batteryLevel = level
                    eventListener?.onBatteryUpdated(device,
                        BatteryInfo(level, 0, 0, charging))
                }
            }
        } catch (e: Exception) {
            handler.post {
                eventListener?.onError(connectedDevices.values.firstOrNull(),
                    TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * 查询存储空间——Clip 协议不支持，
     * 上报 ErrorCode.FEATURE_NOT_SUPPORTED。
     */
    fun queryStorage() {
        if (!checkReady()) return

        val device = connectedDevices.values.firstOrNull() ?: return
        handler.post {
            eventListener?.onError(device, TicDeviceError(
                ErrorCode.FEATURE_NOT_SUPPORTED,
                "Watch does not support storage query via Clip",
            ))
        }
    }

    /**
     * 获取文件列表
     */
    fun getFileList() {
        // Paging state is reset before the first request, so a list request made while another is
        // still paging discards the earlier pages. The finished list arrives later through
        // onFileListReceived.
        if (!checkReady()) return

        // 重置分页状态
        pendingFileListPages.clear()
        fileListTotals = 0
        fileListReceived = 0

        // Sequence 0 asks for the first page; later pages are requested from the reply handler.
        val cmd = ClipProtocolHandler.buildGetFileList(0)
        sendClipCommand(cmd)
    }

    /**
     * 下载文件
     * @param sessionId 文件会话 ID
     * @param destPath 本地保存路径
     * @param totalSize 文件总大小（可选）
     */
    fun downloadFile(sessionId: Int, destPath: String, totalSize: Int = 0) {
        // Opens the destination for writing, which truncates any existing file, and then asks the
        // device for the file. The data, the tail and any errors arrive later through
        // clipParseCallback.
        if (!checkReady()) return
        // Only one plain download runs at a time. A second request gets an error event while the
        // first continues untouched.
        if (isDownloading) {
            val device = connectedDevices.values.firstOrNull()
            handler.post {
                if (device != null) {
                    eventListener?.onError(device, TicDeviceError(ErrorCode.COMMAND_FAILED, "Already downloading"))
                }
            }
            return
        }

        try {
            // 创建本地文件
            val file = File(destPath)
            // Missing parent folders are created. A failure to open the file is reported through
            // onError and leaves isDownloading false.
            file.parentFile?.mkdirs()
            downloadOutputStream = FileOutputStream(file)

            downloadSessionId = sessionId
            downloadFilePath = destPath
            downloadTotalSize = totalSize
            downloadReceivedSize = 0
            isDownloading = true

            // 发送文件同步命令
            val cmd = ClipProtocolHandler.buildSyncFile(sessionId, 0, 0, 0)
            // This path sends offsets 0 and 0, while auto-sync sends real chunk bounds. The
            // boolean result of the send is not checked, so the download stays open until a reply,
            // a cancel or a disconnect ends it.
            sendClipCommand(cmd)
        } catch (e: Exception) {
            isDownloading = false
            val device = connectedDevices.values.firstOrNull()
            handler.post {
                if (device != null) {
                    eventListener?.onError(device, errorOf(e))
                }
            }
        }
    }

    /**
     * 取消正在进行的文件下载
     */
    fun cancelDownload() {
        // The device is told to stop, and then the download ends locally with an error event, so
        // listeners see a cancel as a failed download.
        if (isDownloading) {
            val cmd = ClipProtocolHandler.buildSyncFileStop()
            sendClipCommand(cmd)
            finishDownload(false, "Cancelled by user")
        }
    }

    /**
     * 删除设备上的文件
     * @param sessionId 文件会话 ID
     */
    fun deleteFile(sessionId: Int) {
        // Only the request is sent here. The outcome is reported by onFileDeleteCompleted when the
        // delete or confirm reply arrives.
        if (!checkReady()) return
        val cmd = ClipProtocolHandler.buildDeleteRecord(sessionId)
        sendClipCommand(cmd)
    }

    /**
     * Fetches a recording in 1600-byte chunks, either into a cache file that resumes at its
     * current length or, with streamOnly, straight to onAutoSyncStreamData. A session that is
     * already running is stopped first. With finishAfterStop the session keeps going after
     * recording stops until it reaches the file size from the stop reply; without it, the stop
     * ends the session with whatever has been fetched.
     */
    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int, finishAfterStop: Boolean = false, streamOnly: Boolean = false) {
        val targetDevice = connectedDevices.values.firstOrNull()

        // Only initialization is checked here, not whether a watch is connected.
        if (!isInitialized) {
            handler.post {
                eventListener?.onError(targetDevice, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }

        if (autoSyncSessionId != 0) {
            TicLogger.d("TicWatchAdapter 📦 autoSync: 中断旧 session=$autoSyncSessionId，切换到 session=$sessionId")
            stopAutoSync()
        }

        // The cache file name uses the serial number, then the MAC address, then "unknown". For
        // example, serial ABC and session 1700 give ABC_1700.ogg, so the same session on the same
        // watch always resumes the same file.
        val serialNumber = targetDevice?.serialNumber?.takeIf { it.isNotEmpty() } ?: targetDevice?.macAddress ?: "unknown"
        val cacheDirPath = context.cacheDir.toString() + "/ticdevice_autosync/"
        File(cacheDirPath).mkdirs()
        val filePath = "${cacheDirPath}${serialNumber}_${sessionId}.ogg"

        val raf: RandomAccessFile?
        val initOffset: Int

        if (!streamOnly) {
            try {
                val file = File(filePath)
                // Mode "rw" creates the file when it is missing. A non-empty existing file makes
                // the transfer resume at its length; for example, 4800 bytes already stored means
                // the first chunk asks for bytes 4800 to 6400.
                raf = RandomAccessFile(file, "rw")
                initOffset = if (file.exists() && file.length() > 0) {
                    raf.seek(file.length())
                    file.length().toInt().also { TicLogger.d("TicWatchAdapter 📦 autoSync 断点续传: resume=$it") }
                } else {
                    0
                }
            } catch (e: Exception) {
                TicLogger.e("TicWatchAdapter autoSync 文件打开失败: ${e.message}")
                handler.post {
                    eventListener?.onError(targetDevice, TicDeviceError(
                        ErrorCode.FILE_DOWNLOAD_FAILED, "AutoSync file open error: ${e.message}", e))
                }
                return
            }
        } else {
            raf = null
            initOffset = 0
        }

        // The current time is used as the instance id. requestNextAutoSyncChunk refuses to send
        // when the id it was given no longer matches, so a replaced session cannot keep requesting
        // chunks.
        val instanceId = System.currentTimeMillis()
        autoSyncInstanceId = instanceId
        autoSyncSessionId = sessionId
        // The total stays unknown until a stop reply supplies the file size. Until then, chunks
        // are requested without an upper bound.
        autoSyncTotalSize = null
        autoSyncOffset = initOffset
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = initOffset
        autoSyncRaf = raf
        autoSyncFilePath = filePath
        autoSyncInterrupted = false
        // A stream-only session never waits for the full file, whatever the caller passed.
        autoSyncFinishAfterStop = if (streamOnly) false else finishAfterStop
        autoSyncStreamOnly = streamOnly

        TicLogger.d("TicWatchAdapter 📦 autoSync 开始: session=$sessionId instance=$instanceId resume=$initOffset finishAfterStop=$finishAfterStop streamOnly=$streamOnly")
        requestNextAutoSyncChunk(instanceId)
    }

    fun stopAutoSync() {
        // Without an active session this does nothing. Otherwise it tells the device to stop and
        // drops the local state, and onAutoSyncCompleted is not fired.
        if (autoSyncSessionId == 0) return
        TicLogger.d("TicWatchAdapter 🛑 autoSync 停止: session=$autoSyncSessionId")

        autoSyncInterrupted = true
        // 打断设备端传输
        sendClipCommand(ClipProtocolHandler.buildSyncFileStop())
        cleanupAutoSyncState()
    }

    /**
     * Requests the next chunk, or ends the session. It returns without sending once the session is
     * gone, interrupted or replaced, and it calls finishAutoSync when the offset has reached a
     * known total.
     */
    @Throws(IOException::class)
    private fun requestNextAutoSyncChunk(instanceId: Long) {
        if (autoSyncSessionId == 0 || autoSyncInterrupted) return
        // 防止旧轮次消息污染新轮次
        if (autoSyncInstanceId != instanceId) {
            TicLogger.d("TicWatchAdapter 📦 autoSync: instance 已过期 current=$autoSyncInstanceId expected=$instanceId, 停止")
            return
        }

        val totalSize = autoSyncTotalSize
        if (totalSize != null && autoSyncOffset >= totalSize) {
            finishAutoSync()
            return
        }

        // For example, offset 3200 with a total of 4000 asks for bytes 3200 to 4000 and allocates
        // an 800-byte buffer. With no total known, it asks for 3200 to 4800.
        val chunkEnd = if (totalSize != null) {
            min(autoSyncOffset + 1600, totalSize)
        } else {
            autoSyncOffset + 1600
        }

        autoSyncChunkStart = autoSyncOffset
        // A new zeroed buffer is allocated for each chunk, so bytes from the previous chunk never
        // remain in it.
        autoSyncChunkBuffer = ByteArray(chunkEnd - autoSyncChunkStart)
        autoSyncChunkReceivedBytes = 0
        // 发送请求前先启动超时
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        // The timer is armed before the request goes out, so a reply that never comes still ends
        // the session. The earlier timer is removed on the line above so only one timer runs.
        handler.postDelayed(autoSyncTimeoutRunnable, 30_000)
        sendClipCommand(
            ClipProtocolHandler.buildSyncFile(autoSyncSessionId, autoSyncOffset, chunkEnd, 0)
        )
    }

    /**
     * Collects the packets of the current chunk into its buffer. The empty packet closes the
     * chunk: its data is written, progress or stream data is reported, and the next chunk is
     * requested.
     */
    @Throws(IOException::class)
    private fun onAutoSyncVoiceData(packet: ClipProtocolHandler.VoiceDataPacket) {
        if (packet.isEmpty) {
            // 空包：本块传输结束，取消超时
            handler.removeCallbacks(autoSyncTimeoutRunnable)

            // A chunk that delivered no bytes is requested again at the same offset straight away.
            if (autoSyncChunkReceivedBytes == 0) {
                // 收到 0 字节，立即重试
                TicLogger.d("TicWatchAdapter 📦 autoSync: 收到0字节，立即重试 offset=$autoSyncOffset")
                requestNextAutoSyncChunk(autoSyncInstanceId)
                return
            }

            // Only the first received-byte-count bytes of the buffer are kept. For example, a
            // 1600-byte buffer with 1200 bytes received writes 1200 bytes.
            val receivedData = autoSyncChunkBuffer.copyOf(autoSyncChunkReceivedBytes)

            if (!autoSyncStreamOnly && receivedData.isNotEmpty()) {
                try {
                    // The write lands at the file pointer, which starts at the resume point and
                    // advances with each write, so chunks are appended in order.
                    autoSyncRaf?.write(receivedData)
                } catch (e: Exception) {
                    TicLogger.e("TicWatchAdapter ❌ autoSync 文件写入失败: ${e.message}")
                    val errDevice = connectedDevices.values.firstOrNull()
                    cleanupAutoSyncState()
                    handler.post {
                        eventListener?.onError(errDevice, TicDeviceError(
                            ErrorCode.FILE_DOWNLOAD_FAILED, "AutoSync file write error: ${e.message}", e))
                    }
                    return
                }
            }

            // The offset moves by what actually arrived, so after a short chunk the next request
            // starts right after the last received byte. For example, start 3200 plus 1200
            // received bytes gives 4800.
            autoSyncOffset = autoSyncChunkStart + autoSyncChunkReceivedBytes

            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                // The values are copied before posting because the chunk request below changes
                // these fields before the posted block runs.
                val sid = autoSyncSessionId
                val start = autoSyncChunkStart
                val off = autoSyncOffset
                val tot = autoSyncTotalSize

                if (autoSyncStreamOnly) {
                    handler.post {
                        eventListener?.onAutoSyncStreamData(device, sid, start, receivedData)
                    }
                } else {
                    val p = if (tot != null && tot > 0) off.toFloat() / tot else 0f
                    handler.post {
                        eventListener?.onAutoSyncProgress(device, sid, off, tot)
                    }
                }
            }

            // The next chunk is requested even when no device entry was found for the events.
            requestNextAutoSyncChunk(autoSyncInstanceId)
            return
        }

        // Packet offsets are absolute within the file and are rebased on the chunk start. For
        // example, with chunk start 3200, a 200-byte packet at offset 3500 lands at 300 to 500. A
        // packet that would fall outside the buffer is dropped and does not count toward the
        // received bytes.
        val localOffset = (packet.offset - autoSyncChunkStart).toInt()
        if (localOffset >= 0 && localOffset + packet.data.size <= autoSyncChunkBuffer.size) {
            packet.data.copyInto(autoSyncChunkBuffer, localOffset)
            autoSyncChunkReceivedBytes += packet.data.size
        }
    }

    @Throws(IOException::class)
    private fun finishAutoSync() {
        autoSyncRaf?.close()
        // Without a stored path nothing is reported.
        val filePath = autoSyncFilePath ?: return
        val sessionId = autoSyncSessionId
        val device = connectedDevices.values.firstOrNull()

        TicLogger.d("TicWatchAdapter ✅ autoSync 完成: session=$sessionId path=$filePath")

        // Cleanup runs before the event is posted, so autoSyncSessionId is already 0 when the
        // listener runs and a new session can start at once.
        cleanupAutoSyncState()

        handler.post {
            if (device != null) {
                eventListener?.onAutoSyncCompleted(device, sessionId, filePath)
            }
        }
    }

    /**
     * Handles the stop reply for the session being synced. Without finishAfterStop the session
     * ends at once. With it, the stop's file size becomes the target, and the session ends now
     * only if that many bytes are already fetched. For example, offset 6400 with size 6000
     * finishes at once, while offset 3200 keeps requesting chunks up to 6000.
     */
    @Throws(IOException::class)
    private fun onAutoSyncRecordStopped(sessionId: Int, fileSize: Int) {
        if (autoSyncSessionId != sessionId || autoSyncSessionId == 0) return

        TicLogger.d("TicWatchAdapter 📦 autoSync 录音停止: session=$sessionId fileSize=$fileSize finishAfterStop=$autoSyncFinishAfterStop")

        if (!autoSyncFinishAfterStop) {
            finishAutoSync()
            return
        }

        autoSyncTotalSize = fileSize
        if (autoSyncOffset >= fileSize) {
            finishAutoSync()
        }
    }

    /**
     * Cancels the chunk timer, closes the file and resets the auto-sync fields. autoSyncInstanceId
     * is left as it was, but with the session id at 0 requestNextAutoSyncChunk refuses to send
     * anyway.
     */
    private fun cleanupAutoSyncState() {
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        try { autoSyncRaf?.close() } catch (_: Exception) {}
        autoSyncSessionId = 0
        autoSyncTotalSize = null
        autoSyncOffset = 0
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = 0
        autoSyncRaf = null
        autoSyncFilePath = null
        autoSyncInterrupted = false
        autoSyncFinishAfterStop = false
        autoSyncStreamOnly = false
    }

    /**
     * Uses the same zone split as autoSyncTimeAfterConnect. Unlike that step, it checks readiness
     * first, needs a device entry, and reports exceptions to the listener as UNKNOWN errors
     * instead of only logging them.
     */
    fun syncTime() {
        if (!checkReady()) return
        val targetDevice = connectedDevices.values.firstOrNull() ?: return
        try {
            val tz = TimeZone.getDefault()
            val nowMs = System.currentTimeMillis()
            val totalOffsetMin = tz.getOffset(nowMs) / 60000

            val timeClock = TimeClock().apply {
                this.timeSeconds = (nowMs / 1000).toInt()
                this.timeZone = totalOffsetMin / 60
                this.minuteOffset = totalOffsetMin % 60
            }

            val response = uteBleClient.uteBleConnection.setTimeClock(timeClock)
            val ok = response?.isSuccess == true
            handler.post {
                eventListener?.onSyncTimeCompleted(targetDevice, ok)
            }
        } catch (e: Exception) {
            handler.post { eventListener?.onError(targetDevice, TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "syncTime error")) }
        }
    }

    /**
     * Lets other classes raise a listener error; the error is delivered on the main thread.
     */
    fun reportError(device: TicWatchDevice?, error: TicDeviceError) {
        handler.post { eventListener?.onError(device, error) }
    }

    // ==================== 录音控制 ====================

    fun startRecord(type: Int = 1, scene: Int = 0, sessionId: Int = 0, callback: RecordCallback) {
        // The device's answer arrives later as command 24 in clipParseCallback. The RecordCallback
        // hears only about a failed readiness check or a failed send.
        if (!checkReady(callback)) return
        // A session id of 0 is replaced by the current time in seconds.
        val sid = if (sessionId == 0) (System.currentTimeMillis() / 1000).toInt() else sessionId
        if (!sendClipCommand(ClipProtocolHandler.buildRecordStart(type, scene, sid))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record start"))
        }
    }

    fun stopRecord(callback: RecordCallback) {
        if (!checkReady(callback)) return
        if (!sendClipCommand(ClipProtocolHandler.buildRecordStop())) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record stop"))
        }
    }

    fun pauseRecord(callback: RecordCallback) {
        if (!checkReady(callback)) return
        // Uses the session id from the last successful start reply. That id is 0 if no start reply
        // has arrived.
        if (!sendClipCommand(ClipProtocolHandler.buildRecordPause(currentSessionId))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record pause"))
        }
    }

    fun resumeRecord(scene: Int = 0, callback: RecordCallback) {
        if (!checkReady(callback)) return
        if (!sendClipCommand(ClipProtocolHandler.buildRecordResume(currentSessionId, scene))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record resume"))
        }
    }

    fun queryRecordState() {
        if (!checkReady()) return
        // The answer comes back as command 3 and produces an event only when the state differs
        // from recordState.
        sendClipCommand(ClipProtocolHandler.buildReadStatus())
    }

    fun syncFitnessHistoryData(
        startTime: Int,
        endTime: Int,
        callback: HealthDataCallback<List<HeartRateData>>,
    ) {
        // This checkReady overload checks only initialization, not the connection.
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.syncFitnessHistoryData(startTime, endTime)
            if (response != null && response.isSuccess) {
                    val fitnessData = response.data as? FitnessData
                    val heartRateData = fitnessData?.heartRateData
                    val list = if (heartRateData != null) {
                        // Each record uses the first positive value among dynamic, average and
                        // resting rate, and otherwise rate clamped at 0. For example, dynamic 0
                        // and average 72 give 72.
                        heartRateData.map { record ->
                            val hrValue = when {
                                record.dynamicHeartRate > 0 -> record.dynamicHeartRate
                                record.heartRateAvg > 0 -> record.heartRateAvg
                                record.restingHeartRate > 0 -> record.restingHeartRate
                                else -> record.rate.coerceAtLeast(0)
                            }
                            // The record's start time is read as seconds and multiplied by 1000
                            // into milliseconds.
                            HeartRateData(
                                timestamp = record.startTime * 1000L,
                                heartRate = hrValue,
                            )
                        }
                    } else emptyList()
                // An empty list is delivered when the reply carries no heart-rate data.
                callback.onData(list)
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.UNKNOWN,
                    "Failed to sync fitness data: ${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            callback.onError(TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
        }
    }

    fun syncSleepHistoryData(
        startTime: Int,
        endTime: Int,
        callback: HealthDataCallback<List<SleepData>>,
    ) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.syncSleepHistoryData(startTime, endTime)
            if (response != null && response.isSuccess) {
                // Items of any other type, and items without a calendar value, are ignored.
                val sleepDataList = response.data as? List<*> ?: emptyList<Any>()
                // Group by date string, aggregate per day
                val grouped = sleepDataList
                    .filterIsInstance<com.yc.nadalsdk.bean.SleepData>()
                    .filter { it.calendar != null }
                    .groupBy { it.calendar }
                // Each day's minutes are truncated bucket by bucket. For example, 150000 ms of
                // deep sleep counts as 2 minutes and the remaining 30 s is dropped.
                val list = grouped.map { (dateStr, dayList) ->
                    var deepMs = 0; var lightMs = 0; var remMs = 0; var awakeMs = 0
                    // Types 1 to 4 fill the deep, light, REM and awake buckets in that order. Any
                    // other type is added to light sleep.
                    dayList.forEach { item ->
                        when (item.sleepType) {
                            1 -> deepMs += item.sleepTime
                            2 -> lightMs += item.sleepTime
                            3 -> remMs += item.sleepTime
                            4 -> awakeMs += item.sleepTime
                            else -> lightMs += item.sleepTime
                        }
                    }
                    // Parse the calendar date (dashes removed) to a timestamp
                    val ts = try {
                        // The date is parsed in the default time zone, so ts is local midnight of
                        // that calendar day. An unparseable value gives 0.
                        val sdf = SimpleDateFormat("yyyyMMdd")
                        sdf.parse(dateStr.replace("-", ""))?.time ?: 0L
                    } catch (e: Exception) {
                        0L
                    }
                    // The total is the sum of the four buckets, so it always equals their sum. For
                    // example, 3 + 5 + 1 + 1 gives 10.
                    // The watch counts milliseconds; SleepData holds whole minutes.
                    SleepData(
                        date = ts,
                        totalMinutes = deepMs / 60000 + lightMs / 60000 + remMs / 60000 + awakeMs / 60000,
                        deepMinutes = deepMs / 60000,
                        lightMinutes = lightMs / 60000,
                        remMinutes = remMs / 60000,
                        awakeMinutes = awakeMs / 60000,
                    )
                }
                callback.onData(list)
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.UNKNOWN,
                    "Failed to sync sleep data: ${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            callback.onError(TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
        }
    }

    /**
     * The capability flag is read statically from DeviceModeJX, with no init or connection check.
     */
    fun isSupportOneClickMeasurement(callback: BoolResultCallback) {
        try {
            // functionCode_4 的 bit10 表示一键测量能力
            val hasFunction = DeviceModeJX.isHasFunction_4(1024)
            callback.onResult(hasFunction)
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    fun oneClickMeasurement(callback: ResultCallback) {
        // Only reports whether the watch accepted the command; no measurement values are delivered
        // here.
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.oneClickMeasurement()
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "oneClickMeasurement failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("oneClickMeasurement error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Continuous heart rate ----

    fun setContinuousHeartRate(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setContinuousHeartRate(enable)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setContinuousHeartRate failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setContinuousHeartRate error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Heart rate interval ----

    fun setHeartRateInterval(
        enable: Boolean,
        startHour: Int, startMinute: Int, endHour: Int, endMinute: Int,
        intervalMinutes: Int,
        callback: ResultCallback,
    ) {
        if (!checkReady(callback)) return
        try {
            val config = HeartRateIntervalConfig().apply {
                setEnable(enable)
                setInterval(intervalMinutes)
            }
            val response = uteBleClient.uteBleConnection.setHeartRateInterval(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setHeartRateInterval failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setHeartRateInterval error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Highest remind ----

    fun setHighestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Uses the same config type as setLowestRemind. Which limit is set depends only on the
            // SDK method that receives the config.
            val config = RemindConfig().apply {
                setEnable(enable)
                setWarningLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setHighestRemind(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setHighestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setHighestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Lowest remind ----

    fun setLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = RemindConfig().apply {
                setEnable(enable)
                setWarningLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setLowestRemind(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setLowestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setLowestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Continuous blood oxygen ----

    fun setContinuousBloodOxygen(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setContinuousBloodOxygen(enable)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setContinuousBloodOxygen failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setContinuousBloodOxygen error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Auto oxygen interval ----

    fun setAutoOxygenInterval(intervalMinutes: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setAutoOxygenInterval(intervalMinutes)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setAutoOxygenInterval failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setAutoOxygenInterval error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Blood oxygen lowest remind ----

    fun setBloodOxygenLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val remindData = BloodOxygenRemind().apply {
                setEnable(enable)
                setLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setBloodOxygenLowestRemind(remindData)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setBloodOxygenLowestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setBloodOxygenLowestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Auto stress ----

    fun setAutoStress(enable: Boolean, intervalMinutes: Int?, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // With an interval, a config object is sent and setInterval is looked up by
            // reflection. With null, the SDK's boolean overload is called instead.
            val response = if (intervalMinutes != null) {
                val config = AutoStressConfig().apply {
                    setEnable(enable)
                    // setInterval is looked up reflectively; a missing method is ignored
                    try {
                        this::class.java.getMethod("setInterval", Int::class.java)
                            .invoke(this, intervalMinutes)
                    } catch (e: Exception) {
                    }
                }
                uteBleClient.uteBleConnection.setAutoStress(config)
            } else {
                uteBleClient.uteBleConnection.setAutoStress(enable)
            }
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setAutoStress failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setAutoStress error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Sci sleep ----

    fun setSciSleep(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setSciSleep(enable)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setSciSleep failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setSciSleep error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Motion goal ----

    fun setMotionGoal(motionType: Int, goal: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // The goal is stored as the step target, and the goal type is fixed at 1 whatever
            // motionType is.
            val config = MotionGoalConfig().apply {
                setMotionType(motionType)
                setGoalType(1)
                setGoalStep(goal)
            }
            val response = uteBleClient.uteBleConnection.setMotionGoal(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setMotionGoal failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setMotionGoal error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setDeviceOperator(operatorType: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = DeviceOperatorConfig()
            config.operatorType = operatorType
            // 如果SDK版本要求version字段，设为1
            try { config.javaClass.getField("version").set(config, 1) } catch (_: Exception) {}
            // The start time is the current time in seconds.
            config.startTime = (System.currentTimeMillis() / 1000).toInt()
            val response: Response<*>? = uteBleClient.uteBleConnection.setDeviceOperator(config)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDeviceOperator failed: code=${response?.errorCode}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setDeviceOperator error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setPaceZoneConfig(easyRunPace: Int, marathonPace: Int, lactatePace: Int, anaerobicPace: Int, vo2MaxPace: Int, maxPace: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = PaceZoneConfig()
            // Parameters map by position: lactate goes to the lactic-acid setter, anaerobic to
            // anaerobic endurance, VO2 max to high intensity and max to upper high intensity.
            config.setEasyRunPace(easyRunPace)
            config.setMarathonPace(marathonPace)
            config.setLacticAcidPace(lactatePace)
            config.setAnaerobicEndurancePace(anaerobicPace)
            config.setHighIntensityPace(vo2MaxPace)
            config.setUpperHighIntensityPace(maxPace)
            val response: Response<*>? = uteBleClient.uteBleConnection.setPaceZoneConfig(config)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setPaceZoneConfig failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setPaceZoneConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 用户信息设置 ====================

    fun setUserPhysicalInfo(gender: Int, age: Int, height: Int, weight: Int, stepLength: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = UserPhysicalInfo()
            info.setGender(gender)
            info.setAge(age)
            info.setHeight(height)
            info.setWeight(weight)
            // One step length is used for both walking and running, and the oxygen-uptake time is
            // stamped with the current time in seconds.
            info.setWalkStepLength(stepLength)
            info.setRunStepLength(stepLength)
            info.setMaximalOxygenUptakeTime((System.currentTimeMillis() / 1000).toInt())
            val response: Response<*>? = uteBleClient.uteBleConnection.setUserPhysicalInfo(info)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setUserPhysicalInfo failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setUserPhysicalInfo error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setWeightUnit(unit: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.setWeightUnit(unit)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setWeightUnit failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setWeightUnit error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 提醒设置 ====================

    /**
     * 静坐提醒
     */
    fun setActivityRemind(enable: Boolean, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val remind = ActivityRemind()
            remind.setEnable(enable)
            remind.setFromTimeHour(startHour)
            remind.setFromTimeMinute(startMinute)
            remind.setToTimeHour(endHour)
            remind.setToTimeMinute(endMinute)
            // The interval is fixed at 60 and the cycle at 0x7F, whatever the caller wants.
            remind.setRemindInterval(60)
            remind.setCyclePeriod(0x7F)
            val response: Response<*>? = uteBleClient.uteBleConnection.setActivityRemind(remind)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setActivityRemind failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setActivityRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 消息通知 ====================

    fun sendMessage(notification: WatchNotification, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = MessageInfo()
            // 适配手表SDK：设置消息内容
            try {
                // All four setters share one try block, so if one is missing or fails, the ones
                // after it are skipped and the message is still sent. Null notification fields are
                // sent as empty strings.
                info.javaClass.getMethod("setTitle", String::class.java).invoke(info, notification.title ?: "")
                info.javaClass.getMethod("setContent", String::class.java).invoke(info, notification.content ?: "")
                info.javaClass.getMethod("setAppName", String::class.java).invoke(info, notification.appName ?: "")
                info.javaClass.getMethod("setPackageName", String::class.java).invoke(info, notification.packageName ?: "")
            } catch (_: Exception) {
                // 如果字段映射失败，静默忽略，不影响主流程
            }
            val response: Response<*>? = uteBleClient.uteBleConnection.sendMessage(info)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "sendMessage failed: ${response?.errorCode}"))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ==================== 事件提醒 ====================

    /**
     * 设置通知配置
     */
    fun setNotificationConfig(notificationEnable: Boolean, callRemindEnable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = NotificationConfig()
            config.setNotificationEnable(notificationEnable)
            // 适配手表SDK：设置来电提醒
            try { config.javaClass.getMethod("setIncomingEnable", Boolean::class.java).invoke(config, callRemindEnable) } catch (_: Exception) {}
            // If the reflective incoming-call setter is missing, only the notification switch is
            // sent.
            val response: Response<*>? = uteBleClient.uteBleConnection.setNotificationConfig(config)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setNotificationConfig failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setNotificationConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * These five app-list calls report NOT_IMPLEMENTED immediately, without a readiness check.
     */
    fun setNotifyAppList(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppList"))
    }

    fun setNotifyAppListModel(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppListModel"))
    }

    fun setNotifyAppListAndNotifOpen(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppListAndNotifOpen"))
    }

    fun setNotifyAppEnumOpen(listOpen: List<Int>, listClose: List<Int>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppEnumOpen"))
    }

    fun setSupportAppNotice(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setSupportAppNotice"))
    }

    /**
     * 发送来电通知
     */
    fun notifyIncomingCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.notifyIncomingCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyIncomingCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyIncomingCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun notifyOutgoingCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.notifyIncomingCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyOutgoingCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyOutgoingCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电挂断通知
     * 参考: UteBleConnection.notifyHangup()
     */
    fun notifyHangup(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.notifyHangup()
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyHangup failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyHangup error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电接听通知
     * 参考: UteBleConnection.notifyAnswerCall()
     */
    fun notifyAnswerCall(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.notifyAnswerCall()
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyAnswerCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyAnswerCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电未接通知
     */
    fun notifyMissedCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.notifyMissedCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyMissedCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyMissedCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 是否允许来电通知
     * 参考: UteBleConnection.setCallRemindEnable(boolean)
     */
    fun setCallRemindEnable(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response<*>? = uteBleClient.uteBleConnection.setCallRemindEnable(enable)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setCallRemindEnable failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setCallRemindEnable error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 同步联系人
     * 参考: UteBleConnection.syncContactsInfoToDevice(List<ContactsInfo>, ContactsSyncListener)
     */
    fun syncContactsInfoToDevice(contactsJson: String, callback: ResultCallback) {
        // Expects a JSON array of objects with name and phone. Entries that are not objects are
        // skipped, missing fields become empty strings, and a malformed string throws into the
        // catch. For example, [{"name":"A"}, 5] sends one contact with an empty phone.
        if (!checkReady(callback)) return
        try {
            // 解析 JSON 为 ContactsInfo 列表
            val jsonArray = JSONArray(contactsJson)
            val list = mutableListOf<ContactsInfo>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                if (obj != null) {
                    val info = ContactsInfo()
                    info.setName(obj.optString("name", ""))
                    info.setPhone(obj.optString("phone", ""))
                    // Every contact gets the same fixed pinyin value.
                    info.setPinYin("~")
                    list.add(info)
                }
            }
            val syncListener = ContactsSyncStateListener()
            // The callback is answered from the returned response.
            val response: Response<*>? = uteBleClient.uteBleConnection.syncContactsInfoToDevice(list, syncListener)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "syncContacts failed: ${response?.errorCode}"))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    fun isSupportContacts(callback: BoolResultCallback) {
        try {
            val support = DeviceModeJX.isHasFunction_3(16)
            callback.onResult(support)
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ---- SOS 急救 ----
    fun syncSosCallInfo(
        name: String, phone: String, enable: Boolean, callback: ResultCallback
    ) {
        if (checkReady(callback)) {
            try {
                val sosInfos = java.util.ArrayList<SosCallInfo>()
                // An entry is added only when both name and phone are non-empty; otherwise an
                // empty list is sent to the watch.
                if (!name.isNullOrEmpty() && !phone.isNullOrEmpty()) {
                    val sosInfo = SosCallInfo()
                    sosInfo.setName(name)
                    sosInfo.setPhone(phone)
                    sosInfos.add(sosInfo)
                }
                val response = uteBleClient.getUteBleConnection().syncSosCallInfo(sosInfos)
                if (response != null && response.isSuccess) {
                    callback.onSuccess()
                } else {
                    callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                        "syncSosCallInfo failed: code=${response?.getErrorCode()}"))
                }
            } catch (e: Exception) {
                TicLogger.e("syncSosCallInfo error: ${e.message}", throwable = e)
                callback.onError(errorOf(e))
            }
        }
    }

    // ---- 短信回复 ----
    fun setSmsReplyEnable(enable: Boolean, callback: ResultCallback) {
        if (checkReady(callback)) {
            try {
                val response = uteBleClient.getUteBleConnection().setSmsReplyEnable(enable)
                if (response != null && response.isSuccess) {
                    callback.onSuccess()
                } else {
                    callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                        "setSmsReplyEnable failed: code=${response?.getErrorCode()}"))
                }
            } catch (e: Exception) {
                TicLogger.e("setSmsReplyEnable error: ${e.message}", throwable = e)
                callback.onError(errorOf(e))
            }
        }
    }

    fun syncSmsReplyContent(replyList: List<String>, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Only the first five replies are sent; for example, seven entries send the first five
            // and drop the rest.
            val infos = replyList.take(5).map { content ->
                SmsReplyInfo().apply { setContent(content) }
            }
            // 同步结果以返回的 response 为准
            // Status values from the listener are ignored, so a later status cannot change what the
            // callback has already been told.
            val listener = SmsReplySyncStateListener()
            val response = uteBleClient.getUteBleConnection().syncSmsReplyContent(
                ArrayList(infos), listener
            )
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "syncSmsReplyContent failed: ${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ---- 表盘 ----
    fun uploadWatchFace(filePath: String, progressCallback: (Float) -> Unit, callback: ResultCallback) {
        // The three watch-face transfer calls report NOT_IMPLEMENTED at once and ignore their
        // arguments.
        callback.onError(notImpl("uploadWatchFace"))
    }

    fun uploadImageWatchFace(filePath: String, imageName: String?, progressCallback: (Float) -> Unit, callback: ResultCallback) {
        callback.onError(notImpl("uploadImageWatchFace"))
    }

    fun downloadImageWatchFace(filePath: String, callback: ResultCallback) {
        callback.onError(notImpl("downloadImageWatchFace"))
    }

    // ---- 星历 ----
    fun isSupportEphemeris(callback: BoolResultCallback) {
        try {
            callback.onResult(DeviceModeJX.isHasFunction_1(256))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    fun handleEphemerisExpired(callback: ResultCallback) {
        callback.onError(notImpl("handleEphemerisExpired"))
    }

    fun handleEphemerisUploadRequest(callback: ResultCallback) {
        callback.onError(notImpl("handleEphemerisUploadRequest"))
    }

    // ---- 闹钟 ----
    fun setAlarms(alarms: List<Alarm>, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Each Alarm is mapped field by field, and its id becomes the SDK alarm index.
            val sdkAlarms = alarms.map { td ->
                com.yc.nadalsdk.bean.Alarm().apply {
                    setIndex(td.id)
                    setEnable(td.enabled)
                    setHour(td.hour)
                    setMinute(td.minute)
                    setCycle(td.repeatDays)
                }
            }
            val response = uteBleClient.getUteBleConnection().setAlarmList(ArrayList(sdkAlarms))
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "setAlarms failed: code=${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setAlarms error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 久坐提醒 ----
    fun setSedentaryReminder(config: SedentaryConfig, callback: ResultCallback) {
        // Only whole hours are passed and both minutes are 0, so 9 to 18 means 9:00 to 18:00. The
        // fixed interval and cycle of setActivityRemind also apply.
        setActivityRemind(config.enabled, config.startHour, 0, config.endHour, 0, callback)
    }

    // ---- 勿扰模式 ----
    fun setDoNotDisturb(config: DNDConfig, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Only the timed mode is used: all-day is switched off, and vibration and message
            // reminders are set to close during the window whatever the config says.
            val dnd = DoNotDisturbInfo().apply {
                setAllDayEnable(false)
                setTimingEnable(config.enabled)
                setFromTimeHour(config.startHour)
                setFromTimeMinute(config.startMinute)
                setToTimeHour(config.endHour)
                setToTimeMinute(config.endMinute)
                setCloseVibration(true)
                setCloseMessageRemind(true)
            }
            val response = uteBleClient.getUteBleConnection().setDoNotDisturb(dnd)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "setDoNotDisturb failed: code=${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setDoNotDisturb error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 时间显示样式 ----
    fun setTimeDisplay(dateFormat: Int, timeFormat: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val timeDisplay = TimeDisplay().apply {
                setDateFormat(dateFormat)
                setTimeFormat(timeFormat)
            }
            val response = uteBleClient.getUteBleConnection().setTimeDisplay(timeDisplay)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setTimeDisplay failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setTimeDisplay error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 时钟同步 ----
    fun setTimeClock(timeMillis: Long, timeZone: Int, minuteOffset: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val tc = TimeClock().apply {
                // The caller supplies milliseconds plus the zone already split into hour and
                // minute parts, the same split autoSyncTimeAfterConnect computes.
                setTimeSeconds((timeMillis / 1000).toInt())
                setTimeZone(timeZone)
                setMinuteOffset(minuteOffset)
            }
            val response = uteBleClient.getUteBleConnection().setTimeClock(tc)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setTimeClock failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setTimeClock error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setWorldClock(jsonString: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val arr = JSONArray(jsonString)
            val clocks = ArrayList<WorldClockInfo>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val clock = WorldClockInfo()
                    clock.setCityName(obj.optString("cityName", ""))
                    // The zone value is read as a double, defaulting to 0.0, and narrowed to
                    // Float.
                    clock.setTimeZone(obj.optDouble("timeZone", 0.0).toFloat())
                    clocks.add(clock)
                }
            }
            val response = uteBleClient.getUteBleConnection().setWorldClock(clocks)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setWorldClock failed: ${response?.getErrorCode()}"))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ======== 荣耀账号 ========

    fun setHonorAccount(account: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = HonorAccountConfig()
            // The account is stored as the current HUID before the config is sent.
            config.setCurrentHuid(account)
            val response = uteBleClient.getUteBleConnection().setHonorAccount(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setHonorAccount failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setHonorAccount error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ======== 屏幕亮屏/自动背光 ========

    fun setScreenAutoLight(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.getUteBleConnection().setScreenAutoLight(enable)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenAutoLight failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenAutoLight error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setScreenOnDuration(durationSeconds: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.getUteBleConnection().setScreenOnDuration(durationSeconds)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenOnDuration failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenOnDuration error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setScreenInfoConfig(brightness: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = ScreenInfoConfig()
            config.setBrightness(brightness)
            // Only brightness comes from the caller; the three other fields are sent as -1.
            config.setAutoBrightnessEnable(-1)
            config.setTouchScreenEnable(-1)
            config.setCoverOffScreenEnable(-1)
            val response = uteBleClient.getUteBleConnection().setScreenInfoConfig(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenInfoConfig failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenInfoConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ======== 声音震动集成配置 ========

    fun setSoundVibrationConfig(mediaAudioEnable: Int, callAudioEnable: Int, mediaVibrationEnable: Int, callVibrationEnable: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val cfg = SoundVibrationConfig()
            // Only the media audio setter is called directly. Each of the other setters has its
            // own try, so a missing one skips only that field.
            cfg.setMediaAudioEnable(mediaAudioEnable)
            // 其他字段通过反射设置，方法不存在时忽略
            try { cfg.javaClass.getMethod("setCallAudioEnable", Int::class.javaPrimitiveType).invoke(cfg, callAudioEnable) } catch (_: Exception) {}
            try { cfg.javaClass.getMethod("setMediaVibrationEnable", Int::class.javaPrimitiveType).invoke(cfg, mediaVibrationEnable) } catch (_: Exception) {}
            try { cfg.javaClass.getMethod("setCallVibrationEnable", Int::class.javaPrimitiveType).invoke(cfg, callVibrationEnable) } catch (_: Exception) {}
            val response = uteBleClient.getUteBleConnection().setSoundVibrationConfig(cfg)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setSoundVibrationConfig failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setSoundVibrationConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setLanguage(language: Int, unit: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setLanguage(language, unit)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setLanguage failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setLanguage error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    /**
     * Unlike the other capability checks, a failure here answers true instead of reporting an
     * error.
     */
    fun isSupportAlarmClock(callback: BoolResultCallback) {
        try {
            // Function support flag 0x00800000
            val supported = DeviceModeJX.isHasFunction_2(0x00800000)
            callback.onResult(supported)
        } catch (t: Exception) {
            // Assume supported when the flag can't be read
            callback.onResult(true)
        }
    }

    fun setAlarmListJson(alarmsJson: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Defaults are: id is the array position, enabled is true, and hour, minute and repeat
            // days are 0. Entries that are not objects are skipped but still use up a position;
            // for example, [5, {"hour":7}] sends one alarm with id 1 at 7:00.
            val arr = JSONArray(alarmsJson)
            val list = ArrayList<com.yc.nadalsdk.bean.Alarm>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val a = com.yc.nadalsdk.bean.Alarm()
                a.index = obj.optInt("id", i)
                a.isEnable = obj.optBoolean("enabled", true)
                a.hour = obj.optInt("hour", 0)
                a.minute = obj.optInt("minute", 0)
                a.cycle = obj.optInt("repeatDays", 0)
                list.add(a)
            }
            val response = uteBleClient.uteBleConnection.setAlarmList(list)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setAlarmList failed: ${response?.errorCode}"))
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun setDevicePassword(enable: Boolean, password: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = com.yc.nadalsdk.bean.DevicePasswordConfig().apply {
                setEnable(enable)
                setPassword(password)
            }
            val response = uteBleClient.uteBleConnection.setDevicePassword(config)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDevicePassword failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDevicePassword error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setDisconnectRemind(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setDisconnectRemind(enable)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDisconnectRemind failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDisconnectRemind error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun resetFactory(type: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // The unbind chain calls this with type 0 and continues whether or not it succeeds.
            val response = uteBleClient.uteBleConnection.resetFactory(type)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "resetFactory failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("resetFactory error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setFindWearCmd(cmd: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setFindWearCmd(cmd)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setFindWearCmd failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setFindWearCmd error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setDeviceActivationStateDisplay(activeState: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = com.yc.nadalsdk.bean.DeviceActiveInfo().apply {
                setActiveState(activeState)
            }
            val response = uteBleClient.uteBleConnection.setDeviceActivationStateDisplay(info)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDeviceActivationStateDisplay failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDeviceActivationStateDisplay error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun queryDeviceBt3State(callback: Bt3StateCallback) {
        if (!checkReady(callback)) return
        try {
            // A missing address or name is passed as an empty string; the three other fields are
            // passed as the SDK reports them.
            val response = uteBleClient.uteBleConnection.queryDeviceBt3State()
            if (response == null || !response.isSuccess || response.data == null) {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "queryBt3State failed: ${response?.errorCode}"))
            } else {
                val o = response.data as DeviceBt3StateInfo
                callback.onState(
                    o.deviceBtPairedState,
                    o.deviceAddressBt3 ?: "",
                    o.deviceNameBt3 ?: "",
                    o.deviceBtSwitch,
                    o.deviceBtConnectState
                )
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun openDeviceBt3(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.openDeviceBt3(enable)
            if (response?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "openDeviceBt3 failed: code=${response?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("openDeviceBt3 error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun requestDevicePairBt3(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.requestDevicePairBt3()
            if (response?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "requestDevicePairBt3 failed: code=${response?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("requestDevicePairBt3 error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun connectBt3OneClick(deviceAddress: String, deviceName: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Opens BT3 on the watch and then asks it to pair. Unlike autoConnectBt3, it does no
            // system-side bonding or profile connection.
            val resp = uteBleClient.uteBleConnection.openDeviceBt3(true)
            if (resp?.isSuccess == true) {
                val pairResp = uteBleClient.uteBleConnection.requestDevicePairBt3()
                if (pairResp?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "requestDevicePairBt3 failed: ${pairResp?.errorCode}"))
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "openDeviceBt3 failed: ${resp?.errorCode}"))
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun disconnectBt3OneClick(deviceAddress: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val resp = uteBleClient.uteBleConnection.openDeviceBt3(false)
            if (resp?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "disconnectBt3OneClick failed: code=${resp?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("disconnectBt3OneClick error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    /**
     * Always reports NOT_IMPLEMENTED: sending firmware to the watch needs ActsOtaUtil from the host app.
     */
    fun startOta(firmwarePath: String, callback: OtaCallback) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch OTA requires ActsOtaUtil from host app; use startOtaWithListener instead"))
    }

    /**
     * Clears the OTA running flag and drops the OTA callback.
     */
    fun cancelOta() {
        isOtaRunning = false
        otaCallback = null
    }

    /**
     * The overloads share one rule per callback type. This no-argument form reports through the
     * listener with a null device, and the others report through their callback. The
     * ResultCallback, Bt3StateCallback, RecordCallback and OtaCallback forms also require a
     * connected entry, while the BoolResultCallback and HealthDataCallback forms require only
     * init.
     */
    private fun checkReady(): Boolean {
        if (!isInitialized) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            }
            return false
        }
        if (connectedDevices.values.none { it.isConnected }) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            }
            return false
        }
        return true
    }

    private fun checkReady(callback: ResultCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        if (connectedDevices.values.none { it.isConnected }) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            return false
        }
        return true
    }

    private fun checkReady(callback: BoolResultCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        return true
    }

    private fun checkReady(callback: Bt3StateCallback): Boolean {
        if (!isInitialized) { callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized")); return false }
        if (connectedDevices.values.none { it.isConnected }) { callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch")); return false }
        return true
    }

    private fun <T> checkReady(callback: HealthDataCallback<T>): Boolean {
        if (!isInitialized) { callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized")); return false }
        return true
    }

    private fun checkReady(callback: RecordCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        if (connectedDevices.values.none { it.isConnected }) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            return false
        }
        return true
    }

    private fun checkReady(callback: OtaCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        if (connectedDevices.values.none { it.isConnected }) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            return false
        }
        return true
    }

    /**
     * Runs the usual command pattern: a readiness check, one SDK call, success only for a non-null
     * successful response, and exceptions mapped to UNKNOWN.
     */
    private fun simpleCmd(callback: ResultCallback, name: String, action: () -> Response<*>?) {
        if (!checkReady(callback)) return
        try {
            val response = action()
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "$name failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("$name error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    private fun notImpl(op: String) =
        TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch $op not implemented")

    /**
     * Every exception becomes ErrorCode.UNKNOWN carrying only its message; the exception itself is
     * not attached.
     */
    private fun errorOf(e: Exception) =
        TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error")

    /**
     * Decides by name first and looks at the raw scan record only when no name rule matched. The
     * exclusion test runs first, so a name containing the first literal without the watch prefix
     * is rejected even if a later rule would accept it. The prefix checks after it are
     * case-sensitive.
     */
    private fun filterWatchDevice(uteDevice: UteScanDevice): Boolean {
        val device = uteDevice.device ?: return false
        val name = device.name ?: return false
        if (name.contains("TicNote", ignoreCase = true) && !name.startsWith("TicNote Watch", ignoreCase = true)) return false
        if (name.startsWith("AT")) return true
        if (name.startsWith("TicNote Watch")) return true
        if (name.contains("Glory")) return true
        val scanRecord = uteDevice.scanRecord ?: return false
        // Each byte is printed as two upper-case hex digits followed by a space. For example,
        // bytes 0x01 0x55 0x55 give "01 55 55 ", which contains the pattern; any two adjacent
        // bytes can match.
        val hexStr = scanRecord.joinToString("") { b -> String.format("%02X ", b) }
        return hexStr.contains("55 55")
    }

    /**
     * Registered once from init and shared by every later connection. It turns SDK notifications
     * into listener events, and it handles paired state 1 by running the account step on a new
     * thread.
     */
    private fun setupDeviceNotifyListener() {
        try {
            uteBleClient.uteBleConnection.setDeviceNotifyListener { _, notify ->
                val type = notify.type
                val obj = notify.data
                // Only the first 100 characters of the data are logged.
                val dataStr = obj?.toString()?.take(100)
                TicLogger.d("⌚ DeviceNotify: type=$type data=$dataStr")
                val device = connectedDevices.values.firstOrNull()

                when (type) {
                    604 -> { // DEVICE_PAIRED_STATE_NOTIFY
                        val pairedState = obj as? DevicePairedState
                        val state = pairedState?.pairedState ?: -1
                        TicLogger.d("⌚ DEVICE_PAIRED_STATE_NOTIFY pairedState=$state isPairingInProgress=$isPairingInProgress isPairingDeferred=$isPairingDeferred")

                        when (state) {
                            0 -> {
                                // 配对取消
                                TicLogger.d("⌚ pairedState=0 (配对取消)")
                                isPairingInProgress = false
                                handler.post {
                                    eventListener?.onPairingCancelled(device)
                                }
                            }
                            1 -> {
                                // 配对成功 → 主动调用 setHonorAccountWithRetry 绑定账户
                                if (isPairingDeferred) {
                                    // While pairing is deferred, success is ignored.
                                    // setPairingDeferred or the next connect clears the flag.
                                    TicLogger.d("⌚ pairing deferred, ignoring paired state 1")
                                    return@setDeviceNotifyListener
                                }
                                // The in-progress flag keeps repeated success notifications from
                                // starting parallel account threads. The finally block clears it
                                // even when the account step throws.
                                if (isPairingInProgress) {
                                    TicLogger.d("⌚ pairing already in progress, skip")
                                    return@setDeviceNotifyListener
                                }
                                isPairingInProgress = true
                                // A separate thread is used because setHonorAccountWithRetry
                                // sleeps between attempts.
                                Thread {
                                    try {
                                        setHonorAccountWithRetry(userId, maxRetries = 3, delayMs = 2000)
                                    } finally {
                                        isPairingInProgress = false
                                        TicLogger.d("⌚ pairing flow unlocked")
                                    }
                                }.start()
                            }
                        }
                    }
                    1807 -> {
                        try {
                            device?.let {
                                // The payload may be a JSON string or an SDK object that Gson
                                // serializes first. Missing keys read as -1, and only positive
                                // values are forwarded. Any parse failure is swallowed without an
                                // event.
                                val json = if (obj is String) org.json.JSONObject(obj) else org.json.JSONObject(gson.toJson(obj))
                                val hr = json.optInt("heartRate", -1)
                                val steps = json.optInt("steps", -1)
                                handler.post {
                                    if (hr > 0) eventListener?.onHeartRatePushed(it as TicWatchDevice, hr)
                                    if (steps > 0) eventListener?.onStepsPushed(it as TicWatchDevice, steps)
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    // Decoded the same way as the branch above, but steps are reported before
                    // heart rate.
                    611 -> {
                        try {
                            device?.let {
                                val json = if (obj is String) org.json.JSONObject(obj) else org.json.JSONObject(gson.toJson(obj))
                                val steps = json.optInt("steps", -1)
                                val hr = json.optInt("heartRate", -1)
                                handler.post {
                                    if (steps > 0) eventListener?.onStepsPushed(it as TicWatchDevice, steps)
                                    if (hr > 0) eventListener?.onHeartRatePushed(it as TicWatchDevice, hr)
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    5905 -> {
                        try {
                            device?.let {
                                val json = if (obj is String) org.json.JSONObject(obj) else org.json.JSONObject(gson.toJson(obj))
                                val hr = json.optInt("heartRate", -1)
                                val steps = json.optInt("steps", -1)
                                handler.post {
                                    if (hr > 0) eventListener?.onHeartRatePushed(it as TicWatchDevice, hr)
                                    if (steps > 0) eventListener?.onStepsPushed(it as TicWatchDevice, steps)
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    264 -> { // BATTERY_REPORT
                        try {
                            device?.let {
                                val json = if (obj is String) org.json.JSONObject(obj) else org.json.JSONObject(gson.toJson(obj))
                                // Reads percents, falling back to battery, and ignores a reply
                                // that has neither. Status 1 counts as charging.
                                val percents = json.optInt("percents", json.optInt("battery", -1))
                                if (percents >= 0) {
                                    val status = json.optInt("status", 0)
                                    val isCharging = status == 1
                                    TicLogger.d("TicWatchAdapter BATTERY_REPORT: level=$percents, status=$status, charging=$isCharging")
                                    handler.post {
                                        eventListener?.onBatteryUpdated(it as TicWatchDevice, BatteryInfo(percents, 0, 0, isCharging))
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    else -> {
                        TicLogger.d("⌚ DeviceNotify unhandled: type=$type")
                    }
                }
            }
        } catch (e: Exception) {
            TicLogger.e("TicWatchAdapter setupDeviceNotifyListener failed", throwable = e)
        }
    }

    /**
     * Installs the write and notify listener that carries the Clip protocol. Notified bytes are
     * parsed into clipParseCallback, and write acknowledgements are only logged.
     */
    private fun setupClipChannel() {
        try {
            uteBleClient.uteBleConnection.setClipDeviceWriteListener(object : ClipDeviceWriteListener {
                override fun onClipDeviceWrite(characteristic: android.bluetooth.BluetoothGattCharacteristic?, status: Int) {
                    TicLogger.d("TicWatchAdapter Clip write ack, status=$status")
                }

                override fun onClipDeviceNotify(characteristic: android.bluetooth.BluetoothGattCharacteristic?) {
                    characteristic?.value?.let { data ->
                        if (data.isNotEmpty()) ClipProtocolHandler.parseResponse(data, clipParseCallback)
                    }
                }
            })
            // Marks the channel ready so sendClipCommand does not register it again. A failure
            // leaves the flag false, and the next send retries the registration.
            clipChannelReady = true
            TicLogger.d("TicWatchAdapter Clip channel registered")
        } catch (e: Exception) {
            TicLogger.e("TicWatchAdapter setupClipChannel failed", throwable = e)
            clipChannelReady = false
        }
    }

    /**
     * 通过 SDK 的 Clip 透传通道发送命令
     * 使用 UteBleConnection.setClipDeviceWriteListener + sendDataToClipDevice
     */
    private fun sendClipCommand(cmd: ByteArray): Boolean {
        // Returns true as soon as the SDK call returns without throwing. That says nothing about
        // the device's reply, which arrives later through the notify listener.
        if (!clipChannelReady) setupClipChannel()
        return try {
            uteBleClient.uteBleConnection.sendDataToClipDevice(cmd)
            true
        } catch (e: Exception) {
            TicLogger.e("TicWatchAdapter sendClipCommand failed", throwable = e)
            false
        }
    }

    /**
     * Closes and forgets the stream and clears isDownloading before looking for a device, so the
     * state is reset even when no event can be sent. downloadFilePath and downloadSessionId keep
     * their values until the next download.
     */
    private fun finishDownload(success: Boolean, error: String?) {
        try { downloadOutputStream?.close() } catch (_: Exception) {}
        downloadOutputStream = null
        isDownloading = false
        val device = connectedDevices.values.firstOrNull() ?: return
        val sessionId = downloadSessionId.toString()
        val path = downloadFilePath ?: ""
        handler.post {
            if (success) {
                eventListener?.onFileDownloadCompleted(device, sessionId, path)
            } else {
                eventListener?.onError(device, TicDeviceError(ErrorCode.COMMAND_FAILED, error ?: "Download failed"))
            }
        }
    }

    /**
     * The MAC address serves as both device id and address, and a missing name becomes "Unknown
     * Watch". Every caller in this class passes a scan result that was already checked to have a
     * device.
     */
    fun createDevice(uteDevice: UteScanDevice): TicWatchDeviceImpl =
        TicWatchDeviceImpl(
            context, this, uteDevice.device!!.address, uteDevice.device!!.name ?: "Unknown Watch", uteDevice.device!!.address
        )

    // ========== 服务器绑定 ==========

    fun bindDeviceWithServer(device: TicWatchDeviceImpl, sn: String, name: String, deviceMac: String) {
        // Sends the serial, name, MAC address and whole-hour time zone to the server. The answer
        // is reported through onBindWithServerCompleted on the main thread.
        TicLogger.d("⌚ bindDeviceWithServer: sn=$sn, name=$name, mac=$deviceMac")

        val timezone = TimeZone.getDefault()
        val offsetMillis = timezone.getOffset(System.currentTimeMillis())
        // Only whole hours are kept, truncated toward zero: +5:30 gives 5 and -3:30 gives -3.
        val timeIndex = offsetMillis / 3600000

        val params = mapOf(
            "sn" to sn,
            "name" to name,
            "timeIndex" to timeIndex,
            "type" to "watch",
            "deviceMac" to deviceMac
        )

        TicDeviceApi.bindDevice(TicDeviceSDK.getAuthToken(), params) { success, data, error ->
            if (success) {
                TicLogger.d("⌚ bindDeviceWithServer: 服务器绑定成功, data=$data")
                handler.post {
                    @Suppress("UNCHECKED_CAST")
                    eventListener?.onBindWithServerCompleted(device, true, null, data as Map<String, Any>?)
                }
            } else {
                TicLogger.e("⌚ bindDeviceWithServer: 服务器绑定失败 $error")
                handler.post {
                    eventListener?.onBindWithServerCompleted(device, false, error, null)
                }
            }
        }
    }

    // ========== 服务器解绑 ==========

    fun unbindDeviceWithServer(device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean) {
        // Starts the unbind chain by querying BT3 state. The two Ref holders let the callback
        // record the paired flag and the address for the later steps. If the watch is not ready,
        // checkReady sends the error to that callback's onError.
        TicLogger.d("⌚ unbindDeviceWithServer: sn=$sn, clearHistory=$clearHistory")
        TicLogger.d("⌚ unbindDeviceWithServer: 先查询 BT3 状态")

        val bt3Paired = kotlin.jvm.internal.Ref.BooleanRef()
        val bt3Addr = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "" }
        queryDeviceBt3State(UnbindBt3StateCallback(bt3Paired, bt3Addr, this, device, sn, clearHistory))
    }

    /** 执行 resetFactory 后再完整断开（BT3 + BLE） */
    internal fun doResetAndDisconnect(
        device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean,
        bt3Paired: Boolean, bt3Addr: String
    ) {
        // The reset outcome does not matter, since both branches go on to disconnect and the
        // server unbind.
        TicLogger.d("⌚ unbindDeviceWithServer: 执行 resetFactory")
        resetFactory(0, object : ResultCallback {
            override fun onSuccess() {
                TicLogger.d("⌚ unbindDeviceWithServer: resetFactory 成功")
                doDisconnectAndServerUnbind(device, sn, clearHistory, bt3Paired, bt3Addr)
            }
            override fun onError(error: TicDeviceError) {
                TicLogger.e("⌚ unbindDeviceWithServer: resetFactory 失败 ${error.message}, 仍继续")
                doDisconnectAndServerUnbind(device, sn, clearHistory, bt3Paired, bt3Addr)
            }
        })
    }

    /** 完整断开 BT3（如果已配对）+ BLE，然后调用服务器解绑 */
    private fun doDisconnectAndServerUnbind(
        device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean,
        bt3Paired: Boolean, bt3Addr: String
    ) {
        // BT3 is removed first only when it was paired and its address is known. BLE is
        // disconnected after that, and the server is called last.
        if (bt3Paired && bt3Addr.isNotEmpty()) {
            TicLogger.d("⌚ unbindDeviceWithServer: BT3 已配对, 执行完整 BT3 解绑")
            fullDisconnectBt3ForUnbind(bt3Addr) {
                // BT3 断开完成 → 最后断开 BLE → 调用服务器解绑
                disconnect(device)
                callServerUnbind(device, sn, clearHistory)
            }
        } else {
            TicLogger.d("⌚ unbindDeviceWithServer: 无 BT3, 直接断开 BLE")
            disconnect(device)
            callServerUnbind(device, sn, clearHistory)
        }
    }

    /**
     * (unbindDeviceWithServer 专用) 完整断开 BT3：SDK 关闭 + removeBond + 5 秒超时兜底
     * 断开完成后回调 onDone（只回调一次）。
     */
    @SuppressLint("MissingPermission")
    private fun fullDisconnectBt3ForUnbind(bt3Address: String, onDone: () -> Unit) {
        // The AtomicBoolean makes finish run its body only once. The proxy listener, the 5 s
        // fallback and the early returns may each call it, but onDone is posted a single time.
        val completed = AtomicBoolean(false)
        val finish = Runnable {
            if (completed.compareAndSet(false, true)) {
                handler.post { onDone() }
            }
        }

        // 1. 关闭 SDK BT3
        try {
            uteBleClient.uteBleConnection.openDeviceBt3(false)
            TicLogger.d("⌚ fullDisconnectBt3: openDeviceBt3(false) done")
        } catch (e: Exception) {
            TicLogger.e("⌚ fullDisconnectBt3: openDeviceBt3 failed: ${e.message}")
        }

        // 2. removeBond via HEADSET profile
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            TicLogger.e("⌚ fullDisconnectBt3: BluetoothAdapter unavailable")
            finish.run()
            return
        }

        // The bonded list is matched by exact address, and a target that is not bonded finishes at
        // once.
        val targetDevice = adapter.bondedDevices?.find { it.address == bt3Address }
        if (targetDevice == null) {
            TicLogger.d("⌚ fullDisconnectBt3: device not bonded, skip removeBond")
            finish.run()
            return
        }

        // HEADSET profile proxy 连接后再移除配对
        adapter.getProfileProxy(context, FullDisconnectBt3Listener(targetDevice, this, finish), BluetoothProfile.HEADSET)

        // 5 秒后兜底：无论 proxy 是否回调都再执行一次 removeBond 并完成
        handler.postDelayed({
            // This fallback always runs after 5 s, even if the proxy path already finished.
            // removeBond is then skipped for a device that is no longer bonded, and the second
            // finish call does nothing.
            removeBondAndFinish(targetDevice, finish)
        }, 5000)
    }

    /** 通过反射调用 removeBond，500ms 后回调 onDone */
    @SuppressLint("MissingPermission")
    internal fun removeBondAndFinish(device: BluetoothDevice, onDone: Runnable) {
        // removeBond is a hidden platform method reached through reflection. Any failure is
        // logged, and onDone still runs 500 ms later.
        try {
            if (device.bondState != BluetoothDevice.BOND_NONE) {
                val removeBondMethod = device.javaClass.getMethod("removeBond")
                removeBondMethod.isAccessible = true
                val result = removeBondMethod.invoke(device) as? Boolean
                TicLogger.d("⌚ fullDisconnectBt3: removeBond result=$result")
            } else {
                TicLogger.d("⌚ fullDisconnectBt3: already unbonded")
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ fullDisconnectBt3: removeBond failed: ${e.message}")
        }
        handler.postDelayed({ onDone.run() }, 500)
    }

    /** 调用服务器解绑接口 */
    private fun callServerUnbind(device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean) {
        // The result goes to onUnbindWithServerCompleted on the main thread, and a failure carries
        // the server's message.
        TicLogger.d("⌚ unbindDeviceWithServer: 调用服务器解绑接口")
        TicDeviceApi.unbindDevice(TicDeviceSDK.getAuthToken(), sn, clearHistory) { success, msg ->
            if (success) {
                TicLogger.d("⌚ unbindDeviceWithServer: 服务器解绑成功")
                handler.post { eventListener?.onUnbindWithServerCompleted(device, true, null) }
            } else {
                TicLogger.e("⌚ unbindDeviceWithServer: 服务器解绑失败 $msg")
                handler.post { eventListener?.onUnbindWithServerCompleted(device, false, "服务器解绑失败: $msg") }
            }
        }
    }

    // ========== 设备使用信息上报 ==========

    fun submitDeviceUseInfo(sn: String, appVersion: String, deviceType: String?, callback: ResultCallback) {
        TicLogger.d("⌚ submitDeviceUseInfo: sn=$sn, appVersion=$appVersion, deviceType=$deviceType")
        // Needs neither init nor a connection. The answer is posted to the main thread, with a
        // default message when the server gives none.
        TicDeviceApi.submitDeviceUseInfo(TicDeviceSDK.getAuthToken(), sn, appVersion, deviceType) { success, msg ->
            if (success) {
                handler.post { callback.onSuccess() }
            } else {
                handler.post { callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, msg ?: "上报失败")) }
            }
        }
    }

    // ========== 表盘参数 ==========

    fun getWatchFaceParams(callback: WatchFaceParamsCallback) {
        // Only initialization is checked here, and every outcome after it is posted to the main
        // thread.
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return
        }

        try {
            val response = uteBleClient.uteBleConnection.watchFaceParams
            if (response.isSuccess && response.getData() != null) {
                // SDK 的表盘参数对象先转成 JSON 再逐项读取
                val json = JSONObject(gson.toJson(response.getData()))
                // Each field is read by key from the Gson-serialized SDK object, with a default of
                // 0, an empty string or false. A key missing from the SDK object therefore yields
                // its default instead of an error.
                val watchFaceParams = WatchFaceParams(
                    json.optInt("width", 0),
                    json.optInt("height", 0),
                    json.optInt("screenType", 0),
                    json.optInt("maxFileSize", 0),
                    json.optInt("watchFaceCount", 0),
                    json.optInt("maxCountOnline", 0),
                    json.optInt("maxCountOffline", 0),
                    json.optInt("screenCorner", 0),
                    json.optString("maxWatchFaceVersion", ""),
                    json.optString("earlyWatchFaceVersion", ""),
                    json.optBoolean("isSupportSort", false),
                    json.optInt("supportFileType", 0),
                    json.optInt("watchFaceExtinguishCount", 0)
                )
                handler.post { callback.onParams(watchFaceParams) }
            } else {
                handler.post {
                    callback.onError(
                        TicDeviceError(
                            ErrorCode.COMMAND_FAILED,
                            "getWatchFaceParams failed: code=${response.errorCode}"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ getWatchFaceParams exception: ${e.message}")
            handler.post {
                callback.onError(
                    TicDeviceError(ErrorCode.COMMAND_FAILED, e.message ?: "Unknown error")
                )
            }
        }
    }

    // ========== Phone 状态监听 ==========

    fun ensurePhoneStateListener(callback: ResultCallback) {
        // Only logs and posts success; no permission is requested and no listener is installed
        // here.
        TicLogger.d("⌚ ensurePhoneStateListener: requesting phone permissions")
        handler.post { callback.onSuccess() }
    }
    fun getRecordState(): RecordState = recordState

    /**
     * The id is read the next time the watch reports paired state 1. Changing it afterwards does
     * not resend the account.
     */
    fun setUserId(userId: String) {
        this.userId = userId
    }

    /**
     * While this is true, paired-state-1 notifications are ignored, and the next connect resets it
     * to false.
     */
    fun setPairingDeferred(deferred: Boolean) {
        isPairingDeferred = deferred
    }
}
