package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.OtaCallback
import com.torsazo.ticdevice.callback.RecordCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.DevicePairedState
import com.yc.nadalsdk.bean.Response
import com.yc.nadalsdk.ble.open.UteBleClient
import com.yc.nadalsdk.listener.ClipDeviceWriteListener
import com.yc.nadalsdk.scan.UteScanDevice
import java.util.concurrent.ConcurrentHashMap

class TicWatchAdapter(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()
    private var eventListener: TicWatchEventListener? = null
    private lateinit var uteBleClient: UteBleClient
    private var isInitialized = false
    private var userId: String = ""
    @Volatile private var isPairingInProgress = false
    @Volatile private var isPairingDeferred = false
    // Clip channel state
    @Volatile private var clipChannelReady = false
    private val clipParseCallback = object : ClipProtocolHandler.ClipParseCallback {
        override fun onHeartRate(bpm: Int) {
            // Clip callbacks are posted to the main thread before reaching the listener.
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onHeartRateResult(device, null, bpm)
                }
            }
        }
        override fun onSpo2(value: Int) {}
        override fun onSteps(count: Int, calories: Int, distance: Int) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onStepCountResult(device, null, count, distance, calories)
                }
            }
        }
        override fun onBattery(percent: Int) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onBatteryResult(device, null, BatteryInfo(percent, 0, 0, false))
                }
            }
        }
        override fun onFindDevice(enable: Boolean) {}
        override fun onFile(sessionId: Int, data: ByteArray) {
            // Only reading the stream reference takes the adapter lock, so the file write itself
            // runs outside it.
            val fos = synchronized(this@TicWatchAdapter) { downloadOutputStream }
            try {
                fos?.write(data)
                // Check if download complete (fileOffset reached fileSize)
                val offset = com.torsazo.ticdevice.util.CBytes.readU32LE(data, 6)
                val total = com.torsazo.ticdevice.util.CBytes.readU32LE(data, 10)
                // A chunk ends the download once its offset plus its own length reaches the total.
                // For example, offset 1000 with a 24-byte chunk and total 1024 finishes it. A
                // total of 0 never ends the download here, so only onFileDone can end it then.
                if (total > 0 && (offset + data.size >= total)) {
                    finishDownload(true, null)
                }
            } catch (e: Exception) {
                // Any write or header read failure ends the download as failed and closes the
                // stream.
                finishDownload(false, e.message)
            }
        }
        override fun onFileDone(success: Boolean, sessionId: Int) {
            if (success) {
                finishDownload(true, null)
            } else {
                finishDownload(false, "Device reported download failure")
            }
        }
    }
    // Download state
    @Volatile private var isDownloading = false
    private var downloadSessionId = 0
    private var downloadFilePath: String? = null
    private var downloadOutputStream: java.io.FileOutputStream? = null

    /**
     * Initialization is checked before connectivity, and at least one stored device must report
     * connected.
     */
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

    private fun simpleCmd(callback: ResultCallback, name: String, action: () -> Response<*>?) {
        if (!checkReady(callback)) return
        try {
            val response = action()
            // A null response counts as failure, with code=null in the message.
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "$name failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("$name error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    private fun notImpl(op: String) =
        TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch $op not implemented")

    private fun errorOf(e: Exception) =
        TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error")

    private fun filterWatchDevice(uteDevice: UteScanDevice): Boolean {
        val device = uteDevice.device ?: return false
        val name = device.name ?: return false
        // Names containing TicNote are rejected unless they start with "TicNote Watch", ignoring
        // case. The check below is case-sensitive, so other casings fall through to the later
        // rules.
        if (name.contains("TicNote", ignoreCase = true) && !name.startsWith("TicNote Watch", ignoreCase = true)) return false
        if (name.startsWith("AT")) return true
        if (name.startsWith("TicNote Watch")) return true
        if (name.contains("Glory")) return true
        val scanRecord = uteDevice.scanRecord ?: return false
        // Each byte is written as two hex digits plus a space, so "55 55" can only match two
        // adjacent 0x55 bytes in the scan record.
        val hexStr = scanRecord.joinToString("") { b -> String.format("%02X ", b) }
        return hexStr.contains("55 55")
    }

    private fun setupDeviceNotifyListener() {
        try {
            uteBleClient.uteBleConnection.setDeviceNotifyListener { _, notify ->
                val type = notify.type
                val obj = notify.data
                val dataStr = obj?.toString()?.take(100)
                TicLogger.d("⌚ DeviceNotify: type=$type data=$dataStr")
                // Every notify is attributed to the first stored device. Push events are dropped
                // when none is stored, while a pairing cancel is still reported with a null
                // device.
                val device = connectedDevices.values.firstOrNull()

                when (type) {
                    604 -> { // DEVICE_PAIRED_STATE_NOTIFY
                        val pairedState = obj as? DevicePairedState
                        // Data that is missing or not a DevicePairedState maps to -1, which
                        // matches no branch.
                        val state = pairedState?.pairedState ?: -1
                        TicLogger.d("⌚ DEVICE_PAIRED_STATE_NOTIFY pairedState=$state isPairingInProgress=$isPairingInProgress isPairingDeferred=$isPairingDeferred")

                        when (state) {
                            0 -> {
                                // 配对取消
                                TicLogger.d("⌚ pairedState=0 (配对取消)")
                                // Cancelling clears the in-progress flag, so the next paired state
                                // 1 starts a new bind.
                                isPairingInProgress = false
                                handler.post {
                                    eventListener?.onPairingCancelled(device)
                                }
                            }
                            1 -> {
                                // 配对成功 → 主动调用 setHonorAccountWithRetry 绑定账户
                                if (isPairingDeferred) {
                                    TicLogger.d("⌚ pairing deferred, ignoring paired state 1")
                                    return@setDeviceNotifyListener
                                }
                                if (isPairingInProgress) {
                                    TicLogger.d("⌚ pairing already in progress, skip")
                                    return@setDeviceNotifyListener
                                }
                                // The flag is set before the thread starts so a repeated state 1
                                // notify is skipped. The finally block clears it even if the
                                // account bind throws.
                                isPairingInProgress = true
                                Thread {
                                    try {
                                        setHonorAccountWithRetry(userId, maxRetries = 3, retryDelayMs = 2000)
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
                                // A String payload is parsed directly. Other objects are first
                                // serialized with Gson so optInt can read any bean. Parse errors
                                // drop the event silently.
                                val json = if (obj is String) org.json.JSONObject(obj) else org.json.JSONObject(gson.toJson(obj))
                                val hr = json.optInt("heartRate", -1)
                                val steps = json.optInt("steps", -1)
                                handler.post {
                                    // Only positive values are forwarded. Missing fields (-1) and
                                    // zero are dropped.
                                    if (hr > 0) eventListener?.onHeartRatePushed(it as TicWatchDevice, hr)
                                    if (steps > 0) eventListener?.onStepsPushed(it as TicWatchDevice, steps)
                                }
                            }
                        } catch (_: Exception) {}
                    }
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
                                // "percents" falls back to "battery", then to -1, and a negative
                                // level skips the event. Only status 1 counts as charging.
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
            // The flag is set only after registration succeeds without throwing.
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
        // The listener is registered lazily. After a failed registration, every send retries it.
        if (!clipChannelReady) setupClipChannel()
        return try {
            uteBleClient.uteBleConnection.sendDataToClipDevice(cmd)
            true
        } catch (e: Exception) {
            TicLogger.e("TicWatchAdapter sendClipCommand failed", throwable = e)
            false
        }
    }

    private fun finishDownload(success: Boolean, error: String?) {
        // Close errors are ignored and the state is reset before the device lookup, so the
        // download ends even when no device is stored. In that case no event is sent.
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
     * The device address serves as both identifier and address. A null device throws here.
     */
    fun createDevice(uteDevice: UteScanDevice): TicWatchDeviceImpl =
        TicWatchDeviceImpl(
            context, this, uteDevice.device!!.address, uteDevice.device!!.name ?: "Unknown Watch", uteDevice.device!!.address
        )
}
