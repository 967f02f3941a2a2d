/*
 * Represents one paired earphone product to the rest of the SDK: it holds identity, version,
 * battery, connection and TWS fields, and turns almost every operation into a call on
 * TicPodsAdapter that is keyed by this device's MAC address. Identity and capability values are
 * read once from the PelbeDexBleDevice at construction. The mutable status fields are plain vars
 * that other SDK code writes. The only local logic is validation of file ids, the EDR pairing
 * guard and a small FIFO of pending mic-mute requests. Each pending request ends exactly once,
 * either by an acknowledgement or by a main-thread timeout.
 */
package com.torsazo.ticdevice.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.adapter.TicPodsAdapter
import com.torsazo.ticdevice.model.ChildTarget
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.pelbedex.ble.data.PelbeDexBleDevice
import kotlin.collections.ArrayDeque

/**
 * 耳机（Pods）设备实现
 *
 * 保存设备信息与状态，各项操作以本设备 MAC 地址转发给 TicPodsAdapter。
 */
internal class TicPodsDeviceImpl(
    private val context: Context,
    private val adapter: TicPodsAdapter,
    private val nvDevice: PelbeDexBleDevice
) : TicPodsDevice {

    /**
     * Bound to the main looper, so every callback posted through it runs on the main thread,
     * whichever thread posted it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * deviceId and macAddress both come from the same MAC, and that MAC is also the key for every
     * adapter call below.
     */
    override val deviceId: String = nvDevice.mac
    /**
     * A device that reports no name gets the fixed "Unknown", so deviceName is never null.
     */
    override val deviceName: String = nvDevice.name ?: "Unknown"
    override val macAddress: String = nvDevice.mac
    override val deviceType: DeviceType = DeviceType.PODS

    // ===== 设备信息 =====
    override var firmwareVersion: String = ""
    override var hardwareVersion: String = ""
    override var moduleModel: String? = null
    override var serialNumber: String? = null
    override var edrAddress: String? = null
    override var isConnected: Boolean = false
    /**
     * Read once at construction; later changes to the underlying device's state are not seen
     * unless something assigns this var.
     */
    override var isBound: Boolean = nvDevice.hasState(6)
    override var isEdrConnected: Boolean = false

    // ===== 电量 =====
    override var batteryLevel: Int = 0
    override var caseBatteryLevel: Int = 0

    // ===== 信号 =====
    override var rssi: Int = 0

    // ===== TWS 独有 =====
    override var leftEarphoneMac: String? = nvDevice.childDevice?.mac
    override var rightEarphoneMac: String? = null
    override var leftBatteryLevel: Int = 0
    override var rightBatteryLevel: Int = 0
    override var isLeftConnected: Boolean = false
    override var isRightConnected: Boolean = false
    /**
     * Unlike leftEarphoneMac, which is copied at construction, this is re-read from the underlying
     * device on every access, so the two can disagree once the child device appears or disappears.
     */
    override val isChildConnected: Boolean get() = nvDevice.childDevice != null
    override var childFirmwareVersion: String? = null
    override var childHardwareVersion: String? = null

    // ===== 协议能力 =====
    override val protocolVersion: Int = nvDevice.protocolVersion
    /**
     * Capability flags are fixed for the lifetime of this object because they are vals read once
     * from the device.
     */
    override val hasChildSupport: Boolean = nvDevice.hasAbility(21)
    override val has4GSupport: Boolean = nvDevice.hasAbility(20)

    // ===== 录音状态 =====
    override var recordState: RecordState = RecordState.IDLE
        /**
         * Only updateRecordState changes this value; the record commands below just send requests
         * and leave the state unchanged.
         */
        private set

    /**
     * The extra true is the only argument besides the address; stop, pause and resume send just
     * the address.
     */
    override fun startRecord() {
        adapter.startRecord(macAddress, true)
    }

    override fun stopRecord() {
        adapter.stopRecord(macAddress)
    }

    override fun pauseRecord() {
        adapter.pauseRecord(macAddress)
    }

    override fun resumeRecord() {
        adapter.resumeRecord(macAddress)
    }

    override fun getFileList() {
        adapter.getFileList(macAddress)
    }

    override fun stopDownloadFile() {
        adapter.stopDownloadFile(macAddress)
    }

    /**
     * Parses the id as an integer and reports INVALID_PARAMETER through the adapter's listener
     * when it is not numeric, for example "abc". Unlike downloadFile, zero and negative values
     * pass, so "0" is forwarded as 0. The file name is sent empty.
     */
    override fun deleteFile(fileId: String) {
        val fileIdInt = fileId.toIntOrNull()
        if (fileIdInt == null) {
            adapter.eventListener?.onError(this,
                TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid fileId: $fileId"))
            return
        }
        adapter.deleteDeviceFile(macAddress, fileIdInt, "")
    }

    override fun switchWifi(on: Boolean) {
        adapter.switchWifi(macAddress, on)
    }

    override fun switchWifi(on: Boolean, autoConnect: Boolean) {
        adapter.switchWifi(macAddress, on, autoConnect)
    }

    override fun connectWifiHotspot(ssid: String, password: String) {
        adapter.connectWifiHotspot(macAddress, ssid, password)
    }

    override fun queryBattery() {
        adapter.queryBattery(macAddress)
    }

    override fun queryStorage() {
        adapter.queryStorage(macAddress)
    }

    override fun syncTime() {
        adapter.syncTime(macAddress)
    }

    /**
     * Same adapter call as startChildOta; only the final flag differs (false here, true there).
     */
    override fun startOta(firmwarePath: String) {
        adapter.startOta(macAddress, firmwarePath, false)
    }

    override fun startCaseOta() {
        adapter.startCaseOta(macAddress)
    }

    override fun cancelOta() {
        adapter.cancelOta(macAddress)
    }

    override fun checkOtaUpdate() {
        adapter.checkOtaUpdate(macAddress)
    }

    override fun checkCaseOtaUpdate() {
        adapter.checkCaseOtaUpdate(macAddress)
    }

    override fun checkPodsOtaUpdate() {
        adapter.checkPodsOtaUpdate(macAddress)
    }

    override fun check4GModuleOtaUpdate() {
        adapter.check4GModuleOtaUpdate(macAddress)
    }

    override fun startUnifiedOta(checkResult: OtaCheckResult) {
        adapter.startUnifiedOta(macAddress, checkResult)
    }

    /**
     * No address is passed, so this call does not target this device by MAC the way the other
     * commands do.
     */
    override fun cancelUnifiedOta() {
        adapter.cancelUnifiedOta()
    }

    /**
     * With no known EDR address, nothing is sent and no error is reported.
     */
    override fun pairClassicBluetooth() {
        val edr = edrAddress
        if (edr != null) {
            adapter.pairClassicBluetooth(macAddress, edr)
        }
    }

    override fun queryEdrStatus() {
        adapter.queryEdrStatus(macAddress)
    }

    override fun queryNetworkState() {
        adapter.queryNetworkState(macAddress)
    }

    override fun queryNetworkInfo() {
        adapter.queryNetworkInfo(macAddress)
    }

    override fun queryNetworkServerInfo() {
        adapter.queryNetworkServerInfo(macAddress)
    }

    override fun switchNetwork(enable: Boolean) {
        adapter.switchNetwork(macAddress, enable)
    }

    override fun switchNetworkServer(serverRegion: Int, serverType: Int) {
        adapter.switchNetworkServer(macAddress, serverRegion, serverType)
    }

    override fun start4GModuleOta(otaUrl: String) {
        adapter.start4GModuleOta(macAddress, otaUrl)
    }

    override fun stop4GModuleOta() {
        adapter.stop4GModuleOta(macAddress)
    }

    override fun startChildOta(target: ChildTarget, firmwarePath: String) {
        adapter.startOta(macAddress, firmwarePath, true)
    }

    override fun startPodsOta() {
        adapter.startPodsOta(macAddress)
    }

    override fun cancelChildOta() {
        adapter.cancelChildOta(macAddress)
    }

    override fun queryChildBattery() {
        adapter.queryChildBattery(macAddress)
    }

    override fun queryChildVersion() {
        adapter.queryChildVersion(macAddress)
    }

    override fun queryChildEdr() {
        adapter.queryChildEdr(macAddress)
    }

    override fun queryChildBluetoothName() {
        adapter.queryChildBluetoothName(macAddress)
    }

    override fun setChildBluetoothName(name: String) {
        adapter.setChildBluetoothName(macAddress, name)
    }

    override fun queryChildStorage() {
        adapter.queryChildDeviceStorage(macAddress)
    }

    override fun formatChildStorage() {
        adapter.formatChildStorage(macAddress)
    }

    override fun childFactoryReset() {
        adapter.childFactoryReset(macAddress)
    }

    override fun queryChildAuthSN() {
        adapter.queryChildAuthSN(macAddress)
    }

    override fun setChildMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int) {
        adapter.setChildMicGain(macAddress, mode, mic1Gain, mic2Gain)
    }

    override fun queryChildMicGain(mode: Int) {
        adapter.queryChildMicGain(macAddress, mode)
    }

    override fun queryBluetoothName() {
        adapter.queryBluetoothName(macAddress)
    }

    override fun setBluetoothName(name: String) {
        adapter.setBluetoothName(macAddress, name)
    }

    override fun queryBleName() {
        adapter.queryBleName(macAddress)
    }

    override fun setBleName(name: String) {
        adapter.setBleName(macAddress, name)
    }

    override fun queryAuthSN() {
        adapter.queryAuthSN(macAddress)
    }

    override fun queryDetailInfo() {
        adapter.queryDetailInfo(macAddress)
    }

    override fun queryVersion() {
        adapter.queryVersion(macAddress)
    }

    override fun deleteDeviceFile(fileSn: Int, fileName: String) {
        adapter.deleteDeviceFile(macAddress, fileSn, fileName)
    }

    override fun formatStorage(isChildDevice: Boolean) {
        adapter.formatStorage(macAddress, isChildDevice)
    }

    override fun unbindDevice(cleanParams: Boolean, formatFlash: Boolean) {
        adapter.unbindDevice(macAddress, cleanParams, formatFlash)
    }

    override fun setOffTime(minutes: Int) {
        adapter.setOffTime(macAddress, minutes)
    }

    override fun queryOffTime() {
        adapter.queryOffTime(macAddress)
    }

    override fun setMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int) {
        adapter.setMicGain(macAddress, mode, mic1Gain, mic2Gain)
    }

    override fun queryMicGain(mode: Int) {
        adapter.queryMicGain(macAddress, mode)
    }

    override fun setNetworkServerInterval(interval: Int) {
        adapter.setNetworkServerInterval(macAddress, interval)
    }

    override fun setNetworkServerUrl(serverRegion: Int, serverType: Int, url: String) {
        adapter.setNetworkServerUrl(macAddress, serverRegion, serverType, url)
    }

    override fun switchAIMode(mode: Int) {
        adapter.switchAIMode(macAddress, mode)
    }

    override fun bindDevice() {
        adapter.bindDevice(macAddress)
    }

    override fun bindDeviceWithServer(sn: String, name: String, timeZone: Int, deviceMac: String) {
        adapter.bindDeviceWithServer(macAddress, sn, name, timeZone, deviceMac)
    }

    override fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        adapter.unbindDeviceWithServer(macAddress, sn, clearHistory)
    }

    /**
     * Rejects non-numeric ids and ids of zero or below. For example, "12" is forwarded as 12,
     * while "0" and "-3" both produce INVALID_PARAMETER and nothing is sent. resumeState and
     * filePath are passed through unchanged and may be null.
     */
    override fun downloadFile(fileId: String, useWifi: Boolean, resumeState: FileUploadResumeState?, filePath: String?) {
        val fileIdInt = fileId.toIntOrNull()
        if (fileIdInt == null || fileIdInt <= 0) {
            adapter.eventListener?.onError(this,
                TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid fileId: $fileId"))
            return
        }
        adapter.downloadFile(macAddress, fileIdInt, useWifi, resumeState, filePath)
    }

    override fun factoryReset() {
        adapter.factoryReset(macAddress)
    }

    override fun startChildRecord(mode: Int) {
        adapter.startChildRecord(macAddress, mode)
    }

    override fun stopChildRecord(mode: Int) {
        adapter.stopChildRecord(macAddress, mode)
    }

    override fun pauseChildRecord(mode: Int) {
        adapter.pauseChildRecord(macAddress, mode)
    }

    override fun resumeChildRecord(mode: Int) {
        adapter.resumeChildRecord(macAddress, mode)
    }

    override fun sendCustomCommand(command: String, value: String) {
        adapter.sendCustomCommand(macAddress, command, value)
    }

    override fun sendChildCustomCommand(command: String, value: String) {
        adapter.sendChildCustomCommand(macAddress, command, value)
    }

    override fun queryCallState() {
        adapter.queryCallState(macAddress)
    }

    override fun queryChildCallState() {
        adapter.queryChildCallState(macAddress)
    }

    override fun setVolume(value: Int) {
        adapter.setVolume(macAddress, value)
    }

    override fun setPlayState(playing: Boolean) {
        adapter.setPlayState(macAddress, playing)
    }

    override fun setANCMode(mode: Int) {
        adapter.setANCMode(macAddress, mode)
    }

    override fun setEQMode(mode: Int) {
        adapter.setEQMode(macAddress, mode)
    }

    /**
     * The four find methods differ only in the two flags: the first is true to start and false to
     * stop, and the second selects the child device.
     */
    override fun startFindDevice() {
        adapter.findDevice(macAddress, true, false)
    }

    override fun stopFindDevice() {
        adapter.findDevice(macAddress, false, false)
    }

    override fun startFindChildDevice() {
        adapter.findDevice(macAddress, true, true)
    }

    override fun stopFindChildDevice() {
        adapter.findDevice(macAddress, false, true)
    }

    override fun switchEdrMic(enable: Boolean) {
        TicLogger.d("switchEdrMic: enable=$enable")
        adapter.sendChildCustomCommand(macAddress, "mic_ctrl", if (enable) "1" else "0")
    }

    /**
     * Fire-and-forget variant: it sends the same "mic_mute" command as the awaited overload but
     * queues no pending entry, so it gets no result callback.
     */
    override fun switchMicMute(enable: Boolean) {
        TicLogger.d("switchMicMute: enable=$enable")
        adapter.sendChildCustomCommand(macAddress, "mic_mute", if (enable) "1" else "0")
    }

    // ===== switchMicMute 应答等待 =====
    private data class PendingMicMute(
        val token: Any,
        val sentValue: String,
        val callback: (Boolean?) -> Unit
    )

    /**
     * Guards the deque against concurrent access from the caller's thread, the main-thread timeout
     * and whatever thread delivers handleMicMuteAck.
     */
    private val pendingMicMutesLock = Any()
    /**
     * Requests are kept in send order, because an acknowledgement carries no token and is matched
     * to the oldest entry.
     */
    private val pendingMicMutes = ArrayDeque<PendingMicMute>()

    /**
     * 发送耳机 MIC 静音指令并在耳机应答后回调结果。
     * 回调保证在主线程执行。
     *
     * @param enable true 发送 1，false 发送 0
     * @param timeoutMs 应答超时时间（毫秒）
     * @param callback true=应答与发送值一致，false=不一致，null=超时
     */
    @JvmOverloads
    fun switchMicMute(enable: Boolean, timeoutMs: Long = 5000, callback: (Boolean?) -> Unit) {
        TicLogger.d("switchMicMute(await): enable=$enable, timeoutMs=$timeoutMs")
        /**
         * enable=true sends "1" and false sends "0", and this string is kept to compare against
         * the acknowledgement.
         */
        val sentValue = if (enable) "1" else "0"
        /**
         * A fresh identity object lets the timeout find its own entry with === even when two
         * pending entries carry equal values.
         */
        val token = Any()
        val pending = PendingMicMute(token, sentValue, callback)
        /**
         * The entry is queued before the command goes out, so an acknowledgement that arrives very
         * quickly still finds it.
         */
        synchronized(pendingMicMutesLock) { pendingMicMutes.add(pending) }
        adapter.sendChildCustomCommand(macAddress, "mic_mute", sentValue)
        /**
         * The timeout is never cancelled. If an acknowledgement has already removed the entry, the
         * token lookup fails and this does nothing, so the callback still fires only once.
         */
        mainHandler.postDelayed({
            resolvePendingMicMute(token, null)
        }, timeoutMs)
    }

    /**
     * 收到 mic_mute 应答时调用，若有挂起的请求则消费最早的一个并回调。
     */
    fun handleMicMuteAck(value: String?) {
        // Surrounding whitespace is ignored, so " 1 " matches "1". A null value stays null and
        // therefore counts as a mismatch.
        val ack = value?.trim()?.toString()
        // Always takes the oldest entry. For example, if request A sent "1" and then B sent "0",
        // an acknowledgement of "0" resolves A with false, and B is left to time out with null.
        val pending = synchronized(pendingMicMutesLock) {
            if (pendingMicMutes.isEmpty()) null else pendingMicMutes.removeFirst()
        } ?: return
        val matched = ack == pending.sentValue
        TicLogger.d("handleMicMuteAck: sent=${pending.sentValue}, ack=$ack, ok=$matched")
        // The result is posted rather than invoked directly, which keeps the main-thread guarantee
        // when the acknowledgement arrives on another thread.
        mainHandler.post { pending.callback(matched) }
    }

    private fun resolvePendingMicMute(token: Any, value: String?) {
        val pending = synchronized(pendingMicMutesLock) {
            // Matches by reference identity, so only the entry created by the same switchMicMute
            // call is removed.
            val idx = pendingMicMutes.indexOfFirst { it.token === token }
            // A negative index means an acknowledgement already consumed this entry, so the
            // timeout path returns without a callback.
            if (idx < 0) null else pendingMicMutes.removeAt(idx)
        } ?: return
        // A non-null value is compared the same way handleMicMuteAck compares it, after trimming,
        // against the sent string.
        if (value != null) {
            val matched = value.trim().toString() == pending.sentValue
            TicLogger.d("resolvePendingMicMute: sent=${pending.sentValue}, ack=$value, ok=$matched")
            mainHandler.post { pending.callback(matched) }
        } else {
            TicLogger.w("resolvePendingMicMute: timeout, sent=${pending.sentValue}")
            // A null result tells the caller that no acknowledgement arrived in time, which is
            // distinct from the false of a mismatched acknowledgement.
            mainHandler.post { pending.callback(null) }
        }
    }

    /**
     * Goes through the device-level custom command with key "findme", not through the adapter's
     * findDevice used by the find methods above.
     */
    override fun findMe(enable: Boolean) {
        adapter.sendCustomCommand(macAddress, "findme", if (enable) "1" else "0")
    }

    override fun sysRestart() {
        // Sent with an empty value; only the command key carries meaning here.
        adapter.sendCustomCommand(macAddress, "sys_restart", "")
    }

    override fun setButtonFunction(left: Int, right: Int) {
        adapter.setButtonFunction(macAddress, left, right)
    }

    override fun setChildButtonFunction(left: Int, right: Int) {
        adapter.setChildButtonFunction(macAddress, left, right)
    }

    override fun pairSubDevice(sn: String, earphoneMac: String, caseMac: String, labelSN: String) {
        adapter.pairSubDevice(macAddress, sn, earphoneMac, caseMac, labelSN)
    }

    override fun unpairSubDevice() {
        adapter.unpairSubDevice(macAddress)
    }

    override fun queryPairInfo() {
        adapter.queryPairInfo(macAddress)
    }

    override fun queryRecordMode() {
        adapter.queryRecordMode(macAddress)
    }

    /**
     * The only writer of recordState, since its setter is private; the current value is replaced
     * with no check of the state it moves from.
     */
    fun updateRecordState(state: RecordState) {
        this.recordState = state
    }

}
