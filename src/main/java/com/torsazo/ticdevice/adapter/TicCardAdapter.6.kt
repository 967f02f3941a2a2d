package com.torsazo.ticdevice.adapter

import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.network.TicOtaApi
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter {
    // ── Callbacks ─────────────────────────────────────────────────────────────
    internal var eventListener: TicCardEventListener? = null

    // 所有回调都切回该 Handler 所在线程分发
    private val handler = Handler(Looper.getMainLooper())

    // ── BLE ───────────────────────────────────────────────────────────────────
    private lateinit var bleManager: CardBleManager

    // ── State ─────────────────────────────────────────────────────────────────
    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()

    // OTA 流程中缓存的检查结果（checkOtaUpdate 写入，startOta / startOtaFromCheckResult 读取）
    @Volatile
    var lastOtaUpdateInfo: OtaUpdateInfo? = null
        private set

    @Volatile private var otaAborted = false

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
        bleManager.sendSetUsbMode(if (enabled) 1 else 0)
    }

    /**
     * 检查 OTA 更新（云端）。
     * 通过 eventListener.onOtaCheckResult() 返回结果。
     * 结果缓存在 [lastOtaUpdateInfo]，后续调用 [startOtaFromCheckResult] 可直接下载+更新。
     */
    fun checkOtaUpdate() {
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
            currentFirmwareVersion = firmwareVersion,
            isNewCard = isNew,
        ) { info, error ->
            if (error != null) {
                handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.NETWORK_ERROR, error)) }
                return@checkCardOtaUpdate
            }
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
            url = downloadUrl,
            destDir = destDir,
            onProgress = { percent ->
                handler.post {
                    eventListener?.onOtaProgress(ticDevice, percent / 100.0f)
                }
            },
            onSuccess = { filePath ->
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
        Thread { runOtaUpdate(firmwarePath, this, impl, info) }.start()
    }
}
