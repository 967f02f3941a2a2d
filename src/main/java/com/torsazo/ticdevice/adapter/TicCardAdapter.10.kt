package com.torsazo.ticdevice.adapter

import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.WifiHotspotCredentials
import com.torsazo.ticdevice.util.TicLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Card 设备适配器实现
 * 
 * 管理 Card 设备的连接、事件分发和命令转发
 */
internal class TicCardAdapter {
    
    /**
     * Timeouts, retries and posted callbacks all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bleManager = CardBleManager()
    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()
    
    private var eventListener: TicCardEventListener? = null
    
    // startRecord：等待 generalSetting 查询结果后发送 recordStart
    private var pendingGeneralSettingForRecord: Boolean = false
    // getMicGain 查询状态：等待回复后回调
    private var pendingMicGainQuery: Boolean = false
    // setMicGain 合并读改写：等待查询结果后发送设置
    private var pendingMicGainSet: Int? = null
    private var lastGeneralSetting: CardBleParser.GeneralSettingResponse? = null
    // 当前录音场景（从 generalSetting 查询结果获取，record_start 必须使用此值）
    private var currentRecordScene: Int = 0

    // 设备状态推断的录音状态及灯光状态查询重试
    private var isRecordingByStatus: Boolean = false
    private var pendingLightStatusQuery: Boolean = false
    private var lightStatusRetryCount = 0
    private var lightStatusRetryRunnable: Runnable? = null

    private var connectWifiHotspotListener: ConnectWifiHotspotListener? = null
    private var connectWifiHotspotSsid: String? = null
    private var connectWifiHotspotPassword: String? = null
    private var connectWifiHotspotRetryCount = 0

    // 打开热点超时：结束等待并通知失败
    private val connectWifiHotspotTimeoutRunnable = Runnable {
        // Does nothing if a reply has already finished or failed the request and cleared the
        // listener.
        val listener = connectWifiHotspotListener ?: return@Runnable
        connectWifiHotspotListener = null
        connectWifiHotspotSsid = null
        connectWifiHotspotPassword = null
        connectWifiHotspotRetryCount = 0
        listener.onError(
            TicDeviceError(
                code = ErrorCode.WIFI_OPEN_FAILED,
                message = "WiFi open timed out"
            )
        )
    }

    /**
     * 响应路由：SyncTime
     */
    private fun onSyncTimeResponse(response: CardBleParser.SyncTimeResponse) {
        TicLogger.d("📥 syncTime 响应: timestamp=${response.timestamp}")

        // Replies are attributed to the first connected device. With none connected, the event is
        // dropped.
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onSyncTimeCompleted(device, true)
        }
    }

    /**
     * 响应路由：SSN
     */
    private fun onSSNReceived(response: CardBleParser.SSNResponse) {
        val device = connectedDevices.values.firstOrNull() ?: return
        
        TicLogger.d("📥 SSN: ${response.ssn}, isBind=${response.isBind}")
        
        // 更新设备信息
        if (response.ssn.isNotEmpty()) {
            device.serialNumber = response.ssn
        }
        // Any nonzero isBind counts as bound.
        device.bound = response.isBind != 0
        
        try {
            // Layout is the flag byte plus up to 3 version bytes. A shorter version leaves
            // trailing zeros, e.g. version [1,2] gives [flag,1,2,0].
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
        TicLogger.d("🔋 电量: ${response.level}%, 充电: ${response.charging == 1}")
        
        connectedDevices.values.firstOrNull()?.let { device ->
            device.batteryLevel = response.level
            device.charging = response.charging == 1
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
        TicLogger.d("💾 存储: 总计=${response.totalSpace}KB, 空闲=${response.freeSpace}KB")
        
        val storageInfo = StorageInfo(
            totalSize = response.totalSpace,
            usedSize = response.totalSpace - response.freeSpace,
            freeSize = response.freeSpace
        )
        
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onStorageInfoReceived(device, storageInfo)
        }
    }
    
    /**
     * 响应路由：ConfigWifi
     */
    private fun onConfigWifiResponse(response: CardBleParser.StatusOnlyResponse) {
        // Status 0 means success, and any other value is reported as a failure carrying that code.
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
        val success = response.status == 0
        TicLogger.d("📥 wifiOpen: status=${response.status} success=$success")

        // While a connectWifiHotspot request is pending, the reply goes only to its listener and
        // never to eventListener.
        val listener = connectWifiHotspotListener
        if (listener != null) {
            // The running timeout is cancelled first, so a retry arms a new one and a final result
            // leaves none behind.
            handler.removeCallbacks(connectWifiHotspotTimeoutRunnable)

            if (success) {
                // State is cleared before the callback is posted, so a duplicate reply falls
                // through to the eventListener path.
                connectWifiHotspotListener = null
                val ssid = connectWifiHotspotSsid.orEmpty()
                val password = connectWifiHotspotPassword.orEmpty()
                connectWifiHotspotSsid = null
                connectWifiHotspotPassword = null
                connectWifiHotspotRetryCount = 0
                handler.post { listener.onSuccess(WifiHotspotCredentials(ssid = ssid, password = password)) }
                return
            }

            // Up to 5 retries after the first send, so 6 attempts in total, matching the error
            // text.
            if (connectWifiHotspotRetryCount < 5) {
                connectWifiHotspotRetryCount += 1
                TicLogger.d(
                    "📤 connectWifiHotspot: cmd10 返回失败，第 $connectWifiHotspotRetryCount/5 次重试 " +
                        "(timeout=${getWifiHotspotTimeoutMs()}ms)"
                )
                // The timeout is armed before the resend, so a lost reply still ends with
                // WIFI_OPEN_FAILED.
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
        // A success reply (0) produces no callback.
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
        // Formats as four uppercase hex digits, e.g. 4099 becomes "0x1003".
        val stateHex = String.format("0x%04X", response.state)
        TicLogger.d("📥 deviceStatus: state=$stateHex udisk=${response.udisk}")

        // 立即推送原始 state，不等待录音解析完成
        connectedDevices.values.firstOrNull()?.let { device ->
            eventListener?.onDeviceStatusRaw(device, response.state)
        }

        // Only 0x1003 marks recording. Any other state clears the flag and cancels light-status
        // retries, but recordState is not changed here.
        if (response.state == 0x1003) {
            isRecordingByStatus = true
            TicLogger.d("📋 设备正在录音")
            val recordInfo = RecordInfo(RecordState.RECORDING)
            connectedDevices.values.firstOrNull()?.let { device ->
                device.recordState = RecordState.RECORDING
                eventListener?.onRecordStateChanged(device, recordInfo)
            }
        } else {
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

        // A pending record start takes priority. If a mic gain set is also pending, it waits for
        // the next generalSetting reply.
        if (pendingGeneralSettingForRecord) {
            pendingGeneralSettingForRecord = false
            // 保存当前 recScene 到 currentRecordScene，供 record_start 使用
            currentRecordScene = response.recScene
            TicLogger.d("📤 startRecord: recScene=${response.recScene}, 发送 recordStart(type=1, scene=$currentRecordScene)")
            // The scene comes from this reply, and recordStart goes out 100 ms later on the main
            // thread.
            handler.postDelayed({
                bleManager.sendRecordStart(1, currentRecordScene, 0)
            }, 100)
        } else if (pendingMicGainSet != null) {
            // Read-modify-write: the first byte is 0x02, then the values from this reply are
            // echoed back so that only dmicMode changes. Each field keeps only its low 8 bits
            // after toByte().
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
            // Any reply not used by record start or mic gain set is reported as mic gain, whether
            // or not a query was pending.
            if (pendingMicGainQuery) {
                pendingMicGainQuery = false
            }
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onMicGainReceived(device, response.dmicMode)
            }
        }
    }
    
    // 文件列表异步分页状态
    private var fileListSeq = 0
    private var pendingFileListRunnable: Runnable? = null
    private var fileListCache: MutableList<CardBleParser.FileInfo> = mutableListOf()
    private var fileListTotal = 0

    /**
     * 响应路由：FileList
     */
    private fun onFileListReceived(response: CardBleParser.FileListResponse) {
        val beforeCount = fileListCache.size
        // Pages are merged by sessionId, so a repeated page adds nothing.
        response.files.forEach { f ->
            if (fileListCache.none { it.sessionId == f.sessionId }) {
                fileListCache.add(f)
            }
        }
        // The total is taken from the first reply that reports a nonzero totals and is not updated
        // afterwards.
        if (fileListTotal == 0) fileListTotal = response.totals

        // Example: start=20 with 10 files and totals=30 gives received=30, so this is the last
        // page.
        val received = response.start + response.files.size
        val isLastPage = received >= response.totals
        val hasGrowth = fileListCache.size > beforeCount
        TicLogger.d("📋 文件列表进度 ${fileListCache.size}/$fileListTotal start=${response.start} page=${response.files.size} lastPage=$isLastPage growth=$hasGrowth")

        // 未到最后一页且数量不足 totals 时继续请求下一页
        if (fileListCache.size < fileListTotal && !isLastPage) {
            // Only one follow-up request is kept scheduled, and each one gets a new seq.
            pendingFileListRunnable?.let { handler.removeCallbacks(it) }
            fileListSeq += 1
            val next = Runnable {
                pendingFileListRunnable = null
                TicLogger.d("📤 getFileList 继续请求 seq=$fileListSeq got=${fileListCache.size}/$fileListTotal")
                bleManager.sendGetFileList(seq = fileListSeq, start = 0)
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
}
