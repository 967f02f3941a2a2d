/*
 * Finds BLE card devices, connects to one over GATT, enables notifications and sends protocol
 * commands through a serialized write queue. Scan results pass from the system scanner through
 * bleScanCallback and processScanResult, which filter by name and by a serial number in the
 * manufacturer data before reaching the caller's ScanCallback. A connection moves through
 * gattCallback: connected, then service discovery with a timeout, then a CCCD write, then ready
 * and an MTU request. Incoming notifications go to CardBleParser, and parseCallback routes the
 * decoded results to command listeners, the event listener or the voice callback. connectedGatt
 * and connectionGeneration are compared on every asynchronous step so that callbacks and retries
 * from a replaced connection are dropped.
 */
package com.torsazo.ticdevice.cardBle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import java.util.LinkedList
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

/**
 * 卡牌 BLE 管理器
 */
@SuppressLint("MissingPermission")
class CardBleManager(private val context: Context) {

    companion object {
        private const val TAG = "CardBleManager"

        // 卡牌 BLE UUID
        private val SERVICE_UUID: UUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")
        /**
         * Both characteristics are looked up inside SERVICE_UUID in onServicesDiscovered; if
         * either is missing, the connection fails with CHARACTERISTIC_NOT_FOUND and never becomes
         * ready.
         */
        private val WRITE_CHAR_UUID: UUID = UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_CHAR_UUID: UUID = UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb")
        /**
         * Standard Client Characteristic Configuration descriptor; a successful write of
         * ENABLE_NOTIFICATION_VALUE to it is the event that onDescriptorWrite treats as the
         * connection being ready.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val SCAN_TIMEOUT = 5000L
        /**
         * With MAX_RETRIES at 1, discovery gets at most two attempts: the first times out after
         * 3500 ms, one retry runs, and after a further 3500 ms the link is closed with an error,
         * about 7 seconds in total.
         */
        private const val SERVICE_DISCOVERY_TIMEOUT_MS = 3500L
        private const val SERVICE_DISCOVERY_MAX_RETRIES = 1

        // GATT 133 自动重试相关
        private const val GATT_ERROR_133 = 133
        /**
         * A connection gets up to three attempts: the first one plus two reconnects, each started
         * 1000 ms after a disconnect with status 133. disconnect() sets the counter to this limit
         * so that no retry follows a disconnect the user asked for.
         */
        private const val GATT_133_MAX_RETRIES = 2
        private const val GATT_133_RETRY_DELAY_MS = 1000L
    }

    /**
     * The adapter is null on hardware without Bluetooth; isBluetoothEnabled() then returns false,
     * so startScan and connect return early.
     */
    private val bluetoothAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Timeouts, 133 retries, delayed write-queue passes and most connectionCallback notifications
     * are posted to the main looper; onConnected is the exception and is called directly inside
     * onDescriptorWrite.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 扫描相关
    @Volatile
    private var isScanning = false
    /**
     * Addresses already reported during the current scan, so the caller sees each device only once
     * per scan; cleared by startScan.
     */
    private val scannedDevices = ConcurrentHashMap<String, BluetoothDevice>()

    // 连接相关
    private var connectedGatt: BluetoothGatt? = null
    /**
     * Kept so that the disconnect branch of gattCallback knows which address to reconnect to after
     * a GATT 133.
     */
    private var connectedAddress: String? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Counts timeout-driven rediscoveries for the current link; reset on successful discovery and
     * in cleanupConnectionState.
     */
    private var serviceDiscoveryRetryCount = 0
    @Volatile
    private var serviceDiscoveryStarted = false
    /**
     * Held so that a discovery result, a cleanup or a fresh discovery start can cancel the pending
     * timeout.
     */
    private var serviceDiscoveryTimeoutRunnable: Runnable? = null

    // 协商的 MTU（默认 23，连接后被 onMtuChanged 更新）
    private var negotiatedMtu: Int = 23
    /**
     * Makes the 512-byte MTU request happen once per link; reset in cleanupConnectionState.
     */
    @Volatile
    private var mtuRequestedAfterReady = false

    // GATT 133 重试次数
    private var gatt133RetryCount = 0
    // GATT 133 重试用的设备地址
    private var pendingRetryAddress: String? = null

    // 写队列
    private val writeQueue = LinkedList<WriteEntry>()
    /**
     * True while a write request waits for onCharacteristicWrite; read and written only under the
     * writeQueue lock.
     */
    private var isWriting = false

    // 连接回调
    private var connectionCallback: CardConnectionCallback? = null
    /**
     * The caller's callback, which receives only filtered results; bleScanCallback is the object
     * actually registered with the system scanner.
     */
    private var scanCallback: ScanCallback? = null
    private var eventListener: TicCardEventListener? = null

    // 连接代数计数器，每次新的 connect/disconnect 递增，用于过滤竞态回调
    private var connectionGeneration: Long = 0

    // 当前连接设备
    private var currentDevice: TicCardDevice? = null

    // 语音流回调
    private var voiceDataCallback: ((CardBleParser.VoiceDataPacket) -> Unit)? = null

    // 主动硬件事件监听表
    private val commandListeners = ConcurrentHashMap<Int, (Any) -> Unit>()

    // 连续数据分发解析回调
    private val parseCallback = object : CardBleParser.ParseCallback {
        // One listener per command id: the map holds a single lambda per key, so a newer
        // registration replaces the older one.
        override fun onCommand(command: Int, response: Any) {
            commandListeners[command]?.invoke(response)
        }

        override fun onAudioDataReceived(data: ByteArray) {
            // Passes currentDevice as it stands, which is null if setCurrentDevice was never
            // called.
            eventListener?.onAudioDataReceived(currentDevice, data)
        }

        override fun onVoiceData(packet: CardBleParser.VoiceDataPacket) {
            voiceDataCallback?.invoke(packet)
        }

        override fun onError(message: String) {
            TicLogger.e("❌ 解析错误: $message")
        }
    }

    /**
     * 注册主动硬件主动指令监听。
     */
    fun registerCommandListener(commandId: Int, callback: (Any) -> Unit) {
        // Shares its map with registerDeleteConfirmListener, so registering id 0x1F here replaces
        // that listener, and the reverse is also true.
        commandListeners[commandId] = callback
    }

    /**
     * 注册全局连接状态事件监听。
     */
    fun setEventListener(listener: TicCardEventListener?) {
        this.eventListener = listener
    }

    /**
     * 设置目前连接中的设备。
     */
    fun setCurrentDevice(device: TicCardDevice?) {
        // Must be set before a connection completes: onDescriptorWrite and the disconnect branch
        // only notify listeners when this is non-null.
        this.currentDevice = device
    }

    // 已拒绝的设备地址
    private val rejectedAddresses = ConcurrentHashMap<String, Boolean>()

    /**
     * 检查蓝牙是否开启
     */
    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * 开始扫描（LOW_POWER 模式 + 工厂检验码过滤）
     */
    fun startScan(callback: ScanCallback) {
        if (!isBluetoothEnabled()) {
            TicLogger.e("蓝牙未开启")
            return
        }

        // Stops any earlier registration of the same bleScanCallback object before it is
        // registered again.
        stopScan() // 先停止之前的扫描

        // Clearing both maps lets devices that were reported or rejected in an earlier scan be
        // evaluated again.
        scannedDevices.clear()
        rejectedAddresses.clear()
        scanCallback = callback
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            TicLogger.e("无法获取 BLE Scanner")
            return
        }

        // Set before starting so that stopScan can stop the scan; reset if starting throws, so a
        // later stopScan returns early.
        isScanning = true

        try {
            startScanInternal(scanner)
        } catch (e: Exception) {
            TicLogger.e("startScan 异常: ${e.message}")
            isScanning = false
        }
    }

    /**
     * 停止扫描。重复调用安全：未在扫描时直接返回。
     */
    fun stopScan() {
        if (!isScanning) return
        isScanning = false
        try {
            // Must pass the same bleScanCallback instance that was registered in
            // startScanInternal; exceptions, such as one from an adapter that was turned off, are
            // ignored.
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(bleScanCallback)
        } catch (_: Exception) {
        }
        TicLogger.d("⏹️ 停止扫描")
    }

    private fun startScanInternal(scanner: BluetoothLeScanner) {
        // The scanner accepts a result that matches any filter in the list. Manufacturer data
        // given as an empty array requires only that an entry with that company id is present.
        val filters = mutableListOf<ScanFilter>()

        // 工厂制造商检验码过滤
        val manufacturerFilter = ScanFilter.Builder()
            .setManufacturerData(0x259, ByteArray(0))
            .build()
        filters.add(manufacturerFilter)

        // Manufacturer 0x00 兼容模式
        val compatFilter = ScanFilter.Builder()
            .setManufacturerData(0x00, ByteArray(0))
            .build()
        filters.add(compatFilter)

        // LOW_POWER scans with a low duty cycle, so devices can take longer to show up than in the
        // faster modes.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()

        TicLogger.d("🔍 开始扫描 Card 设备 (LOW_POWER + manufacturer filter)...")
        scanner.startScan(filters, settings, bleScanCallback)
    }

    /**
     * A single instance is kept in a field because stopScan has to hand the scanner the very
     * object that startScan registered.
     */
    private val bleScanCallback = object : android.bluetooth.le.ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            processScanResult(callbackType, result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Each batched result goes through the same filtering, with callbackType passed as 0.
            results.forEach { processScanResult(0, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            TicLogger.e("❌ 扫描失败: $errorCode")
            scanCallback?.onScanFailed(errorCode)
        }
    }

    /**
     * Checks run from cheapest to costliest: seen or rejected addresses, then the name, then the
     * serial number parsed from the manufacturer data.
     */
    private fun processScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        val address = device.address

        // 过滤重复设备
        if (scannedDevices.containsKey(address) || rejectedAddresses.containsKey(address)) {
            return
        }

        // 检查设备名称
        val deviceName = device.name ?: return
        if (!filterCardDevice(deviceName)) {
            // A name that does not match rejects the address for the rest of this scan.
            rejectedAddresses[address] = true
            return
        }

        // 检查 Manufacturer Data 中的工厂码
        val sn = parseCardSN(result)
        // A missing or wrongly prefixed serial number is not recorded, so the device is checked
        // again on its next advertisement.
        if (sn == null || (!sn.startsWith("S") && !sn.startsWith("C"))) {
            return
        }

        TicLogger.d("📱 发现 Card: $deviceName ($address), SN=$sn, RSSI: ${result.rssi}")
        // Recorded before it is forwarded, so repeated advertisements from this address are
        // dropped from now on.
        scannedDevices[address] = device
        scanCallback?.onScanResult(callbackType, result)
    }

    private fun filterCardDevice(deviceName: String): Boolean {
        // The first check is an exact substring match and the others ignore case; for example,
        // "rec-note-01" passes through the second check.
        return deviceName.contains("录音笔") ||
            deviceName.contains("REC-NOTE", ignoreCase = true) ||
            deviceName.contains("SDR_REC", ignoreCase = true) ||
            deviceName.contains("TicNote", ignoreCase = true)
    }

    private fun checkManufacturerData(result: ScanResult): Boolean {
        return parseCardSN(result) != null
    }

    /**
     * 从扫描结果中解析 Card SN
     * Card 协议: offset7=SN长度, offset8+=SN
     */
    fun parseCardSN(result: ScanResult): String? {
        // Layout: byte 7 holds the serial number length and the ASCII serial starts at byte 8. For
        // example, a 14-byte payload with data[7] = 6 gives bytes 8 to 13; a 13-byte payload with
        // the same length fails. Lengths of 0 or above 16 are rejected.
        val record = result.scanRecord ?: return null
        val msd = record.manufacturerSpecificData ?: return null

        val data = msd.get(0x259)
        if (data != null && data.size >= 8) {
            // The mask reads the byte as unsigned, so 0xFF becomes 255 rather than -1 and is
            // rejected by the range check.
            val snLen = data[7].toInt() and 0xFF
            if (snLen in 1..16 && data.size >= 8 + snLen) {
                val sn = String(data, 8, snLen, Charsets.US_ASCII)
                if (sn.isNotEmpty()) return sn
            }
        }

        // Fallback over every manufacturer entry in key order. Unlike the 0x259 path, a serial
        // found here must also start with S or C.
        for (i in 0 until msd.size()) {
            val manuData = msd.valueAt(i)
            if (manuData != null && manuData.size >= 8) {
                val snLen = manuData[7].toInt() and 0xFF
                if (snLen in 1..16 && manuData.size >= 8 + snLen) {
                    val sn = String(manuData, 8, snLen, Charsets.US_ASCII)
                    if (sn.startsWith("S") || sn.startsWith("C")) return sn
                }
            }
        }

        return null
    }

    /** 解析广播中的版本号 */
    fun parseCardVersion(result: ScanResult): ByteArray? {
        // The 0x259 entry gives four bytes from offset 3, while the fallback gives four bytes from
        // offset 4, taken from the first entry of at least 8 bytes, whether or not that entry
        // carries a valid serial number.
        val record = result.scanRecord ?: return null
        val msd = record.manufacturerSpecificData ?: return null

        val data = msd.get(0x259)
        if (data != null && data.size >= 7) {
            return data.copyOfRange(3, 7)
        }

        for (i in 0 until msd.size()) {
            val manuData = msd.valueAt(i)
            if (manuData != null && manuData.size >= 8) {
                return manuData.copyOfRange(4, 8)
            }
        }
        return null
    }

    /** 解析是否绑定状态 */
    fun parseCardIsBound(result: ScanResult): Boolean? {
        // The bound flag is the byte just after the serial number, at 8 + length. For example, a
        // length of 6 reads byte 14, so the payload needs at least 15 bytes; any non-zero value
        // means bound. If no entry is long enough, the result is null.
        val record = result.scanRecord ?: return null
        val msd = record.manufacturerSpecificData ?: return null

        val data = msd.get(0x259)
        if (data != null && data.size >= 8) {
            val snLen = data[7].toInt() and 0xFF
            val pos = 8 + snLen
            if (pos < data.size) return (data[pos].toInt() and 0xFF) != 0
        }

        for (i in 0 until msd.size()) {
            val manuData = msd.valueAt(i)
            if (manuData != null && manuData.size >= 8) {
                val snLen = manuData[7].toInt() and 0xFF
                val pos = 8 + snLen
                if (pos < manuData.size) return (manuData[pos].toInt() and 0xFF) != 0
            }
        }
        return null
    }

    /**
     * 连接设备
     * 支持 GATT 133 错误自动重试
     * disconnect() 会把 gatt133RetryCount 置为上限，不再触发自动重试
     */
    fun connect(address: String, callback: CardConnectionCallback) {
        if (!isBluetoothEnabled()) {
            callback.onError(TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth disabled"))
            return
        }

        val device = bluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_FOUND, "Device not found"))
            return
        }

        // Every connect that the caller starts gets a fresh budget of 133 retries.
        gatt133RetryCount = 0
        pendingRetryAddress = null
        // Incrementing the generation invalidates any 133 retry runnable that is still pending
        // from an earlier attempt.
        connectionGeneration++
        connectionCallback = callback
        connectedAddress = address
        val gen = connectionGeneration
        TicLogger.d("🔗 连接设备: $address (gen=$gen)")

        // 清理旧连接
        connectedGatt?.apply {
            try { disconnect() } catch (_: Exception) {}
            try { close() } catch (_: Exception) {}
        }
        connectedGatt = null
        // Clears the characteristics, the MTU and any queued writes, so nothing left from the old
        // link is sent on the new one.
        cleanupConnectionState()

        // 清空解析器
        CardBleParser.clearBuffer()

        // gen is captured now so that a scheduled retry can detect a connect or disconnect that
        // happens in between.
        connectInternal(address, gen)
    }

    /**
     * 内部连接逻辑（初次连接和 GATT 133 自动重试都会调用）
     * @param gen 调用发起时的连接代数
     */
    private fun connectInternal(address: String, gen: Long) {
        // gen is only logged here; the generation check is done by the retry runnable before it
        // calls this.
        val device = bluetoothAdapter?.getRemoteDevice(address) ?: return
        connectedAddress = address
        TicLogger.d("🔗 connectInternal: $address (gen=$gen, retry=$gatt133RetryCount)")

        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE. The
        // returned object becomes connectedGatt, which every callback is compared against.
        connectedGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // 捕获当前代数，确保所有异步操作都在同一代上下文中执行
            val gen = connectionGeneration
            TicLogger.d("📡 连接状态变化: status=$status, newState=$newState, gen=$gen")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // 过滤来自过期 GATT 的回调
                    if (gatt != connectedGatt) {
                        TicLogger.w("Ignoring STATE_CONNECTED from stale GATT")
                        try { gatt.close() } catch (_: Exception) {}
                        return
                    }
                    // Reset so that startServiceDiscovery is allowed to run for this link.
                    serviceDiscoveryStarted = false
                    TicLogger.d("✅ 已连接，开始服务发现")
                    startServiceDiscovery(gatt, "connected_direct")
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // 过滤来自过期 GATT 的回调：如果 gatt 不是当前 connectedGatt，
                    // 说明这个回调来自被新连接取代的旧 GATT，不应该触发清理逻辑
                    if (gatt != connectedGatt) {
                        TicLogger.w("Ignoring STATE_DISCONNECTED from stale GATT")
                        try { gatt.close() } catch (_: Exception) {}
                        return
                    }

                    val hadError = status != BluetoothGatt.GATT_SUCCESS
                    TicLogger.d("❌ 已断开连接" + if (hadError) " (status=$status)" else "")

                    // The link is closed and the state cleared before deciding on a retry, so a
                    // retry starts from a clean state.
                    try { gatt.close() } catch (_: Exception) {}
                    connectedGatt = null
                    val addr = connectedAddress
                    connectedAddress = null

                    cleanupConnectionState()

                    // GATT 133 自动重试
                    // Generation 校验：只有在发起重试时的 gen 仍然是最新的，才执行重试
                    if (status == 133 && gatt133RetryCount < GATT_133_MAX_RETRIES && addr != null) {
                        gatt133RetryCount++
                        TicLogger.d("🔄 GATT 133 自动重试 $gatt133RetryCount/$GATT_133_MAX_RETRIES，${GATT_133_RETRY_DELAY_MS}ms 后重连...")
                        // connectionCallback is kept, so the result of the retry reaches the same
                        // caller.
                        handler.postDelayed({
                            // 只有在代数未变化时才执行重试（用户没有主动 connect/disconnect）
                            if (connectionGeneration != gen) return@postDelayed
                            connectInternal(addr, gen)
                        }, GATT_133_RETRY_DELAY_MS)
                        // 不移除 callback，等重试结果
                        return
                    }

                    // An error status is reported as onError and a clean one as onDisconnected; in
                    // both cases the event listener gets UNKNOWN. Nothing is sent if currentDevice
                    // is null.
                    handler.post {
                        currentDevice?.let { device ->
                            if (hadError) {
                                connectionCallback?.onError(
                                    TicDeviceError(ErrorCode.CONNECTION_FAILED, "GATT error: $status")
                                )
                            } else {
                                connectionCallback?.onDisconnected(device)
                            }
                            eventListener?.onDeviceDisconnected(device, DisconnectReason.UNKNOWN)
                        }
                    }

                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // The timeout is cancelled first, so the retry or teardown in startServiceDiscovery
            // cannot run after a result has arrived.
            serviceDiscoveryTimeoutRunnable?.let { handler.removeCallbacks(it) }
            serviceDiscoveryTimeoutRunnable = null

            // A failed discovery is reported but the GATT is left open, and no retry is made from
            // here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TicLogger.e("❌ 服务发现失败: $status")
                handler.post {
                    connectionCallback?.onError(
                        TicDeviceError(ErrorCode.SERVICE_DISCOVERY_FAILED, "Service discovery failed")
                    )
                }
                return
            }

            serviceDiscoveryRetryCount = 0
            TicLogger.d("✅ 服务发现成功, 共 ${gatt.services.size} 个服务:")
            for (service in gatt.services) {
                TicLogger.d("  服务: ${service.uuid}")
                for (char in service.characteristics) {
                    TicLogger.d("    特征: ${char.uuid} props=${char.properties}")
                }
            }

            val service = gatt.getService(SERVICE_UUID)
            if (service == null) {
                TicLogger.e("❌ 未找到服务: $SERVICE_UUID, 设备提供的服务见上方日志")
                handler.post {
                    connectionCallback?.onError(
                        TicDeviceError(ErrorCode.SERVICE_NOT_FOUND, "Service not found")
                    )
                }
                return
            }

            writeCharacteristic = service.getCharacteristic(WRITE_CHAR_UUID)
            notifyCharacteristic = service.getCharacteristic(NOTIFY_CHAR_UUID)

            if (writeCharacteristic == null || notifyCharacteristic == null) {
                TicLogger.e("❌ 未找到特征")
                handler.post {
                    connectionCallback?.onError(
                        TicDeviceError(ErrorCode.CHARACTERISTIC_NOT_FOUND, "Characteristic not found")
                    )
                }
                return
            }

            // Notifications are enabled next; readiness is reported only later, when the CCCD
            // write completes in onDescriptorWrite.
            enableNotifications(gatt, notifyCharacteristic!!)
        }

        // On API 33 and later the system calls the three-argument overload below; both overloads
        // feed each notification chunk to CardBleParser in arrival order.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == NOTIFY_CHAR_UUID) {
                // API < 33 使用旧版 characteristic.value
                characteristic.value?.let { data ->
                    CardBleParser.addData(data, parseCallback)
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == NOTIFY_CHAR_UUID) {
                // API 33+ 使用新版 value 参数
                CardBleParser.addData(value, parseCallback)
            }
        }

        // A failed write is only logged and not retried; either way the in-flight flag is cleared
        // and the next queued entry is sent.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TicLogger.e("📤 写入失败: status=$status")
            } else {
                TicLogger.d("📤 写入成功")
            }
            synchronized(writeQueue) { isWriting = false }
            processWriteQueue()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only a successful CCCD write completes the connection; any other descriptor or
            // status passes through without a callback.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.uuid == CCCD_UUID) {
                TicLogger.d("✅ 通知已启用，连接就绪")
                currentDevice?.let {
                    connectionCallback?.onConnected(it)
                    eventListener?.onDeviceConnected(it)
                }

                // The MTU is requested after onConnected, so commands sent right away are still
                // split into 20-byte pieces until onMtuChanged arrives.
                if (!mtuRequestedAfterReady && gatt == connectedGatt) {
                    mtuRequestedAfterReady = true
                    val requested = try { gatt.requestMtu(512) } catch (e: Exception) { TicLogger.e("❌ requestMtu 异常: ${e.message}"); false }
                    if (requested) {
                        TicLogger.d("📐 请求 MTU: 512")
                    }
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            TicLogger.d("📐 MTU 协商: mtu=$mtu, status=$status")
            // A failed negotiation falls back to 23. For example, a granted MTU of 247 lets
            // processWriteQueue send up to 244 bytes per write.
            negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        TicLogger.d("🔌 断开连接")
        // The generation is incremented and the callback set to null first, so a pending 133 retry
        // is skipped and the old caller receives no further notifications.
        connectionGeneration++
        connectionCallback = null
        gatt133RetryCount = GATT_133_MAX_RETRIES // 用户主动断开，关闭自动重试
        pendingRetryAddress = null

        connectedGatt?.apply {
            try { disconnect() } catch (_: Exception) {}
            try { close() } catch (_: Exception) {}
        }
        connectedGatt = null
        connectedAddress = null
        cleanupConnectionState()
    }

    /**
     * This becomes true once discovery has found the write characteristic, which happens before
     * notifications are enabled and before onConnected.
     */
    val isConnected: Boolean
        get() = connectedGatt != null && writeCharacteristic != null

    /**
     * 统一发送命令入口
     * @param withResponse false=ATT Write Command（无响应，低延迟），true=ATT Write Request（可靠，等 BLE 确认）
     */
    fun sendCommand(data: ByteArray, withResponse: Boolean = false) {
        // Commands sent while not connected are dropped with only a log entry.
        if (!isConnected) {
            TicLogger.e("未连接设备")
            return
        }
        synchronized(writeQueue) {
            // Appending takes the queue lock because sendCommand is also called from other
            // threads, such as the one in sendHandshake.
            writeQueue.add(WriteEntry(data, withResponse))
        }
        processWriteQueue()
    }

    // ========== 协议指令便捷方法 ==========

    fun sendHandshake() {
        // Waits 300 ms on a background thread before queueing the handshake, so the calling thread
        // is not blocked.
        Thread {
            Thread.sleep(300)
            sendCommand(CardBleProtocol.buildHandshake())
        }.start()
    }

    fun sendToken(token: String) {
        sendCommand(CardBleProtocol.buildSendToken(token))
    }

    fun sendUnbind(cleanType: Int = 0) {
        sendCommand(CardBleProtocol.buildUnbind(cleanType))
    }

    fun sendReadSSN() {
        sendCommand(CardBleProtocol.buildReadSSN())
    }

    fun sendReadStatus() {
        sendCommand(CardBleProtocol.buildReadStatus())
    }

    fun sendSyncTime() {
        val timestamp = System.currentTimeMillis() / 1000
        // getOffset includes daylight saving in effect at the timestamp, and integer division
        // drops partial hours. For example, UTC+8 gives 8, and UTC+5:30 gives 5. The timestamp is
        // in whole seconds.
        val timezoneOffset = (TimeZone.getDefault().getOffset(timestamp * 1000) / 3600000)
        sendCommand(CardBleProtocol.buildSyncTime(timestamp, timezoneOffset))
    }

    fun sendGetBattery() {
        sendCommand(CardBleProtocol.buildGetBattery())
    }

    fun sendGetStorage() {
        sendCommand(CardBleProtocol.buildGetStorage())
    }

    fun sendRecordStart(type: Int, scene: Int, sessionId: Int = 0) {
        sendCommand(CardBleProtocol.buildRecordStart(type, scene, sessionId))
    }

    fun sendRecordPause(sessionId: Int) {
        sendCommand(CardBleProtocol.buildRecordPause(sessionId))
    }

    fun sendRecordResume(sessionId: Int, scene: Int) {
        sendCommand(CardBleProtocol.buildRecordResume(sessionId, scene))
    }

    fun sendRecordStop() {
        sendCommand(CardBleProtocol.buildRecordStop())
    }

    fun sendGetFileList(uid: Int, sessionId: Int) {
        sendCommand(CardBleProtocol.buildGetFileList(uid, sessionId))
    }

    /**
     * 发送获取文件列表 v2 指令
     */
    fun sendGetFileListV2(uid: Int, sessionId: Int) {
        sendCommand(CardBleProtocol.buildGetFileListV2(uid, sessionId))
    }

    fun sendSyncFile(sessionId: Int, start: Int, end: Int) {
        sendCommand(CardBleProtocol.buildSyncFile(sessionId, start, end))
    }

    fun stopSyncFile() {
        // Sent as a write request, so the queue holds the next command until onCharacteristicWrite
        // arrives.
        sendCommand(CardBleProtocol.buildSyncFileStop(), withResponse = true)
    }

    /**
     * 删除设备端指定 sessionId 的录音文件（硬件回执 0x1f）
     */
    fun sendDeleteRecord(sessionId: Int) {
        sendCommand(CardBleProtocol.buildDeleteRecord(sessionId))
    }

    fun sendConfigWifi(ssid: String, password: String) {
        sendCommand(CardBleProtocol.buildConfigWifi(ssid, password))
    }

    fun sendOpenWifi() {
        sendCommand(CardBleProtocol.buildOpenWifi())
    }

    fun sendCloseWifi() {
        sendCommand(CardBleProtocol.buildCloseWifi())
    }

    fun sendGetVersion() {
        sendCommand(CardBleProtocol.buildGetVersion())
    }

    fun sendGeneralSetting(settings: ByteArray) {
        sendCommand(CardBleProtocol.buildGeneralSetting(settings))
    }

    fun sendSetUsbMode(mode: Int) {
        sendCommand(CardBleProtocol.buildSetUsbMode(mode))
    }

    fun sendGetLightStatus() {
        sendCommand(CardBleProtocol.buildGetLightStatus())
    }

    fun setVoiceDataCallback(callback: ((CardBleParser.VoiceDataPacket) -> Unit)?) {
        this.voiceDataCallback = callback
    }

    fun registerDeleteConfirmListener(callback: (CardBleParser.DeleteConfirmResponse) -> Unit) {
        // Stores a wrapper that passes on only DeleteConfirmResponse values and drops responses of
        // any other type.
        commandListeners[0x1F] = { any ->
            if (any is CardBleParser.DeleteConfirmResponse) {
                callback(any)
            }
        }
    }

    // ======== 内部方法 ========

    private data class WriteEntry(val data: ByteArray, val withResponse: Boolean)

    /**
     * Resets per-link state only; connectedGatt, connectedAddress, the generation and the
     * callbacks are left to the caller. Queued writes that were not sent are discarded.
     */
    private fun cleanupConnectionState() {
        serviceDiscoveryTimeoutRunnable?.let { handler.removeCallbacks(it) }
        serviceDiscoveryTimeoutRunnable = null
        serviceDiscoveryStarted = false
        serviceDiscoveryRetryCount = 0
        mtuRequestedAfterReady = false
        negotiatedMtu = 23

        writeCharacteristic = null
        notifyCharacteristic = null
        synchronized(writeQueue) {
            writeQueue.clear()
            isWriting = false
        }
    }

    private fun startServiceDiscovery(gatt: BluetoothGatt, reason: String) {
        // The timeout retry sets the started flag back to false and also passes the reason that
        // bypasses this guard.
        if (serviceDiscoveryStarted && reason != "service_discovery_timeout_retry") return
        // A GATT that has been replaced in the meantime is not discovered.
        if (gatt != connectedGatt) return

        serviceDiscoveryStarted = true
        TicLogger.d("🔎 开始发现服务: reason=$reason")

        // If discoverServices returns false or throws, an error is posted and no timeout is
        // scheduled.
        val started = try { gatt.discoverServices() } catch (e: Exception) { TicLogger.e("❌ discoverServices 异常: ${e.message}"); false }
        if (!started) {
            TicLogger.e("❌ discoverServices 未成功启动")
            handler.post {
                connectionCallback?.onError(
                    TicDeviceError(ErrorCode.SERVICE_DISCOVERY_FAILED, "discoverServices start failed")
                )
            }
            return
        }

        // Any previous timeout is replaced, so only one can be pending per link.
        serviceDiscoveryTimeoutRunnable?.let { handler.removeCallbacks(it) }
        serviceDiscoveryTimeoutRunnable = Runnable {
            // Does nothing if the link was replaced or discovery already set writeCharacteristic.
            if (gatt != connectedGatt || writeCharacteristic != null) return@Runnable
            if (serviceDiscoveryRetryCount < SERVICE_DISCOVERY_MAX_RETRIES) {
                serviceDiscoveryRetryCount++
                TicLogger.w("⚠️ 服务发现超时，重试 $serviceDiscoveryRetryCount/$SERVICE_DISCOVERY_MAX_RETRIES")
                serviceDiscoveryStarted = false
                startServiceDiscovery(gatt, "service_discovery_timeout_retry")
                return@Runnable
            }
            TicLogger.e("❌ 服务发现多次超时，主动断开并回调错误")
            // 超时后主动断开：清理连接状态
            try { gatt.disconnect() } catch (_: Exception) {}
            try { gatt.close() } catch (_: Exception) {}
            // connectedGatt is cleared only while it still refers to this link, so a newer
            // connection is left untouched.
            if (connectedGatt == gatt) {
                connectedGatt = null
            }
            connectedAddress = null
            cleanupConnectionState()
            handler.post {
                connectionCallback?.onError(
                    TicDeviceError(ErrorCode.SERVICE_DISCOVERY_FAILED, "Service discovery timeout")
                )
            }
        }
        handler.postDelayed(serviceDiscoveryTimeoutRunnable!!, SERVICE_DISCOVERY_TIMEOUT_MS)
    }

    /**
     * setCharacteristicNotification only changes local routing; the CCCD write tells the device
     * itself. A missing CCCD is only logged, so the connection never reaches onConnected.
     */
    private fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        if (descriptor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        } else {
            TicLogger.e("❌ 未找到 CCCD 描述符")
        }
    }

    /**
     * Sends at most one entry per pass, under the queue lock; the recursive call for fragments
     * takes the same lock again on the same thread.
     */
    private fun processWriteQueue() {
        synchronized(writeQueue) {
            if (isWriting || writeQueue.isEmpty()) return

            val char = writeCharacteristic
            val gatt = connectedGatt
            if (char == null) {
                TicLogger.e("writeCharacteristic is null")
                return
            }
            if (gatt == null) {
                TicLogger.e("connectedGatt is null")
                return
            }

            val entry = writeQueue.poll() ?: return
            val data = entry.data
            val writeType = if (entry.withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                           else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

            // 按协商 MTU 自动分片（payload = MTU - 3）
            val maxPayload = negotiatedMtu - 3
            if (data.size > maxPayload) {
                TicLogger.d("📤 数据 ${data.size} bytes 超过 MTU payload $maxPayload, 分片发送")
                var offset = 0
                // 分片按原顺序插到队首
                var insertAt = 0
                while (offset < data.size) {
                    val end = minOf(offset + maxPayload, data.size)
                    val chunk = data.copyOfRange(offset, end)
                    writeQueue.add(insertAt++, WriteEntry(chunk, entry.withResponse))
                    offset = end
                }
                processWriteQueue()
                return
            }

            // Set before writing so that a concurrent pass cannot start a second write at the same
            // time.
            isWriting = true

            // API 33 and later return a status code, while older levels return a boolean from the
            // deprecated call.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(char, data, writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                char.writeType = writeType
                @Suppress("DEPRECATION")
                char.value = data
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(char)
            }
            // A write the stack refuses gets no callback, so the entry goes back to the head of
            // the queue and is tried again on the next pass.
            if (!accepted) {
                writeQueue.addFirst(entry)
                isWriting = false
                // The refused entry is tried again every 10 ms until the stack accepts it or
                // cleanup clears the queue.
                handler.postDelayed({ processWriteQueue() }, 10)
                return
            }
            // Write commands get no completion wait, so the next pass is scheduled after 10 ms;
            // write requests keep the flag set until onCharacteristicWrite.
            if (!entry.withResponse) {
                isWriting = false
                handler.postDelayed({ processWriteQueue() }, 10)
            }
        }
    }
}
