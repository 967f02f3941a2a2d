package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.ble.open.UteBleClient
import com.yc.nadalsdk.log.LogUtils
import com.yc.nadalsdk.scan.UteScanCallback
import com.yc.nadalsdk.scan.UteScanDevice
import java.util.concurrent.ConcurrentHashMap

internal class TicWatchAdapter(
    private val context: Context,
    val deviceType: DeviceType
) {

    private lateinit var uteBleClient: UteBleClient
    private var eventListener: TicWatchEventListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var isInitialized = false

    var userId: String = ""

    @Volatile
    var recordState: RecordState? = null
        private set

    // 扫描状态
    @Volatile
    private var isScanning = false
    private val scannedDevices = ConcurrentHashMap<String, UteScanDevice>()
    private val lastReportTime = ConcurrentHashMap<String, Long>()
    private val rejectedAddresses = ConcurrentHashMap<String, Boolean>()

    // 连接状态
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()
    @Volatile
    private var isPairingInProgress = false
    @Volatile
    private var isDisconnecting = false
    @Volatile
    var isPairingDeferred = false
    private var currentDeviceAddress: String? = null

    // Callback 引用，连接生命周期内持有
    private var connectionCallback: WatchConnectionCallback? = null

    /**
     * 只初始化SDK（不连接任何设备）
     */
    fun init(): Boolean {
        // Repeated calls return true without creating a second client.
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

            // Set only after every setup step. If any step throws, this stays false, so a later
            // init() retries.
            isInitialized = true
            TicLogger.d("⌚ init() OK, btEnabled=${uteBleClient.isBluetoothEnable()}")
            true
        } catch (e: Exception) {
            TicLogger.e("⌚ init() FAILED", throwable = e)
            false
        }
    }

    val isReady: Boolean get() = isInitialized

    fun setEventListener(listener: TicWatchEventListener?) {
        eventListener = listener
    }

    /**
     * 启动扫描（单轮 10 秒），可调用 stopScan() 提前结束
     */
    fun startScan() {
        // Errors go through the main-thread handler, so listeners are always called on the main
        // looper.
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

        // Set before the round, because startScanRound does nothing unless isScanning is true.
        isScanning = true
        scannedDevices.clear()
        rejectedAddresses.clear()
        startScanRound()
    }

    /** 单轮扫描，扫描结束后不会自动开始下一轮 */
    private fun startScanRound() {
        if (!isScanning) return

        uteBleClient.scanDevice(object : UteScanCallback {
            override fun onScanning(device: UteScanDevice?) {
                val sdkDevice = device?.device ?: return
                val macAddress = sdkDevice.address

                // 已拒绝的设备直接跳过，避免重复处理
                if (rejectedAddresses.containsKey(macAddress)) return

                val name = sdkDevice.name
                if (name == null || name.isEmpty()) {
                    rejectedAddresses[macAddress] = true
                    return
                }

                // 过滤Watch设备
                if (!filterWatchDevice(device)) {
                    rejectedAddresses[macAddress] = true
                    return
                }

                val isNewDevice = !scannedDevices.containsKey(macAddress)
                scannedDevices[macAddress] = device

                // 新设备立即上报；已知设备限制频率避免UI刷屏
                if (!isNewDevice) {
                    val now = System.currentTimeMillis()
                    val lastTime = lastReportTime[macAddress] ?: 0L
                    if (now - lastTime < 3000) return
                    lastReportTime[macAddress] = now
                }

                val watch = createDevice(device)
                // A failed RSSI read still lets the device be reported.
                try {
                    watch.rssi = device.rssi
                } catch (_: Exception) {}

                eventListener?.onDeviceDiscovered(watch)
            }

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

    fun stopScan() {
        isScanning = false
        // uteBleClient is lateinit and would throw if read before init() succeeded.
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
        // Without a scan result the MAC address also serves as deviceId.
        connectInternal(address, name ?: "Watch", address, callback)
    }

    private var connectionGeneration = 0L

    private fun connectInternal(mac: String, name: String, deviceId: String, callback: WatchConnectionCallback) {
        TicLogger.d("⌚ connectInternal mac=$mac name=$name deviceId=$deviceId")
        // Every new attempt starts with no deferred pairing.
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
        // This captured value is checked by the state listener, the delayed connect and the
        // timeout. Any later call or timeout makes this attempt stale.
        val generation = ++connectionGeneration
        connectionCallback = callback
        currentDeviceAddress = mac

        // 监听连接状态变化（每次连接重新注册，旧代次的回调被忽略）
        uteBleClient.uteBleConnection.setConnectStateListener { state ->
            TicLogger.d("⌚ connectStateListener state=$state gen=$generation currentGen=$connectionGeneration")
            // Only the newest connect attempt may act. Each call bumps connectionGeneration, and
            // the listener checks the value it captured. A second connect or a timeout makes
            // earlier listeners ignore late state events.
            if (generation != connectionGeneration) {
                TicLogger.w("⌚ connectStateListener stale gen, ignoring")
                return@setConnectStateListener
            }
            when (state) {
                BluetoothProfile.STATE_CONNECTING -> {
                    TicLogger.d("⌚ STATE_CONNECTING mac=$mac")
                    handler.post {
                        // A listener class lacking onDeviceConnecting raises AbstractMethodError.
                        // It is swallowed so the connect flow goes on.
                        try { eventListener?.onDeviceConnecting(connectedDevices[mac]) } catch (_: AbstractMethodError) {}
                    }
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    // 检查是否已被配对流程处理
                    val existing = connectedDevices[mac]
                    TicLogger.d("⌚ STATE_CONNECTED mac=$mac alreadyConnected=${existing?.isConnected}")
                    isDisconnecting = false
                    // An entry already marked connected means success was reported once. Firing
                    // the callbacks again would duplicate onConnected.
                    if (existing != null && existing.isConnected) {
                        // 已通过配对流程完成连接，跳过重复处理
                        TicLogger.d("⌚ STATE_CONNECTED but already handled via pairing, skip duplicate callback")
                        return@setConnectStateListener
                    }
                    val device = scannedDevices[mac]
                    // Reuse an existing entry first, then build from the scan result. Otherwise
                    // build from the caller's id, name and mac, so a connect by address without
                    // scanning still yields a device.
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
                    setupClipChannel()
                    handler.post {
                        TicLogger.d("⌚ STATE_CONNECTED: firing onConnected")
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
                    isDisconnecting = false
                    isPairingInProgress = false
                    // If there is no entry for this mac, no disconnect callbacks fire. remove()
                    // also guarantees they fire at most once per connection.
                    val deviceImpl = connectedDevices.remove(mac) ?: return@setConnectStateListener
                    deviceImpl.isConnected = false
                    handler.post {
                        callback.onDisconnected(deviceImpl)
                        eventListener?.onDeviceDisconnected(deviceImpl, DisconnectReason.UNKNOWN)
                    }
                }
                else -> TicLogger.d("⌚ connect state=$state")
            }
        }

        try {
            // Any scan is stopped before connecting. A failure here must not stop the connect.
            uteBleClient.cancelScan()
        } catch (_: Exception) {}

        // 发起连接
        if (isDisconnecting) {
            TicLogger.d("⌚ connect() delaying 600ms (isDisconnecting)")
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
            // The timeout must not fire for an attempt already replaced by a newer connect.
            if (generation != connectionGeneration) return@postDelayed
            val current = connectedDevices[mac]
            if (current == null || !current.isConnected) {
                TicLogger.e("⌚ connect TIMEOUT 30s for $mac")
                callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "连接超时"))
                // Bumping the generation abandons this attempt. A late STATE_CONNECTED for it is
                // then ignored instead of reporting success after the timeout error.
                connectionGeneration++
            }
        }, 30_000L)
    }

    /**
     * 配对完成，只记录日志，不触发任何回调。
     */
    private fun onPairingCompleted() {
        // Without a current connect target there is nothing to log.
        val mac = currentDeviceAddress ?: return
        TicLogger.d("⌚ onPairingCompleted mac=$mac")
    }

}
