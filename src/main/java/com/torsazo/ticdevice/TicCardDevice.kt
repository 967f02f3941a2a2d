/*
 * Declares what a card recording device exposes. Its identity, battery, recording and Wi-Fi state
 * are read-only properties. Its commands cover recording, local and server binding, status
 * queries, Wi-Fi, file sync, listing, download and deletion, OTA, uploads, time sync, USB mode and
 * microphone gain. Every command returns Unit and only connectWifiHotspot takes a listener, so no
 * command reports a result through its return value.
 */
package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.RecordState
import java.io.IOException

/**
 * TIC-Card 设备接口
 */
interface TicCardDevice {
    // 设备信息
    val deviceId: String
    val deviceName: String?
    val deviceType: DeviceType?
    val hardwareVersion: String?
    val firmwareVersion: String?
    val batteryLevel: Int
    val isCharging: Boolean
    val recordState: RecordState?
    
    // 连接状态
    val isConnected: Boolean
    val isBound: Boolean
    
    // WiFi 状态
    val isWifiConnected: Boolean
    val wifiSSID: String?
    val wifiIP: String?
    
    // 录音控制
    fun startRecord()
    fun stopRecord()
    fun pauseRecord()
    fun resumeRecord()
    
    // 设备绑定
    fun bindDevice()
    fun unbindDevice()
    
    // 状态查询
    fun queryDeviceStatus()
    fun queryBattery()
    fun queryVersion()
    fun queryStorage()
    
    // WiFi 控制
    fun openWifiHotspot()
    fun closeWifiHotspot()
    fun configWifi(ssid: String, password: String)
    fun connectWifiHotspot(listener: ConnectWifiHotspotListener)
    
    // 文件同步
    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int = 0, finishAfterStop: Boolean = false, streamOnly: Boolean = false)
    fun stopAutoSync()

    fun getFileList()
    val hasUsbMode: Boolean

    @Throws(IOException::class)
    fun downloadFile(fileId: String, filePath: String? = null)
    fun cancelDownload()
    fun deleteFile(fileId: String)
    fun formatStorage()
    
    // 时间同步
    fun syncTime()
    
    // OTA 升级
    /**
     * 启动 OTA 升级
     * 
     * @param firmwarePath 固件路径
     */
    fun startOta(firmwarePath: String)
    
    /**
     * 从OTA检查结果启动升级
     */
    fun startOtaFromCheckResult()
    
    fun checkOtaUpdate()
    fun cancelOta()
    
    // 文件上传
    /**
     * 将本地文件上传
     *
     * @param localPath 本地文件路径
     * @param fileId 文件 ID
     */
    fun uploadLocalFileToOss(localPath: String, fileId: String)

    // 设备绑定（服务器）
    fun bindDeviceWithServer(sn: String, name: String, deviceMac: String)

    /**
     * 解绑设备（服务器）
     *
     * @param sn 要解绑设备的SN
     */
    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean)

    // WiFi 文件下载
    fun downloadFileViaWiFi(fileId: String)
    val macAddress: String?
    val serialNumber: String?
    val rssi: Int

    /**
     * 设置USB模式
     * @param enabled 是否启动usb模式
     */
    fun setUsbMode(enabled: Boolean)

    /**
     * 处理待上传的wifi音频
     */
    fun processPendingWifiUploads()
    
    /**
     * 将本地文件加入上传队列
     */
    fun queueWifiUpload(localPath: String, fileId: String)
    
    /**
     * 查询麦克风增益
     */
    fun queryMicGain()

    /**
     * 设置mic增益值
     */
    fun setMicGain(dmicMode: Int)
}
