/*
 * Coordinates Bluetooth scanning and connection for three device kinds (pods, watch and card) by
 * delegating to one adapter per kind and re-posting adapter results onto the main looper. The pods
 * and watch adapters are built on a dedicated scan thread at construction, so their fields stay
 * null until that work finishes, and each entry point checks for that. A scan runs until stopScan
 * or an optional timeout. Connect calls first stop all scans, and the MAC and SN variants
 * temporarily swap the adapter's event listener to find a target before connecting. The
 * connected-device fields are the manager's own record: wrapped connection callbacks set them, and
 * disconnects or Bluetooth turning off clear them.
 */
package com.torsazo.ticdevice

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.torsazo.ticdevice.adapter.TicCardAdapter
import com.torsazo.ticdevice.adapter.TicPodsAdapter
import com.torsazo.ticdevice.adapter.TicWatchAdapter
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger

/**
 * TicDeviceManager 实现类
 *
 * Pods/Watch 适配器在扫描线程中初始化和启动扫描，所有回调都切换到主线程。
 */
internal class TicDeviceManagerImpl(private val application: Application) : TicDeviceManager {

    companion object {
        private const val TAG = "TicDeviceManagerImpl"
    }

    // ==================== 核心组件 ====================

    private val context: Context = application.applicationContext

    // 蓝牙管理
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Null when the system has no Bluetooth service or adapter; isBluetoothEnabled then reports
     * false, so scan reports BLUETOOTH_DISABLED instead of starting.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    // 线程管理
    private val handler = Handler(Looper.getMainLooper())

    // ==================== 各设备适配器 ====================
    private var podsAdapter: TicPodsAdapter? = null
    /**
     * Null until the scan-thread init block creates it, and stays null if construction or init
     * throws; every use reads it into a local and checks.
     */
    private var watchAdapter: TicWatchAdapter? = null
    /**
     * Built eagerly on the constructing thread, unlike the pods and watch adapters, so card paths
     * check isReady instead of checking for null.
     */
    private val cardAdapter: TicCardAdapter = TicCardAdapter(context)

    // ==================== 状态管理 ====================
    @Volatile
    private var isScanning: Boolean = false

    // 已连接的设备
    private var connectedPodsDevice: TicPodsDevice? = null
    private var connectedWatchDevice: TicWatchDevice? = null
    private var connectedCardDevice: TicCardDevice? = null

    // ==================== 事件监听器 ====================
    private var _podsEventListener: TicPodsEventListener? = null
    /**
     * The backing field is kept separately so a listener set before the pods adapter exists is
     * still applied when the init block creates it; the setter forwards only when the adapter
     * already exists.
     */
    override var podsEventListener: TicPodsEventListener?
        get() = _podsEventListener
        set(value) {
            _podsEventListener = value
            podsAdapter?.setEventListener(value)
        }

    private var _watchEventListener: TicWatchEventListener? = null
    override var watchEventListener: TicWatchEventListener?
        get() = _watchEventListener
        set(value) {
            _watchEventListener = value
            watchAdapter?.setEventListener(value)
        }

    private var _cardEventListener: TicCardEventListener? = null
    override var cardEventListener: TicCardEventListener?
        get() = _cardEventListener
        set(value) {
            _cardEventListener = value
            cardAdapter.setEventListener(value)
        }

    private var _watchUserId: String? = null
    override var watchUserId: String?
        get() = _watchUserId
        set(value) {
            // A null id is stored here but is not passed to the adapter.
            _watchUserId = value
            value?.let { watchAdapter?.setUserId(it) }
        }

    /**
     * Reflects only this manager's bookkeeping: set by the wrapped onConnected callback and
     * cleared by disconnect, onDisconnected or Bluetooth turning off.
     */
    override val connectedPods: TicPodsDevice?
        get() = connectedPodsDevice

    override val connectedWatch: TicWatchDevice?
        get() = connectedWatchDevice

    override val connectedCard: TicCardDevice?
        get() = connectedCardDevice

    // ==================== 扫描线程 ====================

    /** 扫描专用线程，用于初始化 Pods/Watch 适配器并启动其扫描，保持主 handler 线程不阻塞 */
    private val scanThread = android.os.HandlerThread("TicDeviceScan").apply { start() }
    /**
     * Started at construction and stopped only by release; tasks posted here run one after
     * another, so the init block runs before any scan task queued after it.
     */
    private val scanHandler = Handler(scanThread.looper)

    // ==================== 扫描逻辑 ====================

    private val scanTimeoutRunnable = Runnable {
        // Posted on the main handler by scan when a positive duration is given;
        // stopAllAdapterScans removes it so a finished scan does not stop a later one.
        stopScan()
    }

    /** MAC 扫描超时 runnable（用于 connectPods(mac, callback) 内部定时停止扫描） */
    private var podsMacScanTimeoutRunnable: Runnable? = null

    /** Ends a MAC connect that is still scanning, restoring its listener and reporting an error. */
    private var podsMacPendingCancel: (() -> Unit)? = null

    // ==================== 蓝牙状态监听 ====================

    /** 蓝牙关闭时通知所有已连接设备断开 */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        // Only STATE_OFF acts; every other state is only logged.
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            TicLogger.d("蓝牙状态变化: state=$state")
            if (state == BluetoothAdapter.STATE_OFF) {
                TicLogger.w("蓝牙已关闭，通知所有已连接设备断开")
                // 不调用 disconnect，直接清除内部状态并通知上层"设备已断开"。
                handler.post {
                    // Each device field is cleared before its listener is told, so a listener
                    // reading connectedPods, connectedWatch or connectedCard sees null; the
                    // adapters are not asked to disconnect.
                    connectedPodsDevice?.let { device ->
                        connectedPodsDevice = null
                        _podsEventListener?.onDeviceDisconnected(device, DisconnectReason.BLUETOOTH_DISABLED)
                    }
                    connectedWatchDevice?.let { device ->
                        connectedWatchDevice = null
                        _watchEventListener?.onDeviceDisconnected(device, DisconnectReason.BLUETOOTH_DISABLED)
                    }
                    connectedCardDevice?.let { device ->
                        connectedCardDevice = null
                        _cardEventListener?.onDeviceDisconnected(device, DisconnectReason.BLUETOOTH_DISABLED)
                    }
                }
            }
        }
    }

    // ==================== 生命周期管理 ====================

    init {
        // 蓝牙状态变化监听：蓝牙关闭时通知所有已连接设备断开
        context.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Pods/Watch 适配器在扫描线程中初始化
        scanHandler.post {
            // Each adapter is created in its own try, so a pods failure still lets the watch
            // adapter initialize; a failed adapter leaves its field null, and later connect calls
            // report SDK_NOT_INITIALIZED.
            try {
                val pods = TicPodsAdapter(application)
                pods.init()
                // Reads whatever listener the property holds at this point in the scan thread's
                // run.
                pods.setEventListener(podsEventListener)
                podsAdapter = pods
            } catch (e: Exception) {
                TicLogger.e("Pods 适配器初始化失败", throwable = e)
            }
            try {
                val watch = TicWatchAdapter(context)
                watch.init()
                watch.setEventListener(watchEventListener)
                // A user id set before the adapter existed is handed on now.
                _watchUserId?.let { watch.setUserId(it) }
                // Assigned last, so the field stays null unless construction, init and listener
                // setup all completed.
                watchAdapter = watch
            } catch (e: Exception) {
                TicLogger.e("Watch 适配器初始化失败", throwable = e)
            }
            TicLogger.d("✅ 适配器初始化完成")
        }
    }

    // ==================== 扫描控制 ====================

    override fun scan(deviceType: DeviceType?, scanDuration: Long) {
        // When Bluetooth is off, every registered listener gets onError with a null device, no
        // scan starts and isScanning is left unchanged.
        if (!isBluetoothEnabled()) {
            handler.post {
                _podsEventListener?.onError(null, TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled"))
                _watchEventListener?.onError(null, TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled"))
                _cardEventListener?.onError(null, TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled"))
            }
            return
        }

        val durationStr = if (scanDuration > 0) "${scanDuration}ms" else "无限"
        TicLogger.d("开始扫描: deviceType=$deviceType, 模式=$durationStr")

        // Set before the adapters start because the pods and watch tasks on the scan thread check
        // it when they run and skip if a stop came first.
        isScanning = true

        // A null type means all kinds. For example, scan(null, 5000) queues pods and watch starts
        // on the scan thread, starts the card scan here, and stops everything 5 s later.
        if (deviceType != null) {
            startAdapterScan(deviceType)
        } else {
            DeviceType.entries.forEach { startAdapterScan(it) }
        }

        // Clearing any earlier timeout first means a repeated scan restarts the timer; a duration
        // of 0 or less leaves the scan running until stopScan.
        handler.removeCallbacks(scanTimeoutRunnable)
        if (scanDuration > 0) {
            handler.postDelayed(scanTimeoutRunnable, scanDuration)
        }
    }

    override fun stopScan() {
        // The guard makes repeated stopScan calls post onScanFinished only once per scan.
        if (!isScanning) return

        stopAllAdapterScans()

        // Listeners are notified on the main thread after the adapters were told to stop.
        // stopAllAdapterScans alone sends no onScanFinished, and the connect paths call it for
        // that reason.
        handler.post {
            _podsEventListener?.onScanFinished()
            _watchEventListener?.onScanFinished()
            _cardEventListener?.onScanFinished()
        }
    }

    /**
     * Shared by stopScan and every connect path. It clears isScanning and the scan timeout, then
     * stops each adapter in turn.
     */
    private fun stopAllAdapterScans() {
        TicLogger.d("停止扫描")
        isScanning = false
        handler.removeCallbacks(scanTimeoutRunnable)

        safeStopPods()
        safeStopWatch()
        safeStopCard()
    }

    private fun startAdapterScan(type: DeviceType) {
        TicLogger.d("startAdapterScan: type=$type")

        when (type) {
            DeviceType.PODS -> {
                // 在扫描线程中启动，不阻塞主 handler 线程
                scanHandler.post {
                    // Rechecked on the scan thread because stopScan or a connect call may have
                    // cleared the flag between posting and running.
                    if (!isScanning) return@post
                    val adapter = podsAdapter
                    // Null means the init block has not run yet or failed; the scan for this kind
                    // is skipped, with only the log to show it.
                    if (adapter == null || !adapter.isReady()) {
                        TicLogger.w("Pods 适配器未就绪，跳过")
                        return@post
                    }
                    try {
                        adapter.startScan()
                    } catch (e: Exception) {
                        TicLogger.e("Pods 扫描异常", throwable = e)
                    }
                }
            }
            DeviceType.WATCH -> {
                // 同上：在扫描线程中启动
                scanHandler.post {
                    if (!isScanning) return@post
                    val adapter = watchAdapter
                    if (adapter == null || !adapter.isReady()) {
                        TicLogger.w("Watch 适配器未就绪，跳过")
                        return@post
                    }
                    try {
                        adapter.startScan()
                    } catch (e: Exception) {
                        TicLogger.e("Watch 扫描异常", throwable = e)
                    }
                }
            }
            // Unlike pods and watch, the card scan starts synchronously on whichever thread called
            // scan, and it does not check isScanning.
            DeviceType.CARD -> {
                // Card 扫描直接在调用线程启动
                if (!cardAdapter.isReady()) {
                    TicLogger.w("Card 适配器未就绪，跳过")
                    return
                }
                try {
                    cardAdapter.startScan()
                } catch (e: Exception) {
                    TicLogger.e("Card 扫描异常", throwable = e)
                }
            }
        }
    }

    /**
     * The three safeStop helpers discard any exception, so stopAllAdapterScans always reaches the
     * next adapter.
     */
    private fun safeStopPods() {
        try { podsAdapter?.stopScan() } catch (_: Exception) {}
    }

    private fun safeStopWatch() {
        try { watchAdapter?.stopScan() } catch (_: Exception) {}
    }

    private fun safeStopCard() {
        try { cardAdapter.stopScan() } catch (_: Exception) {}
    }

    // ==================== 连接管理 ====================

    override fun connectPods(device: TicPodsDevice, callback: PodsConnectionCallback) {
        TicLogger.d("🔗 连接 Pods: ${device.deviceName}")

        // Read once into a local so the check and the later connect use the same instance even if
        // the scan thread assigns the field in the meantime.
        val adapter = podsAdapter
        if (adapter == null) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Pods 适配器未就绪"))
            return
        }
        // Scans are stopped before connecting; listeners get no onScanFinished from this.
        stopAllAdapterScans()

        // 等待蓝牙就绪后再连接
        waitForBluetooth(adapter) {
            // Runs synchronously if Bluetooth is already on, otherwise later on the main thread.
            doConnectPods(adapter, device, callback)
        }
    }

    /**
     * Wraps the caller's callback so the manager records the device before the caller hears of it.
     * Every adapter result is posted to the main thread, while an exception thrown by
     * adapter.connect itself is reported directly on the current thread.
     */
    private fun doConnectPods(
        adapter: TicPodsAdapter,
        device: TicPodsDevice,
        callback: PodsConnectionCallback
    ) {
        try {
            adapter.connect(device, object : PodsConnectionCallback {
                override fun onConnected(device: TicPodsDevice) {
                    connectedPodsDevice = device
                    handler.post { callback.onConnected(device) }
                }

                override fun onDisconnected(device: TicPodsDevice) {
                    connectedPodsDevice = null
                    handler.post { callback.onDisconnected(device) }
                }

                // Errors leave connectedPodsDevice unchanged.
                override fun onError(error: TicDeviceError) {
                    handler.post { callback.onError(error) }
                }
            })
        } catch (e: Exception) {
            TicLogger.e("连接 Pods 异常", throwable = e)
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: ${e.message}"))
        }
    }

    /**
     * 蓝牙未开启时每 200ms 重试一次，最多 50 次（约 10 秒）；超时后仍执行 onReady。
     */
    private fun waitForBluetooth(
        adapter: TicPodsAdapter,
        attempt: Int = 0,
        onReady: () -> Unit
    ) {
        // The ready check comes first, so with Bluetooth already on, onReady runs at once on the
        // caller's thread.
        if (adapter.isBluetoothEnabled()) {
            onReady()
            return
        }
        // Attempts 0 through 49 each wait 200 ms, so the 50th retry arrives after about 10 s, and
        // onReady then runs even if Bluetooth is still off.
        if (attempt >= 50) {
            TicLogger.w("waitForBluetooth: 等待超时(10s)，仍尝试执行")
            onReady()
            return
        }
        TicLogger.d("waitForBluetooth: 蓝牙未就绪，等待中... (${attempt + 1}/50)")
        // Retries are posted on the main handler, so release's removeCallbacksAndMessages drops a
        // pending wait together with its onReady.
        handler.postDelayed({
            waitForBluetooth(adapter, attempt + 1, onReady)
        }, 200)
    }

    override fun connectPods(mac: String, callback: PodsConnectionCallback) {
        TicLogger.d("🔗 连接 Pods (MAC): $mac")

        val adapter = podsAdapter
        if (adapter == null) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Pods 适配器未就绪"))
            return
        }
        stopAllAdapterScans()

        // 等待蓝牙就绪后再扫描
        waitForBluetooth(adapter) {
            // A new MAC connect first cancels the previous search's timeout and fires its pending
            // cancel, so an earlier caller still waiting gets CONNECTION_FAILED. This must happen
            // before originalListener is read below, so the captured listener is the one the
            // earlier search restored and not its scanListener.
            podsMacScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            podsMacPendingCancel?.invoke()

            // 设置事件监听器，找到匹配 MAC 的设备后连接
            var connecting = false
            // The listener installed before this search, captured so every outcome can put it
            // back; until then, discovery events go only to scanListener.
            val originalListener = adapter.eventListener
            val scanListener = object : TicPodsEventListener {
                override fun onDeviceDiscovered(device: TicPodsDevice) {
                    // The connecting flag makes the first outcome win: discovery, scan finished,
                    // cancel and timeout each check and set it, so the callback gets one result
                    // among them. The MAC match ignores case.
                    if (!connecting && device.macAddress.equals(mac, ignoreCase = true)) {
                        connecting = true
                        podsMacScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
                        TicLogger.d("扫描到目标设备: ${device.deviceName}")
                        // 恢复原始监听器
                        adapter.eventListener = originalListener
                        try {
                            // After stopping, the full connectPods(device) path runs, which stops
                            // all scans again and waits for Bluetooth before connecting with the
                            // same callback.
                            adapter.stopScan()
                        } catch (_: Exception) {
                        }
                        // 连接
                        connectPods(device, callback)
                    }
                }

                // Reached if the adapter ends its scan before a match; reported as
                // CONNECTION_TIMEOUT on the main thread.
                override fun onScanFinished() {
                    if (!connecting) {
                        connecting = true
                        podsMacScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
                        adapter.eventListener = originalListener
                        handler.post {
                            callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "未扫描到设备 $mac"))
                        }
                    }
                }
            }
            adapter.eventListener = scanListener
            // Stored so the next MAC connect can end this one. Once this search has an outcome,
            // connecting is already true, so a later invoke does nothing.
            podsMacPendingCancel = {
                if (!connecting) {
                    connecting = true
                    adapter.eventListener = originalListener
                    handler.post {
                        callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接已取消 $mac"))
                    }
                }
            }

            // 启动扫描
            try {
                // The 30 s timer is scheduled only if startScan returns without throwing; if it
                // throws, the listener is restored and CONNECTION_FAILED is reported.
                adapter.startScan()

                // 设置超时
                val timeoutRunnable = Runnable {
                    // Runs on the main handler, so the error reaches the main thread without
                    // another post.
                    if (!connecting) {
                        connecting = true
                        adapter.eventListener = originalListener
                        try {
                            adapter.stopScan()
                        } catch (_: Exception) {
                        }
                        callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "扫描超时 $mac"))
                    }
                }

                podsMacScanTimeoutRunnable = timeoutRunnable
                handler.postDelayed(timeoutRunnable, 30000)

            } catch (e: Exception) {
                adapter.eventListener = originalListener
                callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "扫描异常: ${e.message}"))
            }
        }
    }

    /**
     * Clearing first means connectedPods reads null at once, before any adapter callback arrives.
     */
    override fun disconnectPods(device: TicPodsDevice) {
        TicLogger.d("🔌 断开 Pods: ${device.deviceName}")
        // 先清状态，再委托给适配器断开
        connectedPodsDevice = null
        podsAdapter?.disconnect(device)
    }

    /**
     * Follows the pods path but does not wait for Bluetooth; the adapter connect starts right away
     * on the calling thread.
     */
    override fun connectWatch(device: TicWatchDevice, callback: WatchConnectionCallback) {
        TicLogger.d("🔗 连接 Watch: ${device.deviceName}")

        val adapter = watchAdapter
        if (adapter == null) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Watch 适配器未就绪"))
            return
        }

        try {
            stopAllAdapterScans()
            adapter.connect(device, object : WatchConnectionCallback {
                override fun onConnected(device: TicWatchDevice) {
                    connectedWatchDevice = device
                    handler.post { callback.onConnected(device) }
                }

                override fun onDisconnected(device: TicWatchDevice) {
                    connectedWatchDevice = null
                    handler.post { callback.onDisconnected(device) }
                }

                override fun onError(error: TicDeviceError) {
                    handler.post { callback.onError(error) }
                }
            })
        } catch (e: Exception) {
            TicLogger.e("连接 Watch 异常", throwable = e)
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: ${e.message}"))
        }
    }

    /**
     * Connects by address without a prior discovery; name may be null and is passed to the adapter
     * unchanged. Results are recorded and posted the same way as in connectWatch.
     */
    override fun connectWatchByAddress(address: String, name: String?, callback: WatchConnectionCallback) {
        TicLogger.d("🔗 按地址连接 Watch: address=$address name=$name")

        val adapter = watchAdapter
        if (adapter == null) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Watch 适配器未就绪"))
            return
        }

        try {
            stopAllAdapterScans()
            adapter.connectByAddress(address, name, object : WatchConnectionCallback {
                override fun onConnected(device: TicWatchDevice) {
                    connectedWatchDevice = device
                    handler.post { callback.onConnected(device) }
                }

                override fun onDisconnected(device: TicWatchDevice) {
                    connectedWatchDevice = null
                    handler.post { callback.onDisconnected(device) }
                }

                override fun onError(error: TicDeviceError) {
                    handler.post { callback.onError(error) }
                }
            })
        } catch (e: Exception) {
            TicLogger.e("按地址连接 Watch 异常", throwable = e)
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: ${e.message}"))
        }
    }

    override fun disconnectWatch(device: TicWatchDevice) {
        TicLogger.d("🔌 断开 Watch: ${device.deviceName}")
        // 先清状态，再委托给适配器断开
        connectedWatchDevice = null
        watchAdapter?.disconnect(device)
    }

    override fun connectCard(device: TicCardDevice, callback: CardConnectionCallback) {
        TicLogger.d("🔗 连接 Card: ${device.deviceName}")

        // The card adapter always exists, so readiness rather than null gates a connect here.
        if (!cardAdapter.isReady()) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Card 适配器未就绪"))
            return
        }

        stopAllAdapterScans()

        try {
            cardAdapter.connect(device, object : CardConnectionCallback {
                override fun onConnected(device: TicCardDevice) {
                    connectedCardDevice = device
                    handler.post { callback.onConnected(device) }
                }

                override fun onDisconnected(device: TicCardDevice) {
                    connectedCardDevice = null
                    handler.post { callback.onDisconnected(device) }
                }

                override fun onError(error: TicDeviceError) {
                    handler.post { callback.onError(error) }
                }
            })
        } catch (e: Exception) {
            TicLogger.e("连接 Card 异常", throwable = e)
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: ${e.message}"))
        }
    }

    /** Card SN 扫描超时 runnable（用于 connect(sn, callback) 内部定时停止扫描） */
    private var cardSnScanTimeoutRunnable: Runnable? = null

    /** Ends an SN connect that is still scanning, restoring its listener and reporting an error. */
    private var cardSnPendingCancel: (() -> Unit)? = null

    /**
     * 通过序列号连接 Card：扫描到 SN 匹配的设备后再连接
     */
    override fun connectCard(sn: String, callback: CardConnectionCallback) {
        // Unlike the pods MAC path, this runs synchronously on the calling thread with no
        // Bluetooth wait. Otherwise it uses the same single-outcome pattern with a 30 s timeout.
        TicLogger.d("🔗 连接 Card (SN): $sn")

        if (!cardAdapter.isReady()) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Card 适配器未就绪"))
            return
        }

        stopAllAdapterScans()

        // 清理之前的 SN 扫描超时
        cardSnScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        // Fires the previous SN search's cancel before originalListener is read below, so the
        // captured listener is the one that search restored, and its caller gets
        // CONNECTION_FAILED.
        cardSnPendingCancel?.invoke()

        // 设置事件监听器，找到匹配 SN 的设备后连接
        var connecting = false
        val originalListener = cardAdapter.eventListener
        val snListener = object : TicCardEventListener {
            override fun onDeviceDiscovered(device: TicCardDevice) {
                // On a serial-number match, ignoring case, the scan stops and connectCard(device)
                // runs, which checks readiness and stops all scans again.
                if (!connecting && device.serialNumber.equals(sn, ignoreCase = true)) {
                    connecting = true
                    cardSnScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    TicLogger.d("扫描到目标 Card 设备: ${device.deviceName} (SN: $sn)")
                    // 恢复原始监听器
                    cardAdapter.eventListener = originalListener
                    safeStopCard()
                    // 连接
                    connectCard(device, callback)
                }
            }
            override fun onScanFinished() {
                if (!connecting) {
                    connecting = true
                    cardSnScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    cardAdapter.eventListener = originalListener
                    handler.post {
                        callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "未扫描到 Card 设备 SN=$sn"))
                    }
                }
            }
        }
        cardAdapter.eventListener = snListener
        cardSnPendingCancel = {
            if (!connecting) {
                connecting = true
                cardAdapter.eventListener = originalListener
                handler.post {
                    callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接已取消 SN=$sn"))
                }
            }
        }

        // 启动扫描
        try {
            cardAdapter.startScan()

            // 设置超时（30 秒）
            cardSnScanTimeoutRunnable = Runnable {
                if (!connecting) {
                    connecting = true
                    cardAdapter.eventListener = originalListener
                    try { cardAdapter.stopScan() } catch (_: Exception) {}
                    callback.onError(TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "扫描超时 SN=$sn"))
                }
            }
            // The runnable is stored in the field before posting so a matching discovery or
            // scan-finished can remove it; it runs on the main thread.
            handler.postDelayed(cardSnScanTimeoutRunnable!!, 30000)
        } catch (e: Exception) {
            cardAdapter.eventListener = originalListener
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "扫描异常: ${e.message}"))
        }
    }

    override fun disconnectCard(device: TicCardDevice) {
        TicLogger.d("🔌 断开 Card: ${device.deviceName}")
        // 先清状态，再委托给适配器断开
        connectedCardDevice = null
        cardAdapter.disconnect(device)
    }

    /**
     * Each disconnect clears its own field, so only devices this manager has recorded as connected
     * are disconnected.
     */
    override fun disconnectAll() {
        TicLogger.d("🔌 断开所有连接")
        // 逐个调用各设备自己的 disconnect
        connectedPodsDevice?.let { disconnectPods(it) }
        connectedWatchDevice?.let { disconnectWatch(it) }
        connectedCardDevice?.let { disconnectCard(it) }
    }

    // ==================== 蓝牙控制 ====================

    override fun isBluetoothEnabled(): Boolean {
        // False when no Bluetooth adapter is available as well as when it is off.
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * Only logs; enabling Bluetooth is left to the caller's Activity.
     */
    override fun requestEnableBluetooth() {
        TicLogger.w("requestEnableBluetooth() 需要在 Activity 中调用")
    }

    // ==================== 资源管理 ====================

    override fun release() {
        TicLogger.d("释放资源")

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second release is absorbed here.
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (_: Exception) {
        }

        // Drops every pending main-thread task: the scan timeout, MAC and SN timeouts,
        // Bluetooth-wait retries and queued callback deliveries.
        handler.removeCallbacksAndMessages(null)

        // Posts onScanFinished only if a scan was running; disconnectAll then clears the recorded
        // devices.
        stopScan()
        disconnectAll()

        // Setting through the properties also clears the listener on each existing adapter.
        podsEventListener = null
        watchEventListener = null
        cardEventListener = null
        // quitSafely lets tasks already due on the scan thread run before its looper stops.
        scanThread.quitSafely()
    }
}
