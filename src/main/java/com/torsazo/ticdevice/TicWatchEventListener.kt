/*
 * Receives events from TicWatchDevice instances about scanning, connection, file transfer,
 * recording, OTA, server binding, auto-sync and live readings. Every method has an empty or
 * forwarding default body, so implementers override only the hooks they need. The device parameter
 * is nullable in several hooks, such as connecting, disconnect, progress and error, so handlers
 * there must accept null.
 */
package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile

interface TicWatchEventListener {
    fun onScanFinished() {}

    fun onDeviceDiscovered(device: TicWatchDevice) {}

    fun onDeviceConnected(device: TicWatchDevice) {}

    fun onDeviceConnecting(device: TicWatchDevice?) {}

    fun onDeviceDisconnected(device: TicWatchDevice?, reason: DisconnectReason) {}
    fun onPairingCancelled(device: TicWatchDevice?) {}

    fun onDeviceInfoReady(device: TicWatchDevice) {}

    fun onDeviceReady(device: TicWatchDevice) {}

    fun onBatteryUpdated(device: TicWatchDevice, info: BatteryInfo) {}

    fun onStorageInfoReceived(device: TicWatchDevice, info: StorageInfo) {}

    fun onFileListReceived(device: TicWatchDevice, files: List<TicFile>) {}

    fun onFileDownloadProgress(device: TicWatchDevice?, fileId: String, progress: Float) {}

    fun onFileDownloadCompleted(device: TicWatchDevice, fileId: String, localPath: String) {}

    fun onRecordStateChanged(device: TicWatchDevice?, info: RecordInfo) {}

    fun onOtaStateChanged(device: TicWatchDevice?, state: Int) {}

    fun onOtaProgress(device: TicWatchDevice?, progress: Float) {}

    /**
     * errorMessage defaults to null, and overrides inherit that default.
     */
    fun onOtaCompleted(device: TicWatchDevice, success: Boolean, errorMessage: String? = null) {}

    fun onSyncTimeCompleted(device: TicWatchDevice, success: Boolean) {}
    fun onWifiConfigCompleted(device: TicWatchDevice, success: Boolean) {}
    /**
     * Overriding only this overload is enough to receive results sent through the four-argument
     * one below. Overriding the four-argument one instead skips this unless the override calls
     * super.
     */
    fun onBindWithServerCompleted(device: TicWatchDevice, success: Boolean, errorMessage: String?) {}

    // By default the server data is dropped and the three-argument overload is called.
    fun onBindWithServerCompleted(device: TicWatchDevice, success: Boolean, errorMessage: String?, serverData: Map<String, Any>?) {
        onBindWithServerCompleted(device, success, errorMessage)
    }
    fun onUnbindWithServerCompleted(device: TicWatchDevice, success: Boolean, errorMessage: String?) {}

    fun onError(device: TicWatchDevice?, error: TicDeviceError) {}
    fun onFindPhoneTriggered(device: TicWatchDevice) {}

    fun onFileDeleteCompleted(device: TicWatchDevice, fileId: String, success: Boolean) {}
    fun onBt3StateChanged(device: TicWatchDevice?, pairedState: Int, connectState: Int) {}
    fun onHeartRatePushed(device: TicWatchDevice, bpm: Int) {}
    fun onStepsPushed(device: TicWatchDevice, steps: Int) {}

    /**
     * Each chunk carries its byte offset and the sessionId passed to autoSyncFile, so a handler
     * can place chunks from several sessions.
     */
    fun onAutoSyncStreamData(device: TicWatchDevice?, sessionId: Int, offset: Int, chunkData: ByteArray) {}

    /**
     * totalBytes is nullable, so the total may be unknown while bytes are still arriving.
     */
    fun onAutoSyncProgress(device: TicWatchDevice?, sessionId: Int, receivedBytes: Int, totalBytes: Int?) {}

    fun onAutoSyncCompleted(device: TicWatchDevice, sessionId: Int, localPath: String) {}

    fun onRealtimeAudioReceived(device: TicWatchDevice, data: ByteArray) {}
}
