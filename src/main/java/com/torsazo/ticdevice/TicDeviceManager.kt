package com.torsazo.ticdevice

import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.model.DeviceType

/**
 * 设备管理接口
 *
 * 负责设备扫描、连接管理，并为每台设备返回独立的操作接口。
 */
interface TicDeviceManager {

    /**
     * 扫描设备
     * @param deviceType 设备类型
     * @param scanDuration 扫描时长
     */
    fun scan(deviceType: DeviceType? = null, scanDuration: Long = 0)

    /**
     * 停止扫描
     */
    fun stopScan()

    // ==================== Watch Event Listener ====================

    /**
     * 手表事件监听器
     */
    var watchEventListener: TicWatchEventListener?

    /**
     * 当前已连接的手表设备
     */
    val connectedWatch: TicWatchDevice?

    /**
     * 连接手表设备
     * @param device 扫描到的设备对象
     * @param callback 连接结果回调
     */
    fun connectWatch(device: TicWatchDevice, callback: WatchConnectionCallback)

    /**
     * 连接手表设备（通过Address和名称）
     * @param address 设备Address
     * @param name 设备名称
     * @param callback 连接结果回调
     */
    fun connectWatchByAddress(address: String, name: String?, callback: WatchConnectionCallback)

    /**
     * 断开手表设备连接
     * @param device 要断开的设备
     */
    fun disconnectWatch(device: TicWatchDevice)

    /**
     * 手表用户ID
     */
    var watchUserId: String?

    // ==================== Card Event Listener ====================

    /**
     * 录音卡事件监听器
     */
    var cardEventListener: TicCardEventListener?

    /**
     * 当前已连接的录音卡设备
     */
    val connectedCard: TicCardDevice?

    /**
     * 连接录音卡设备
     * @param device 扫描到的设备对象
     * @param callback 连接结果回调
     */
    fun connectCard(device: TicCardDevice, callback: CardConnectionCallback)

    /**
     * 连接录音卡设备（通过SN）
     * @param sn 设备序列号
     * @param callback 连接结果回调
     */
    fun connectCard(sn: String, callback: CardConnectionCallback)

    /**
     * 断开录音卡设备连接
     * @param device 要断开的设备
     */
    fun disconnectCard(device: TicCardDevice)

    // ==================== Pods Event Listener ====================

    /**
     * 耳机事件监听器
     */
    var podsEventListener: TicPodsEventListener?

    /**
     * 当前已连接的耳机设备
     */
    val connectedPods: TicPodsDevice?

    /**
     * 连接耳机设备
     * @param device 扫描到的设备对象
     * @param callback 连接结果回调
     */
    fun connectPods(device: TicPodsDevice, callback: PodsConnectionCallback)

    /**
     * 连接耳机设备（通过MAC）
     * @param mac 设备MAC地址
     * @param callback 连接结果回调
     */
    fun connectPods(mac: String, callback: PodsConnectionCallback)

    /**
     * 断开耳机设备连接
     * @param device 要断开的设备
     */
    fun disconnectPods(device: TicPodsDevice)

    // ==================== Common ====================

    /**
     * 断开所有已连接的设备
     */
    fun disconnectAll()

    /**
     * 检查蓝牙是否已打开
     */
    fun isBluetoothEnabled(): Boolean

    /**
     * 请求打开蓝牙
     */
    fun requestEnableBluetooth()

    /**
     * 释放 SDK 资源
     */
    fun release()
}
