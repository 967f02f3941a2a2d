package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile

/**
 * 录音卡设备事件监听器
 * 
 * 统一回调所有录音卡相关事件，通过 TicCardDevice 参数标识具体设备。
 * 所有回调方法均提供默认空实现，业务方可按需重写。
 */
interface TicCardEventListener {

    // ==================== 通用状态回调 ====================

    /**
     * 设备已连接
     */
    fun onDeviceConnected(device: TicCardDevice) {}

    /**
     * 设备已断开
     */
    fun onDeviceDisconnected(device: TicCardDevice?, reason: DisconnectReason) {}

    /**
     * 连接错误
     */
    fun onError(device: TicCardDevice?, error: TicDeviceError) {}

    // ==================== 状态查询回调 ====================

    /**
     * 收到版本信息
     */
    fun onVersionReceived(device: TicCardDevice, firmwareVersion: String) {}

    /**
     * 收到电量信息
     */
    fun onBatteryUpdated(device: TicCardDevice, info: BatteryInfo) {}

    /**
     * 收到存储信息
     */
    fun onStorageInfoReceived(device: TicCardDevice, info: StorageInfo) {}

    /**
     * 收到麦克风增益
     */
    fun onMicGainReceived(device: TicCardDevice, dmicMode: Int) {}

    /**
     * 收到文件列表
     */
    fun onFileListReceived(device: TicCardDevice, files: List<TicFile>) {}

    // ==================== 录音回调 ====================

    /**
     * 录音状态回调
     */
    fun onRecordStateChanged(device: TicCardDevice?, info: RecordInfo) {}

    /**
     * PCM 音频数据回调
     */
    fun onPcmDataReceived(device: TicCardDevice?, pcmData: ByteArray) {}

    // ==================== 文件操作回调 ====================

    /**
     * 文件删除完成
     */
    fun onFileDeleteCompleted(device: TicCardDevice, fileId: String, success: Boolean) {}

    /**
     * 文件下载进度
     */
    fun onFileDownloadProgress(device: TicCardDevice?, fileId: String, progress: Float) {}

    /**
     * 文件下载完成
     */
    fun onFileDownloadCompleted(device: TicCardDevice, fileId: String, localPath: String) {}

    // ==================== 自动同步回调 ====================

    /**
     * 自动同步流数据更新
     */
    fun onAutoSyncStreamData(device: TicCardDevice?, sessionId: Int, offset: Int, chunkData: ByteArray) {}

    /**
     * 自动同步进度
     */
    fun onAutoSyncProgress(device: TicCardDevice?, sessionId: Int, receivedBytes: Int, totalBytes: Int?) {}

    /**
     * 自动同步结束
     */
    fun onAutoSyncCompleted(device: TicCardDevice, sessionId: Int, localPath: String) {}

    // ==================== 服务器管理回调 ====================

    /**
     * 绑定服务器完成
     */
    fun onBindWithServerCompleted(device: TicCardDevice, success: Boolean, errorMessage: String?) {}

    /**
     * 解绑服务器完成
     */
    fun onUnbindWithServerCompleted(device: TicCardDevice, success: Boolean, errorMessage: String?) {}

    /**
     * 文件上传 OSS 完成
     */
    fun onFileUploadToOssCompleted(device: TicCardDevice, result: FileUploadResult) {}

    // ==================== OTA 回调 ====================

    /**
     * OTA 升级进度
     */
    fun onOtaProgress(device: TicCardDevice?, progress: Float) {}

    /**
     * OTA 升级完成
     */
    fun onOtaCompleted(device: TicCardDevice, success: Boolean, errorMessage: String? = null) {}

    /**
     * OTA 检查结果
     */
    fun onOtaCheckResult(device: TicCardDevice, hasUpdate: Boolean, updateInfo: OtaUpdateInfo?) {}

    // ==================== 其他回调 ====================

    /**
     * 录音模式回调
     */
    fun onRecordModeChanged(device: TicCardDevice, mode: Int) {}

    /**
     * 音频流数据回调
     */
    fun onAudioDataReceived(device: TicCardDevice?, data: ByteArray) {}

    /**
     * 同步时间完成回调
     */
    fun onSyncTimeCompleted(device: TicCardDevice, success: Boolean) {}

    /**
     * Wi-Fi 配置完成回调
     */
    fun onWifiConfigCompleted(device: TicCardDevice, success: Boolean) {}

    // ==================== 原始属性回调 ====================

    /**
     * 设备状态变更回调
     */
    fun onDeviceStatusRaw(device: TicCardDevice, state: Int) {}

    /**
     * 通用设置信息回调
     */
    fun onGeneralSettingRaw(device: TicCardDevice, recLedStatus: Int, recScene: Int, recMode: Int, rowData: Int, dmicMode: Int) {}

    // ==================== 设备管理回调 ====================

    /**
     * 扫描发现设备
     */
    fun onDeviceDiscovered(device: TicCardDevice) {}

    /**
     * 扫描结束
     */
    fun onScanFinished() {}

    /**
     * 设备就绪回调
     */
    fun onDeviceReady(device: TicCardDevice) {}
}
