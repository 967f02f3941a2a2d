/*
 * Presents one card device to callers as a TicCardDevice and hands the work to the shared
 * TicCardAdapter, which sends the commands and reports results through its eventListener instead
 * of return values. Every method except downloadFileViaWiFi forwards a single adapter call with
 * its arguments unchanged. No method here writes the state properties, so each keeps its default
 * until other code sets it. downloadFileViaWiFi needs the adapter's cached file list, so
 * getFileList must have filled it first; it then steps a WifiPlugin through handshake, progress,
 * finish and Wi-Fi stop events.
 */
package com.torsazo.ticdevice.device

import android.content.Context
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.adapter.TicCardAdapter
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.WifiHotspotCredentials
import com.torsazo.ticdevice.wifi_plugin.WifiPlugin
import com.torsazo.ticdevice.wifi_plugin.WifiPluginListener
import java.io.IOException

/**
 * TicCard 设备实现
 * 实现 TicCardDevice 接口，委托给 TicCardAdapter 执行实际操作
 */
class TicCardDeviceImpl internal constructor(
    private val context: Context,
    private val adapter: TicCardAdapter,
    override val deviceId: String,
    override val deviceName: String,
    override val macAddress: String
) : TicCardDevice {
    /**
     * Fixed at CARD for every instance, whatever the name matching in DeviceType.fromDeviceName
     * would give.
     */
    override val deviceType: DeviceType = DeviceType.CARD

    // 设备信息
    override var firmwareVersion: String = ""
    override var hardwareVersion: String = ""
    var protocolVersion: Int = 0
    var channels: Int = 0
    var supportsWifi: Int = 0
    var rawFirmwareVersion: ByteArray = ByteArray(0)
    /**
     * Null means no serial number has been set yet, unlike the version strings, which start empty.
     */
    override var serialNumber: String? = null

    override var isConnected: Boolean = false
    override var isCharging: Boolean = false
    override var batteryLevel: Int = 0
    override var rssi: Int = 0
    override var isWifiConnected: Boolean = false
    override var wifiSSID: String? = null
    override var wifiIP: String? = null

    // 绑定状态
    override var isBound: Boolean = false

    // 是否支持 USB 模式
    override var hasUsbMode: Boolean = false

    // 录音状态（内部管理）：the adapter keeps it in step with the card's record events; the
    // record calls below send commands only.
    override var recordState: RecordState = RecordState.IDLE

    // ==================== 录音控制 ====================

    override fun startRecord() {
        adapter.startRecord()
    }

    override fun stopRecord() {
        adapter.stopRecord()
    }

    override fun pauseRecord() {
        adapter.pauseRecord()
    }

    override fun resumeRecord() {
        adapter.resumeRecord()
    }

    override fun getFileList() {
        adapter.getFileList()
    }

    /**
     * IOException is declared so that one thrown by the adapter call reaches the caller.
     */
    @Throws(IOException::class)
    override fun downloadFile(fileId: String, filePath: String?) {
        adapter.downloadFile(fileId, filePath)
    }

    /**
     * Opens the card's hotspot, joins it, runs WifiPlugin's socket server for the card to connect
     * to, and fetches the file into the path the BLE download uses. Progress, completion and errors
     * reach the card listener as for BLE; the file is queued for upload, which starts once the card
     * has closed its Wi-Fi.
     */
    override fun downloadFileViaWiFi(fileId: String) {
        // The file must already be in the adapter's cached list from an earlier getFileList, and
        // ids are compared as exact strings.
        val file = adapter.lastFileList.find { it.fileId == fileId }
        val path = adapter.getDownloadFilePath(fileId)
        // A missing cache entry and a missing download path both end here with one FILE_NOT_FOUND
        // error, and no hotspot is requested.
        if (file == null || path == null) {
            adapter.eventListener?.onError(this, TicDeviceError(ErrorCode.FILE_NOT_FOUND, "File not found in cache"))
            return
        }
        // Credentials arrive asynchronously; if the hotspot fails, onError below runs and no
        // plugin is created.
        adapter.connectWifiHotspot(object : ConnectWifiHotspotListener {
            override fun onSuccess(credentials: WifiHotspotCredentials) {
                // A new plugin is created for each download attempt.
                val plugin = WifiPlugin(context)
                plugin.configureSocket(token = TicCardAdapter.FIXED_TOKEN)
                // The listener is attached before connectWifi runs at the end of onSuccess, so no
                // event from joining the hotspot arrives with no listener.
                plugin.listener = object : WifiPluginListener {
                    override fun onEvent(data: Map<String, Any?>) {
                        val listener = adapter.eventListener
                        // Events are chosen by their "type" entry, and types not listed here are
                        // ignored.
                        when (data["type"]) {
                            // After the handshake the whole file is requested, from offset 0 for
                            // file.fileSize bytes; fileId must parse as a decimal Long, e.g. "123"
                            // gives 123, or toLong throws NumberFormatException.
                            WifiPlugin.EVENT_TYPE_HAND_SHAKE -> plugin.downFileList(fileId.toLong(), 0, file.fileSize, path)
                            WifiPlugin.EVENT_TYPE_SAVE_FILE_PROGRESS ->
                                listener?.onFileDownloadProgress(this@TicCardDeviceImpl, fileId, (data["progress"] as Int) / 100f)
                            WifiPlugin.EVENT_TYPE_DOWNLOADED_FINISH -> {
                                // Only a code of exactly 0 counts as success; any other or missing
                                // code reports FILE_DOWNLOAD_FAILED with the plugin's message or a
                                // default text.
                                if (data["code"] == 0) {
                                    listener?.onFileDownloadCompleted(this@TicCardDeviceImpl, fileId, path)
                                    // The upload is only queued here; it waits until the card has
                                    // closed Wi-Fi, which the stop reply handled below signals.
                                    adapter.queueWifiUpload(path, fileId)
                                } else {
                                    listener?.onError(this@TicCardDeviceImpl, TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, data["message"]?.toString() ?: "WiFi download failed"))
                                }
                                // Wi-Fi is stopped after success and failure alike, which leads to
                                // the stop reply that starts the queued uploads.
                                plugin.stopWifi()
                            }
                            // This asks the adapter to process its whole pending queue, which can
                            // also hold files added through queueWifiUpload.
                            WifiPlugin.EVENT_TYPE_STOP_WIFI_REPLY -> adapter.processPendingWifiUploads()
                            // Only a code of -1 is reported as a failed join; the plugin is not
                            // stopped in that case, and other codes pass silently.
                            WifiPlugin.EVENT_TYPE_WIFI_CONNECT -> if (data["code"] == -1) {
                                listener?.onError(this@TicCardDeviceImpl, TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "WiFi hotspot not joined"))
                            }
                        }
                    }
                }
                // Joining the card's hotspot with the received credentials starts the event flow
                // above.
                plugin.connectWifi(credentials.ssid, credentials.password)
            }

            // The adapter's error is passed on unchanged, with this device named as its source.
            override fun onError(error: TicDeviceError) {
                adapter.eventListener?.onError(this@TicCardDeviceImpl, error)
            }
        })
    }

    override fun cancelDownload() {
        adapter.cancelDownload()
    }

    override fun deleteFile(fileId: String) {
        adapter.deleteFile(fileId)
    }

    @Throws(IOException::class)
    override fun autoSyncFile(
        sessionId: Int,
        scene: Int,
        finishAfterStop: Boolean,
        streamOnly: Boolean
    ) {
        // All four options go to the adapter as given, and an IOException from it reaches the
        // caller.
        adapter.autoSyncFile(sessionId, scene, finishAfterStop, streamOnly)
    }

    override fun stopAutoSync() {
        adapter.stopAutoSync()
    }

    // ==================== 设备控制 ====================

    override fun queryBattery() {
        adapter.queryBattery()
    }

    override fun queryStorage() {
        adapter.queryStorage()
    }

    override fun syncTime() {
        adapter.syncTime()
    }

    override fun queryDeviceStatus() {
        adapter.queryDeviceStatus()
    }

    override fun queryVersion() {
        adapter.queryVersion()
    }

    // ==================== OTA 升级 ====================

    override fun checkOtaUpdate() {
        adapter.checkOtaUpdate()
    }

    override fun startOtaFromCheckResult() {
        adapter.startOtaFromCheckResult()
    }

    override fun startOta(firmwarePath: String) {
        adapter.startOta(firmwarePath)
    }

    override fun cancelOta() {
        adapter.cancelOta()
    }

    // ==================== WiFi 功能 ====================

    override fun configWifi(ssid: String, password: String) {
        adapter.configWifi(ssid, password)
    }

    override fun openWifiHotspot() {
        adapter.openWifi()
    }

    override fun connectWifiHotspot(listener: ConnectWifiHotspotListener) {
        adapter.connectWifiHotspot(listener)
    }

    override fun closeWifiHotspot() {
        adapter.closeWifi()
    }

    // ==================== USB 模式 ====================

    override fun setUsbMode(enabled: Boolean) {
        adapter.setUsbMode(enabled)
    }

    // ==================== 高级功能 ====================

    override fun formatStorage() {
        adapter.formatStorage()
    }

    override fun queryMicGain() {
        adapter.queryMicGain()
    }

    override fun setMicGain(dmicMode: Int) {
        adapter.setMicGain(dmicMode)
    }

    // ==================== 绑定/解绑 ====================

    override fun bindDevice() {
        adapter.bindDevice()
    }

    override fun unbindDevice() {
        adapter.unbindDevice()
    }

    /**
     * 服务端绑定设备
     *
     * @param sn 设备序列号
     * @param name 设备名称
     * @param deviceMac 设备蓝牙MAC地址
     */
    override fun bindDeviceWithServer(sn: String, name: String, deviceMac: String) {
        adapter.bindDeviceWithServer(sn, name, deviceMac)
    }

    /**
     * 服务端解绑设备
     *
     * @param sn 设备序列号
     * @param clearHistory 是否清除历史
     */
    override fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        adapter.unbindDeviceWithServer(sn, clearHistory)
    }

    // ==================== 文件上传 ====================

    /**
     * 添加文件到WIFI上传队列
     *
     * @param localPath 本地文件路径
     * @param fileId 远程文件ID
     */
    override fun queueWifiUpload(localPath: String, fileId: String) {
        adapter.queueWifiUpload(localPath, fileId)
    }

    /**
     * 立即尝试上传队列中等待上传的文件
     */
    override fun processPendingWifiUploads() {
        adapter.processPendingWifiUploads()
    }

    /**
     * 直接上传本地文件到OSS（不依赖队列）
     *
     * @param localPath 本地文件路径
     * @param fileId 远程文件ID
     */
    override fun uploadLocalFileToOss(localPath: String, fileId: String) {
        adapter.uploadLocalFileToOss(localPath, fileId)
    }
}
