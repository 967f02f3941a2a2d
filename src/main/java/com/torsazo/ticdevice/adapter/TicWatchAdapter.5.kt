package com.torsazo.ticdevice.adapter

import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.BatteryCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.HonorAccountConfig
import com.yc.nadalsdk.bean.Response
import com.yc.nadalsdk.ble.open.UteBleClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * TicWatch 适配器
 * 封装 NadalSDK 的 UteBleClient，提供统一的设备接口
 */
class TicWatchAdapter {

    private var isInitialized = false
    private lateinit var uteBleClient: UteBleClient
    val handler = Handler(Looper.getMainLooper())
    private var eventListener: TicWatchEventListener? = null
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()
    // 连接回调
    private var connectionCallback: WatchConnectionCallback? = null
    private var connectionGeneration: Long = 0
    /** 标记用户主动断开 */
    @Volatile
    private var isDisconnecting = false

    /**
     * Thread.sleep blocks the calling thread between attempts, for up to (maxRetries - 1) *
     * delayMs in total. For example, 3 tries at 500 ms sleep for at most 1000 ms. Every exit path
     * calls onPairingCompleted exactly once.
     */
    private fun setHonorAccountWithRetry(userId: String, maxRetries: Int, delayMs: Long) {
        // An empty userId completes pairing at once and reports no error.
        if (userId.isEmpty()) {
            TicLogger.e("⌚ userId is empty, skip setHonorAccount")
            onPairingCompleted()
            return
        }

        TicLogger.d("⌚ setHonorAccountWithRetry account=$userId, maxRetries=$maxRetries")

        // If maxRetries is below 1, the loop never runs and the method goes straight to the
        // failure path.
        for (attempt in 1..maxRetries) {
            try {
                val config = HonorAccountConfig()
                config.setCurrentHuid(userId)

                val response: Response<HonorAccountConfig>? = uteBleClient.getUteBleConnection().setHonorAccount(config)
                val success = response?.isSuccess == true
                // A null response or null data gives -1, so the attempt counts as a plain failure
                // and is retried.
                val errorCode = response?.errorCode ?: -1
                val honorConfig = response?.data as? HonorAccountConfig
                val accountState = honorConfig?.accountJudgmentStatus ?: -1

                TicLogger.d("⌚ setHonorAccount attempt $attempt/$maxRetries: success=$success, code=$errorCode, state=$accountState (0=一致,1=不一致,2=无账号)")

                if (success) {
                    onPairingCompleted()
                    return
                }

                // State 1 ends retrying at once, and no onError is posted for it.
                if (accountState == 1) {
                    TicLogger.e("⌚ setHonorAccount: 账号不一致(state=1), 不重试")
                    onPairingCompleted()
                    return
                }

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

        // The error is posted after pairing is already marked complete. The device passed is null
        // when nothing is connected.
        handler.post {
            eventListener?.onError(connectedDevices.values.firstOrNull(),
                TicDeviceError(ErrorCode.COMMAND_FAILED, "setHonorAccount failed after $maxRetries retries"))
        }
    }

    /**
     * 断开连接
     */
    fun disconnect(device: TicWatchDevice) {
        // This is set before uteBleClient.disconnect(), so it is already true while that call
        // runs. It is cleared on branches where no GATT disconnect is issued.
        isDisconnecting = true
        // Bumped on every disconnect, so a generation captured earlier no longer matches.
        connectionGeneration++
        // 记录回调后置空
        val callback = connectionCallback
        // Cleared now, but the captured callback still receives the posted notification. A
        // callback set after this call is not notified of this disconnect.
        connectionCallback = null
        if (isInitialized) {
            if (uteBleClient.isConnectedGatt()) {
                // 先关闭 BT3 再断开
                try {
                    // A failure here is ignored so the GATT disconnect still happens.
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
        // The device is removed even when the client is not initialized. Notifications are posted
        // only if it was in the map.
        val deviceImpl = connectedDevices.remove(device.macAddress)
        deviceImpl?.setConnected(false)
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
        if (!isInitialized) return false
        // A null address asks whether any device is connected.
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
        // Unlike queryBattery, the callback runs on the calling thread. If uteBleClient was never
        // set, the access throws and is reported as UNKNOWN.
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
            // Any status other than 1 counts as not charging.
            val charging = battery.status == 1  // status 1 = 充电中

            TicLogger.d("TicWatchAdapter queryBattery: level=$level, charging=$charging, status=${battery.status}")

            // 回调经 handler 投递
            handler.post {
                // The update is dropped without notice if no device is connected when the post
                // runs.
                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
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

        // With no connected device, nothing is reported.
        val device = connectedDevices.values.firstOrNull() ?: return
        handler.post {
            eventListener?.onError(device, TicDeviceError(
                ErrorCode.FEATURE_NOT_SUPPORTED,
                "Watch does not support storage query via Clip",
            ))
        }
    }

    // ====== Clip 文件管理 ======

    /** 分页文件列表接收状态 */
    private var pendingFileListPages = mutableListOf<ClipProtocolHandler.FileInfo>()
    private var fileListTotals = 0
    private var fileListReceived = 0

    /** 文件下载状态 */
    private var downloadSessionId = 0
    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    @Volatile
    private var isDownloading = false
    private var downloadFilePath: String? = null
    private var downloadTotalSize: Int = 0
    private var downloadReceivedSize: Int = 0
    private var downloadOutputStream: FileOutputStream? = null

    /**
     * 获取文件列表
     */
    fun getFileList() {
        if (!checkReady()) return

        // 重置分页状态
        pendingFileListPages.clear()
        fileListTotals = 0
        fileListReceived = 0

        // The listing always starts from page 0. The counters above are reset first.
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
        if (!checkReady()) return
        // Only one download runs at a time. A rejected request reports an error only if a device
        // is connected.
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
            file.parentFile?.mkdirs()
            // This truncates any existing file. Download state is set only after the stream opens,
            // so a failed open leaves isDownloading false.
            downloadOutputStream = FileOutputStream(file)

            downloadSessionId = sessionId
            downloadFilePath = destPath
            downloadTotalSize = totalSize
            downloadReceivedSize = 0
            isDownloading = true

            // 发送文件同步命令
            val cmd = ClipProtocolHandler.buildSyncFile(sessionId, 0, 0, 0)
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
        // Does nothing when no download is running. The stop command is sent before local state is
        // finished.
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
        if (!checkReady()) return
        val cmd = ClipProtocolHandler.buildDeleteRecord(sessionId)
        sendClipCommand(cmd)
    }
}
