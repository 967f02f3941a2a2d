/*
 * Controls one BLE recording card through CardBleManager: scanning, handshake-based connection,
 * recording control, paged file lists, chunked download and live auto-sync, Wi-Fi hotspot setup,
 * firmware OTA, server binding and multipart upload to object storage. Calls send a command and
 * return at once. Replies arrive through listeners registered once in init, which re-post them to
 * a main-looper handler, so most fields are touched on that thread. Each multi-step flow keeps its
 * progress in plain fields plus a timeout Runnable, and cleanupAllState resets recording,
 * file-list, download and auto-sync state on connect and disconnect. Results reach the app through
 * TicCardEventListener or per-call callbacks, mostly for the first connectedDevices entry.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.cardBle.CardBleProtocol
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordSource
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiHotspotCredentials
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.network.TicOtaApi
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Its init registers the persistent reply listeners on its own CardBleManager, so replies are
 * routed here from construction on. The context supplies the preferences store, the files
 * directory for downloads and the connectivity service.
 */
class TicCardAdapter(private val context: Context) {


    companion object {
        private const val DOWNLOAD_CHUNK_SIZE = 1600
        internal const val FIXED_TOKEN = "1234567890000000"
        /**
         * Audio bytes per second for cards that isNewCard rejects, used for duration and file-size
         * estimates; at this rate a 40000-byte file counts as 5 seconds.
         */
        private const val LEGACY_BYTES_PER_SECOND = 8000
        private const val LIGHT_STATUS_MAX_RETRY = 3
        private const val LIGHT_STATUS_RETRY_DELAY_MS = 1200L
        /**
         * Audio bytes per second for new cards, so 40000 bytes count as 10 seconds. It is also the
         * one-second margin subtracted in autoSyncFile's stream-only offset.
         */
        private const val NEW_CARD_BYTES_PER_SECOND = 4000
        private const val TAG = "TicCardAdapter"
        /**
         * Resend limit for the open-Wi-Fi command in connectWifiHotspotTimeoutRunnable: the first
         * send plus five retries gives six attempts before the credentials are returned anyway.
         */
        private const val WIFI_HOTSPOT_MAX_RETRY = 5
        /**
         * Per-attempt wait for the cmd 10 reply on new cards; getWifiHotspotTimeoutMs picks the
         * old-card wait below otherwise.
         */
        private const val WIFI_HOTSPOT_TIMEOUT_NEW_CARD_MS = 15000L
        private const val WIFI_HOTSPOT_TIMEOUT_OLD_CARD_MS = 5000L

        // New cards are one specific serial, or serials starting with "C" that contain "YCY".
        fun isNewCard(sn: String?): Boolean {
            // A null or empty serial counts as an old card, so the legacy rate and the avo
            // extension apply until a serial is known.
            if (sn.isNullOrEmpty()) return false
            if (sn == "S02509YCY1RY0047") return true
            // For example, a serial "C123YCY9" is new, while "S123YCY9" and "C1234567" are not.
            return sn.startsWith("C") && sn.contains("YCY")
        }
        // 每个 OTA 数据包携带的固件字节数
        private const val MAX_MTU_PAYLOAD = 84
        private const val NETWORK_MONITOR_TIMEOUT_MS = 30_000L  // 30秒等网络超时
    }

    /**
     * Auto-sync state: the card streams a recording in chunks of up to 1600 bytes, and these
     * fields track the chunk being filled, its target file and the overall position.
     * cleanupAutoSyncState resets all of them, and a session id of 0 means no auto-sync is
     * running.
     */
    private var autoSyncChunkReceivedBytes = 0
    private var autoSyncChunkStart = 0
    private var autoSyncFile: RandomAccessFile? = null
    private var autoSyncFilePath: String? = null
    private var autoSyncFinishAfterStop = false
    /**
     * Token taken from the clock when a sync starts. requestNextAutoSyncChunk ignores calls that
     * carry any other value, so requests scheduled for an earlier sync stop once a new one begins.
     */
    private var autoSyncInstanceId = 0L
    /**
     * Set by startRecord and stopAutoSync. While true, requestNextAutoSyncChunk sends no further
     * chunk requests.
     */
    private var autoSyncInterrupted = false
    private var autoSyncOffset: Int = 0
    private var autoSyncSessionId = 0
    /**
     * When true, chunk data goes to onAutoSyncStreamData instead of the local file.
     */
    private var autoSyncStreamOnly: Boolean = false
    /**
     * Total bytes to sync. It stays null while the recording is still growing, and
     * onAutoSyncRecordStopped sets it when a sync is meant to finish after the stop.
     */
    private var autoSyncTotalSize: Int? = null
    /**
     * Pending connectWifiHotspot request: the listener, the serial-derived credentials and the
     * resend count. The timeout Runnable and onOpenWifiResponse both read and update them.
     */
    private var connectWifiHotspotListener: ConnectWifiHotspotListener? = null
    private var connectWifiHotspotPassword: String? = null
    private var connectWifiHotspotRetryCount = 0
    private var connectWifiHotspotSsid: String? = null
    /**
     * Scene and session id of the recording the card reports as running; 0 means none is known.
     * The session id is also the recording's start time in seconds and is mirrored in preferences
     * under current_session_id.
     */
    private var currentRecordScene: Int = 0
    private var currentSessionId: Int = 0
    /**
     * Manual download state. A null downloadFileId means no download runs; chunks are requested
     * one at a time from downloadOffset and written to downloadFile in order.
     */
    private var downloadChunkStart = 0
    private var downloadChunkReceivedBytes = 0
    private var downloadFile: RandomAccessFile? = null
    private var downloadFileId: String? = null
    private var downloadFilePath: String? = null
    private var downloadFileSize: Int = 0
    private var downloadOffset: Int = 0
    private var downloadSessionId = 0

    /**
     * Receives every event. It is set through setEventListener so that bleManager gets the same
     * listener.
     */
    internal var eventListener: TicCardEventListener? = null

    /**
     * One-shot hooks that finishFileList hands the next completed list to, instead of raising
     * onFileListReceived; formatStorage and onFileDeleteConfirmed set them.
     */
    private var fileListForDeleteVerifyCallback: ((List<TicFile>) -> Unit)? = null
    private var fileListForFormatCallback: ((List<TicFile>) -> Unit)? = null
    /**
     * Incremented for each file-list request and sent as its uid, so every page request carries a
     * new value.
     */
    private var fileListSeq = 0
    /**
     * Total file count reported by the first page of the current listing; 0 means it is not yet
     * known.
     */
    private var fileListTotal: Int = 0
    /**
     * True while the last device status (cmd 3) reported the recording state;
     * requestLightStatusWithRetry only runs while it is set.
     */
    private var isRecordingByStatus: Boolean = false
    /**
     * Blocks a second startRecord until a cmd 20 or cmd 24 reply, the charging check or the
     * 15-second timeout clears it.
     */
    private var isStartingRecord = false
    /**
     * Latest general-setting reply, reused by setMicGain so a gain change needs no extra query.
     */
    private var lastGeneralSetting: CardBleParser.GeneralSettingResponse? = null
    /**
     * Time at which lastPausedFileSize was reported. Together the two form the baseline for
     * getEstimatedFileSize, and both are persisted so they survive a restart.
     */
    private var lastKnownFileSizeTime: Long = 0L

    // OTA 流程中缓存的检查结果（checkOtaUpdate 写入，startOta / startOtaFromCheckResult 读取）
    @Volatile
    var lastOtaUpdateInfo: OtaUpdateInfo? = null
        private set

    /**
     * Size the card reported in its last pause or resume reply; null until one arrives or is
     * restored from preferences.
     */
    private var lastPausedFileSize: Int? = null
    /**
     * Counts light-status resends; requestLightStatusWithRetry stops resending once it reaches 3.
     */
    private var lightStatusRetryCount = 0
    private var lightStatusRetryRunnable: Runnable? = null
    /**
     * Non-null while startNetworkMonitor has a registered callback, which also keeps a second one
     * from being registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written by cancelOta on the caller's thread and polled by the OTA worker thread.
     */
    @Volatile private var otaAborted = false

    /**
     * Wall-clock start of the current pause, 0 when not paused; persisted as pause_start_time.
     */
    private var pauseStartTime: Long = 0L
    /**
     * Continuation of bindDeviceWithServer. onHandshakeResponse invokes it with true, or its
     * 30-second timer with false, whichever comes first; it clears itself, so it runs once.
     */
    private var pendingBindWithServerCallback: ((Boolean) -> Unit)? = null
    /**
     * Caller of connect waiting for the handshake; onHandshakeResponse reports success to it and
     * then clears it.
     */
    private var pendingConnectCallback: com.torsazo.ticdevice.callback.CardConnectionCallback? = null
    /**
     * Delayed request for the next file-list page; cancelled when a new listing starts or the
     * state is cleaned up.
     */
    private var pendingFileListRunnable: Runnable? = null
    /**
     * Set by startRecord so that the next general-setting reply triggers the record-start command
     * instead of a gain report.
     */
    private var pendingGeneralSettingForRecord = false
    /**
     * True while a light-status query waits for its reply or its 1200 ms retry, so only one query
     * is outstanding at a time.
     */
    private var pendingLightStatusQuery = false
    private var pendingMicGainQuery = false
    /**
     * Gain value waiting for a fresh general-setting reply; used when setMicGain has no cached
     * settings.
     */
    private var pendingMicGainSet: Int? = null
    private var startRecordTimeoutRunnable: Runnable? = null

    val deviceType: DeviceType = DeviceType.CARD

    fun isReady(): Boolean = true

    /**
     * Main-looper handler. BLE replies, timeouts and listener events are routed through it, which
     * serializes access to most fields here.
     */
    internal val handler = Handler(Looper.getMainLooper())

    internal val bleManager = CardBleManager(context)

    /**
     * Scan results keyed by MAC address; cleared at the start of each scan.
     */
    private val scannedDevices = ConcurrentHashMap<String, BluetoothDevice>()

    /**
     * Last known advertisement fields per address, so a packet that lacks the serial, version or
     * bound flag still yields a complete device.
     */
    private val scannedAdvSnapshots = ConcurrentHashMap<String, AdvSnapshot>()

    /**
     * Time of the last report for each address, used by the 3-second throttle in startScan.
     */
    private val lastReportTime = ConcurrentHashMap<String, Long>()
    private val SCAN_DEDUP_THROTTLE_MS = 3000L
    /**
     * Devices that completed connection, keyed by MAC address; most operations act on the first
     * entry.
     */
    internal val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()

    /**
     * Pages of the current listing gathered so far, deduplicated by session id. finishFileList
     * turns them into lastFileList and then clears them.
     */
    private var fileListCache: MutableList<CardBleParser.FileInfo> = ArrayList()
    /**
     * Last completed listing. downloadFile looks files up here, so a download needs a completed
     * getFileList first.
     */
    internal var lastFileList: List<TicFile> = emptyList()
    // 用于进度日志去重
    private var downloadLastLoggedPercent: Int = -10 // 让首次 +X% 必然触发
    /**
     * Bytes of the chunk currently being downloaded, placed by packet offset; requestNextChunk
     * sizes it for each chunk.
     */
    private var downloadChunkBuffer = ByteArray(0)

    /**
     * Fires 30 seconds after a chunk request that got no end packet. requestNextChunk re-arms it
     * for every chunk, so the limit applies per chunk, not per file. It drops the download and
     * reports OPERATION_TIMEOUT.
     */
    private val downloadTimeoutRunnable = Runnable {
        val fileId = downloadFileId ?: return@Runnable
        TicLogger.e("❌ downloadFile 分块传输超时 30s, fileId=$fileId offset=$downloadOffset")
        val device = connectedDevices.values.firstOrNull()
        cleanupDownloadState()
        handler.post {
            eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "Download chunk timeout (30s)"))
        }
    }

    // Re-sends the open-wifi command until cmd10 arrives; once retries run out the credentials are still returned.
    private val connectWifiHotspotTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            // A null listener means the request already finished through onOpenWifiResponse.
            val listener = connectWifiHotspotListener ?: return
            val ssid = connectWifiHotspotSsid ?: ""
            val pwd = connectWifiHotspotPassword ?: ""
            // The counter is shared with the failure path of onOpenWifiResponse, so timeouts and
            // failure replies together allow five resends.
            if (connectWifiHotspotRetryCount < WIFI_HOTSPOT_MAX_RETRY) {
                connectWifiHotspotRetryCount++
                val timeoutMs = getWifiHotspotTimeoutMs()
                TicLogger.d("📡 connectWifiHotspot: 超时未收到 cmd10，第 $connectWifiHotspotRetryCount/5 次重试 (timeout=${timeoutMs}ms)")
                // The next timeout is armed before the resend, so a reply that arrives at once can
                // still cancel it.
                handler.postDelayed(this, timeoutMs)
                bleManager.sendOpenWifi()
                return
            }
            // Retries are exhausted. State is cleared first, so a late cmd 10 reply takes the
            // plain branch of onOpenWifiResponse; then the serial-derived credentials are reported
            // as success.
            connectWifiHotspotListener = null
            connectWifiHotspotSsid = null
            connectWifiHotspotPassword = null
            connectWifiHotspotRetryCount = 0
            val device = connectedDevices.values.firstOrNull()
            if (device != null && device.isConnected) {
                TicLogger.d("📡 connectWifiHotspot: 重试耗尽仍未收到 cmd10，BLE 仍显示已连接（新卡断线常滞后），仍返回凭据")
            } else {
                TicLogger.d("📡 connectWifiHotspot: 重试耗尽仍未收到 cmd10，BLE 已断，返回凭据")
            }
            handler.post {
                listener.onSuccess(WifiHotspotCredentials(ssid, pwd))
            }
        }
    }

    @get:JvmName("prefsLazy")
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("tic_device_sdk", Context.MODE_PRIVATE)
    }

    private fun getPrefs(): SharedPreferences = prefs

    /**
     * Lengths in milliseconds of the pauses in the current recording, stored comma-separated under
     * paused_durations.
     */
    private var pausedDurations: MutableList<Long> = ArrayList()
    private var autoSyncChunkBuffer = ByteArray(0)

    /**
     * Auto-sync counterpart of the download timeout: 30 seconds per chunk, after which it ends the
     * sync and reports OPERATION_TIMEOUT with the session id.
     */
    private val autoSyncTimeoutRunnable = Runnable {
        if (autoSyncSessionId == 0) return@Runnable
        TicLogger.e("❌ autoSyncFile 分块传输超时 30s, session=$autoSyncSessionId offset=$autoSyncOffset")
        val device = connectedDevices.values.firstOrNull()
        val sessionId = autoSyncSessionId
        cleanupAutoSyncState()
        handler.post {
            eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "AutoSync chunk timeout (30s) session=$sessionId"))
        }
    }

    /**
     * Runs before the properties declared below it are initialized. registerPersistentListeners
     * only stores lambdas, and those read such properties later, when replies arrive.
     */
    init {
        registerPersistentListeners()
    }

    /**
     * Wait for a cmd 50 or 52 reply on each OTA start attempt. With the retry count below this
     * gives up to four attempts, about 12 seconds in all.
     */
    private val OTA_START_RETRY_INTERVAL_MS = 3000L

    /** OTA start 最多重试次数 */
    private val OTA_START_MAX_RETRIES = 3
    /**
     * pendingOssUploads holds uploads queued by queueWifiUpload until processPendingWifiUploads;
     * waitingOssUploads holds those deferred until the network validates.
     */
    private val pendingOssUploads: MutableList<PendingOssUpload> = ArrayList()
    private val waitingOssUploads: MutableList<PendingOssUpload> = ArrayList()

    /**
     * Fires NETWORK_MONITOR_TIMEOUT_MS after monitoring starts and uploads the waiting files
     * whether or not the network has recovered.
     */
    private val networkTimeoutRunnable = Runnable {
        TicLogger.w("Card networkMonitor: 超时, 强制尝试上传")
        flushWaitingUploads()
        stopNetworkMonitor()
    }

    /**
     * Chooses the per-attempt cmd 10 wait, 15000 ms for a new card and 5000 ms otherwise, judged
     * from the serial of the first connected device.
     */
    private fun getWifiHotspotTimeoutMs(): Long =
        if (isCurrentDeviceNewCard()) WIFI_HOTSPOT_TIMEOUT_NEW_CARD_MS else WIFI_HOTSPOT_TIMEOUT_OLD_CARD_MS

    private fun isCurrentDeviceNewCard(): Boolean =
        isNewCard(connectedDevices.values.firstOrNull()?.serialNumber)

    /**
     * Audio rate behind every size and duration estimate. It depends on the first connected
     * device's serial, so the legacy rate applies before a serial is known.
     */
    private fun getCurrentBytesPerSecond(): Int =
        if (isCurrentDeviceNewCard()) NEW_CARD_BYTES_PER_SECOND else LEGACY_BYTES_PER_SECOND

    /**
     * Local file extension, opus for new cards and avo otherwise; download and auto-sync file
     * names use it.
     */
    private fun getCurrentFileExtension(): String =
        if (isCurrentDeviceNewCard()) "opus" else "avo"

    /**
     * Also hands the listener to bleManager, so both report to the same object.
     */
    fun setEventListener(listener: TicCardEventListener?) {
        eventListener = listener
        bleManager.setEventListener(listener)
    }

    fun isBluetoothEnabled(): Boolean = bleManager.isBluetoothEnabled()

    /**
     * Reports BLUETOOTH_DISABLED and returns without scanning when Bluetooth is off. Otherwise it
     * clears earlier results and reports each result, subject to a per-address throttle, as a
     * freshly built device.
     */
    fun startScan() {
        if (!isBluetoothEnabled()) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth disabled"))
            }
            return
        }

        scannedDevices.clear()
        scannedAdvSnapshots.clear()
        TicLogger.d("🔍 开始扫描 Card 设备...")

        bleManager.startScan(object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
                val bluetoothDevice = result.device
                val address = bluetoothDevice.address

                // A first sighting is reported at once, and no report time is stored for it. The
                // next sighting therefore also passes (a stored time of 0 is long past), and only
                // later ones are held to one report per 3 seconds.
                val isFirstSeen = !scannedDevices.containsKey(address)
                scannedDevices[address] = bluetoothDevice

                // Devices already seen are reported again at most once every 3 seconds.
                if (!isFirstSeen) {
                    val now = System.currentTimeMillis()
                    val lastTime = lastReportTime[address] ?: 0L
                    if (now - lastTime < SCAN_DEDUP_THROTTLE_MS) {
                        return
                    }
                    lastReportTime[address] = now
                }

                // Advertisement fields missing from this packet fall back to the last known values.
                val freshSn = bleManager.parseCardSN(result)
                val freshVersion = bleManager.parseCardVersion(result)
                val freshIsBound = bleManager.parseCardIsBound(result)
                val cached = scannedAdvSnapshots[address]
                val snapshot = AdvSnapshot(
                    sn = freshSn ?: cached?.sn,
                    version = freshVersion ?: cached?.version,
                    isBound = freshIsBound ?: cached?.isBound
                )
                scannedAdvSnapshots[address] = snapshot

                // A new TicCardDeviceImpl is built for every reported result and carries the
                // signal strength of that packet.
                val device = createDevice(bluetoothDevice, snapshot.sn, snapshot.version, snapshot.isBound)
                device.rssi = result.rssi

                eventListener?.onDeviceDiscovered(device)
            }

            // Scan failures are only reported; no retry is attempted.
            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    eventListener?.onError(null, TicDeviceError(ErrorCode.SCAN_FAILED, "Scan failed: $errorCode"))
                }
            }
        })
    }

    fun stopScan() {
        bleManager.stopScan()
        TicLogger.d("⏹️ 停止扫描")
    }

    /**
     * Starts a connection that completes asynchronously. Success is reported only after the
     * handshake reply (onHandshakeResponse); failure comes through ConnectCallback or the
     * 15-second timeout. A second connect while one is pending fails the earlier callback first.
     */
    fun connect(device: TicCardDevice, callback: com.torsazo.ticdevice.callback.CardConnectionCallback) {
        if (!isBluetoothEnabled()) {
            callback.onError(TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth disabled"))
            return
        }

        if (pendingConnectCallback != null) {
            TicLogger.e("⚠️ connect: 覆盖旧的 pendingConnectCallback，先 fail 旧的")
            pendingConnectCallback?.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "Superseded by new connect call"))
        }
        // Clears recording, listing and transfer state left from an earlier card before talking to
        // the new one. This also clears pendingConnectCallback, which is set again below.
        cleanupAllState()

        TicLogger.d("🔗 连接 Card: ${device.deviceName}")

        // A device not built by this adapter is wrapped in a new TicCardDeviceImpl with the same
        // id, name and MAC.
        val bluetoothDevice = device as? TicCardDeviceImpl
            ?: TicCardDeviceImpl(context, this, device.deviceId, device.deviceName ?: "", device.macAddress ?: "")

        bleManager.setCurrentDevice(bluetoothDevice)

        // Mutable flag shared by the timeout Runnable and ConnectCallback, which receives both the
        // flag and the Runnable.
        val connectTimedOut = kotlin.jvm.internal.Ref.BooleanRef()
        // After 15 seconds the adapter state is cleared, the link is torn down and the caller gets
        // CONNECTION_TIMEOUT.
        val timeoutAction = Runnable {
            connectTimedOut.element = true
            TicLogger.e("⏰ 连接超时 15s，主动断开 BLE")

            cleanupAllState()

            bleManager.disconnect()
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "连接超时"))
        }
        handler.postDelayed(timeoutAction, 15_000L)

        // The caller hears of success once the handshake answers (onHandshakeResponse).
        pendingConnectCallback = callback

        // An empty MAC is passed when the device has none.
        bleManager.connect(device.macAddress ?: "", ConnectCallback(connectTimedOut, this, timeoutAction, bluetoothDevice, callback))
    }

    /**
     * 注册持久监听器，所有 BLE 指令的异步响应常开监听
     */
    private fun registerPersistentListeners() {
        // 录音开始
        bleManager.registerCommandListener(20) { response ->
            if (response is CardBleParser.RecordStartResponse) {
                // Each listener drops replies of an unexpected type and re-posts the rest to the
                // handler, so the on* handlers below run on the main looper.
                handler.post { onRecordStarted(response) }
            }
        }

        // 灯光状态
        bleManager.registerCommandListener(24) { response ->
            if (response is CardBleParser.RecordStartResponse) {
                // cmd 24 replies are parsed as RecordStartResponse, the same type as cmd 20, but
                // go to onLightStatusReceived.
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
                // cmd 11 reuses WifiStatusResponse; its status field carries the record/phone
                // mode.
                handler.post { onRecordModeReceived(response.status) }
            }
        }

        // 指令 28、29：响应只接收，不回调
        bleManager.registerCommandListener(28) { _ -> }
        // Commands 28 and 29 get no-op listeners, so their replies are taken in without effect.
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

    /**
     * Clears all per-card state before dropping the link, so the download, auto-sync and
     * start-record timeouts it cancels cannot fire later. The device is then forgotten by its MAC
     * address.
     */
    fun disconnect(device: TicCardDevice) {
        TicLogger.d("🔌 断开连接: ${device.deviceName}")
        cleanupAllState()

        bleManager.disconnect()
        connectedDevices.remove(device.macAddress)
    }

    /**
     * After 15 seconds this only clears isStartingRecord and raises no event, so a start that
     * never gets a reply just stops blocking later startRecord calls.
     */
    private fun scheduleStartRecordTimeout() {
        cancelStartRecordTimeout()
        startRecordTimeoutRunnable = Runnable {
            if (isStartingRecord) {
                TicLogger.w("⚠️ startRecord 超时(15s)，重置 isStartingRecord")
                isStartingRecord = false
            }
        }
        handler.postDelayed(startRecordTimeoutRunnable!!, 15000L)
    }

    private fun cancelStartRecordTimeout() {
        startRecordTimeoutRunnable?.let { handler.removeCallbacks(it) }
        startRecordTimeoutRunnable = null
    }
    /**
     * Resets recording, light-status, general-setting, file-list, download and auto-sync state.
     * Wi-Fi hotspot, OTA, server-bind and upload-queue state are left as they are. Called on
     * connect, on connect timeout and on disconnect.
     */
    internal fun cleanupAllState() {
        // 清理残留的 pending 连接回调
        pendingConnectCallback = null
        // 清理录音状态
        cancelStartRecordTimeout()
        isStartingRecord = false
        isRecordingByStatus = false
        // 清理主动查询灯光状态残留
        pendingLightStatusQuery = false
        lightStatusRetryCount = 0
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        lightStatusRetryRunnable = null
        // 清理 generalSetting 缓存和主动查询场景状态
        pendingGeneralSettingForRecord = false
        // 清理麦克风增益查询残留
        pendingMicGainQuery = false
        pendingMicGainSet = null
        lastGeneralSetting = null
        currentSessionId = 0
        currentRecordScene = 0
        // 清理文件列表防抖任务和缓存
        pendingFileListRunnable?.let { handler.removeCallbacks(it) }
        pendingFileListRunnable = null
        fileListCache.clear()
        fileListTotal = 0
        // 清理下载状态
        cleanupDownloadState()
        // 清理自动同步状态
        cleanupAutoSyncState()
    }

    // ========== 卡片相关方法 ==========

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean {
        // Reflects only the BLE link and does not require an entry in connectedDevices, so callers
        // that need a device check for one separately.
        if (!bleManager.isConnected) {
            return false
        }

        return true
    }

    /**
     * 绑定设备（发送握手）
     */
    fun bindDevice() {
        // Does nothing, without reporting an error, when disconnected or when no device is
        // recorded; the handshake reply is handled by onHandshakeResponse.
        if (isConnected()) {
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                TicLogger.d("📤 绑定设备: 发送握手...")
                bleManager.sendHandshake()
                return
            }
        }
    }


    /**
     * 开始录音
     */
    fun startRecord() {
        // Starts recording in steps. It marks any auto-sync as interrupted and asks the card to
        // stop file sync (cmd 29), then queries general settings 300 ms later.
        // onGeneralSettingReceived sends record-start with the card's current scene 100 ms after
        // that reply, and the card's cmd 20 or cmd 24 reply finally clears isStartingRecord.
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        // 防止重复调用
        if (isStartingRecord) {
            TicLogger.d("⚠️ startRecord: 正在启动录音中，忽略重复调用")
            return
        }
        isStartingRecord = true
        scheduleStartRecordTimeout()

        // 检查设备是否在充电中，无法录音
        val device = connectedDevices.values.firstOrNull()
        // A charging card is not asked to record. Instead the app gets a RECORDING event with
        // status 2 and source APP; the 15-second timeout stays scheduled but finds the flag
        // already cleared.
        if (device != null && device.isCharging) {
            isStartingRecord = false
            TicLogger.d("⚠️ startRecord: 设备充电中，无法录音")
            handler.post {
                eventListener?.onRecordStateChanged(
                    device,
                    RecordInfo(RecordState.RECORDING, 2, source = RecordSource.APP)
                )
            }
            return
        }

        // 先停蓝牙同步
        autoSyncInterrupted = true
        TicLogger.d("📤 startRecord: 先停蓝牙同步(cmd=29)")
        bleManager.stopSyncFile()

        // 延迟查询 generalSetting
        pendingGeneralSettingForRecord = true
        handler.postDelayed({
            TicLogger.d("📤 startRecord: 300ms后查 generalSetting(cmd=8)")
            bleManager.sendGeneralSetting(byteArrayOf(0x01))
        }, 300)
    }

    /**
     * 暂停录音
     */
    fun pauseRecord() {
        // Pauses the session learned from cmd 20 or cmd 24 (0 if none is known yet); the reply is
        // handled by onRecordPaused.
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        TicLogger.d("📤 pauseRecord currentSessionId=$currentSessionId")
        bleManager.sendRecordPause(currentSessionId)
    }

    /**
     * 恢复录音（暂停后恢复）
     */
    fun resumeRecord() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        // Resumes with the remembered session and scene; onRecordResumed handles the reply and
        // records how long the pause lasted.
        TicLogger.d("📤 resumeRecord currentSessionId=${currentSessionId} scene=${currentRecordScene}")
        bleManager.sendRecordResume(currentSessionId, currentRecordScene)
    }

    /**
     * 停止录音
     */
    fun stopRecord() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        // The reply goes to onRecordStopped, which also ends or finishes any auto-sync and
        // refreshes the file list.
        bleManager.sendRecordStop()
    }



    /**
     * 获取文件列表
     * @param fromFormatStorage 是否来自清空内存
     * @param fromDeleteVerify 是否来自删除验证（同步后删除文件）
     */
    fun getFileList(fromFormatStorage: Boolean = false, fromDeleteVerify: Boolean = false) {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        // A plain listing drops a pending format hook, so its list goes to the listener; only a
        // call made by formatStorage keeps that hook.
        if (!fromFormatStorage && !fromDeleteVerify && fileListForFormatCallback != null) {
            TicLogger.d("⚠️ getFileList: formatStorage 正在进行中，先清除 formatCallback")
            fileListForFormatCallback = null
        }
        // Likewise, any call not made for delete verification drops the verification hook.
        if (!fromDeleteVerify && fileListForDeleteVerifyCallback != null) {
            TicLogger.d("⚠️ getFileList: deleteVerify 正在进行中，先清除 deleteVerifyCallback")
            fileListForDeleteVerifyCallback = null
        }

        // 清空缓存
        pendingFileListRunnable?.let { handler.removeCallbacks(it) }
        pendingFileListRunnable = null
        fileListCache.clear()
        fileListTotal = 0
        // Starts the listing from scratch: paging state is discarded, and the new seq identifies
        // this request. Session id 0 asks for every file.
        fileListSeq++

        TicLogger.d("📤 getFileList(CMD=26) seq=$fileListSeq sessionId=0 (获取全部)")
        bleManager.sendGetFileList(fileListSeq, 0)
    }

    /**
     * 获取下载文件路径
     * 规则：{sanitizedSN}/{fileSN}.{ext}
     */
    fun getDownloadFilePath(fileId: String): String? {
        // fileId must be a numeric session id, otherwise the result is null. Example: serial
        // C123YCY9 and fileId 1700000000 give
        // files/ticdevice_downloads/card/C123YCY9/1700000000.opus; without a serial the MAC, then
        // "unknown", names the folder.
        val fileSN = fileId.toIntOrNull() ?: return null
        val device = connectedDevices.values.firstOrNull()
        val sanitizedSN = device?.serialNumber?.takeIf { it.isNotEmpty() }
            ?: device?.macAddress
            ?: "unknown"

        // 路径：ticdevice_downloads/card/{SN}/{fileSN}.{ext}
        val snDir = File(context.filesDir, "ticdevice_downloads/card/$sanitizedSN")

        return File(snDir, "$fileSN.${getCurrentFileExtension()}").absolutePath
    }


    /**
     * 下载文件
     * @param fileId 文件的sessionId
     * @param filePath 可选的输出路径
     */
    @Throws(IOException::class)
    fun downloadFile(fileId: String, filePath: String? = null) {
        // Downloads one recording chunk by chunk into a local file, resuming from the existing
        // file length, then uploads it to object storage. The file must be in lastFileList, which
        // supplies its size; each failure goes to onError with its own code.
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }

        val sessionId = fileId.toIntOrNull()
        if (sessionId == null) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid file ID"))
            }
            return
        }

        // 从缓存中查找文件信息
        val file = lastFileList.find { it.fileId == fileId }
        if (file == null) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.FILE_NOT_FOUND, "File not found in cache"))
            }
            return
        }

        // 中断旧下载，切换到新文件
        if (downloadFileId != null) {
            // Only one download runs at a time: a new request drops the old one without raising an
            // error event.
            TicLogger.d("📦 downloadFile: 中断旧下载 fileId=${downloadFileId}，切换到 fileId=${fileId}")
            cleanupDownloadState()
        }

        val fileSize = file.fileSize.toInt()
        // getDownloadFilePath cannot return null here, because fileId has already parsed as a
        // number.
        val path = filePath ?: getDownloadFilePath(fileId)!!
        File(path).parentFile?.let { if (!it.exists()) it.mkdirs() }

        // 断点续传：检查已下载大小
        val existingFile = File(path)
        // The resume point is the local file's current length; for example, 4800 bytes on disk of
        // a 12000-byte file restart the transfer at 4800.
        val resumeOffset = if (existingFile.exists()) existingFile.length().toInt() else 0

        // 如果已经下载完整，直接返回成功，上传OSS
        if (existingFile.exists() && resumeOffset >= fileSize) {
            // A file already as long as the listed size is not transferred again: completion is
            // reported and the upload starts directly.
            TicLogger.d("📦 文件已完整下载: $path")
            handler.post {
                // 通知下载完成
                if (device != null) {
                    eventListener?.onFileDownloadProgress(device, fileId, 1.0f)
                    eventListener?.onFileDownloadCompleted(device, fileId, path)
                }
            }
            // 上传OSS（使用真实文件路径）
            TicLogger.d("Card 文件已存在 → 静默上传OSS: fileId=$fileId, localPath=$path")
            uploadLocalFileToOss(path, fileId)
            return
        }


        // Opened read-write and positioned at the resume point, so chunk writes follow on in
        // order.
        val randomAccessFile = RandomAccessFile(path, "rw")
        randomAccessFile.seek(resumeOffset.toLong())

        downloadSessionId = sessionId
        downloadFileSize = fileSize
        downloadOffset = resumeOffset
        downloadChunkStart = downloadOffset
        downloadFile = randomAccessFile
        downloadFilePath = path
        downloadFileId = fileId
        downloadChunkBuffer = ByteArray(0)
        downloadLastLoggedPercent = -1

        val resumeFrom = resumeOffset
        TicLogger.d("📦 开始下载文件 session=$sessionId size=$fileSize resume=$resumeFrom")

        // The first progress event reflects the part already on disk; 4800 of 12000 gives 0.4.
        handler.post {
            eventListener?.onFileDownloadProgress(device, fileId, resumeFrom.toFloat() / fileSize)
        }

        // 开始第一个块
        requestNextChunk()
    }

    /**
     * Requests [downloadOffset, end), where end is at most 1600 bytes further and never past the
     * file size; offset 11200 of 12000 asks for 800 bytes. The chunk buffer is sized to match, the
     * empty end packet in onVoiceData calls back here, and the download finishes once the offset
     * reaches the size.
     */
    private fun requestNextChunk() {
        if (downloadFileId == null) { return }

        if (downloadOffset >= downloadFileSize) {
            finishDownload()
            return
        }

        val chunkSize = 1600 // 每块 1600 字节
        val start = downloadOffset
        val end = minOf(downloadOffset + chunkSize, downloadFileSize)
        downloadChunkStart = start
        downloadChunkBuffer = ByteArray(end - downloadChunkStart)
        downloadChunkReceivedBytes = 0

        val packet = CardBleProtocol.buildSyncFile(downloadSessionId, start, end, 0)
        // The timeout is re-armed for each chunk, so the 30-second limit applies per chunk.
        handler.removeCallbacks(downloadTimeoutRunnable)
        handler.postDelayed(downloadTimeoutRunnable, 30000)
        bleManager.sendCommand(packet)
    }

    // ── 下载完成 / 取消 ─────────────────────────────────────────────────

    private fun finishDownload() {
        // A final length that differs from the listed size deletes the file, so a later
        // downloadFile starts again from zero. A matching length reports completion and starts the
        // upload.
        downloadFile?.close()
        val path = downloadFilePath ?: return
        val fileId = downloadFileId ?: return
        val device = connectedDevices.values.firstOrNull()
        val file = File(path)
        val actualSize = file.length()
        if (actualSize.toInt() != downloadFileSize) {
            val expectedSize = downloadFileSize
            TicLogger.e("❌ 文件大小不匹配: actual=$actualSize expected=$expectedSize")
            file.delete()
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "File size mismatch: $actualSize != $expectedSize")
                )
            }
        } else {
            TicLogger.d("✅ 文件下载完成: $path size=$actualSize")
            handler.post {
                eventListener?.onFileDownloadProgress(device, fileId, 1.0f)
                if (device != null) {
                    eventListener?.onFileDownloadCompleted(device, fileId, path)
                }
            }
            TicLogger.d("Card BLE下载完成 → 静默上传OSS: fileId=$fileId, localPath=$path")
            uploadLocalFileToOss(path, fileId)
        }
        cleanupDownloadState()
    }

    /**
     * Reports FILE_TRANSFER_CANCELLED only when a download was active, and otherwise just clears
     * state. No stop command is sent to the card.
     */
    fun cancelDownload() {
        val fileId = downloadFileId
        if (fileId != null) {
            TicLogger.d("🛑 取消下载 fileId=$fileId")
            cleanupDownloadState()
            val device = connectedDevices.values.firstOrNull()
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.FILE_TRANSFER_CANCELLED, "Download cancelled: fileId=$fileId")
                )
            }
            return
        }
        cleanupDownloadState()
    }

    // ── 录音与传输互斥 ──────────────────────────────

    /** 录音开始：中断正在进行的下载和 autoSync */
    private fun stopTransfersForRecording() {
        // Called once the card confirms a recording; recording and transfers are kept exclusive
        // here, so both a manual download and an auto-sync are ended.
        if (downloadFileId != null) {
            TicLogger.d("🔄 录音开始，取消正在进行的文件下载")
            cancelDownload()
        }
        if (autoSyncSessionId != 0) {
            TicLogger.d("🔄 录音开始，停止正在进行的 autoSync")
            stopAutoSync()
        }
    }

    // ── 下载清理 ─────────────────────────────────────────────────────

    private fun cleanupDownloadState() {
        // Close errors are ignored so that cleanup still finishes. The partial file stays on disk
        // and becomes the resume point for the next downloadFile.
        handler.removeCallbacks(downloadTimeoutRunnable)
        try { downloadFile?.close() } catch (_: Exception) {}
        downloadSessionId = 0
        downloadFileSize = 0
        downloadOffset = 0
        downloadChunkBuffer = ByteArray(0)
        downloadChunkStart = 0
        downloadChunkReceivedBytes = 0
        downloadFile = null
        downloadFilePath = null
        downloadFileId = null
    }

    // ── 暂停 duration 持久化 ────────────────────────────────────────────

    private fun savePausedDurations() {
        // Stores the list as comma-separated milliseconds; [1500, 3000] becomes "1500,3000".
        val json = pausedDurations.joinToString(",")
        getPrefs().edit().putString("paused_durations", json).apply()
    }

    private fun loadPausedDurations() {
        // Rebuilds the list from preferences, skipping any entry that does not parse as a number.
        val str = getPrefs().getString("paused_durations", null)
        pausedDurations.clear()
        if (str.isNullOrEmpty()) {
            return
        }
        str.split(",").mapNotNull { it.toLongOrNull() }.forEach { pausedDurations.add(it) }
    }

    private fun clearPausedDurations() {
        // Forgets the pause baseline, both in memory and in all four preference keys. Called when
        // a new session starts and when a recording stops.
        pausedDurations.clear()
        getPrefs().edit().remove("paused_durations").remove("pause_start_time")
            .remove("last_paused_file_size").remove("last_known_file_size_time").apply()
        pauseStartTime = 0
        lastPausedFileSize = null
        lastKnownFileSizeTime = 0
    }

    // ── getEstimatedFileSize ───────────────────────────────────────────────

    /**
     * 估算设备端当前录音文件大小：
     *   · 已暂停时直接使用设备报告的大小
     *   · 有基准点时按基准点大小加经过时长折算
     *   · 否则按 sessionId（秒）到现在的时长折算
     */
    private fun getEstimatedFileSize(sessionId: Int): Int {
        // The first four statements restore the baseline from preferences when memory holds none,
        // as after a restart; -1 stands for no stored size.
        if (pausedDurations.isEmpty()) loadPausedDurations()
        if (pauseStartTime == 0L) { pauseStartTime = getPrefs().getLong("pause_start_time", 0L) }
        if (lastPausedFileSize == null) {
            val s = getPrefs().getInt("last_paused_file_size", -1)
            if (s >= 0) {
                lastPausedFileSize = s
            }
        }
        if (lastKnownFileSizeTime == 0L) {
            lastKnownFileSizeTime = getPrefs().getLong("last_known_file_size_time", 0L)
        }

        // Paused: the card's file is not growing, so the size from the pause reply is used as it
        // is.
        if (lastPausedFileSize != null && pauseStartTime > 0) {
          TicLogger.d("📊 getEstimatedFileSize: 录音已暂停，使用设备报告大小=${lastPausedFileSize}")
            return lastPausedFileSize!!
        }
        // ── 方案A：基准点估算 ──
        if (lastPausedFileSize != null && lastKnownFileSizeTime > 0) {
            // Baseline estimate, for example 40000 bytes reported 5000 ms ago on a new card:
            // safeDelta is 3000 ms, giving 40000 + 3 × 4000 = 52000.
            val delta = System.currentTimeMillis() - lastKnownFileSizeTime
            // 安全余量：扣除 2 秒
            val safeDelta = (delta - 2000).coerceAtLeast(0)
            val bps = getCurrentBytesPerSecond()
            val estimated = lastPausedFileSize!! + (safeDelta / 1000.0 * bps).toInt()
           TicLogger.d("📊 getEstimatedFileSize: 基准点估算 base=${lastPausedFileSize} delta=${delta}ms safeDelta=${safeDelta}ms bps=${bps} estimated=${estimated}B")
            return estimated
        }
        // sessionId 为录音开始时间（秒），同样扣除 2 秒安全余量
        val duration = System.currentTimeMillis() - sessionId.toLong() * 1000L
        val safeDuration = (duration - 2000).coerceAtLeast(0)
        val bps = getCurrentBytesPerSecond()
        val result = (safeDuration / 1000.0 * bps).toInt().coerceAtLeast(0)
       TicLogger.d("📊 getEstimatedFileSize: 全量估算 sessionId=${sessionId} duration=${duration}ms safeDuration=${safeDuration}ms bps=${bps} estimated=${result}B")
        return result
    }

    // ========== Card autoSync ========== //

    /**
     * 开启 autoSync：按 chunk 从设备同步录音文件
     */
    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int = 0, finishAfterStop: Boolean = false, streamOnly: Boolean = false) {
        // Syncs a recording from the card chunk by chunk, possibly while it is still being
        // recorded. Normal mode appends to a local file and resumes from its length; streamOnly
        // hands each chunk to onAutoSyncStreamData, starting near the live end. finishAfterStop
        // keeps syncing after the stop reply until the final size is reached.
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")
                )
            }
            return
        }
        // 中断旧 session
        if (autoSyncSessionId != 0) {
            // Only one sync runs at a time: the old one is stopped on the card and its state
            // cleared before the new file is opened.
            TicLogger.d("📦 autoSync: 中断旧 session=${autoSyncSessionId}，切换到 session=$sessionId")
            stopAutoSync()
        }

        val serial: String = device?.serialNumber?.takeIf { it.isNotEmpty() } ?: device?.macAddress ?: "unknown"
        val downloadDir = File(context.filesDir, "ticdevice_downloads/card/$serial")
        if (!downloadDir.exists()) downloadDir.mkdirs()
        val filePath = File(downloadDir, "$sessionId.${getCurrentFileExtension()}").absolutePath

        var resumeOffset = 0

        // streamOnly 模式：按估算大小计算 resumeOffset
        // normal 模式：断点续传，从本地临时文件长度开始
        if (streamOnly) {
            // Starts about one second behind the estimated live end, on a 1600-byte boundary. On a
            // new card, an estimate of 50000 gives 50000 − 4000 = 46000, rounded down to 28 × 1600
            // = 44800. An estimate of 0 leaves the offset at 0.
            val estimated = getEstimatedFileSize(sessionId)
            // 对估算值再额外减去 1 秒余量
            if (estimated > 0) {
                val safeOffset = (estimated - getCurrentBytesPerSecond()).coerceAtLeast(0)
                // 向下取整到 1600 的倍数，确保 resumeOffset ≤ safeOffset
                resumeOffset = (safeOffset / 1600) * 1600
                TicLogger.d("📦 autoSync: streamOnly estimatedFileSize=${estimated} -1s=${getCurrentBytesPerSecond()}B -> safeOffset=${safeOffset} -> resumeOffset=${resumeOffset}")
            }
        }
        // In streamOnly mode the local file is created, but its length is ignored and nothing is
        // written to it.
        val tmpFile = File(filePath)
        if (tmpFile.exists()) {
            if (!streamOnly) {
                resumeOffset = tmpFile.length().toInt()
            }
        } else {
            tmpFile.createNewFile()
        }

        val file = RandomAccessFile(filePath, "rw")
        file.seek(resumeOffset.toLong())

        // The current time serves as the instance token that every chunk request checks.
        val instanceId = System.currentTimeMillis()
        autoSyncInstanceId = instanceId
        autoSyncSessionId = sessionId
        autoSyncTotalSize = null              // null = 未知
        autoSyncOffset = resumeOffset
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = resumeOffset
        autoSyncFile = file
        autoSyncFilePath = filePath
        autoSyncInterrupted = false
        // streamOnly 模式强制禁用 finishAfterStop
        autoSyncFinishAfterStop = if (streamOnly) false else finishAfterStop
        autoSyncStreamOnly = streamOnly

        TicLogger.d("📦 autoSync 开始: session=$sessionId instance=$instanceId resume=$resumeOffset finishAfterStop=$finishAfterStop streamOnly=$streamOnly effectiveFinishAfterStop=$autoSyncFinishAfterStop")

        requestNextAutoSyncChunk(instanceId)
    }

    /**
     * Acts only while a sync runs: it sends the stop command, then discards local state without
     * raising an event. The partial local file stays on disk.
     */
    fun stopAutoSync() {
        if (autoSyncSessionId == 0) return
        TicLogger.d("🛑 autoSync 停止: session=$autoSyncSessionId")
        autoSyncInterrupted = true
        val stopCmd = CardBleProtocol.buildSyncFileStop()
        bleManager.sendCommand(stopCmd)
        // 清理资源
        cleanupAutoSyncState()
    }

    /**
     * Sends the next chunk request unless the sync was stopped, interrupted or replaced. With a
     * known total the chunk is cut at it, so offset 46400 and total 47000 ask for 600 bytes; with
     * an unknown total the request is always 1600 bytes.
     */
    private fun requestNextAutoSyncChunk(instanceId: Long) {
        if (autoSyncSessionId == 0 || autoSyncInterrupted) return
        if (autoSyncInstanceId != instanceId) {
            TicLogger.d("📦 autoSync: instance 已过期 current=${autoSyncInstanceId} expected=$instanceId, 停止")
            return
        }
        // autoSyncTotalSize 为 null 时表示总大小未知，不结束
        if (autoSyncTotalSize != null && autoSyncOffset >= autoSyncTotalSize!!) {
            finishAutoSync()
            return
        }
        // 当前chunk结束位置：优先用文件总大小截断，未知时按默认大小计算
        val chunkEnd = if (autoSyncTotalSize != null) minOf(autoSyncOffset + 1600, autoSyncTotalSize!!)
                            else autoSyncOffset + 1600
        autoSyncChunkStart = autoSyncOffset
        autoSyncChunkBuffer = ByteArray(chunkEnd - autoSyncChunkStart)
        autoSyncChunkReceivedBytes = 0
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        handler.postDelayed(autoSyncTimeoutRunnable, 30000L)
        val syncCmd = CardBleProtocol.buildSyncFile(autoSyncSessionId, autoSyncOffset, chunkEnd, 0)
        bleManager.sendCommand(syncCmd)
    }
    
    /**
     * Assembles one chunk from data packets placed by offset; the empty packet that ends a chunk
     * commits it and requests the next one. Unlike a manual download, a partly filled chunk is
     * accepted, and the offset advances only by the bytes counted.
     */
    private fun onAutoSyncVoiceData(packet: CardBleParser.VoiceDataPacket) {
        if (packet.isEmpty) {
            // 空包：块传输结束信号
            handler.removeCallbacks(autoSyncTimeoutRunnable)
            // When a new card answers a chunk with no data, the same chunk is requested again
            // after 100 ms from the unchanged offset.
            if (autoSyncChunkReceivedBytes == 0 && isCurrentDeviceNewCard()) {
                // 新卡本块未收到任何数据：100ms 后重新请求本块
                TicLogger.d("📦 autoSync: 新卡收到0字节，100ms后重试 offset=$autoSyncOffset")
                handler.postDelayed({ requestNextAutoSyncChunk(autoSyncInstanceId) }, 100)
                return
            }
            val actualBytes = autoSyncChunkReceivedBytes.coerceAtMost(autoSyncChunkBuffer.size)
            val chunkSize = actualBytes
            val chunkData = autoSyncChunkBuffer.copyOf(actualBytes)
            // Only normal mode writes to disk. Bytes go to the file's current position, which
            // follows the previous chunk.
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
            // The next offset uses the capped received count. For example, a chunk start of 8192
            // plus 4096 bytes gives 12288.
            autoSyncOffset = autoSyncChunkStart + chunkSize
            val device = connectedDevices.values.firstOrNull()
            val sessionId = autoSyncSessionId
            val offset = autoSyncOffset
            val total = autoSyncTotalSize
            val chunkBytes = chunkData
            val chunkStart = autoSyncChunkStart
            if (device != null) {
                // Stream data is delivered directly, since this already runs on the handler
                // thread. Progress is posted and carries the total, which is null while still
                // unknown.
                if (autoSyncStreamOnly) {
                    eventListener?.onAutoSyncStreamData(device, sessionId, chunkStart, chunkBytes)
                } else {
                    handler.post { eventListener?.onAutoSyncProgress(device, sessionId, offset, total) }
                }
            }
            requestNextAutoSyncChunk(autoSyncInstanceId)
        } else {
            // 非空包：按 packet.offset 写入 chunk buffer 相对位置
            val localOffset = packet.offset - autoSyncChunkStart
            // A packet that lies outside the current chunk window is dropped without being
            // counted.
            if (localOffset >= 0 && localOffset + packet.data.size <= autoSyncChunkBuffer.size) {
                System.arraycopy(packet.data, 0, autoSyncChunkBuffer, localOffset, packet.data.size)
                autoSyncChunkReceivedBytes += packet.data.size
            }
        }
    }

    /**
     * Closes the file, clears the sync state and reports the local path of the finished sync.
     */
    private fun finishAutoSync() {
        autoSyncFile?.close()
        val path = autoSyncFilePath ?: return
        val sessionId = autoSyncSessionId
        val device = connectedDevices.values.firstOrNull()
        TicLogger.d("✅ autoSync 完成: session=$sessionId path=$path")
        cleanupAutoSyncState()
        handler.post { device?.let { eventListener?.onAutoSyncCompleted(it, sessionId, path) } }
    }
    
    //==========================协议回调处理（内部方法）==========================

    private fun onAutoSyncRecordStopped(sessionId: Int, fileSize: Int) {
        // Ignores stop replies for other sessions. Without finishAfterStop the sync ends at once.
        // With it, the final size becomes the total, and the sync ends now if that size is already
        // reached or later, when a chunk reaches it.
        if (autoSyncSessionId != sessionId || autoSyncSessionId == 0) return
        TicLogger.d("📦 autoSync 录音停止: session=$sessionId fileSize=$fileSize finishAfterStop=$autoSyncFinishAfterStop")
        if (autoSyncFinishAfterStop) {
            // 等待 Buffer 数据读完后完成
            autoSyncTotalSize = fileSize
            if (autoSyncOffset >= fileSize) {
                finishAutoSync()
            }
            // 否则等待后续数据包读完 Buffer 数据
        } else {
            // 立即完成
            finishAutoSync()
        }
    }

    /**
     * A failed close is ignored. Resetting the session id to 0 makes onVoiceData and the timeout
     * stop treating packets as auto-sync.
     */
    private fun cleanupAutoSyncState() {
        handler.removeCallbacks(autoSyncTimeoutRunnable)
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
        // Only sends the delete. The card answers with cmd 30, which is logged, and cmd 31, which
        // onFileDeleteConfirmed checks against a fresh listing.
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")) }
            return
        }
        val recordId = fileId.toIntOrNull()
        if (recordId == null) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid file ID")) }
            return
        }

        bleManager.sendDeleteRecord(recordId)
    }

    fun syncTime() {
        // Skipped without an error when disconnected; the reply goes to onSyncTimeResponse.
        if (!isConnected()) return
        bleManager.sendSyncTime()
    }

    fun queryDeviceStatus() {
        if (!isConnected()) return

        bleManager.sendReadStatus()
    }

    /**
     * Answers from the version stored from the SSN reply or the advertisement, without sending any
     * BLE request.
     */
    fun queryVersion() {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post { eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")) }
            return
        }
        // 优先使用原始固件版本字节的格式化结果，为空时回退到 firmwareVersion
        handler.post {
            val d = connectedDevices.values.firstOrNull() ?: return@post
            val version = formatFirmwareVersion(d.rawFirmwareVersion).takeIf { it.isNotEmpty() } ?: d.firmwareVersion
            TicLogger.d("📋 queryVersion: $version (from SSN)")
            eventListener?.onVersionReceived(d, version)
        }
    }

    fun queryBattery() {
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
        // Blank SSIDs are rejected. The password is passed through unchecked, and the reply
        // arrives as cmd 14 in onConfigWifiResponse.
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

        // The reply takes the plain branch of onOpenWifiResponse unless a connectWifiHotspot
        // request is pending.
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
        // Example: serial ABCDEFGH1234 gives the SSID TicNote-1234 and the password EFGH1234.
        val ssid = "TicNote-${sn.takeLast(4)}"
        val password = sn.takeLast(8)

        // A new request replaces an unfinished one: the old timeout is cancelled, and the old
        // listener is never called.
        if (connectWifiHotspotListener != null) {
            handler.removeCallbacks(connectWifiHotspotTimeoutRunnable)
            TicLogger.d("⚠️ connectWifiHotspot: 覆盖上一次未完成的请求")
        }
        connectWifiHotspotListener = listener
        connectWifiHotspotSsid = ssid
        connectWifiHotspotPassword = password
        connectWifiHotspotRetryCount = 0

        // The timeout is armed before sending, so the timeout Runnable resends if cmd 10 does not
        // answer in time.
        val timeout = getWifiHotspotTimeoutMs()
        handler.postDelayed(connectWifiHotspotTimeoutRunnable, timeout)
        TicLogger.d("📤 connectWifiHotspot: 发送 cmd10，${timeout}ms 内无应答则重试（最多 5 次），重试耗尽仍返回 SN 推导凭据 (newCard=${isCurrentDeviceNewCard()})")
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

    /**
     * 设置 USB 模式（0=关闭，1=开启）。
     */
    fun setUsbMode(enabled: Boolean) {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let {
                    eventListener?.onError(it, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        // The reply produces an event only on failure (see onSetUsbModeResponse).
        bleManager.sendSetUsbMode(if (enabled) 1 else 0)
    }

    /**
     * 检查 OTA 更新（云端）。
     * 通过 eventListener.onOtaCheckResult() 返回结果。
     * 结果缓存在 [lastOtaUpdateInfo]，后续调用 [startOtaFromCheckResult] 可直接下载+更新。
     */
    fun checkOtaUpdate() {
        // Needs a recorded device, not a live link. It queries the server with the current
        // firmware string and card generation. On success the result, where null means no update,
        // replaces lastOtaUpdateInfo; on a network error the cache stays as it was.
        val impl = connectedDevices.values.firstOrNull()
        if (impl == null) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }

        val firmwareVersion = impl.firmwareVersion
        val isNew = isCurrentDeviceNewCard()
        TicLogger.d("📤 checkCardOta: currentFw=$firmwareVersion isNewCard=$isNew")

        TicOtaApi.checkCardOtaUpdate(
            authToken = TicDeviceSDK.getAuthToken(),
            currentFwVersion = firmwareVersion,
            isNewCard = isNew,
        ) { info, error ->
            if (error != null) {
                handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.NETWORK_ERROR, error)) }
                return@checkCardOtaUpdate
            }
            // Cached before the event is posted, so a listener that calls startOtaFromCheckResult
            // sees the new result.
            lastOtaUpdateInfo = info
            handler.post {
                eventListener?.onOtaCheckResult(impl, info != null, info)
            }
        }
    }

    /**
     * OTA 自动流程：下载最新固件 → 触发设备 OTA 更新。
     *
     * 前置条件：需先调用 [checkOtaUpdate] 缓存结果（通过检查才执行下载）。
     * 结果通过 eventListener.onOtaProgress() 和 onOtaCompleted() 返回。
     */
    fun startOtaFromCheckResult() {
        // Downloads the firmware named by the cached check result into the public
        // Downloads/ticdevice_ota folder, then flashes it through startOta(path). The download and
        // the flashing each report progress from 0 to 1 through onOtaProgress, so the value
        // restarts when flashing begins.
        val ticDevice = connectedDevices.values.firstOrNull()
        val info = lastOtaUpdateInfo
        if (info == null) {
            TicLogger.e("startOtaFromCheckResult: no cached update info")
            handler.post {
                eventListener?.onError(ticDevice, TicDeviceError(ErrorCode.INVALID_PARAMETER, "请先检查更新"))
            }
            return
        }
        val downloadUrl = info.downloadUrl
        TicLogger.d("📤 startOtaFromCheckResult: downloading $downloadUrl")

        handler.post { eventListener?.onOtaProgress(ticDevice, 0.0f) }

        val destDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ticdevice_ota")
        TicOtaApi.downloadFirmware(
            downloadUrl = downloadUrl,
            destDir = destDir,
            onProgress = { percent ->
                handler.post {
                    // Download progress arrives as a 0-100 percentage and is scaled to 0-1.
                    eventListener?.onOtaProgress(ticDevice, percent / 100.0f)
                }
            },
            onComplete = { filePath ->
                TicLogger.d("📥 固件下载完成: $filePath")
                // 触发 OTA 更新，同 startOta(firmwarePath)
                startOta(filePath)
            },
            onError = { msg ->
                TicLogger.e("固件下载失败: $msg")
                handler.post {
                    ticDevice?.let { eventListener?.onOtaCompleted(it, false, "固件下载失败: $msg") }
                }
            }
        )
    }

    /**
     * 使用本地固件文件启动 OTA 固件更新（在后台线程执行）。
     *
     * @param firmwarePath 本地固件文件路径
     */
    fun startOta(firmwarePath: String) {
        // Requires a live link and a cached check result, whose uid and target version go into the
        // start command; any earlier cancel is cleared first.
        val impl = connectedDevices.values.firstOrNull()
        if (impl == null || !isConnected()) {
            handler.post {
                eventListener?.onError(impl, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }
        val info = lastOtaUpdateInfo ?: run {
            handler.post {
                eventListener?.onError(impl, TicDeviceError(ErrorCode.INVALID_PARAMETER, "请先检查更新"))
            }
            return
        }
        otaAborted = false
        // startOta(path, info) runs the update on its own thread.
        startOta(firmwarePath, info)
    }

    /**
     * Turns a version string into the four bytes of the OTA start command, the reverse of
     * formatFirmwareVersion. Four parts with a one-character first part, such as "V.1.2.3", give
     * ['V', 3, 2, 1]; three parts such as "1.2.3" get 0x56 in front. Any other form gives four
     * zeros, and an unparsable part gives 0.
     */
    private fun parseVersionStringToBytes(versionStr: String): ByteArray {
        val v = versionStr.split(".")
        if (v.size >= 4 && v[0].length == 1) {
            val model = v[0][0].code.toByte()
            val minor = v[3].toIntOrNull()?.toByte() ?: 0
            val build = v[2].toIntOrNull()?.toByte() ?: 0
            val patch = v[1].toIntOrNull()?.toByte() ?: 0
            return byteArrayOf(model, minor, build, patch)
        }
        if (v.size == 3) {
            val minor = v[2].toIntOrNull()?.toByte() ?: 0
            val build = v[1].toIntOrNull()?.toByte() ?: 0
            val patch = v[0].toIntOrNull()?.toByte() ?: 0
            return byteArrayOf(0x56, minor, build, patch)
        }
        return ByteArray(4)
    }

    /**
     * 格式化存储：
     * 1. 先查 fileList 获取文件列表
     * 2. 发 clearData(cmd=104) 清空
     * 3. 再逐个 deleteRecord 删除
     * 4. 完成后触发 queryStorage
     */
    fun formatStorage() {
        // Empties the card in stages: fetch the list, send clear-data (cmd 104), then delete each
        // listed file again one by one, and finally query storage so onStorageInfoReceived
        // reflects the result. The list arrives through fileListForFormatCallback, not
        // onFileListReceived.
        val device = connectedDevices.values.firstOrNull()

        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED,
                    "Device not connected"
                ))
            }
            return
        }

        TicLogger.d("📤 formatStorage: 先查文件列表，再 clearData + 逐个删除")

        // 收到文件列表后执行清空与删除
        fileListForFormatCallback = { fileList ->
            fileListForFormatCallback = null

            TicLogger.d("📤 formatStorage: 查到 ${fileList.size} 个文件，发送 clearData(cmd=104)")

            // Step 1: 发送 cmd=104 清空（一个命令删除所有文件）
            bleManager.sendCommand(CardBleProtocol.buildClearData())

            // Step 2: 逐个删除
            if (fileList.isNotEmpty()) {
                // The deletes run on a plain thread with 100 ms sleeps between them, keeping the
                // main looper free; queryStorage is posted back to it.
                Thread {
                    for (file in fileList) {
                        val id = file.fileId.toIntOrNull()
                        if (id != null) {
                            bleManager.sendDeleteRecord(id)
                            Thread.sleep(100)
                        }
                    }
                    handler.post {
                        TicLogger.d("✅ formatStorage 完成，共删除 ${fileList.size} 个文件")
                        queryStorage()
                    }
                }.start()
            } else {
                handler.post { queryStorage() }
            }
        }

        // 先查文件列表
        getFileList(true)
    }

    /**
     * 查询 MIC 灵敏度：发送 generalSetting(cmd=8) 查询。
     */
    fun queryMicGain() {
        // The reply is reported by onGeneralSettingReceived as onMicGainReceived, which also
        // clears the flag.
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"
                ))
            }
            return
        }
        pendingMicGainQuery = true
        TicLogger.d("📤 queryMicGain: 发送 generalSetting(cmd=8) 查询")
        bleManager.sendGeneralSetting(byteArrayOf(0x01))
    }

    /**
     * 设置 MIC 灵敏度：有缓存的 general 设置时直接组合发送，否则先查询当前设备参数，再用新 dmicMode 组合发送。
     * @param dmicMode MIC 灵敏度值（范围 0~255）
     */
    fun setMicGain(dmicMode: Int) {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"
                ))
            }
            return
        }
        // dmicMode is sent as a single byte, hence the 0-255 check.
        if (dmicMode !in 0..255) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.INVALID_PARAMETER, "dmicMode out of range [0, 255]: $dmicMode"
                ))
            }
            return
        }

        // 如果已有缓存的 general 设置，直接发送
        val cached = lastGeneralSetting
        if (cached != null) {
            TicLogger.d("📤 setMicGain: 直接发送 dmicMode=0x${dmicMode.toString(16)}")
            // A set request is 0x02 followed by the cached LED status, scene, mode and raw byte,
            // then the new gain, so the other settings are written back unchanged.
            val param = byteArrayOf(
                0x02,
                cached.recLedStatus.toByte(),
                cached.recScene.toByte(),
                cached.recMode.toByte(),
                cached.rawData.toByte(),
                dmicMode.toByte()
            )
            bleManager.sendGeneralSetting(param)
            return
        }

        // 否则先查询当前参数，收到回复后再组合发送
        TicLogger.d("📤 setMicGain: 先查询当前设置，再设置 dmicMode=0x${dmicMode.toString(16)}")
        // Without cached settings the card is queried first, and onGeneralSettingReceived builds
        // the same set request from the fresh reply.
        pendingMicGainSet = dmicMode
        bleManager.sendGeneralSetting(byteArrayOf(0x01))
    }

    /**
     * OTA 固件升级（start → data → finish）
     * @param firmwarePath 固件文件路径
     * @param updateInfo 升级信息（uid, newVersion=目标版本号）
     */
    fun startOta(firmwarePath: String, updateInfo: OtaUpdateInfo) {
        // Runs the whole update on a new thread: CRC over the file, a start command with retries,
        // paced data packets, then the finish command. Progress and the final result are posted to
        // the main looper, and cancelOta can stop the update between steps.
        val device = connectedDevices.values.firstOrNull()
        otaAborted = false
        Thread {
            try {
                val file = File(firmwarePath)
                if (!file.exists()) {
                    handler.post {
                        device?.let { eventListener?.onOtaCompleted(it, false, "固件文件不存在") }
                    }
                    return@Thread
                }
                val data = file.readBytes()
                val totalLength = data.size
                // The CRC starts at 0xFFFF and folds in each byte through tntCrcCalc.
                var crc = 0xFFFF
                for (b in data) {
                    crc = tntCrcCalc(crc, b.toInt() and 0xFF)
                }
                // The current version comes from the raw bytes stored from the SSN reply or the
                // advertisement, and is four zero bytes when none were read.
                val fromVersion = device?.rawFirmwareVersion ?: ByteArray(4)
                val toVersion = parseVersionStringToBytes(updateInfo.newVersion)
                val uid = updateInfo.uid
                TicLogger.d(
                    "📤 startOta: file=${file.name} size=$totalLength crc=${Integer.toHexString(crc)} uid=$uid" +
                        " fromVersion=${fromVersion.joinToString(",") { String.format("%02X", it.toInt() and 0xFF) }}" +
                        " toVersion=${toVersion.joinToString(",") { String.format("%02X", it.toInt() and 0xFF) }}" +
                        " newVersion=${updateInfo.newVersion} isConnected=${bleManager.isConnected}"
                )
                if (fromVersion.all { it == 0.toByte() }) {
                    TicLogger.w("📤 startOta: fromVersion is all zeros, device version may not have been read")
                }

                val startCmd = CardBleProtocol.buildOtaStart(uid, fromVersion, toVersion, totalLength, crc)
                TicLogger.d(
                    "📤 OTA buildOtaStart: ${startCmd.size} bytes, hex=" +
                        startCmd.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
                )

                // 发送 start 命令，超时则重试
                var otaStartError: String? = null
                var startResult: Map<String, Int>? = null
                // Up to four attempts (retry 0..3), each with fresh cmd 50 and 52 handlers tied to
                // a new future and a 3-second wait. A timeout moves on to the next attempt; any
                // other failure of the future ends the loop with that error.
                for (retry in 0..OTA_START_MAX_RETRIES) {
                    if (otaAborted) {
                        TicLogger.d("📤 OTA aborted by user during start phase")
                        return@Thread
                    }
                    if (!bleManager.isConnected) {
                        TicLogger.e("📤 OTA: BLE disconnected (retry=$retry)")
                        handler.post {
                            device?.let { eventListener?.onOtaCompleted(it, false, "BLE 已断开") }
                        }
                        return@Thread
                    }
                    val future = CompletableFuture<Map<String, Int>>()
                    bleManager.registerCommandListener(50, Cmd50ResponseHandler(future))
                    bleManager.registerCommandListener(52, Cmd52ResponseHandler(future))
                    if (retry > 0) {
                        TicLogger.w("📤 OTA start retry $retry/$OTA_START_MAX_RETRIES ...")
                    }
                    bleManager.sendCommand(startCmd)
                    try {
                        startResult = future.get(OTA_START_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS)
                        otaStartError = null
                        break
                    } catch (e: TimeoutException) {
                        TicLogger.w(
                            "📤 OTA start no response (${OTA_START_RETRY_INTERVAL_MS}ms), isConnected=${bleManager.isConnected}"
                        )
                        otaStartError = "OTA 启动超时: 设备无响应，请确认无其他App连接此设备"
                    } catch (e: Exception) {
                        TicLogger.e("📤 OTA start error: ${e.cause?.message ?: e.message}")
                        otaStartError = "OTA 启动失败: ${e.cause?.message ?: e.message}"
                        break
                    }
                }

                val result = startResult
                if (result == null) {
                    TicLogger.e("📤 OTA start failed after all retries: $otaStartError")
                    handler.post {
                        device?.let { eventListener?.onOtaCompleted(it, false, otaStartError ?: "OTA 启动失败") }
                    }
                    return@Thread
                }
                TicLogger.d("📤 OTA start accepted: start=${result["start"]}, end=${result["end"]}")

                // Sending starts at the offset given in the card's reply, or at 0 when the reply
                // has none.
                var offset = (result["start"] as Int?) ?: 0
                TicLogger.d("📤 OTA sending data: startOffset=$offset totalLength=$totalLength step=$MAX_MTU_PAYLOAD")
                while (offset < totalLength) {
                    if (otaAborted) {
                        TicLogger.d("📤 OTA aborted by user")
                        // Cancelling mid-transfer still sends the finish command with 0 before the
                        // thread exits.
                        bleManager.sendCommand(CardBleProtocol.buildOtaFinish(uid, 0))
                        return@Thread
                    }
                    // Each packet carries up to 84 firmware bytes, so a 10000-byte image ends with
                    // a 4-byte packet at offset 9996.
                    val chunkSize = minOf(MAX_MTU_PAYLOAD, totalLength - offset)
                    val chunk = data.copyOfRange(offset, offset + chunkSize)
                    // Paced to about 10240 bytes per second: 84 bytes allow 84000 / 10240 = 8 ms,
                    // less the time the send itself took.
                    val sendStart = System.currentTimeMillis()
                    bleManager.sendCommand(CardBleProtocol.buildOtaData(offset, chunk))
                    val elapsed = (System.currentTimeMillis() - sendStart).toInt()
                    // 按约 10240 字节/秒限速发送
                    val delay = chunkSize * 1000 / 10240 - elapsed
                    if (delay > 0) {
                        Thread.sleep(delay.toLong())
                    }
                    // Progress uses the offset before this packet and is capped at 99%; offset
                    // 8400 of 10000 gives 84%. 100% is posted only after the finish step.
                    val percent = (offset.toLong() * 100 / totalLength).toInt().coerceAtMost(99)
                    handler.post {
                        eventListener?.onOtaProgress(device, percent / 100.0f)
                    }
                    offset += MAX_MTU_PAYLOAD
                }

                val finishFuture = CompletableFuture<Boolean>()
                // Waits up to 30 seconds for the cmd 51 reply through OtaFinishListener.
                bleManager.registerCommandListener(51, OtaFinishListener(finishFuture))
                bleManager.sendCommand(CardBleProtocol.buildOtaFinish(uid, 0))
                val success = try {
                    finishFuture.get(30, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    true
                }
                TicLogger.d("📤 OTA finish: success=$success")
                handler.post {
                    eventListener?.onOtaProgress(device, 1.0f)
                    device?.let { eventListener?.onOtaCompleted(it, success, if (success) null else "OTA 完成失败") }
                }
            } catch (e: Exception) {
                TicLogger.e("📤 startOta error: ${e.message}")
                handler.post {
                    device?.let { eventListener?.onOtaCompleted(it, false, e.message ?: "OTA failed") }
                }
            }
        }.start()
    }

    /**
     * Only sets the flag. The worker sees it before the next start attempt or data packet.
     */
    fun cancelOta() {
        otaAborted = true
    }

    // ---- 解绑 ----

    fun unbindDevice() {
        // Sends the BLE unbind and marks the device unbound without waiting for a reply.
        if (!isConnected()) return
        TicLogger.d("📤 unbindDevice")
        bleManager.sendUnbind()
        handler.post {
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                device.isBound = false
                TicLogger.d("📥 unbindDevice 完成")
            }
        }
    }

    // ---- 服务端绑定/解绑 ----

    fun bindDeviceWithServer(sn: String, name: String, deviceMac: String) {
        // Binds in two steps: a fresh handshake, then a server registration with the serial, name,
        // whole-hour time zone and type card. onHandshakeResponse resumes the flow, and a
        // 30-second timer reports failure if it has not. deviceMac is only logged.
        if (!isConnected()) return
        val device = connectedDevices.values.firstOrNull() ?: return
        // Whole hours of the standard offset, truncated: UTC+5:30 gives 5 and UTC−3:30 gives −3.
        // Daylight saving is not included.
        val timezoneOffset = TimeZone.getDefault().rawOffset / 3600000

        TicLogger.d("bindDeviceWithServer: sn=$sn, name=$name, mac=$deviceMac")

        pendingBindWithServerCallback = { success ->
            pendingBindWithServerCallback = null
            if (!success) {
                TicLogger.e("bindDeviceWithServer: BLE握手失败")
                handler.post {
                    eventListener?.onBindWithServerCompleted(device,false,"BLE握手失败")
                }
            } else {
                val body = mapOf(
                    "sn" to sn,
                    "name" to name,
                    "timeIndex" to timezoneOffset,
                    "type" to "card"
                )

                TicDeviceApi.bindDevice(TicDeviceSDK.authToken, body) { success, _, error ->
                    if (!success) {
                        TicLogger.e("bindDeviceWithServer: 服务器注册失败 $error")
                        handler.post {
                            eventListener?.onBindWithServerCompleted(device,false,"服务器注册失败: ${error ?: ""}")
                        }
                        return@bindDevice
                    }

                    TicLogger.d("bindDeviceWithServer: 服务器注册成功")
                    handler.post {
                        eventListener?.onBindWithServerCompleted(device,true, null)
                    }
                }
            }
        }

        bleManager.sendHandshake()
        // Runs only if the callback is still pending, meaning no handshake reply came within 30
        // seconds.
        handler.postDelayed({
            val callback = pendingBindWithServerCallback
            if (callback != null) {
                TicLogger.e("bindDeviceWithServer: BLE握手超时")
                pendingBindWithServerCallback = null
                callback(false)
            }
        }, 30_000)
    }

    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        // Server first, BLE second: the card is unbound over BLE only after the server agrees, and
        // only if still connected. clearHistory selects unbind type 1 instead of 0.
        val device = connectedDevices.values.firstOrNull() ?: return
        TicLogger.d("unbindDeviceWithServer: sn=$sn, clearHistory=$clearHistory")
        TicDeviceApi.unbindDevice(TicDeviceSDK.authToken, sn, clearHistory) { success, error ->
            if (!success) {
                TicLogger.e("unbindDeviceWithServer: 服务器解绑失败 $error")
                handler.post {
                    eventListener?.onUnbindWithServerCompleted(device,false,"服务器解绑失败: ${error ?: ""}")
                }
                return@unbindDevice
            }
            TicLogger.d("unbindDeviceWithServer: 服务器解绑成功, 发送BLE解绑")
            if (isConnected()) {
                val unbindType = if (clearHistory) 1 else 0
                bleManager.sendUnbind(unbindType)
            }
            handler.post {
                eventListener?.onUnbindWithServerCompleted(device,true, null)
            }
        }
    }

    // ---- OSS 文件上传 ----

    fun uploadLocalFileToOss(localPath: String, fileId: String) {
        // Uploads a local recording in 500 KiB parts: fetch the storage config, start a multipart
        // upload under a random voice_record key, send the parts in order, complete the upload,
        // then register the audio on the server. Any failure ends the chain with a failed
        // onFileUploadToOssCompleted. Nothing happens without a connected device.
        val device = connectedDevices.values.firstOrNull() ?: return
        val file = File(localPath)
        if (!file.exists() || file.length() <= 0) {
            TicLogger.e("Card uploadLocalFileToOss: 文件不存在或为空 $localPath")
            handler.post {
                eventListener?.onFileUploadToOssCompleted(device,
                    FileUploadResult(false, fileId, localPath, null, "文件不存在或为空", 0)
                )
            }
            return
        }

        val fileSize = file.length().toInt()
        val fileExt = file.extension
        val key = "voice_record/${UUID.randomUUID().toString().lowercase()}.$fileExt"
        val token = TicDeviceSDK.authToken

        TicLogger.d("Card uploadLocalFileToOss: fileId=$fileId, localPath=$localPath, size=$fileSize")

        TicDeviceApi.getOssConfig(token) { ossConfig, error ->
            if (ossConfig == null) {
                TicLogger.e("Card uploadLocalFileToOss: 获取OSS配置失败 error=$error")
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, null, "获取OSS配置失败: ${error ?: ""}", fileSize)
                    )
                }
                return@getOssConfig
            }

            TicDeviceApi.initiateMultipartUpload(ossConfig, key) { uploadId, error ->
                if (uploadId == null) {
                    TicLogger.e("Card uploadLocalFileToOss: 初始化分片上传失败 error=$error")
                    handler.post {
                        eventListener?.onFileUploadToOssCompleted(device,
                            FileUploadResult(false, fileId, localPath, key, "初始化分片上传失败: ${error ?: ""}", fileSize, null, null)
                        )
                    }
                    return@initiateMultipartUpload
                }

                // Example: a 1,200,000-byte file gives (1,200,000 + 511,999) / 512,000 = 3 parts,
                // the last one 176,000 bytes.
                val chunkSize = 500 * 1024
                val totalChunks = (fileSize + chunkSize - 1) / chunkSize
                cardUploadNextChunk(ossConfig, key, uploadId, file, device, fileId, localPath, fileSize, 1, totalChunks, chunkSize, mutableListOf())
            }
        }
    }

    /**
     * Uploads part partNumber, counted from 1, read from offset (partNumber − 1) × chunkSize, then
     * calls itself from the upload callback for the next part, so parts go one at a time. After
     * the last part, or when nothing is left to read, the collected part tags go to
     * cardCompleteOssUpload.
     */
    internal fun cardUploadNextChunk(
        ossConfig: OssConfig, key: String, uploadId: String,
        file: File, device: TicCardDeviceImpl,
        fileId: String, localPath: String, fileSize: Int,
        partNumber: Int, totalChunks: Int, chunkSize: Int,
        uploadedParts: MutableList<Pair<Int, String>>
    ) {
        val raf = RandomAccessFile(file, "r")
        raf.seek(((partNumber - 1).toLong() * chunkSize))
        val buffer = ByteArray(chunkSize)
        val bytesRead = raf.read(buffer)
        raf.close()

        if (bytesRead <= 0) {
            cardCompleteOssUpload(ossConfig, key, uploadId, device, fileId, localPath, fileSize, uploadedParts.toList())
            return
        }

        // A short final part is trimmed to the bytes actually read.
        val chunkData = if (bytesRead < chunkSize) buffer.copyOf(bytesRead) else buffer

        TicDeviceApi.uploadChunk(ossConfig, key, uploadId, partNumber, chunkData) { etag, error ->
            if (etag != null) {
                uploadedParts.add(Pair(partNumber, etag))
                if (partNumber < totalChunks) {
                    cardUploadNextChunk(ossConfig, key, uploadId, file, device, fileId, localPath, fileSize, partNumber + 1, totalChunks, chunkSize, uploadedParts)
                } else {
                    cardCompleteOssUpload(ossConfig, key, uploadId, device, fileId, localPath, fileSize, uploadedParts.toList())
                }
            } else {
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, key, "分片$partNumber 上传失败: ${error ?: ""}", fileSize, null, null)
                    )
                }
            }
        }
    }

    private fun cardCompleteOssUpload(
        ossConfig: OssConfig, key: String, uploadId: String,
        device: TicCardDeviceImpl,
        fileId: String, localPath: String, fileSize: Int,
        uploadedParts: List<Pair<Int, String>>
    ) {
        // The public URL is the configured CDN base plus the object key; it is included even in
        // the failure result.
        val cdnUrl = "${ossConfig.cdnBaseURL}/$key"

        TicDeviceApi.completeMultipartUpload(ossConfig, key, uploadId, uploadedParts) { success, error ->
            if (!success) {
                TicLogger.e("Card cardCompleteOssUpload: 分片合并失败 error=$error")
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, null, "分片合并失败: ${error ?: ""}", fileSize, cdnUrl, null)
                    )
                }
                return@completeMultipartUpload
            }

            TicLogger.d("Card cardCompleteOssUpload: 上传成功 url=$cdnUrl")
            cardRegisterAudioOnServer(device, fileId, localPath, cdnUrl, fileSize)
        }
    }

    /**
     * Registers the uploaded file with the server, and CardRegisterAudioCallback handles the
     * answer. Duration is estimated from the size at the card's audio rate, so 120000 bytes on a
     * new card give 30 seconds. recordTime is the time of registration, not of recording.
     */
    internal fun cardRegisterAudioOnServer(
        device: TicCardDeviceImpl,
        fileId: String, localPath: String, cdnUrl: String, fileSize: Int
    ) {
        val fileExt = File(localPath).extension
        val serialNumber = device.serialNumber ?: ""
        val mimeType = if (fileExt == "opus") "audio/opus" else "audio/$fileExt"
        val streamIntervalMs = if (isNewCard(serialNumber)) 4000 else 8000
        val estimatedDurationSec = fileSize / streamIntervalMs

        val infoDict = mapOf<String, Any>(
            "name" to "",
            "source" to 0,
            "url" to cdnUrl,
            "fileSize" to fileSize,
            "mimeType" to mimeType,
            "ext" to fileExt,
            "totalTime" to estimatedDurationSec,
            "sn" to serialNumber,
            "clientFlag" to fileId,
            "recordTime" to System.currentTimeMillis(),
            "dtoList" to emptyList<Any>(),
            "fileTypeStr" to "recording_file"
        )

        val token = TicDeviceSDK.authToken
        TicDeviceApi.uploadAudio(token, infoDict, CardRegisterAudioCallback(fileId, this, localPath, cdnUrl, fileSize, device))
    }

    // ---- OSS 上传队列管理 ----

    fun queueWifiUpload(localPath: String, fileId: String) {
        // Only records the file, and nothing is uploaded until processPendingWifiUploads. A
        // missing file is queued with size 0.
        val file = File(localPath)
        val fileSize = if (file.exists()) file.length().toInt() else 0
        TicLogger.d("Card queueWifiUpload: fileId=$fileId, localPath=$localPath, size=$fileSize")
        pendingOssUploads.add(PendingOssUpload(fileId, localPath, fileSize))
    }

    /**
     * Moves every queued upload out of the queue. With a validated network they start now;
     * otherwise they wait in waitingOssUploads while startNetworkMonitor watches for recovery.
     */
    fun processPendingWifiUploads() {
        if (pendingOssUploads.isEmpty()) return
        val uploads = pendingOssUploads.toList()
        pendingOssUploads.clear()

        if (!hasInternetConnectivity()) {
            TicLogger.d("Card processPendingWifiUploads: 网络不可用, 等待网络恢复后上传 ${uploads.size} 个文件")
            waitingOssUploads.addAll(uploads)
            startNetworkMonitor()
            return
        }

        TicLogger.d("Card processPendingWifiUploads: 网络可用, 立即上传 ${uploads.size} 个文件")
        for (upload in uploads) {
            uploadLocalFileToOss(upload.localPath, upload.fileId)
        }
    }

    /**
     * Requires both INTERNET and VALIDATED on the active network, so a network without verified
     * internet access counts as offline.
     */
    private fun hasInternetConnectivity(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * 启动网络监控：ConnectivityManager 默认网络回调
     */
    private fun startNetworkMonitor() {
        // Only one monitor runs, so later calls just leave their files in the waiting list. The
        // timeout is armed first, so uploads still start after 30 seconds if the network never
        // validates.
        if (networkCallback != null) return
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // 超时兜底
        handler.postDelayed(networkTimeoutRunnable, NETWORK_MONITOR_TIMEOUT_MS)

        // 网络回调
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Runs on the ConnectivityManager callback thread. The upload is posted to the
            // handler, while stopNetworkMonitor is called directly from here.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    TicLogger.d("Card networkMonitor: 网络已恢复, 开始上传 ${waitingOssUploads.size} 个文件")
                    // 在 handler 线程上执行上传
                    handler.post { flushWaitingUploads() }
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
            networkCallback = null
            handler.removeCallbacks(networkTimeoutRunnable)
            // registerDefaultNetworkCallback 失败时回退：延迟5秒直接尝试上传
            handler.postDelayed({ flushWaitingUploads() }, 5000)
        }
    }

    /**
     * Cancels the timeout and unregisters the callback if one is registered; further calls change
     * nothing.
     */
    private fun stopNetworkMonitor() {
        handler.removeCallbacks(networkTimeoutRunnable)
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.unregisterNetworkCallback(callback)
            TicLogger.d("Card stopNetworkMonitor: 已注销网络回调")
        } catch (_: Exception) {}
    }

    /**
     * Empties the waiting list and starts each upload, each of which needs a device in
     * connectedDevices.
     */
    private fun flushWaitingUploads() {
        if (waitingOssUploads.isEmpty()) return
        // Without a connected card the uploads cannot run, so they go back to the pending list.
        if (connectedDevices.isEmpty()) {
            pendingOssUploads.addAll(waitingOssUploads)
            waitingOssUploads.clear()
            return
        }
        val uploads = waitingOssUploads.toList()
        waitingOssUploads.clear()
        TicLogger.d("Card flushWaitingUploads: 开始上传 ${uploads.size} 个文件")
        for (upload in uploads) {
            uploadLocalFileToOss(upload.localPath, upload.fileId)
        }
    }

    // ==================== 录音指令响应处理 ====================

    /**
     * cmd=20 响应：录音启动（设备触发）
     */
    private fun onRecordStarted(resp: CardBleParser.RecordStartResponse) {
        // 重置启动中标志
        isStartingRecord = false
        // A zero session id carries no recording and is ignored, although isStartingRecord has
        // already been cleared.
        if (resp.sessionId == 0) {
            TicLogger.d("⚠️ onRecordStarted: sessionId=0, 忽略")
            return
        }
        // 录音开始前停止传输
        stopTransfersForRecording()
        // 读取持久化的 sessionId
        val persistedSessionId = getPrefs().getInt("current_session_id", 0)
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
        val device = connectedDevices.values.firstOrNull()
        if (device != null) {
            device.recordState = RecordState.RECORDING
            eventListener?.onRecordStateChanged(device, recordInfo)
        }
    }

    /**
     * cmd=24 响应：App 触发录音后拿到设备端实际 session。
     */
    private fun onLightStatusReceived(resp: CardBleParser.RecordStartResponse) {
        // Any reply ends the pending query and cancels its retry timer.
        pendingLightStatusQuery = false
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        lightStatusRetryRunnable = null
        TicLogger.d("📥 lightStatus(cmd=24 App触发): sessionId=${resp.sessionId} scene=${resp.scene} status=${resp.status}")

        // A non-zero session confirms the recording the app started; it is handled like
        // onRecordStarted, but with source APP.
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

    /**
     * Asks the card for the session of a recording known only from device status. The query is
     * sent only while connected, recording and with no session known, and resent every 1200 ms
     * without a reply, up to 3 resends.
     */
    private fun requestLightStatusWithRetry(reason: String) {
        if (pendingLightStatusQuery) return
        if (!isConnected() || currentSessionId != 0 || !isRecordingByStatus) return
        pendingLightStatusQuery = true
        TicLogger.d("📤 发送 lightStatus(cmd=24): reason=$reason retry=$lightStatusRetryCount/3")
        bleManager.sendGetLightStatus()
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        val task = Runnable {
            pendingLightStatusQuery = false
            // On timeout the conditions are checked again; if the session has arrived or recording
            // has ended, the counter is reset instead.
            if (isConnected() && currentSessionId == 0 && isRecordingByStatus) {
                // 多次重试仍未拿到 sessionId 则停止重试，保持 deviceStatus 兜底展示
                if (lightStatusRetryCount >= 3) {
                    TicLogger.w("⚠️ lightStatus(cmd=24) 多次重试仍未拿到 sessionId，保持 deviceStatus 兜底展示")
                    // 不重试，不清除状态
                } else {
                    lightStatusRetryCount++
                    requestLightStatusWithRetry("timeout_retry")
                }
            } else {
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
        // Records when the pause started and the size the card reports, as the estimate baseline
        // in memory and in preferences.
        TicLogger.d("✅ onRecordPaused: sessionId=${resp.sessionId} size=${resp.size}")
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
        // Adds the pause length to pausedDurations, then moves the baseline to the resumed size at
        // the current time; a reported size of 40000 means getEstimatedFileSize now counts from
        // 40000.
        TicLogger.d("✅ onRecordResumed: sessionId=${resp.sessionId} size=${resp.size}")
        if (pauseStartTime > 0) {
            val pauseMs = System.currentTimeMillis() - pauseStartTime
            pausedDurations.add(pauseMs)
            savePausedDurations()
            TicLogger.d("📊 暂停时长: ${pauseMs}ms, 累计暂停次数: ${pausedDurations.size}")
        }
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
        // Ignored for session 0. Only stopping the current session clears currentSessionId, but
        // any stop clears the pause baseline and the stored session. Auto-sync is finished before
        // the stop event is raised, and the file list is refreshed 300 ms later so the new
        // recording appears.
        if (resp.sessionId == 0) {
            TicLogger.d("⚠️ onRecordStopped: sessionId=0, 忽略")
            return
        }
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
            if (isConnected()) {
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
        // Unlike most handlers, this picks the first device that reports itself connected.
        val device = connectedDevices.values.firstOrNull { it.isConnected }
        if (device != null) {
            eventListener?.onRecordModeChanged(device, status)
        }
    }

    /**
     * 握手响应：协议版本协商结果
     */
    private fun onHandshakeResponse(resp: CardBleParser.HandshakeResponse) {
        // Stores the negotiated protocol data, syncs the time and turns USB mode off, then resumes
        // bindDeviceWithServer and completes connect. A handshake sent by bindDevice also lands
        // here and repeats the time sync and the ready event.
        TicLogger.d("📥 握手响应: status=${resp.status} proto=${resp.protVersion} ch=${resp.channels} wifi=${resp.supportWifi}")
        val connectedDevice = connectedDevices.values.firstOrNull()
        if (connectedDevice != null) {
            connectedDevice.protocolVersion = resp.protVersion
            connectedDevice.channels = resp.channels
            connectedDevice.supportsWifi = resp.supportWifi
            TicLogger.d("✅ 握手完成: ${connectedDevice.deviceName}")
            bleManager.sendSyncTime()
            bleManager.sendSetUsbMode(0)
            // 握手完成后继续服务端绑定
            pendingBindWithServerCallback?.let { callback ->
                TicLogger.d("握手完成 → bindDeviceWithServer 继续")
                callback(true)
            }
            // 通知连接回调
            pendingConnectCallback?.onConnected(connectedDevice)
            pendingConnectCallback = null
            eventListener?.onDeviceReady(connectedDevice)
        }
    }

    /**
     * 响应路由：SyncTime
     */
    private fun onSyncTimeResponse(response: CardBleParser.SyncTimeResponse) {
        TicLogger.d("📥 syncTime 响应: timestamp=${response.timestamp}")

        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onSyncTimeCompleted(device, true)
        }
    }

    /**
     * 响应路由：SSN
     */
    private fun onSSNReceived(response: CardBleParser.SSNResponse) {
        // Takes the serial and bound flag from the SSN reply and builds four raw version bytes:
        // the version-flag character followed by up to three version bytes. Errors while building
        // them are ignored, and the token is sent afterwards.
        val device = connectedDevices.values.firstOrNull() ?: return
        
        TicLogger.d("📥 SSN: ${response.ssn}, isBind=${response.isBind}")
        
        // 更新设备信息
        if (response.ssn.isNotEmpty()) {
            device.serialNumber = response.ssn
        }
        device.isBound = response.isBind != 0
        
        try {
            val raw = ByteArray(4)
            raw[0] = response.versionFlag.code.toByte()
            val dst = response.version
            val len = minOf(dst.size, 3)
            dst.copyInto(raw, destinationOffset = 1, startIndex = 0, endIndex = len)
            updateFirmwareVersion(device, raw)
            TicLogger.d(
                "📋 [SSN] Card固件版本(raw): ${raw.toList()}, formatted: ${device.firmwareVersion}, " +
                "versionFlag: ${response.versionFlag}, version: ${response.version.toList()}"
            )
        } catch (e: Exception) {
        }
        
        TicLogger.d("📤 发送 Token (绑定设备)")
        bleManager.sendToken("1234567890000000")
    }
    
    /**
     * 响应路由：Battery
     */
    private fun onBatteryReceived(response: CardBleParser.BatteryResponse) {
        // The card has one battery, so it is reported as the left level. isCharging also feeds the
        // charging check in startRecord.
        TicLogger.d("🔋 电量: ${response.level}%, 充电: ${response.charging == 1}")
        
        connectedDevices.values.firstOrNull()?.let { device ->
            device.batteryLevel = response.level
            device.isCharging = response.charging == 1
            eventListener?.onBatteryUpdated(device,
                com.torsazo.ticdevice.model.BatteryInfo(
                    leftLevel = response.level,
                    rightLevel = 0,  // Card 只有一块电池
                    caseLevel = 0,
                    isCharging = response.charging == 1
                )
            )
        }
    }
    
    /**
     * 响应路由：Storage
     */
    private fun onStorageReceived(response: CardBleParser.StorageResponse) {
        // Sizes are passed on in the units the card reports; used space is total minus free.
        TicLogger.d("💾 存储: 总计=${response.totalSpace}KB, 空闲=${response.freeSpace}KB")
        
        val storageInfo = StorageInfo(
            totalSize = response.totalSpace.toLong(),
            usedSize = (response.totalSpace - response.freeSpace).toLong(),
            freeSize = response.freeSpace.toLong()
        )
        
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onStorageInfoReceived(device, storageInfo)
        }
    }
    
    /**
     * 响应路由：ConfigWifi
     */
    private fun onConfigWifiResponse(response: CardBleParser.StatusOnlyResponse) {
        // Status 0 is success, and any other value becomes WIFI_CONFIG_FAILED.
        val success = response.status == 0
        
        connectedDevices.values.firstOrNull()?.let { device ->
            if (success) {
                eventListener?.onWifiConfigCompleted(device, true)
            } else {
                eventListener?.onError(device, TicDeviceError(
                    code = ErrorCode.WIFI_CONFIG_FAILED,
                    message = "WiFi config failed: ${response.status}"
                ))
            }
        }
    }
    
    /**
     * 响应路由：OpenWifi
     */
    private fun onOpenWifiResponse(response: CardBleParser.WifiStatusResponse) {
        // With a hotspot request pending, this drives its retries; otherwise the reply is reported
        // like a Wi-Fi configuration result.
        val success = response.status == 0
        TicLogger.d("📥 wifiOpen: status=${response.status} success=$success")

        val listener = connectWifiHotspotListener
        if (listener != null) {
            handler.removeCallbacks(connectWifiHotspotTimeoutRunnable)

            if (success) {
                connectWifiHotspotListener = null
                val ssid = connectWifiHotspotSsid.orEmpty()
                val password = connectWifiHotspotPassword.orEmpty()
                connectWifiHotspotSsid = null
                connectWifiHotspotPassword = null
                connectWifiHotspotRetryCount = 0
                handler.post { listener.onSuccess(WifiHotspotCredentials(ssid = ssid, password = password)) }
                return
            }

            // Failure replies share the retry counter with timeouts: five resends, six attempts in
            // all, then WIFI_OPEN_FAILED.
            if (connectWifiHotspotRetryCount < 5) {
                connectWifiHotspotRetryCount += 1
                TicLogger.d(
                    "📤 connectWifiHotspot: cmd10 返回失败，第 $connectWifiHotspotRetryCount/5 次重试 " +
                        "(timeout=${getWifiHotspotTimeoutMs()}ms)"
                )
                handler.postDelayed(connectWifiHotspotTimeoutRunnable, getWifiHotspotTimeoutMs())
                bleManager.sendOpenWifi()
                return
            }

            connectWifiHotspotListener = null
            connectWifiHotspotSsid = null
            connectWifiHotspotPassword = null
            connectWifiHotspotRetryCount = 0
            handler.post {
                listener.onError(
                    TicDeviceError(
                        code = ErrorCode.WIFI_OPEN_FAILED,
                        message = "WiFi open failed after 6 attempts"
                    )
                )
            }
            return
        }

        connectedDevices.values.firstOrNull()?.let { device ->
            if (success) {
                eventListener?.onWifiConfigCompleted(device, true)
            } else {
                eventListener?.onError(device, TicDeviceError(
                    code = ErrorCode.WIFI_OPEN_FAILED,
                    message = "WiFi open failed"
                ))
            }
        }
    }

    /**
     * 响应路由：SetUsbMode
     *
     * 仅当 status != 0 时上报失败，成功(0)场景不通知 UI。
     */
    private fun onSetUsbModeResponse(response: CardBleParser.StatusOnlyResponse) {
        if (response.status != 0) {
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onError(device, TicDeviceError(
                    code = ErrorCode.COMMAND_FAILED,
                    message = "setUsbMode failed"
                ))
            }
        }
    }

    /**
     * 响应路由：DeleteRecord
     *
     * 只要收到帧即视为 OK，不需校验。
     */
    private fun onDeleteRecordResponse(response: CardBleParser.DeleteRecordResponse) {
        TicLogger.d("✅ 同步文件终止(cmd=30)")
    }

    /**
     * 响应路由：DeviceStatus
     *
     * state=0x1003 → 设备正在录音 → 上报 RECORDING
     * 其他状态 → IDLE，清理录音状态，停止灯光状态重试
     *
     * 无论设备处于什么子状态（录音/待机/传输中），都先推送原始 state 给 UI，
     * 再根据 state 判断录音状态，确保 UI 能显示准确的原始值。
     */
    private fun onDeviceStatusReceived(response: CardBleParser.StatusResponse) {
        // Prints the state as 0x plus four hex digits for the log.
        val stateHex = String.format("0x%04X", response.state)
        TicLogger.d("📥 deviceStatus: state=$stateHex udisk=${response.udisk}")

        // 立即推送原始 state，不等待录音解析完成
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onDeviceStatusRaw(device, response.state)
        }

        // Sets isRecordingByStatus, which requestLightStatusWithRetry requires, and reports
        // RECORDING without a session.
        if (response.state == 0x1003) {
            isRecordingByStatus = true
            TicLogger.d("📋 设备正在录音")
            val recordInfo = RecordInfo(RecordState.RECORDING)
            connectedDevices.values.firstOrNull()?.let { device ->
                device.recordState = RecordState.RECORDING
                eventListener?.onRecordStateChanged(device, recordInfo)
            }
            // A recording the app did not start: its sessionId comes from the light status.
            requestLightStatusWithRetry("device_status")
        } else {
            // Any other state stops the light-status retries and clears their counter.
            isRecordingByStatus = false
            pendingLightStatusQuery = false
            lightStatusRetryCount = 0
            lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
            lightStatusRetryRunnable = null
        }
    }

    /**
     * 响应路由：GeneralSetting
     */
    private fun onGeneralSettingReceived(response: CardBleParser.GeneralSettingResponse) {
        // Caches the reply for setMicGain and reports the raw values, then serves one purpose in
        // priority order: a pending record start, a pending gain set, or else a gain report.
        TicLogger.d("📥 generalSetting: led=${response.recLedStatus} scene=${response.recScene} dmic=0x${Integer.toHexString(response.dmicMode)}")
        lastGeneralSetting = response

        // 推送原始值给 UI 层
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onGeneralSettingRaw(
                device,
                response.recLedStatus,
                response.recScene,
                response.recMode,
                response.rawData,
                response.dmicMode
            )
        }

        if (pendingGeneralSettingForRecord) {
            pendingGeneralSettingForRecord = false
            // 保存当前 recScene 到 currentRecordScene，供 record_start 使用
            currentRecordScene = response.recScene
            TicLogger.d("📤 startRecord: recScene=${response.recScene}, 发送 recordStart(type=1, scene=$currentRecordScene)")
            // Record-start is sent 100 ms after the reply, with type 1, the card's current scene
            // and 0.
            handler.postDelayed({
                bleManager.sendRecordStart(1, currentRecordScene, 0)
            }, 100)
        } else if (pendingMicGainSet != null) {
            val dmicMode = pendingMicGainSet!!
            pendingMicGainSet = null
            TicLogger.d("📤 setMicGain: 查询完成，发送设置 dmicMode=0x${Integer.toHexString(dmicMode)}")
            val param = byteArrayOf(
                0x02,
                response.recLedStatus.toByte(),
                response.recScene.toByte(),
                response.recMode.toByte(),
                response.rawData.toByte(),
                dmicMode.toByte()
            )
            bleManager.sendGeneralSetting(param)
        } else {
            if (pendingMicGainQuery) {
                pendingMicGainQuery = false
            }
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onMicGainReceived(device, response.dmicMode)
            }
        }
    }

    /**
     * 响应路由：FileList
     */
    private fun onFileListReceived(response: CardBleParser.FileListResponse) {
        // Collects one page, skipping entries whose session id is already cached. Example: totals
        // 25 and a first page at start 0 with 10 files give received 10, so the next page is
        // requested 300 ms later with a new seq; a page that reaches 25 ends the listing.
        val beforeCount = fileListCache.size
        response.files.forEach { f ->
            if (fileListCache.none { it.sessionId == f.sessionId }) {
                fileListCache.add(f)
            }
        }
        // The total is taken from the first page and kept for the rest of the listing.
        if (fileListTotal == 0) fileListTotal = response.totals

        val received = response.start + response.files.size
        val isLastPage = received >= response.totals
        val hasGrowth = fileListCache.size > beforeCount
        TicLogger.d("📋 文件列表进度 ${fileListCache.size}/$fileListTotal start=${response.start} page=${response.files.size} lastPage=$isLastPage growth=$hasGrowth")

        // 未到最后一页且数量不足 totals 时继续请求下一页
        if (fileListCache.size < fileListTotal && !isLastPage) {
            pendingFileListRunnable?.let { handler.removeCallbacks(it) }
            fileListSeq += 1
            val next = Runnable {
                pendingFileListRunnable = null
                TicLogger.d("📤 getFileList 继续请求 seq=$fileListSeq got=${fileListCache.size}/$fileListTotal")
                bleManager.sendGetFileList(uid = fileListSeq, sessionId = 0)
            }
            pendingFileListRunnable = next
            handler.postDelayed(next, 300)
            return
        }

        // 本页已结束分页，清理调度状态
        pendingFileListRunnable?.let { handler.removeCallbacks(it) }
        pendingFileListRunnable = null

        // 防止无限重试：已到最后一页但去重后数量仍不足 totals，按现有结果交付
        if (isLastPage && fileListCache.size < fileListTotal) {
            TicLogger.w("⚠️ 文件列表提前收敛：已到最后页但去重后数量不足 (${fileListCache.size}/$fileListTotal)，按现有结果返回，避免无限重试")
        }
        finishFileList()
    }

    /**
     * 完成文件列表
     */
    private fun finishFileList() {
        // Newest first: session ids are start times, so sorting them in descending order sorts by
        // recency.
        if (fileListCache.size > 1) {
            fileListCache.sortByDescending { it.sessionId }
        }
        // 根据 isNewCard 判断后缀和 bytesPerSecond
        val isNew = isCurrentDeviceNewCard()
        val bps = getCurrentBytesPerSecond()
        val ext = if (isNew) "opus" else "avo"
        TicLogger.d("📋 finishFileList: isNewCard=$isNew bps=$bps ext=$ext")

        // Duration is in whole seconds, truncated: 120000 bytes at 4000 B/s give 30, and 4500
        // bytes at 8000 B/s give 0.
        val sortedFiles = fileListCache
            .map { file ->
                val duration = file.fileSize / bps
                TicLogger.d("  📄 session=${file.sessionId} fileSize=${file.fileSize} duration=${duration}s")

                TicFile(
                    fileId = file.sessionId.toString(),
                    fileName = "recording_${file.sessionId}.$ext",
                    fileSize = file.fileSize.toLong(),
                    duration = duration,
                    // The card's session id is its start time in seconds.
                    createTime = file.sessionId.toLong()
                )
            }

        TicLogger.d("✅ 文件列表完成 共${sortedFiles.size}个文件")
        lastFileList = sortedFiles

        // 有待处理的回调时走回调分支，不调 onFileListReceived
        val pendingFormat = fileListForFormatCallback
        if (pendingFormat != null) {
            fileListForFormatCallback = null
            pendingFormat(sortedFiles)
        } else {
            val pendingDeleteVerify = fileListForDeleteVerifyCallback
            if (pendingDeleteVerify != null) {
                fileListForDeleteVerifyCallback = null
                pendingDeleteVerify(sortedFiles)
            } else {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onFileListReceived(device, sortedFiles)
                }
            }
        }

        // Cleared so the next listing starts empty.
        fileListCache.clear()
        fileListTotal = 0
    }


    /**
     * 处理语音数据
     */
    private fun onVoiceData(packet: CardBleParser.VoiceDataPacket) {
        // 自动同步：sessionId 匹配正在同步的 session
        if (packet.sessionId == autoSyncSessionId && autoSyncSessionId != 0) {
            onAutoSyncVoiceData(packet)
            return
        }

        // 手动下载处理
        if (packet.sessionId != downloadSessionId || downloadFileId == null) return

        // Unlike auto-sync, a chunk short of its expected size fails the whole download with
        // FILE_DOWNLOAD_FAILED; the partial local file stays as the resume point.
        if (packet.isEmpty) {
            // 空包表示当前块结束：写入块数据，更新进度后请求下一块
            if (downloadChunkReceivedBytes < downloadChunkBuffer.size) {
                TicLogger.e("❌ download 块数据不完整: received=$downloadChunkReceivedBytes expected=${downloadChunkBuffer.size} offset=$downloadChunkStart")
                val device = connectedDevices.values.firstOrNull()
                cleanupDownloadState()
                handler.post {
                    eventListener?.onError(
                        device,
                        TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "Download chunk incomplete")
                    )
                }
                return
            }
            if (downloadChunkBuffer.isNotEmpty()) {
                try { downloadFile?.write(downloadChunkBuffer) } catch (e: Exception) {
                    TicLogger.e("❌ download 文件写入失败: ${e.message}")
                    val device = connectedDevices.values.firstOrNull()
                    cleanupDownloadState()
                    handler.post {
                        eventListener?.onError(
                            device,
                            TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "Download file write error: ${e.message}", e)
                        )
                    }
                    return
                }
            }
            // The offset counts the whole chunk buffer, which has been fully received. For
            // example, a chunk starting at 4096 with a 1024-byte buffer gives 5120.
            downloadOffset = downloadChunkStart + downloadChunkBuffer.size
            val progress = downloadOffset.toFloat() / maxOf(downloadFileSize, 1)
            val percent = (progress * 100).toInt()
            // Logs only when the tens digit changes, so 38% after 31% is skipped and 40% is
            // logged.
            if (percent / 10 != downloadLastLoggedPercent / 10) {
                downloadLastLoggedPercent = percent
                TicLogger.d("📦 下载进度 $percent% ($downloadOffset/$downloadFileSize)")
            }
            val fileId = downloadFileId
            if (fileId != null) {
                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
                    handler.post {
                        TicLogger.d("📣 派发下载进度回调: fileId=$fileId progress=${((progress * 100)).toInt()}%")
                        eventListener?.onFileDownloadProgress(device, fileId, progress)
                    }
                }
            }
            requestNextChunk()
        } else {
            // 追加数据到 chunk 缓冲
            val offsetInChunk = packet.offset - downloadChunkStart
            // Packets are placed by absolute offset, and a packet that would fall outside the
            // chunk window is dropped uncounted.
            if (offsetInChunk >= 0 && offsetInChunk + packet.data.size <= downloadChunkBuffer.size) {
                packet.data.copyInto(downloadChunkBuffer, offsetInChunk, 0, packet.data.size)
                downloadChunkReceivedBytes += packet.data.size
            }
        }
    }

    /**
     * 处理文件删除确认
     */
    private fun onFileDeleteConfirmed(response: CardBleParser.DeleteConfirmResponse) {
        // Only positive statuses count as failure, explained by deleteStatusReason; 0 and negative
        // values are verified by listing the card again.
        val fileId = response.sessionId.toString()
        val hasFailureStatus = response.status >= 0 && response.status != 0

        if (hasFailureStatus) {
            TicLogger.d("❌ 文件删除确认(cmd=31) session=${response.sessionId} status=${response.status} reason=${deleteStatusReason(response.status)}")
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onFileDeleteCompleted(device, fileId, false)
                eventListener?.onError(
                    device,
                    TicDeviceError(
                        ErrorCode.DELETE_FAILED,
                        "Delete failed: status=${response.status}, ${deleteStatusReason(response.status)}",
                    ),
                )
            }
            return
        }

        // 其余状态：拉取 CMD=26 文件列表做二次确认，由回调判断文件是否仍存在
        TicLogger.d("🧪 删除校验: session=${response.sessionId}，拉取 CMD=26 二次确认")
        // The file counts as deleted only if the new listing no longer contains its id; an error
        // while searching counts as still present.
        fileListForDeleteVerifyCallback = { files ->
            val exists = try { files.any { it.fileId == fileId } } catch (_: Throwable) { true }
            val success = !exists
            TicLogger.d(
                "🧪 删除校验结果: fileId=$fileId exists=$exists -> success=$success files=${files.size}"
            )
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onFileDeleteCompleted(device, fileId, success)
                if (!success) {
                    eventListener?.onError(
                        device,
                        TicDeviceError(ErrorCode.DELETE_FAILED, "Delete verify failed: fileId=$fileId still exists in CMD=26")
                    )
                }
            }
        }
        getFileList(fromDeleteVerify = true)
    }

    /**
     * Only logs the cmd 30 reply; the outcome of a delete is decided in onFileDeleteConfirmed.
     */
    private fun onDeleteRecordAck(response: CardBleParser.DeleteRecordResponse) {
        val ok = response.status == 0
        TicLogger.d(
            "📥 删除请求响应(cmd=30) session=${response.sessionId} status=${response.status} ${if (ok) "ok" else "reason=${deleteStatusReason(response.status)}"}"
        )
    }

    /**
     * Log text for delete statuses 0-4; any other value maps to unknown_status.
     */
    private fun deleteStatusReason(status: Int): String = when (status) {
        0 -> "success"
        1 -> "recording_in_progress"
        2 -> "file_favorited_or_protected"
        3 -> "file_playing"
        4 -> "usb_mode_enabled"
        else -> "unknown_status"
    }

    /**
     * 创建设备对象
     */
    private fun createDevice(
        bluetoothDevice: BluetoothDevice,
        sn: String? = null,
        version: ByteArray? = null,
        isBound: Boolean? = null
    ): TicCardDeviceImpl {
        // Builds a device from a scan result plus the advertised fields. A missing name becomes
        // "Unknown Card", and a version shorter than four bytes is ignored.
        val device = TicCardDeviceImpl(
            context = context,
            adapter = this,
            deviceId = bluetoothDevice.address,
            deviceName = bluetoothDevice.name ?: "Unknown Card",
            macAddress = bluetoothDevice.address
        )

        // 设置从广播获取的信息
        sn?.takeIf { it.isNotEmpty() }?.let {
            device.serialNumber = it
            TicLogger.d("📱 Card SN from adv: $it")
        }
        if (version != null && version.size >= 4) {
            updateFirmwareVersion(device, version)
            TicLogger.d(
                "📡 [广播] Card固件版本(raw): ${version.toList()}, formatted: ${device.firmwareVersion}, sn: $sn"
            )
        }
        isBound?.let {
            device.isBound = it
            TicLogger.d("📱 Card isBound from adv: $it")
        }

        return device
    }

    /**
     * 更新固件版本号
     * 同时保存原始字节和格式化字符串
     */
    private fun updateFirmwareVersion(
        device: TicCardDeviceImpl,
        rawVersion: ByteArray
    ) {
        // Keeps a copy of the raw bytes, later used as the OTA from-version, alongside the
        // formatted string.
        if (rawVersion.size < 4) return
        // 保存原始字节副本
        device.rawFirmwareVersion = rawVersion.copyOf()
        // 格式化字符串
        device.firmwareVersion = formatFirmwareVersion(rawVersion)
    }

    /**
     * 格式化固件版本号
     * 格式: {char}.{byte3}.{byte2}.{byte1}
     * e.g. ['V'=0x56, 1, 2, 3] -> "V.3.2.1"
     */
    private fun formatFirmwareVersion(rawVersion: ByteArray?): String {
        // Returns an empty string for null or short input; queryVersion then falls back to
        // firmwareVersion.
        if (rawVersion == null || rawVersion.size < 4) return ""
        val byte0 = rawVersion[0].toInt() and 0xFF
        val byte1 = rawVersion[1].toInt() and 0xFF
        val byte2 = rawVersion[2].toInt() and 0xFF
        val byte3 = rawVersion[3].toInt() and 0xFF
        val versionChar = byte0.toChar()
        return "$versionChar.$byte3.$byte2.$byte1"
    }

    /**
     * TNT CRC 校验算法
     */
    private fun tntCrcCalc(crc: Int, data: Int): Int {
        // One step of the 16-bit CRC that startOta uses: swap the two bytes of the running value,
        // XOR in the data byte, then mix it with shifts by 4, 12 and 5, masking to 16 bits at the
        // end.
        var crc16 = crc
        var temp = ((crc16 shl 8) and 0xFF00) or ((crc16 ushr 8) and 0x00FF)
        temp = temp xor data
        temp = (temp xor ((temp and 0x00FF) ushr 4))
        crc16 = temp
        temp = crc16 xor (crc16 shl 12)
        crc16 = temp
        temp = crc16 xor ((crc16 and 0x00FF) shl 5)
        crc16 = temp

        return crc16 and 0xFFFF
    }

    /**
     * Advertisement fields for one address, where null means not seen yet; startScan fills null
     * fields from the previous snapshot.
     */
    private data class AdvSnapshot(
        val sn: String? = null,
        val version: ByteArray? = null,
        val isBound: Boolean? = null
    )

    /**
     * 待 OSS 上传的本地文件
     */
    private data class PendingOssUpload(
        val fileId: String,
        val localPath: String,
        val fileSize: Int
    )
}
