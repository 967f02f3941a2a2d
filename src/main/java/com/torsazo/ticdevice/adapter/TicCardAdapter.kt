package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiHotspotCredentials
import com.torsazo.ticdevice.util.TicLogger
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Runnables posted on handler run on the main thread, which is where the timeout runnables below
 * read and clear the transfer and hotspot state.
 */
class TicCardAdapter(private val context: Context) {

    companion object {
        private const val DOWNLOAD_CHUNK_SIZE = 1600
        private const val FIXED_TOKEN = "1234567890000000"
        private const val LEGACY_BYTES_PER_SECOND = 8000
        private const val LIGHT_STATUS_MAX_RETRY = 3
        private const val LIGHT_STATUS_RETRY_DELAY_MS = 1200L
        private const val NEW_CARD_BYTES_PER_SECOND = 4000
        private const val TAG = "TicCardAdapter"
        private const val WIFI_HOTSPOT_MAX_RETRY = 5
        private const val WIFI_HOTSPOT_TIMEOUT_NEW_CARD_MS = 15000L
        private const val WIFI_HOTSPOT_TIMEOUT_OLD_CARD_MS = 5000L

        // New cards are one specific serial, or serials starting with "C" that contain "YCY".
        fun isNewCard(sn: String?): Boolean {
            if (sn.isNullOrEmpty()) return false
            if (sn == "S02509YCY1RY0047") return true
            return sn.startsWith("C") && sn.contains("YCY")
        }
    }

    private var autoSyncChunkReceivedBytes = 0
    private var autoSyncChunkStart = 0
    private var autoSyncFile: RandomAccessFile? = null
    private var autoSyncFilePath: String? = null
    private var autoSyncFinishAfterStop = false
    private var autoSyncInstanceId = 0L
    private var autoSyncInterrupted = false
    private var autoSyncOffset: Int = 0
    private var autoSyncSessionId = 0
    private var autoSyncStreamOnly: Boolean = false
    private var autoSyncTotalSize: Int? = null
    private var connectWifiHotspotListener: ConnectWifiHotspotListener? = null
    private var connectWifiHotspotPassword: String? = null
    private var connectWifiHotspotRetryCount = 0
    private var connectWifiHotspotSsid: String? = null
    private var currentRecordScene: Int = 0
    private var currentSessionId: Int = 0
    private var downloadChunkStart = 0
    private var downloadFile: RandomAccessFile? = null
    private var downloadFileId: String? = null
    private var downloadFilePath: String? = null
    private var downloadFileSize: Int = 0
    private var downloadOffset: Int = 0
    private var downloadSessionId = 0

    internal var eventListener: TicCardEventListener? = null

    private var fileListForDeleteVerifyCallback: ((List<TicFile>) -> Unit)? = null
    private var fileListForFormatCallback: ((List<TicFile>) -> Unit)? = null
    private var fileListSeq = 0
    private var fileListTotal: Int = 0
    private var isRecordingByStatus: Boolean = false
    private var isStartingRecord = false
    private var lastGeneralSetting: CardBleParser.GeneralSettingResponse? = null
    private var lastKnownFileSizeTime: Long = 0L

    /**
     * Volatile, so a write made on one thread is seen by a reader on another without locking.
     */
    @Volatile private var lastOtaUpdateInfo: OtaUpdateInfo? = null

    private var lastPausedFileSize: Int? = null
    private var lightStatusRetryCount = 0
    private var lightStatusRetryRunnable: Runnable? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile private var otaAborted = false

    private var pauseStartTime: Long = 0L
    private var pendingBindWithServerCallback: ((Boolean) -> Unit)? = null
    private var pendingConnectCallback: com.torsazo.ticdevice.callback.CardConnectionCallback? = null
    private var pendingFileListRunnable: Runnable? = null
    private var pendingGeneralSettingForRecord = false
    private var pendingLightStatusQuery = false
    private var pendingMicGainQuery = false
    private var pendingMicGainSet: Int? = null
    private var startRecordTimeoutRunnable: Runnable? = null

    val deviceType: DeviceType = DeviceType.CARD

    val isReady: Boolean = true

    internal val handler = Handler(Looper.getMainLooper())

    internal val bleManager = CardBleManager(context)

    private val scannedDevices = ConcurrentHashMap<String, BluetoothDevice>()

    private val scannedAdvSnapshots = ConcurrentHashMap<String, AdvSnapshot>()

    private val lastReportTime = ConcurrentHashMap<String, Long>()
    private val SCAN_DEDUP_THROTTLE_MS = 3000L
    internal val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()

    private var fileListCache: MutableList<CardBleParser.FileInfo> = ArrayList()
    private var lastFileList: List<TicFile> = emptyList()
    private var downloadLastLoggedPercent = -1
    private var downloadChunkBuffer = ByteArray(0)

    private val downloadTimeoutRunnable = Runnable {
        // A null file id means no download is active, so a late timeout does nothing.
        val fileId = downloadFileId ?: return@Runnable
        TicLogger.e("❌ downloadFile 分块传输超时 30s, fileId=$fileId offset=$downloadOffset")
        // The device is taken before cleanup so the error can still name it.
        val device = connectedDevices.values.firstOrNull()
        cleanupDownloadState()
        handler.post {
            eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "Download chunk timeout (30s)"))
        }
    }

    // Re-sends the open-wifi command until cmd10 arrives; once retries run out the credentials are still returned.
    private val connectWifiHotspotTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            val listener = connectWifiHotspotListener ?: return
            val ssid = connectWifiHotspotSsid ?: ""
            val pwd = connectWifiHotspotPassword ?: ""
            if (connectWifiHotspotRetryCount < WIFI_HOTSPOT_MAX_RETRY) {
                connectWifiHotspotRetryCount++
                val timeoutMs = getWifiHotspotTimeoutMs()
                TicLogger.d("📡 connectWifiHotspot: 超时未收到 cmd10，第 $connectWifiHotspotRetryCount/5 次重试 (timeout=${timeoutMs}ms)")
                // The next timeout is scheduled before the resend, so a further wait is always
                // pending while retries remain.
                handler.postDelayed(this, timeoutMs)
                bleManager.sendOpenWifi()
                return
            }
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

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("tic_device_sdk", Context.MODE_PRIVATE)
    }

    private var pausedDurations: MutableList<Long> = ArrayList()
    private var autoSyncChunkBuffer = ByteArray(0)

    private val autoSyncTimeoutRunnable = Runnable {
        // A session id of 0 means no auto-sync is running.
        if (autoSyncSessionId == 0) return@Runnable
        TicLogger.e("❌ autoSyncFile 分块传输超时 30s, session=$autoSyncSessionId offset=$autoSyncOffset")
        val device = connectedDevices.values.firstOrNull()
        // The id is captured before cleanup so the error message reports the session that timed
        // out.
        val sessionId = autoSyncSessionId
        cleanupAutoSyncState()
        handler.post {
            eventListener?.onError(device, TicDeviceError(ErrorCode.OPERATION_TIMEOUT, "AutoSync chunk timeout (30s) session=$sessionId"))
        }
    }

    /**
     * Kotlin runs initializers in textual order, so properties declared below this block are not
     * yet initialized while it runs.
     */
    init {
        registerPersistentListeners()
    }

    private val OTA_START_RETRY_INTERVAL_MS = 3000L
    private val OTA_START_MAX_RETRIES = 10
    private val pendingOssUploads: MutableList<PendingOssUpload> = ArrayList()
    private val waitingOssUploads: MutableList<PendingOssUpload> = ArrayList()

    private val networkTimeoutRunnable = Runnable {
        TicLogger.w("Card networkMonitor: 超时, 强制尝试上传")
        flushWaitingUploads()
        stopNetworkMonitor()
    }

    private fun getWifiHotspotTimeoutMs(): Long =
        if (isCurrentDeviceNewCard()) WIFI_HOTSPOT_TIMEOUT_NEW_CARD_MS else WIFI_HOTSPOT_TIMEOUT_OLD_CARD_MS

    /**
     * Only the first connected device is checked. With none connected, the serial is null and the
     * old-card timeout, rate and extension apply.
     */
    private fun isCurrentDeviceNewCard(): Boolean =
        isNewCard(connectedDevices.values.firstOrNull()?.serialNumber)

    private fun getCurrentBytesPerSecond(): Int =
        if (isCurrentDeviceNewCard()) NEW_CARD_BYTES_PER_SECOND else LEGACY_BYTES_PER_SECOND

    private fun getCurrentFileExtension(): String =
        if (isCurrentDeviceNewCard()) "opus" else "avo"

    fun setEventListener(listener: TicCardEventListener?) {
        // Forwarded so the BLE layer reports to the same listener.
        eventListener = listener
        bleManager.setEventListener(listener)
    }

    fun isBluetoothEnabled(): Boolean = bleManager.isBluetoothEnabled()

    fun startScan() {
        // The error is posted rather than thrown, with no device attached.
        if (!isBluetoothEnabled()) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth disabled"))
            }
            return
        }

        // Snapshots from an earlier scan are dropped so stale advertisement fields are not merged
        // in.
        scannedDevices.clear()
        scannedAdvSnapshots.clear()
        TicLogger.d("🔍 开始扫描 Card 设备...")

        bleManager.startScan(object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
                val bluetoothDevice = result.device
                val address = bluetoothDevice.address

                // Checked before the map is updated, so a device's first packet always reaches the
                // listener.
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

                val device = createDevice(bluetoothDevice, snapshot.sn, snapshot.version, snapshot.isBound)
                device.rssi = result.rssi

                eventListener?.onDeviceDiscovered(device)
            }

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
     * Only one connect may be pending. A newer call fails the older callback, then resets all
     * state.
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
        cleanupAllState()

        TicLogger.d("🔗 连接 Card: ${device.deviceName}")

        // A device that is not already a TicCardDeviceImpl is wrapped from its id, name and MAC
        // address.
        val bluetoothDevice = device as? TicCardDeviceImpl
            ?: TicCardDeviceImpl(context, this, device.deviceId, device.deviceName, device.macAddress)

        // The current device is set before connecting so the BLE layer can tie incoming events to
        // it.
        bleManager.setCurrentDevice(bluetoothDevice)

        // Set once the 15 s timeout fires; later success or error callbacks are then ignored, so
        // the caller hears exactly one outcome.
        var connectTimedOut = false
        val timeoutAction = Runnable {
            connectTimedOut = true
            TicLogger.e("⏰ 连接超时 15s，主动断开 BLE")

            cleanupAllState()

            bleManager.disconnect()
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "连接超时"))
        }
        handler.postDelayed(timeoutAction, 15_000L)

        pendingConnectCallback = callback

        bleManager.connect(device.macAddress, object : com.torsazo.ticdevice.callback.CardConnectionCallback {
            override fun onSuccess(connectedDevice: TicCardDevice) {
                // The timeout already reported an error and disconnected, so this late success is
                // dropped.
                if (connectTimedOut) return
                handler.removeCallbacks(timeoutAction)
                pendingConnectCallback = null

                TicLogger.d("✅ Card BLE 连接成功")

                // Keyed by deviceId, so connecting the same id again replaces the earlier entry.
                connectedDevices[device.deviceId] = bluetoothDevice

                callback.onSuccess(bluetoothDevice)
            }

            override fun onError(error: TicDeviceError) {
                if (connectTimedOut) return
                handler.removeCallbacks(timeoutAction)
                pendingConnectCallback = null
                TicLogger.e("❌ Card BLE 连接失败: ${error.message}")
                // State is reset and BLE dropped before the caller is told, so a retry from the
                // callback starts from a clean connection.
                cleanupAllState()
                bleManager.disconnect()
                callback.onError(error)
            }
        })
    }
}
