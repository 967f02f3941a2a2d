/*
 * Turns callbacks from the pods SDK listener into map events sent through deviceBridge.emit, with
 * some callbacks also written to the robot log. Most data callbacks forward only when the
 * callback's device has the same MAC as deviceBridge.connectedPods. Discovery, bind-with-server
 * results and errors skip that check. The bind flow runs across several callbacks: the auth-serial
 * callbacks store trimmed serial hints on the bridge and post tryContinuePodsBindAfterAuth to the
 * main handler, and onBindWithServerCompleted later clears the pending bind state and settles the
 * waiting result for the matching MAC. All shared state lives on the bridge (discovery maps,
 * pending bind and unbind MACs, the pending result), and many callbacks are deliberately empty.
 */
package com.torsazo.cbapp

import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.TicPodsEventListener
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
 * Holds no state of its own and reads and writes only the bridge's fields, so every callback here
 * sees the same pending-bind, pending-unbind and discovery state that the bridge's own methods
 * use.
 */
internal class TicnotePodsEventListener(
    private val deviceBridge: TicnoteDeviceBridge,
) : TicPodsEventListener {

    override fun onDeviceDiscovered(device: TicPodsDevice) {
        val mac = device.macAddress
        // The device object is stored before the duplicate check. The bridge therefore always
        // holds the latest TicPodsDevice for a MAC, even when the event below is suppressed.
        deviceBridge.discoveredPodsByMac[mac] = device
        // Skip repeated discovery callbacks when nothing visible about the device changed.
        val discoverySig =
                "${device.deviceName}|${device.rssi}|${device.isBound}|${device.serialNumber ?: ""}"
        // put returns the previous signature for this MAC, and the method stops when it equals the
        // new one. Example: "Pods|-60|false|" followed by the same string is dropped, but a change
        // to rssi -61 gives "Pods|-61|false|", which differs and is emitted. A null serial becomes
        // an empty segment in the signature.
        if (deviceBridge.lastPodsDiscoverySigByMac.put(mac, discoverySig) == discoverySig) return

        deviceBridge.robotLog(
                "podsDiscovered name=${device.deviceName} mac=$mac rssi=${device.rssi} bound=${device.isBound}",
        )
        // A null serial number is sent as an empty string, so the map never holds null for that
        // key.
        deviceBridge.emit(
                mapOf(
                        "type" to "podsDiscovered",
                        "macAddress" to mac,
                        "name" to device.deviceName,
                        "serialNumber" to (device.serialNumber ?: ""),
                        "rssi" to device.rssi,
                        "isBound" to device.isBound,
                ),
        )
    }

    override fun onScanFinished() {
        // Scan completion is passed straight to the bridge with no MAC filtering and no event
        // built here.
        deviceBridge.notifyScanFinishedOnce()
    }

    override fun onDeviceConnected(device: TicPodsDevice) {
        // Connection and readiness are only logged. No event is emitted from these callbacks.
        deviceBridge.robotLog(
                "pods onDeviceConnected mac=${device.macAddress} name=${device.deviceName}",
        )
    }

    override fun onDeviceReady(device: TicPodsDevice) {
        deviceBridge.robotLog(
                "pods onDeviceReady mac=${device.macAddress} name=${device.deviceName}",
        )
    }

    override fun onDeviceDisconnected(device: TicPodsDevice?, reason: DisconnectReason) {
        // The device can be null here, and the log then shows an empty MAC. Nothing is emitted on
        // disconnect.
        deviceBridge.robotLog(
                "pods onDeviceDisconnected mac=${device?.macAddress ?: ""} reason=$reason",
        )
    }

    override fun onBindCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onBindWithServerCompleted(
            device: TicPodsDevice,
            success: Boolean,
            extras: Map<String, Any>?,
            reason: String?,
    ) {
        // A null reason becomes an empty string, which is used for both the emitted message and
        // the error passed to the pending result.
        val msg = reason ?: ""
        // Both fields are cleared on any completion, before the MAC is checked and regardless of
        // success. Any server-bind result therefore ends the waiting bind-after-auth step and
        // cancels its timeout.
        deviceBridge.pendingPodsBindAfterAuth = null
        deviceBridge.cancelPodsBindAuthSnTimeout()
        // The result event is emitted even when no connected pods match this device and no result
        // is pending.
        deviceBridge.emit(
                mapOf(
                        "type" to "podsBindWithServerResult",
                        "success" to success,
                        "message" to msg,
                ),
        )
        val mac = device.macAddress
        val wantMac = deviceBridge.pendingPodsBindServerMac
        // The MAC match ignores case, so a pending "AA:BB:..." matches a callback reporting
        // "aa:bb:...".
        if (wantMac != null && wantMac.equals(mac, ignoreCase = true)) {
            val pending = deviceBridge.pendingPodsBindServerResult
            // Both fields are cleared before the result is completed. A second callback for the
            // same MAC then finds wantMac null and does not complete the result again.
            deviceBridge.pendingPodsBindServerMac = null
            deviceBridge.pendingPodsBindServerResult = null
            if (pending != null) {
                // On failure the pending result gets the error code "bind" with the reason text,
                // or an empty message when the reason was null.
                if (success) pending.success(null) else pending.error("bind", msg, null)
            }
        }
    }

    override fun onUnbindCompleted(device: TicPodsDevice, success: Boolean) {
        // This comparison is exact and case-sensitive, unlike the server-unbind check below. When
        // no pods are connected, null never equals the MAC, so the method returns.
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "unbindPodsLocalResult",
                        "success" to success,
                ),
        )
    }

    override fun onUnbindWithServerCompleted(
            device: TicPodsDevice,
            success: Boolean,
            reason: String?,
    ) {
        val mac = device.macAddress
        val msg = reason ?: ""
        // The event is forwarded if the MAC matches either the pending server-unbind MAC or the
        // connected pods, ignoring case. A server unbind for a device that is no longer connected
        // still reports, provided it was pending.
        val pending = deviceBridge.pendingPodsServerUnbindMac
        val matchesPending = pending != null && pending.equals(mac, ignoreCase = true)
        val matchesConnected =
                deviceBridge.connectedPods?.macAddress?.equals(mac, ignoreCase = true) == true
        if (!matchesPending && !matchesConnected) return
        if (matchesPending) {
            // The pending MAC is cleared only when this callback matched it. A match through the
            // connected pods alone leaves any other pending unbind untouched.
            deviceBridge.pendingPodsServerUnbindMac = null
        }
        deviceBridge.emit(
                mapOf(
                        "type" to "unbindPodsServerResult",
                        "success" to success,
                        "message" to msg,
                ),
        )
    }

    override fun onAuthSNReceived(
            device: TicPodsDevice,
            authSn: String?,
            labelSn: String?,
            extra1: String?,
            extra2: String?,
    ) {
        // Trimming first and then discarding empty results turns "   " into null and " ABC " into
        // "ABC". Only non-empty values overwrite the stored hints, so an empty serial keeps the
        // previously stored hint.
        val authHint = authSn?.trim()?.takeIf { it.isNotEmpty() }
        val labelHint = labelSn?.trim()?.takeIf { it.isNotEmpty() }
        if (!authHint.isNullOrBlank()) {
            deviceBridge.lastPodsAuthSnHint = authHint.trim()
        }
        if (!labelHint.isNullOrBlank()) {
            deviceBridge.lastPodsLabelSnHint = labelHint.trim()
        }
        // The continuation is posted to the main handler, so it runs on that handler's thread
        // after both hints are written. It is posted even when both serials were null or blank.
        deviceBridge.mainHandler.post {
            deviceBridge.tryContinuePodsBindAfterAuth(device)
        }
    }

    /**
     * Handles the child device's serials the same way as onAuthSNReceived and writes the same two
     * bridge fields. Whichever callback arrives last decides the stored hints.
     */
    override fun onChildAuthSNReceived(
            device: TicPodsDevice,
            authSn: String?,
            labelSn: String?,
            extra1: String?,
            extra2: String?,
    ) {
        val authHint = authSn?.trim()?.takeIf { it.isNotEmpty() }
        val labelHint = labelSn?.trim()?.takeIf { it.isNotEmpty() }
        if (!authHint.isNullOrBlank()) {
            deviceBridge.lastPodsAuthSnHint = authHint.trim()
        }
        if (!labelHint.isNullOrBlank()) {
            deviceBridge.lastPodsLabelSnHint = labelHint.trim()
        }
        deviceBridge.mainHandler.post {
            deviceBridge.tryContinuePodsBindAfterAuth(device)
        }
    }

    override fun onBatteryUpdated(device: TicPodsDevice, info: BatteryInfo) {
        // When nothing is connected, the method returns early. The reported percent is the case
        // battery level, not an earbud level.
        val pods = deviceBridge.connectedPods ?: return
        if (pods.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "battery",
                        "macAddress" to device.macAddress,
                        "percent" to info.caseLevel,
                        "charging" to info.isCharging,
                ),
        )
    }

    override fun onFileListReceived(device: TicPodsDevice, files: List<TicFile>) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        // Building the file-list event is delegated to the bridge once the device matches the
        // connected pods.
        deviceBridge.emitPodsFileListEvent(files)
    }

    override fun onFileDownloadProgress(device: TicPodsDevice?, fileId: String, progress: Float) {
        // A null device is dropped here before the MAC comparison.
        if (device == null || deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "fileDownloadProgress",
                        "fileId" to fileId,
                        "progress" to progress,
                ),
        )
    }

    override fun onFileDownloadCompleted(device: TicPodsDevice, fileId: String, localPath: String) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "fileDownloadCompleted",
                        "fileId" to fileId,
                        "localPath" to localPath,
                ),
        )
    }

    override fun onFileDeleteCompleted(device: TicPodsDevice, fileId: String, success: Boolean) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "fileDeleteCompleted",
                        "fileId" to fileId,
                        "success" to success,
                ),
        )
    }

    override fun onRecordStateChanged(device: TicPodsDevice?, info: RecordInfo) {
        if (device == null) return
        // The log line is written before the connected-pods check, so record-state changes of any
        // device are logged, but only the connected one's are emitted.
        deviceBridge.robotLog(
            "🎙️ Pods onRecordStateChanged mac=${device.macAddress} state=${info.state.name} status=${info.status} sessionId=${info.sessionId} startTimestamp=${info.startTimestamp}",
        )
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "recordState",
                        "macAddress" to device.macAddress,
                        "state" to info.state.name,
                        "status" to info.status,
                        "sessionId" to info.sessionId,
                        "startTimestamp" to info.startTimestamp,
                ),
        )
    }

    override fun onAudioDataReceived(
            device: TicPodsDevice,
            data: ByteArray,
            offset: Int,
            length: Int,
            sampleRate: Int,
            channels: Int,
            isLast: Boolean,
    ) = Unit

    override fun onFileUploadProgress(
            device: TicPodsDevice,
            fileId: String,
            progress: Float,
            stage: String,
    ) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "fileUploadProgress",
                        "fileId" to fileId,
                        "progress" to progress,
                        "stage" to stage,
                ),
        )
    }

    override fun onFileUploadStateChanged(
            device: TicPodsDevice,
            fileId: String,
            state: FileUploadResumeState,
    ) = Unit

    override fun onFileUploadToOssCompleted(device: TicPodsDevice, result: FileUploadResult) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        // Every optional string in the upload result is sent as an empty string when null, so the
        // receiver never sees null values in this map.
        deviceBridge.emit(
                mapOf(
                        "type" to "fileUploadToOssCompleted",
                        "fileId" to result.fileId,
                        "success" to result.success,
                        "errorMessage" to (result.errorMessage ?: ""),
                        "ossUrl" to (result.ossUrl ?: ""),
                        "localPath" to (result.localPath ?: ""),
                        "serverFileId" to (result.serverFileId ?: ""),
                        "serverRecordId" to (result.serverRecordId ?: ""),
                ),
        )
    }

    override fun onFileStreamData(device: TicPodsDevice, fileId: String, data: ByteArray) = Unit

    override fun onVersionReceived(device: TicPodsDevice) = Unit

    override fun onOtaCheckResult(device: TicPodsDevice, result: OtaCheckResult) {
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        // Prefer the pods update version, fall back to the case update version.
        val version =
                try {
                    // The catch makes any exception thrown while reading the update info yield an
                    // empty version. The version is also empty when neither update reports one,
                    // while hasUpdate is still sent as reported.
                    result.podsUpdate?.newVersion ?: result.caseUpdate?.newVersion ?: ""
                } catch (_: Exception) {
                    ""
                }
        deviceBridge.emit(
                mapOf(
                        "type" to "otaCheckResult",
                        "hasUpdate" to result.hasUpdate,
                        "version" to version,
                ),
        )
    }

    override fun onOtaProgress(device: TicPodsDevice?, progress: Float) {
        // Progress from a null device or from a device that is not the connected pods is dropped.
        if (device == null || deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "otaProgress",
                        "progress" to progress,
                ),
        )
    }

    /**
     * Find-me, pairing and sub-device callbacks are accepted without any effect.
     */
    override fun onFindMeResult(device: TicPodsDevice, success: Boolean) = Unit

    override fun onPairCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onSubDevicePaired(device: TicPodsDevice, success: Boolean) = Unit

    override fun onSubDeviceUnpaired(device: TicPodsDevice, success: Boolean) = Unit

    /**
     * Unified OTA progress and step changes are ignored. Only the plain onOtaProgress callback
     * produces progress events.
     */
    override fun onUnifiedOtaProgress(device: TicPodsDevice, step: OtaStep, progress: Float) = Unit

    override fun onUnifiedOtaStepChanged(
            device: TicPodsDevice,
            step: OtaStep,
            current: Int,
            total: Int,
    ) = Unit

    /**
     * The device settings callbacks here (detail, buttons, playback, names, ANC, EQ, AI and record
     * modes, off time) are not forwarded.
     */
    override fun onDetailInfoReceived(device: TicPodsDevice, detail: DeviceDetail) = Unit

    override fun onButtonFunctionChanged(device: TicPodsDevice, left: Int, right: Int) = Unit

    override fun onPlayStateChanged(device: TicPodsDevice, playing: Boolean) = Unit

    override fun onBleNameReceived(device: TicPodsDevice, name: String?) = Unit

    override fun onBluetoothNameReceived(device: TicPodsDevice, name: String?) = Unit

    override fun onANCModeChanged(device: TicPodsDevice, mode: Int) = Unit

    override fun onEQModeChanged(device: TicPodsDevice, mode: Int) = Unit

    override fun onAIModeChanged(device: TicPodsDevice, enabled: Boolean) = Unit

    override fun onRecordModeReceived(device: TicPodsDevice, mode: Int) = Unit

    override fun onOffTimeReceived(device: TicPodsDevice, enabled: Boolean, minutes: Int) = Unit

    override fun onCaseChargeChanged(device: TicPodsDevice, charging: Boolean, level: Int) = Unit

    /**
     * The child-device callbacks from here on (connection, mic gain, battery, call, names, reset,
     * format, OTA) have no effect.
     */
    override fun onChildConnectionChanged(
            device: TicPodsDevice,
            leftConnected: Boolean,
            rightConnected: Boolean,
            mac: String?,
            rssi: Int,
    ) = Unit

    override fun onChildMicGainReceived(device: TicPodsDevice, info: MicGainInfo) = Unit

    override fun onChildOffTimeReceived(device: TicPodsDevice, enabled: Boolean, minutes: Int) = Unit

    override fun onChildBatteryReceived(
            device: TicPodsDevice,
            caseLevel: Int,
            leftLevel: Int,
            rightLevel: Int,
    ) = Unit

    override fun onChildCallStateChanged(device: TicPodsDevice, inCall: Boolean, number: String?) = Unit

    override fun onChildBleNameReceived(device: TicPodsDevice, name: String?) = Unit

    override fun onChildBluetoothNameReceived(device: TicPodsDevice, name: String?) = Unit

    override fun onChildFactoryResetCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onChildFormatStorageCompleted(device: TicPodsDevice, success: Boolean, totalSize: Long, freeSize: Long) = Unit

    override fun onChildOtaCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onChildOtaProgress(device: TicPodsDevice, progress: Float) = Unit

    override fun onVolumeChanged(device: TicPodsDevice, volume: Int) = Unit

    override fun onCallStateChanged(device: TicPodsDevice, inCall: Boolean, number: String?) = Unit

    override fun onChildVersionReceived(device: TicPodsDevice, version: String?, extra: String?) = Unit

    /**
     * Storage, format and factory-reset results for the main device are dropped as well.
     */
    override fun onStorageInfoReceived(device: TicPodsDevice, info: StorageInfo) = Unit

    override fun onFormatStorageCompleted(device: TicPodsDevice, success: Boolean, totalSize: Long, freeSize: Long) = Unit

    override fun onFactoryResetCompleted(device: TicPodsDevice, success: Boolean) = Unit

    /**
     * Network, Wi-Fi, EDR, microphone and network-server callbacks are all accepted and discarded.
     */
    override fun onNetworkStateReceived(device: TicPodsDevice, state: NetworkState) = Unit

    override fun onNetworkInfoReceived(device: TicPodsDevice, info: NetworkInfo) = Unit

    override fun onWifiConnectionInfoReceived(device: TicPodsDevice, info: WifiConnectionInfo) = Unit

    override fun onWifiStatusChanged(device: TicPodsDevice, status: WifiTransferStatus) = Unit

    override fun onNetworkSwitchCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onEdrStatusReceived(device: TicPodsDevice, status: EdrStatus) = Unit

    override fun onEdrMicResult(device: TicPodsDevice, success: Boolean) = Unit

    override fun onMicGainReceived(device: TicPodsDevice, info: MicGainInfo) = Unit

    override fun onMicMuteResult(device: TicPodsDevice, success: Boolean) = Unit

    override fun onChildEdrReceived(device: TicPodsDevice, status: EdrStatus) = Unit

    /**
     * Custom command replies, transfer codes, time sync, restart and device-side deletion results
     * are not passed on.
     */
    override fun onCustomCommandReceived(device: TicPodsDevice, command: String, payload: String?, success: Boolean) = Unit

    override fun onFileTransferResult(device: TicPodsDevice, code: Int) = Unit

    override fun onSyncTimeCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onSysRestartResult(device: TicPodsDevice, result: String?) = Unit

    override fun onDeviceFileDeleted(device: TicPodsDevice, success: Boolean, code: Int, path: String?) = Unit

    override fun onChildStorageReceived(device: TicPodsDevice, info: StorageInfo) = Unit

    override fun onNetworkServerInfoReceived(device: TicPodsDevice, info: NetworkServerInfo) = Unit

    override fun onNetworkServerSwitchCompleted(device: TicPodsDevice, success: Boolean) = Unit

    override fun onNetworkServerUrlReceived(device: TicPodsDevice, enabled: Boolean, port: Int, mode: Int, url: String?) = Unit

    override fun onNetworkServerIntervalReceived(device: TicPodsDevice, enabled: Boolean, interval: Int) = Unit

    override fun onOtaCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String?) {
        // The completion event is filtered by the connected pods' MAC, and a null error message
        // becomes an empty string.
        if (deviceBridge.connectedPods?.macAddress != device.macAddress) return
        deviceBridge.emit(
                mapOf(
                        "type" to "otaCompleted",
                        "success" to success,
                        "errorMessage" to (errorMessage ?: ""),
                ),
        )
    }

    /**
     * Unified OTA completion, including a failed step, produces no event.
     */
    override fun onUnifiedOtaCompleted(device: TicPodsDevice, success: Boolean, failedStep: OtaStep?) = Unit

    override fun onError(device: TicPodsDevice?, error: TicDeviceError) {
        // Errors without a device are dropped. Errors from any known device are emitted with its
        // MAC, even if it is not the connected pods.
        val d = device ?: return
        deviceBridge.emit(
                mapOf(
                        "type" to "error",
                        "code" to toFlutterChannelValue(error.code),
                        "message" to (error.message ?: ""),
                        "macAddress" to d.macAddress,
                ),
        )
    }

    /**
     * These empty bodies behave the same as the expression-bodied Unit overrides above: long key
     * presses and 4G module OTA events are not forwarded.
     */
    override fun onKeypressLong(device: TicPodsDevice) {}
    override fun on4GOtaProgress(device: TicPodsDevice, progress: Module4GOtaProgress) {}
    override fun on4GOtaCompleted(device: TicPodsDevice, success: Boolean) {}
}
