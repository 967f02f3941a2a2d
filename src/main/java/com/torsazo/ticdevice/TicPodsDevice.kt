package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.ChildTarget
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.RecordState

/**
 * 耳机设备操作接口
 *
 * 提供对单台耳机设备的所有操作能力，同时维护设备状态信息。
 */
interface TicPodsDevice {

    // ==================== 设备状态 ====================

    /** 设备名称 */
    val deviceName: String

    /** MAC地址 */
    val macAddress: String

    /** 设备ID */
    val deviceId: String

    /** 序列号 */
    val serialNumber: String?

    /** 信号强度 */
    val rssi: Int

    /** 设备类型 */
    val deviceType: DeviceType

    /** 是否已连接 */
    val isConnected: Boolean

    /** 是否已鉴权 */
    val isBound: Boolean

    /** 左耳电量 */
    val leftBatteryLevel: Int

    /** 右耳电量 */
    val rightBatteryLevel: Int

    /** 耳机盒电量 */
    val caseBatteryLevel: Int

    /** 录制状态 */
    val recordState: RecordState

    /** 固件版本 */
    val firmwareVersion: String

    /** 硬件版本 */
    val hardwareVersion: String

    /** 电池电量 */
    val batteryLevel: Int

    /** 是否支持子设备 */
    val hasChildSupport: Boolean

    /** 是否支持4G */
    val has4GSupport: Boolean

    /** 左耳机MAC */
    val leftEarphoneMac: String?

    /** 右耳机MAC */
    val rightEarphoneMac: String?

    /** 经典蓝牙地址 */
    val edrAddress: String?

    /** 子设备固件版本 */
    val childFirmwareVersion: String?

    /** 子设备硬件版本 */
    val childHardwareVersion: String?

    /** 左耳机连接状态 */
    val isLeftConnected: Boolean

    /** 右耳机连接状态 */
    val isRightConnected: Boolean

    /** 经典蓝牙连接状态 */
    val isEdrConnected: Boolean

    /** 子设备连接状态 */
    val isChildConnected: Boolean

    /** 协议版本 */
    val protocolVersion: Int

    /** 模组型号 */
    val moduleModel: String?

    // ==================== 查询指令 ====================

    /** 查询版本信息 */
    fun queryVersion()

    /** 查询子设备版本信息 */
    fun queryChildVersion()

    /** 查询电量信息 */
    fun queryBattery()

    /** 查询子设备电量信息 */
    fun queryChildBattery()

    /** 查询存储信息 */
    fun queryStorage()

    /** 查询子设备存储信息 */
    fun queryChildStorage()

    /** 查询录音模式 */
    fun queryRecordMode()

    /** 查询经典蓝牙状态 */
    fun queryEdrStatus()

    /** 查询子设备经典蓝牙状态 */
    fun queryChildEdr()

    /** 查询蓝牙名称(EDR) */
    fun queryBluetoothName()

    /** 查询子设备蓝牙名称(EDR) */
    fun queryChildBluetoothName()

    /** 查询鉴权码 */
    fun queryAuthSN()

    /** 查询子设备鉴权码 */
    fun queryChildAuthSN()

    /** 查询麦克风增益 */
    fun queryMicGain(mode: Int)

    /** 查询子设备麦克风增益 */
    fun queryChildMicGain(mode: Int)

    /** 查询蓝牙名称(BLE) */
    fun queryBleName()

    /** 查询详细信息 */
    fun queryDetailInfo()

    /** 查询配对信息 */
    fun queryPairInfo()

    // ==================== 设置指令 ====================

    /**
     * 同步时间
     */
    fun syncTime()

    /**
     * 开始录音
     */
    fun startRecord()

    /**
     * 停止录音
     */
    fun stopRecord()

    /**
     * 暂停录音
     */
    fun pauseRecord()

    /**
     * 恢复录音
     */
    fun resumeRecord()

    /**
     * 设置麦克风增益
     */
    fun setMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int)

    /**
     * 设置子设备麦克风增益
     */
    fun setChildMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int)

    /**
     * 切换AI模式
     */
    fun switchAIMode(mode: Int)

    /**
     * 开启或关闭麦克风静音
     */
    fun switchMicMute(enable: Boolean)

    /**
     * 开启或关闭网络功能
     */
    fun switchNetwork(enable: Boolean)

    /**
     * 切换EDR麦克风录音
     */
    fun switchEdrMic(enable: Boolean)

    /**
     * 设置蓝牙名称(EDR)
     */
    fun setBluetoothName(name: String)

    /**
     * 设置子设备蓝牙名称(EDR)
     */
    fun setChildBluetoothName(name: String)

    /**
     * 设置蓝牙名称(BLE)
     */
    fun setBleName(name: String)

    /**
     * 一键找回
     */
    fun findMe(enable: Boolean)

    /**
     * 设置播放状态
     */
    fun setPlayState(playing: Boolean)

    /**
     * 设置音量
     */
    fun setVolume(value: Int)

    // ==================== 录音控制 ====================

    /**
     * 开始子设备录音
     */
    fun startChildRecord(mode: Int = 0)

    /**
     * 停止子设备录音
     */
    fun stopChildRecord(mode: Int = 0)

    /**
     * 暂停子设备录音
     */
    fun pauseChildRecord(mode: Int = 0)

    /**
     * 恢复子设备录音
     */
    fun resumeChildRecord(mode: Int = 0)

    // ==================== OTA 操作 ====================

    /**
     * 启动OTA升级
     */
    fun startOta(firmwarePath: String)

    /**
     * 取消OTA升级
     */
    fun cancelOta()

    /**
     * 检查OTA更新
     */
    fun checkOtaUpdate()

    /**
     * 启动子设备OTA升级
     */
    fun startChildOta(target: ChildTarget, firmwarePath: String)

    /**
     * 取消子设备OTA升级
     */
    fun cancelChildOta()

    // ==================== 耳机工况切换 ====================

    /**
     * 设置ANC模式
     */
    fun setANCMode(mode: Int)

    /**
     * 设置EQ模式
     */
    fun setEQMode(mode: Int)

    /**
     * 设置自动关机时间
     */
    fun setOffTime(minutes: Int)

    /**
     * 查询自动关机时间
     */
    fun queryOffTime()

    /**
     * 查询左右耳通话状态
     */
    fun queryCallState()

    /**
     * 查询子设备左右耳通话状态
     */
    fun queryChildCallState()

    /**
     * 设置按键功能
     */
    fun setButtonFunction(left: Int, right: Int)

    /**
     * 设置子设备按键功能
     */
    fun setChildButtonFunction(left: Int, right: Int)

    /**
     * 恢复出厂设置
     */
    fun factoryReset()

    /**
     * 子设备恢复出厂设置
     */
    fun childFactoryReset()

    // ==================== 子设备配对 ====================

    /**
     * 配对子设备
     */
    fun pairSubDevice(sn: String, earphoneMac: String, caseMac: String, labelSN: String)

    /**
     * 取消配对子设备
     */
    fun unpairSubDevice()

    /**
     * 连接Wi-Fi热点
     */
    fun connectWifiHotspot(ssid: String, password: String)

    /**
     * 经典蓝牙配对
     */
    fun pairClassicBluetooth()

    // ==================== 耳机OTA升级 ====================

    /**
     * 检查左右耳OTA升级
     */
    fun checkPodsOtaUpdate()

    /**
     * 检查充电盒OTA升级
     */
    fun checkCaseOtaUpdate()

    /**
     * 检查4G模组升级
     */
    fun check4GModuleOtaUpdate()

    /**
     * 执行升级
     */
    fun startUnifiedOta(checkResult: OtaCheckResult)

    /**
     * 取消升级
     */
    fun cancelUnifiedOta()

    /**
     * 启动4G模组OTA升级
     */
    fun start4GModuleOta(otaUrl: String)

    /**
     * 停止4G模组OTA升级
     */
    fun stop4GModuleOta()

    /**
     * 启动左右耳OTA升级
     */
    fun startPodsOta()

    /**
     * 启动充电盒OTA升级
     */
    fun startCaseOta()

    // ==================== 网络/服务器 ====================

    /**
     * 查询网络信息
     */
    fun queryNetworkInfo()

    /**
     * 查询网络连接状态
     */
    fun queryNetworkState()

    /**
     * 查询服务器信息
     */
    fun queryNetworkServerInfo()

    /**
     * 设置服务器地址
     */
    fun setNetworkServerUrl(serverRegion: Int, serverType: Int, url: String)

    /**
     * 切换服务器地域
     */
    fun switchNetworkServer(serverRegion: Int, serverType: Int)

    /**
     * 设置服务器心跳包发送间隔
     */
    fun setNetworkServerInterval(interval: Int)

    // ==================== 系统操作 ====================

    /**
     * 系统重启
     */
    fun sysRestart()

    /**
     * 切换Wi-Fi开关状态
     */
    fun switchWifi(on: Boolean)

    /**
     * 切换Wi-Fi开关状态，并设置是否自动连接
     */
    fun switchWifi(on: Boolean, autoConnect: Boolean)

    /**
     * 发送自定义指令
     */
    fun sendCustomCommand(command: String, value: String)

    /**
     * 向子设备发送自定义指令
     */
    fun sendChildCustomCommand(command: String, value: String)

    // ==================== 子设备查找 ====================

    /**
     * 开始查找子设备
     */
    fun startFindChildDevice()

    /**
     * 停止查找子设备
     */
    fun stopFindChildDevice()

    // ==================== 设备绑定 ====================

    /**
     * 设备绑定鉴权
     */
    fun bindDevice()

    /**
     * 解除鉴权
     */
    fun unbindDevice(cleanParams: Boolean, formatFlash: Boolean)

    // ==================== 文件管理 ====================

    /**
     * 获取文件列表
     */
    fun getFileList()

    /**
     * 删除文件
     */
    fun deleteFile(fileId: String)

    /**
     * 删除录音文件
     */
    fun deleteDeviceFile(fileSn: Int, fileName: String)

    /**
     * 下载文件
     * @param fileId 文件ID
     * @param filePath 文件保存路径
     */
    fun downloadFile(fileId: String, useWifi: Boolean = false, resumeState: FileUploadResumeState? = null, filePath: String? = null)

    /**
     * 取消文件下载
     */
    fun stopDownloadFile()

    /**
     * 格式化设备存储
     * @param isChildDevice 是否格式化子设备存储（true=子设备，false=主设备/左右耳）
     */
    fun formatStorage(isChildDevice: Boolean)

    /** 子设备格式化存储 */
    fun formatChildStorage()

    // ==================== 服务器管理 ====================

    /**
     * 绑定设备到服务器
     */
    fun bindDeviceWithServer(sn: String, name: String, timeZone: Int, deviceMac: String)

    /**
     * 向服务端解绑设备
     */
    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean)

    // ==================== 耳机设备查找 ====================

    /**
     * 开始查找设备
     */
    fun startFindDevice()

    /**
     * 停止查找设备
     */
    fun stopFindDevice()
}
