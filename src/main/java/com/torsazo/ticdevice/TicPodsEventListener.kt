package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceDetail
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.EdrStatus
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.Module4GOtaProgress
import com.torsazo.ticdevice.model.NetworkInfo
import com.torsazo.ticdevice.model.NetworkServerInfo
import com.torsazo.ticdevice.model.NetworkState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiConnectionInfo
import com.torsazo.ticdevice.model.WifiTransferStatus

/**
 * TicPods 设备事件监听器接口
 *
 * 接收来自设备的各种事件通知，包括连接状态、数据上报、操作结果等。
 * 所有方法都提供空的默认实现，可以选择性地重写需要的方法。
 */
public interface TicPodsEventListener {

    /** 发现设备事件 */
    public fun onDeviceDiscovered(device: TicPodsDevice) {}
    /** 设备连接事件 */
    public fun onDeviceConnected(device: TicPodsDevice) {}
    /** 设备断开事件 */
    public fun onDeviceDisconnected(device: TicPodsDevice?, reason: DisconnectReason) {}

    /** 扫描完成事件 */
    public fun onScanFinished() {}

    /** 设备可操作事件 */
    public fun onDeviceReady(device: TicPodsDevice) {}

    /** 电池信息更新事件 */
    public fun onBatteryUpdated(device: TicPodsDevice, info: BatteryInfo) {}

    /** EDR状态接收事件 */
    public fun onEdrStatusReceived(device: TicPodsDevice, status: EdrStatus) {}

    /**
     * 设备蓝牙名称接收事件
     *
     * @param device 设备对象
     * @param name 蓝牙设备名称
     */
    public fun onBluetoothNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 设备BLE名称接收事件
     *
     * @param device 设备对象
     * @param name BLE设备名称
     */
    public fun onBleNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 按键长按事件
     *
     * @param device 设备对象
     */
    public fun onKeypressLong(device: TicPodsDevice) {}

    /**
     * ANC 模式改变事件
     *
     * @param device 设备对象
     * @param mode ANC 模式
     */
    public fun onANCModeChanged(device: TicPodsDevice, mode: Int) {}

    /**
     * EDR麦克风开关操作结果事件
     *
     * @param device 设备对象
     * @param enable 开关结果
     */
    public fun onEdrMicResult(device: TicPodsDevice, enable: Boolean) {}

    /**
     * 麦克风静音开关操作结果事件
     *
     * @param device 设备对象
     * @param muted 是否静音
     */
    public fun onMicMuteResult(device: TicPodsDevice, muted: Boolean) {}

    /**
     * Find Me功能开关操作结果事件
     *
     * @param device 设备对象
     * @param enable 开关结果
     */
    public fun onFindMeResult(device: TicPodsDevice, enable: Boolean) {}

    /**
     * 系统重启指令操作结果事件
     *
     * @param device 设备对象
     * @param value 结果值
     */
    public fun onSysRestartResult(device: TicPodsDevice, value: String?) {}

    /**
     * 播放状态改变事件
     *
     * @param device 设备对象
     * @param isPlaying 是否正在播放
     */
    public fun onPlayStateChanged(device: TicPodsDevice, isPlaying: Boolean) {}

    /**
     * 音量改变事件
     *
     * @param device 设备对象
     * @param volume 音量值
     */
    public fun onVolumeChanged(device: TicPodsDevice, volume: Int) {}

    /**
     * 通话状态改变事件
     *
     * @param device 主耳机设备对象
     * @param isInCall 是否正在通话
     * @param callNumber 通话号码
     */
    public fun onCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {}
    /**
     * 录音状态改变事件
     *
     * @param device 主机设备对象
     * @param info 录音信息
     */
    public fun onRecordStateChanged(device: TicPodsDevice?, info: RecordInfo) {}
    /**
     * 录音模式接收事件
     *
     * @param device 设备对象
     * @param mode 录音模式
     */
    public fun onRecordModeReceived(device: TicPodsDevice, mode: Int) {}
    /** 设备版本接收事件 */
    public fun onVersionReceived(device: TicPodsDevice) {}
    /** 文件列表接收事件 */
    public fun onFileListReceived(device: TicPodsDevice, files: List<TicFile>) {}

    /**
     * 文件传输结果接收事件
     *
     * @param device 设备对象
     * @param result 传输结果
     */
    public fun onFileTransferResult(device: TicPodsDevice, result: Int) {}

    /**
     * 麦克风增益接收事件
     *
     * @param device 设备对象
     * @param info 麦克风增益信息
     */
    public fun onMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {}

    /**
     * 左右键功能改变事件
     *
     * @param device 设备对象
     * @param left 左键功能
     * @param right 右键功能
     */
    public fun onButtonFunctionChanged(device: TicPodsDevice, left: Int, right: Int) {}

    /**
     * 子机版本接收事件
     *
     * @param device 主机设备对象
     * @param softwareVersion 子机软件版本
     * @param hardwareVersion 子机硬件版本
     */
    public fun onChildVersionReceived(device: TicPodsDevice, softwareVersion: String?, hardwareVersion: String?) {}
    /**
     * 子机电池接收事件
     *
     * @param device 主机设备对象
     * @param leftLevel 左耳电量
     * @param rightLevel 右耳电量
     * @param caseLevel 充电盒电量
     */
    public fun onChildBatteryReceived(device: TicPodsDevice, leftLevel: Int, rightLevel: Int, caseLevel: Int) {}

    /**
     * 子机麦克风增益接收事件
     *
     * @param device 主机设备对象
     * @param info 麦克风增益信息
     */
    public fun onChildMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {}

    // === 通用命令响应事件 ===

    public fun onCustomCommandReceived(device: TicPodsDevice, command: String, value: String?, isChild: Boolean = false) {}

    // === 认证SN接收事件 ===

    /**
     * 认证SN接收事件
     *
     * @param device 主机设备对象
     * @param authSN 认证SN
     * @param labelSN 标签SN
     * @param bleMac BLE地址
     * @param wifiMac WiFi地址
     */
    public fun onAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {}

    /**
     * 子机认证SN接收事件
     *
     * @param device 主机设备对象
     * @param authSN 认证SN
     * @param labelSN 标签SN
     * @param bleMac BLE地址
     * @param wifiMac WiFi地址
     */
    public fun onChildAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {}

    // === 绑定/解绑（本地模式）事件 ===

    /**
     * 配对完成事件
     *
     * @param device 设备对象
     * @param success 配对是否成功
     */
    public fun onPairCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 绑定完成事件
     *
     * @param device 设备对象
     * @param success 绑定是否成功
     */
    public fun onBindCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 解除绑定完成事件
     *
     * @param device 设备对象
     * @param success 解绑是否成功
     */
    public fun onUnbindCompleted(device: TicPodsDevice, success: Boolean) {}

    // === 绑定/解绑（服务器模式）事件 ===

    /**
     * 绑定服务器完成事件
     *
     * @param device 设备对象
     * @param success 绑定是否成功
     * @param data 返回数据
     * @param errorMessage 错误信息（失败时）
     */
    public fun onBindWithServerCompleted(device: TicPodsDevice, success: Boolean, data: Map<String, Any>?, errorMessage: String?) {}

    /**
     * 解除绑定服务器完成事件
     *
     * @param device 设备对象
     * @param success 解绑是否成功
     * @param errorMessage 错误信息（失败时）
     */
    public fun onUnbindWithServerCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String?) {}

    // === 关机时间相关事件 ===

    /**
     * 关机时间接收事件
     *
     * @param device 设备对象
     * @param success 设置/查询是否成功
     * @param minutes 关机时间(分钟)
     */
    public fun onOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) {}

    /**
     * 子机关机时间接收事件
     *
     * @param device 主机设备对象
     * @param success 设置/查询是否成功
     * @param minutes 关机时间(分钟)
     */
    public fun onChildOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) {}

    // === 模式相关事件 ===

    /**
     * AI模式改变事件
     *
     * @param device 主机设备对象
     * @param success 设置是否成功
     */
    public fun onAIModeChanged(device: TicPodsDevice, success: Boolean) {}

    /**
     * EQ模式改变事件
     *
     * @param device 设备对象
     * @param mode EQ模式
     */
    public fun onEQModeChanged(device: TicPodsDevice, mode: Int) {}

    // === 子机事件 ===

    /**
     * 子机连接状态改变事件
     *
     * @param device 主机设备对象
     * @param isConnected 子机是否已连接
     * @param isTWSConnected TWS配对是否已连接
     * @param role 子机角色
     * @param deviceColor 设备颜色
     */
    public fun onChildConnectionChanged(device: TicPodsDevice, isConnected: Boolean, isTWSConnected: Boolean = false, role: String? = null, deviceColor: Int = 0) {}

    /**
     * 充电盒充电状态改变事件
     *
     * @param device 主机设备对象
     * @param charging 是否正在充电
     * @param battery 电量
     */
    public fun onCaseChargeChanged(device: TicPodsDevice, charging: Boolean, battery: Int) {}

    /**
     * 子机通话状态改变事件
     *
     * @param device 主机设备对象
     * @param isInCall 是否正在通话
     * @param callNumber 通话号码
     */
    public fun onChildCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {}

    /**
     * 子机蓝牙名称接收事件
     *
     * @param device 主机设备对象
     * @param name 蓝牙名称
     */
    public fun onChildBluetoothNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 子机BLE名称接收事件
     *
     * @param device 主机设备对象
     * @param name BLE名称
     */
    public fun onChildBleNameReceived(device: TicPodsDevice, name: String?) {}

    // === OTA 相关事件 ===

    /**
     * 统一OTA升级进度更新事件
     *
     * @param device 主机设备对象
     * @param step 当前步骤
     * @param progress 升级进度
     */
    public fun onUnifiedOtaProgress(device: TicPodsDevice, step: OtaStep, progress: Float) {}

    /**
     * 统一OTA升级完成事件
     *
     * @param device 主机设备对象
     * @param success 升级是否成功
     * @param failedStep 失败的步骤
     */
    public fun onUnifiedOtaCompleted(device: TicPodsDevice, success: Boolean, failedStep: OtaStep? = null) {}

    /**
     * 统一OTA升级步骤改变事件
     *
     * @param device 主机设备对象
     * @param step 当前步骤
     * @param stepIndex 当前步骤索引
     * @param totalSteps 总步骤数
     */
    public fun onUnifiedOtaStepChanged(device: TicPodsDevice, step: OtaStep, stepIndex: Int, totalSteps: Int) {}

    /** OTA检查结果事件 */
    public fun onOtaCheckResult(device: TicPodsDevice, result: OtaCheckResult) {}

    /**
     * OTA升级进度更新事件
     *
     * @param device 设备对象
     * @param progress 升级进度
     */
    public fun onOtaProgress(device: TicPodsDevice?, progress: Float) {}

    /** OTA升级完成事件 */
    public fun onOtaCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String? = null) {}

    /** 服务器地址接收事件 */
    public fun onNetworkServerUrlReceived(device: TicPodsDevice, success: Boolean, serverRegion: Int, serverType: Int, url: String?) {}

    /** 服务器上报间隔接收事件 */
    public fun onNetworkServerIntervalReceived(device: TicPodsDevice, success: Boolean, interval: Int) {}

    // === 错误事件 ===

    /** 设备异常事件 */
    public fun onError(device: TicPodsDevice?, error: TicDeviceError) {}

    /** 子机OTA升级进度更新事件 */
    public fun onChildOtaProgress(device: TicPodsDevice, progress: Float) {}

    /** 子机OTA升级完成事件 */
    public fun onChildOtaCompleted(device: TicPodsDevice, success: Boolean) {}

    /** 子机出厂设置完成事件 */
    public fun onChildFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {}

    /** 出厂设置完成事件 */
    public fun onFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {}

    /** 格式化存储完成事件 */
    public fun onFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {}

    /** 子机格式化存储完成事件 */
    public fun onChildFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {}

    /** 耳机存储信息接收事件 */
    public fun onStorageInfoReceived(device: TicPodsDevice, info: StorageInfo) {}

    /** 子机存储信息接收事件 */
    public fun onChildStorageReceived(device: TicPodsDevice, info: StorageInfo) {}

    /** 网络配置接收事件 */
    public fun onNetworkInfoReceived(device: TicPodsDevice, info: NetworkInfo) {}

    /** 服务器信息接收事件 */
    public fun onNetworkServerInfoReceived(device: TicPodsDevice, info: NetworkServerInfo) {}

    /** 4G模块固件升级进度事件 */
    public fun on4GOtaProgress(device: TicPodsDevice, progress: Module4GOtaProgress) {}

    /** 4G模块固件升级完成事件 */
    public fun on4GOtaCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * WiFi传输连接信息接收事件
     *
     * @param device 设备对象
     * @param info WiFi连接信息
     */
    public fun onWifiConnectionInfoReceived(device: TicPodsDevice, info: WifiConnectionInfo) {}

    /** WiFi传输状态改变事件 */
    public fun onWifiStatusChanged(device: TicPodsDevice, status: WifiTransferStatus) {}

    /**
     * 网络状态接收事件
     *
     * @param device 设备对象
     * @param state 网络状态
     */
    public fun onNetworkStateReceived(device: TicPodsDevice, state: NetworkState) {}

    /**
     * 网络切换结果事件
     *
     * @param device 设备对象
     * @param success 切换是否成功
     */
    public fun onNetworkSwitchCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 服务器切换结果事件
     *
     * @param device 设备对象
     * @param success 切换是否成功
     */
    public fun onNetworkServerSwitchCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 音频数据接收事件
     *
     * @param device 设备对象
     * @param data 音频数据
     * @param frameSize 帧大小
     * @param totalSize 总大小
     * @param sampleRate 采样率
     * @param channels 声道数
     * @param isChild 是否来自子机
     */
    public fun onAudioDataReceived(device: TicPodsDevice, data: ByteArray, frameSize: Int, totalSize: Int, sampleRate: Int = 16000, channels: Int = 1, isChild: Boolean = false) {}

    /**
     * 设备详细信息接收事件
     *
     * @param device 设备对象
     * @param detail 详细信息
     */
    public fun onDetailInfoReceived(device: TicPodsDevice, detail: DeviceDetail) {}

    /**
     * 子机EDR状态接收事件
     *
     * @param device 主机设备对象
     * @param status EDR状态
     */
    public fun onChildEdrReceived(device: TicPodsDevice, status: EdrStatus) {}

    /**
     * 同步时间完成事件
     *
     * @param device 设备对象
     * @param success 是否成功
     */
    public fun onSyncTimeCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 子设备配对事件
     *
     * @param device 主机设备对象
     * @param success 是否成功
     */
    public fun onSubDevicePaired(device: TicPodsDevice, success: Boolean) {}

    /** 子设备解除配对事件 */
    public fun onSubDeviceUnpaired(device: TicPodsDevice, success: Boolean) {}

    /**
     * 设备端文件删除事件
     *
     * @param device 设备对象
     * @param success 是否成功
     * @param fileSn 文件序号
     * @param fileName 文件名
     */
    public fun onDeviceFileDeleted(device: TicPodsDevice, success: Boolean, fileSn: Int, fileName: String?) {}

    /**
     * 文件删除完成事件
     *
     * @param fileId 文件标识
     * @param success 是否成功
     */
    public fun onFileDeleteCompleted(device: TicPodsDevice, fileId: String, success: Boolean) {}

    /**
     * 文件下载进度事件
     *
     * @param fileId 文件标识
     * @param progress 进度
     */
    public fun onFileDownloadProgress(device: TicPodsDevice?, fileId: String, progress: Float) {}

    /**
     * 文件下载完成事件
     *
     * @param fileId 下载的文件标识
     * @param localPath 下载后的文件路径
     */
    public fun onFileDownloadCompleted(device: TicPodsDevice, fileId: String, localPath: String) {}

    /**
     * 文件流数据事件
     *
     * @param fileId 文件标识
     * @param data 数据内容
     */
    public fun onFileStreamData(device: TicPodsDevice, fileId: String, data: ByteArray) {}

    /**
     * 文件上传进度事件
     *
     * @param fileId 文件标识
     * @param progress 进度
     * @param stage 当前阶段
     */
    public fun onFileUploadProgress(device: TicPodsDevice, fileId: String, progress: Float, stage: String) {}

    /**
     * 文件上传恢复状态变化事件
     *
     * @param fileId 文件标识
     * @param state 上传恢复状态
     */
    public fun onFileUploadStateChanged(device: TicPodsDevice, fileId: String, state: FileUploadResumeState) {}

    /**
     * 文件上传到 OSS 完成事件
     *
     * @param result 上传结果
     * @see com.torsazo.ticdevice.model.FileUploadResult
     */
    public fun onFileUploadToOssCompleted(device: TicPodsDevice, result: FileUploadResult) {}
}
