/*
 * Drives pods over the BLE SDK by MAC address. Scan results fill devices and nvDevices, and a
 * connection stores the link that every command needs; device answers are moved to the main thread
 * and turned into listener events. File transfer keeps one download at a time in shared fields,
 * appending to a local file and resuming from its length. Uploads chain object-storage
 * configuration, multipart parts and server registration through callback objects. Unbinding with
 * the server is two-phase, device answer first, with a 10 s timeout, and a unified update runs
 * case, pods and 4G module in turn, each step advanced by the device's completion answer.
 */
package com.torsazo.ticdevice.adapter

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.pelbedex.ble.PelbeDexManager
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.ble.data.PelbeDexDownloadFile
import com.pelbedex.ble.data.PelbeDexFile
import com.pelbedex.ble.exception.FilesReceiverException
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.TicPodsEventListener
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceDetail
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.EdrStatus
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.Module4GOtaProgress
import com.torsazo.ticdevice.model.NetworkInfo
import com.torsazo.ticdevice.model.NetworkServerInfo
import com.torsazo.ticdevice.model.NetworkState
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiConnectionInfo
import com.torsazo.ticdevice.model.WifiTransferStatus
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.network.TicOtaApi
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.RandomAccessFile
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 耳机（Pods）适配器：通过 PelbeDex SDK 驱动耳机及其子设备。
 * Commands go out as text ("*APP#name#args#") over the device's link; the answers come back
 * through the link's listener and, for files and Wi-Fi, through FilesReceiver's callback.
 */
class TicPodsAdapter(private val application: Application) {

    companion object {
        private const val TAG = "TicPodsAdapter"
        private const val UPLOAD_CHUNK_SIZE = 1024 * 1024
        private const val UNBIND_TIMEOUT_MS = 10_000L
    }

    /**
     * Events raised here are posted through this main-looper handler, and device answers are
     * parsed on it, so listener methods and onDeviceAnswer run on the main thread rather than on
     * the SDK's callback threads.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val pelbeDexManager: PelbeDexManager = PelbeDexManager.getInstance()

    /**
     * The setter is renamed on the JVM because the explicit setEventListener below would otherwise
     * clash with the property's generated setter signature.
     */
    @set:JvmName("setEventListenerField")
    var eventListener: TicPodsEventListener? = null

    /**
     * Devices keyed by MAC. An entry is created the first time a scan reports that MAC and is
     * reused on later scans; connect and the command methods look devices up here.
     */
    private val devices = ConcurrentHashMap<String, TicPodsDeviceImpl>()
    /**
     * One link per connected MAC, set in onConnected and removed in onLinkClosed; send treats a
     * missing entry as not connected.
     */
    private val links = ConcurrentHashMap<String, PelbeDexBleBluetooth>()
    /**
     * Holds only the latest connect request's callback. onConnected or onConnectFailed takes and
     * clears it, so each outcome reaches one callback once.
     */
    private var connectCallback: PodsConnectionCallback? = null
    private var isInitialized = false

    /** The connected pods (the SDK's device and ours). */
    internal var currentDevice: PelbeDexBleDevice? = null
    /**
     * Resolves the connected SDK device to the adapter's own device object by MAC; null when
     * nothing is connected.
     */
    internal fun currentTicDevice(): TicPodsDeviceImpl? = currentDevice?.let { devices[it.mac] }

    /** File sn → name, from the last file list (deletes name the file). */
    internal val fileNameMap = ConcurrentHashMap<Int, String>()
    /**
     * Deletes requested while the device is not connected, as (sn, name) pairs. The list is
     * guarded by synchronizing on itself and is sent on the next onConnected.
     */
    private val pendingDeleteFiles = mutableListOf<Pair<Int, String>>()

    /**
     * Set by unbindDeviceWithServer. When both this and pendingServerUnbind are set, an "unbind"
     * answer leads on to the server unbind instead of a plain onUnbindCompleted event.
     */
    internal var pendingUnbindWithServerCallback: ((Boolean) -> Unit)? = null
    internal var isUnbinding = false
    /**
     * Holds the mac, sn and clearHistory of the pending server unbind. onDeviceUnbound clears it
     * before acting, so a repeated answer does not reach the server twice.
     */
    private var pendingServerUnbind: Triple<String, String, Boolean>? = null

    /**
     * Written from the OTA check callback and read by startCaseOta and startPodsOta from other
     * calls, hence volatile.
     */
    @Volatile
    private var lastOtaCheckResult: OtaCheckResult? = null

    // Download in progress
    private var downloadFileId: String? = null
    /**
     * One download at a time: downloadFile replaces these values and onFileStream appends through
     * downloadRaf. A null downloadFileId makes the file callbacks ignore further data.
     */
    private var downloadPath: String? = null
    private var downloadRaf: RandomAccessFile? = null
    /**
     * The expected total size (0 when the file list has no entry for the sn) and the bytes held so
     * far, which include what was on disk before a resume; together they give the download
     * progress.
     */
    private var downloadSize = 0
    private var downloadReceived = 0

    // ==================== 生命周期 ====================

    fun init() {
        // The SDK is initialised before the listener is attached, and isReady reports true only
        // after both.
        pelbeDexManager.init(application)
        pelbeDexManager.setListener(managerListener)
        isInitialized = true
    }

    fun isReady(): Boolean = isInitialized

    fun setEventListener(listener: TicPodsEventListener?) {
        eventListener = listener
    }

    fun isBluetoothEnabled(): Boolean = pelbeDexManager.isBluetoothEnabled()

    fun startScan() {
        // Scans for 10 s; results arrive in onDeviceFound and the end of the scan in
        // onScanFinished.
        pelbeDexManager.startScan(10_000L)
    }

    fun stopScan() {
        pelbeDexManager.stopScan()
    }

    fun connect(device: TicPodsDevice, callback: PodsConnectionCallback) {
        // Only a device seen by a scan can be connected. An unknown MAC fails at once with
        // DEVICE_NOT_FOUND and makes no SDK call.
        val impl = devices[device.macAddress]
        if (impl == null) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_FOUND, "Pods not found: ${device.macAddress}"))
            return
        }
        connectCallback = callback
        // The outcome comes back through managerListener.onConnected or onConnectFailed, which
        // hand it to the stored callback.
        pelbeDexManager.connect(nvDeviceOf(impl) ?: return)
    }

    fun disconnect(device: TicPodsDevice) {
        val impl = devices[device.macAddress] ?: return
        nvDeviceOf(impl)?.let { pelbeDexManager.disconnect(it) }
        // Reports the disconnect at once with USER_REQUESTED. When the SDK later calls
        // onDisconnected, isConnected is already false, so no second event is posted.
        onLinkClosed(impl, DisconnectReason.USER_REQUESTED)
    }

    /**
     * SDK device objects by MAC, kept from scan results. SDK calls such as connect, boundDevice
     * and deleteRecordFile take these objects, not the adapter's own.
     */
    private val nvDevices = ConcurrentHashMap<String, PelbeDexBleDevice>()
    private fun nvDeviceOf(impl: TicPodsDeviceImpl): PelbeDexBleDevice? = nvDevices[impl.macAddress]

    private val managerListener = object : PelbeDexManager.Listener {
        override fun onDeviceFound(device: PelbeDexBleDevice) {
            nvDevices[device.mac] = device
            // getOrPut keeps one device object per MAC across scans, so a reference the app holds
            // stays current; only its RSSI is refreshed.
            val impl = devices.getOrPut(device.mac) { TicPodsDeviceImpl(application, this@TicPodsAdapter, device) }
            impl.rssi = device.rssi
            handler.post { eventListener?.onDeviceDiscovered(impl) }
        }

        override fun onScanFinished() {
            // The listener of the moment the scan ended: a scan that starts next may bring its own.
            val listener = eventListener
            handler.post { listener?.onScanFinished() }
        }

        override fun onConnected(device: PelbeDexBleDevice, link: PelbeDexBleBluetooth) {
            val impl = devices[device.mac] ?: return
            // The link and its response and file callbacks are installed before any event is
            // posted and before the version queries below, because send needs links[mac] to reach
            // the device.
            links[device.mac] = link
            link.setResponseListener(responseListener)
            link.filesReceiver.setFilesCallback(FilesCallback(impl))
            currentDevice = device
            impl.isConnected = true
            // The callback is taken and cleared before posting, so a connect started from within
            // these callbacks gets its own slot.
            val cb = connectCallback
            connectCallback = null
            // Events run in this order: connected, then the caller's onConnected, then ready.
            handler.post {
                eventListener?.onDeviceConnected(impl)
                cb?.onConnected(impl)
                eventListener?.onDeviceReady(impl)
            }
            // Deletes queued while the device was disconnected are sent now that the link exists.
            flushPendingDeletes(device)
            // The versions decide what an OTA check offers.
            queryVersion(device.mac)
            queryChildVersion(device.mac)
        }

        override fun onConnectFailed(device: PelbeDexBleDevice, reason: String) {
            val cb = connectCallback
            connectCallback = null
            handler.post { cb?.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, reason)) }
        }

        override fun onDisconnected(device: PelbeDexBleDevice) {
            // A drop not requested through disconnect is reported with reason UNKNOWN.
            devices[device.mac]?.let { onLinkClosed(it, DisconnectReason.UNKNOWN) }
        }
    }

    /**
     * Always drops the link and clears currentDevice when it matches. The isConnected check lets
     * only the first close of a connection close the download and post the event, whichever of
     * disconnect or onDisconnected comes first.
     */
    private fun onLinkClosed(impl: TicPodsDeviceImpl, reason: DisconnectReason) {
        links.remove(impl.macAddress)
        if (currentDevice?.mac == impl.macAddress) currentDevice = null
        if (!impl.isConnected) return
        impl.isConnected = false
        // An open download is closed without a completion event. The partial file stays on disk,
        // and a later downloadFile resumes from its length.
        closeDownload()
        handler.post { eventListener?.onDeviceDisconnected(impl, reason) }
    }

    // ==================== 命令 ====================

    private fun send(mac: String, name: String, vararg args: Any?): Boolean {
        // Without a link the command is dropped, an error event is posted and false is returned;
        // unbindDeviceWithServer relies on that false.
        val link = links[mac]
        if (link == null) {
            handler.post {
                eventListener?.onError(devices[mac], TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Pods not connected: $mac"))
            }
            return false
        }
        // Builds "*APP#", then the name and args joined by "#", then a closing "#". For example,
        // send(mac, "query", "battery", 0) gives "*APP#query#battery#0#", and a null arg becomes
        // an empty field.
        val text = (listOf(name) + args.map { it?.toString() ?: "" }).joinToString("#", "*APP#", "#")
        link.a(name, text.toByteArray(), true, 1000)
        return true
    }

    private fun flag(b: Boolean) = if (b) 1 else 0

    /**
     * Each query carries the child flag in the field after the key, so queryChildBattery sends
     * "*APP#query#battery#1#". set works the same way, with the values after the flag.
     */
    private fun query(mac: String, key: String, child: Boolean = false, vararg args: Any?) = send(mac, "query", key, flag(child), *args)

    private fun set(mac: String, key: String, child: Boolean, vararg values: Any?) = send(mac, "set", key, flag(child), *values)

    // ---- 录音 ----
    fun startRecord(mac: String, isMain: Boolean) { send(mac, "record", "start", flag(!isMain), 0) }
    /**
     * Main-device record commands send child flag 0 and mode 0, and the child variants below send
     * 1 and the given mode. startRecord sends the inverse of isMain as its child flag.
     */
    fun stopRecord(mac: String) { send(mac, "record", "stop", 0, 0) }
    fun pauseRecord(mac: String) { send(mac, "record", "pause", 0, 0) }
    fun resumeRecord(mac: String) { send(mac, "record", "resume", 0, 0) }
    fun startChildRecord(mac: String, mode: Int) { send(mac, "record", "start", 1, mode) }
    fun stopChildRecord(mac: String, mode: Int) { send(mac, "record", "stop", 1, mode) }
    fun pauseChildRecord(mac: String, mode: Int) { send(mac, "record", "pause", 1, mode) }
    fun resumeChildRecord(mac: String, mode: Int) { send(mac, "record", "resume", 1, mode) }
    fun queryRecordMode(mac: String) { query(mac, "recordmode") }

    // ---- 查询 ----
    fun queryBattery(mac: String) { query(mac, "battery") }
    fun queryChildBattery(mac: String) { query(mac, "battery", true) }
    fun queryStorage(mac: String) { query(mac, "storage") }
    fun queryChildDeviceStorage(mac: String) { query(mac, "storage", true) }
    fun queryVersion(mac: String) { query(mac, "version") }
    fun queryChildVersion(mac: String) { query(mac, "version", true) }
    fun queryEdrStatus(mac: String) { query(mac, "edr") }
    fun queryChildEdr(mac: String) { query(mac, "edr", true) }
    fun queryAuthSN(mac: String) { query(mac, "authsn") }
    fun queryChildAuthSN(mac: String) { query(mac, "authsn", true) }
    fun queryBluetoothName(mac: String) { query(mac, "name") }
    fun queryChildBluetoothName(mac: String) { query(mac, "name", true) }
    fun queryBleName(mac: String) { query(mac, "blename") }
    /**
     * The mode is part of the key: mode 2 queries "micgain2", and onQueryAnswer reads the mode
     * back from that suffix.
     */
    fun queryMicGain(mac: String, mode: Int) { query(mac, "micgain$mode") }
    fun queryChildMicGain(mac: String, mode: Int) { query(mac, "micgain$mode", true) }
    fun queryDetailInfo(mac: String) { query(mac, "detail") }
    fun queryOffTime(mac: String) { query(mac, "offtime") }
    fun queryCallState(mac: String) { query(mac, "callstate") }
    fun queryChildCallState(mac: String) { query(mac, "callstate", true) }
    fun queryPairInfo(mac: String) { query(mac, "pairinfo") }
    fun queryNetworkState(mac: String) { query(mac, "networkstate") }
    fun queryNetworkInfo(mac: String) { query(mac, "networkinfo") }
    fun queryNetworkServerInfo(mac: String) { query(mac, "networkserver") }

    // ---- 设置 ----
    fun syncTime(mac: String) { val now = System.currentTimeMillis(); set(mac, "time", false, now / 1000, TimeZone.getDefault().getOffset(now) / 3_600_000) }
    fun setBluetoothName(mac: String, name: String) { set(mac, "name", false, name) }
    fun setChildBluetoothName(mac: String, name: String) { set(mac, "name", true, name) }
    fun setBleName(mac: String, name: String) { set(mac, "blename", false, name) }
    fun setMicGain(mac: String, mode: Int, mic1Gain: Int, mic2Gain: Int) { set(mac, "micgain$mode", false, mic1Gain, mic2Gain) }
    fun setChildMicGain(mac: String, mode: Int, mic1Gain: Int, mic2Gain: Int) { set(mac, "micgain$mode", true, mic1Gain, mic2Gain) }
    fun setOffTime(mac: String, minutes: Int) { set(mac, "offtime", false, minutes) }
    fun switchAIMode(mac: String, mode: Int) { set(mac, "aimode", false, mode) }
    fun setANCMode(mac: String, mode: Int) { set(mac, "anc", false, mode) }
    fun setEQMode(mac: String, mode: Int) { set(mac, "eq", false, mode) }
    fun setVolume(mac: String, volume: Int) { set(mac, "volume", false, volume) }
    fun setPlayState(mac: String, playing: Boolean) { set(mac, "playstate", false, flag(playing)) }
    fun setButtonFunction(mac: String, left: Int, right: Int) { set(mac, "button", false, left, right) }
    fun setChildButtonFunction(mac: String, left: Int, right: Int) { set(mac, "button", true, left, right) }
    fun switchNetwork(mac: String, enable: Boolean) { set(mac, "network", false, flag(enable)) }
    fun switchNetworkServer(mac: String, serverRegion: Int, serverType: Int) { set(mac, "networkserver", false, serverRegion, serverType) }
    fun setNetworkServerInterval(mac: String, interval: Int) { set(mac, "serverinterval", false, interval) }
    fun setNetworkServerUrl(mac: String, serverRegion: Int, serverType: Int, url: String) { set(mac, "serverurl", false, serverRegion, serverType, url) }
    fun factoryReset(mac: String) { set(mac, "factoryreset", false, 1) }
    fun childFactoryReset(mac: String) { set(mac, "factoryreset", true, 1) }
    fun pairClassicBluetooth(mac: String, edr: String) { set(mac, "pairedr", false, edr) }
    fun pairSubDevice(mac: String, sn: String, earMac: String, caseMac: String, labelSN: String) { set(mac, "pairsub", false, sn, earMac, caseMac, labelSN) }
    fun unpairSubDevice(mac: String) { set(mac, "unpairsub", false, 1) }
    fun findDevice(mac: String, start: Boolean, child: Boolean) { set(mac, "find", child, flag(start)) }
    fun formatStorage(mac: String, isChild: Boolean) { set(mac, "format", isChild, 1) }
    fun formatChildStorage(mac: String) { formatStorage(mac, true) }

    /**
     * Unlike query and set, the child flag comes last here: "*APP#custom#<command>#<value>#0#".
     */
    fun sendCustomCommand(mac: String, command: String, value: String) { send(mac, "custom", command, value, 0) }
    fun sendChildCustomCommand(mac: String, command: String, value: String) { send(mac, "custom", command, value, 1) }

    // ---- Wi-Fi ----
    fun switchWifi(mac: String, on: Boolean) = switchWifi(mac, on, true)

    fun switchWifi(mac: String, on: Boolean, autoConnect: Boolean) {
        // The receiver's needWifiDelay follows autoConnect. It is set only when a link exists;
        // without one, send reports the missing link.
        links[mac]?.filesReceiver?.needWifiDelay = autoConnect
        send(mac, "wifi", flag(on), flag(autoConnect))
    }

    fun connectWifiHotspot(mac: String, ssid: String, password: String) { set(mac, "hotspot", false, ssid, password) }

    // ==================== 绑定 ====================

    fun bindDevice(mac: String) {
        val nv = nvDevices[mac] ?: return
        if (links[mac] == null) {
            send(mac, "bind", 1)
            return
        }
        // With a link, binding goes through the SDK's boundDevice. A "bind" answer from the device
        // is handled in onDeviceAnswer and sets isBound.
        pelbeDexManager.boundDevice(nv, true)
    }

    fun unbindDevice(mac: String, cleanParams: Boolean, formatFlash: Boolean) {
        // When no server unbind is pending, the device's "unbind" answer ends in onDeviceUnbound
        // posting a plain onUnbindCompleted.
        send(mac, "unbind", flag(cleanParams), flag(formatFlash))
    }

    fun bindDeviceWithServer(mac: String, sn: String, name: String, timeZone: Int, deviceMac: String) {
        // Needs both the adapter device and the SDK device for the MAC. The local bind through
        // boundDevice happens before the server request, whose result goes to
        // BindWithServerCallback.
        val impl = devices[mac] ?: return
        val nv = nvDevices[mac] ?: return
        pelbeDexManager.boundDevice(nv, true)
        // timeZone is sent as timeIndex, and type is fixed to pods.
        val params = mapOf("sn" to sn, "name" to name, "timeIndex" to timeZone, "type" to "pods", "deviceMac" to deviceMac)
        TicDeviceApi.bindDevice(TicDeviceSDK.getAuthToken(), params, BindWithServerCallback(this, impl, nv))
    }

    /** Unbinds on the device first; once it agrees, on the server. */
    fun unbindDeviceWithServer(mac: String, sn: String, clearHistory: Boolean) {
        val impl = devices[mac] ?: return
        // Runs after UNBIND_TIMEOUT_MS (10 s) unless removed; it clears the pending state and
        // reports failure with "unbind_timeout".
        val timeout = Runnable {
            pendingUnbindWithServerCallback = null
            isUnbinding = false
            eventListener?.onUnbindWithServerCompleted(impl, false, "unbind_timeout")
        }
        isUnbinding = true
        pendingServerUnbind = Triple(mac, sn, clearHistory)
        pendingUnbindWithServerCallback = UnbindWithServerCallback(this, timeout, impl)
        handler.postDelayed(timeout, UNBIND_TIMEOUT_MS)
        // The command is "*APP#unbind#1#<clearHistory flag>#". When no link exists, the timeout is
        // removed and the pending callback gets false at once.
        if (!send(mac, "unbind", 1, flag(clearHistory))) {
            handler.removeCallbacks(timeout)
            pendingUnbindWithServerCallback?.invoke(false)
        }
    }

    /**
     * Runs on the main thread from the "unbind" answer. With no pending server unbind, the result
     * is reported as a plain onUnbindCompleted. A device refusal skips the server; otherwise the
     * server's result is handed to the pending callback.
     */
    private fun onDeviceUnbound(impl: TicPodsDeviceImpl, ok: Boolean) {
        val pending = pendingUnbindWithServerCallback
        val server = pendingServerUnbind
        pendingServerUnbind = null
        if (pending == null || server == null) {
            handler.post { eventListener?.onUnbindCompleted(impl, ok) }
            return
        }
        if (!ok) {
            pending(false)
            return
        }
        // server.second is the sn and server.third is clearHistory, as stored by
        // unbindDeviceWithServer.
        TicDeviceApi.unbindDevice(TicDeviceSDK.getAuthToken(), server.second, server.third) { success, _ -> pending(success) }
    }

    // ==================== 文件 ====================

    fun getFileList(mac: String) {
        // The list comes back through FilesCallback.onFilesList, which also fills fileNameMap for
        // later downloads and deletes.
        send(mac, "filelist")
    }

    fun downloadFile(mac: String, fileSn: Int, useWifi: Boolean, resumeState: FileUploadResumeState?, filePath: String?) {
        val link = links[mac] ?: run { send(mac, "filelist"); return }
        // The name falls back to "<sn>.opus" when the sn is not in the last file list. The default
        // path is filesDir/ticdevice_downloads/pods/<name>.
        val name = fileNameMap[fileSn] ?: "$fileSn.opus"
        val path = filePath ?: File(File(application.filesDir, "ticdevice_downloads/pods"), name).absolutePath
        val file = File(path)
        file.parentFile?.mkdirs()
        // Any earlier download file is closed first, because the adapter tracks only one download.
        closeDownload()
        // Resumes from what is already on disk.
        val offset = if (file.exists()) file.length().toInt() else 0
        downloadFileId = fileSn.toString()
        downloadPath = path
        // The file is opened at its current end, and downloadReceived starts there. With 40 000
        // bytes already on disk, both writing and the requested start offset begin at 40 000, and
        // progress counts those bytes as received.
        downloadRaf = RandomAccessFile(file, "rw").apply { seek(offset.toLong()) }
        // The expected size comes from the receiver's file list. It is 0 when the sn is not
        // listed, which makes onFileStream report progress by packet count.
        downloadSize = link.filesReceiver.files.firstOrNull { it.sn == fileSn }?.size ?: 0
        downloadReceived = offset
        val receiver = link.filesReceiver
        receiver.useWifi = useWifi
        receiver.stopped = false
        // The receiver's queue is reset to hold only this file, starting at offset.
        receiver.downloadFiles.clear()
        receiver.downloadFiles.add(PelbeDexDownloadFile(fileSn, offset))
        receiver.downloadIndex = -1
        link.a(true)
        receiver.handler.sendEmptyMessage(2)
    }

    fun stopDownloadFile(mac: String) {
        // Stops the receiver, then closes the file. The partial file is kept, so downloadFile can
        // resume it.
        links[mac]?.filesReceiver?.stopDownload()
        closeDownload()
    }

    private fun closeDownload() {
        // Close errors are ignored. downloadPath, downloadSize and downloadReceived keep their
        // values; the null id is what stops onFileStream and onFinished.
        try { downloadRaf?.close() } catch (_: Exception) {}
        downloadRaf = null
        downloadFileId = null
    }

    fun deleteDeviceFile(mac: String, fileSn: Int, fileName: String) {
        val nv = nvDevices[mac]
        // An empty fileName is replaced by the name from the last file list, or stays empty when
        // the sn is unknown.
        val name = fileName.ifEmpty { fileNameMap[fileSn] ?: "" }
        // When not connected, the delete is queued and sent by flushPendingDeletes on the next
        // connection.
        if (nv == null || links[mac] == null) {
            addPendingDeleteFile(fileSn, name)
            return
        }
        pelbeDexManager.deleteRecordFile(nv, fileSn, name)
    }

    internal fun addPendingDeleteFile(fileSn: Int, fileName: String) = synchronized(pendingDeleteFiles) {
        // A pair is added only when no queued pair matches PendingDeleteMatcher(fileSn).
        if (pendingDeleteFiles.none(PendingDeleteMatcher(fileSn))) pendingDeleteFiles += fileSn to fileName
    }

    private fun flushPendingDeletes(device: PelbeDexBleDevice) {
        // The queue is copied and cleared under the lock, and the SDK is called outside it.
        // Results come back through FilesCallback.onDeleteFile.
        val pending = synchronized(pendingDeleteFiles) { pendingDeleteFiles.toList().also { pendingDeleteFiles.clear() } }
        pending.forEach { pelbeDexManager.deleteRecordFile(device, it.first, it.second) }
    }

    // ==================== 上传 ====================

    /** Uploads a downloaded recording: OSS config → multipart upload → register on the server. */
    fun uploadLocalFileToOss(fileSn: Int, localPath: String, fileSize: Int) {
        val ext = File(localPath).extension.ifEmpty { "opus" }
        // The object key is voice_record/<random lowercase UUID>.<ext>, with the extension taken
        // from localPath, or opus when it has none; for example, song.wav gives
        // voice_record/<uuid>.wav.
        val fileUrl = "voice_record/${UUID.randomUUID().toString().lowercase()}.$ext"
        // The chain continues in OssConfigCallback with this fileUrl and localPath.
        TicDeviceApi.getOssConfig(TicDeviceSDK.getAuthToken(), OssConfigCallback(fileSn, this, fileUrl, localPath))
    }

    internal fun uploadNextChunk(
        ossConfig: OssConfig, fileUrl: String, uploadId: String, file: File, fileSn: Int, localPath: String,
        partNumber: Int, totalChunks: Int, chunkSize: Int, uploadedParts: MutableList<Pair<Int, String>>,
    ) {
        // Once partNumber passes totalChunks, the multipart upload is completed with the collected
        // parts, and the CDN URL cdnBaseURL/fileUrl goes to the completion callback.
        if (partNumber > totalChunks) {
            val cdnUrl = "${ossConfig.cdnBaseURL}/$fileUrl"
            TicDeviceApi.completeMultipartUpload(ossConfig, fileUrl, uploadId, uploadedParts.toList(),
                CompleteOssUploadCallback(fileSn, cdnUrl, this, localPath, file.length().toInt()))
            return
        }
        // Reads the part at (partNumber - 1) × chunkSize, so parts count from 1 and the last one
        // is shorter. With chunkSize 1 048 576 and a 2 500 000-byte file, part 3 starts at 2 097
        // 152 and is 402 848 bytes long.
        val chunk = RandomAccessFile(file, "r").use { raf ->
            raf.seek((partNumber - 1).toLong() * chunkSize)
            val buf = ByteArray(minOf(chunkSize.toLong(), raf.length() - raf.filePointer).toInt())
            raf.readFully(buf)
            buf
        }
        // Progress is posted before each part as the share of parts already sent, so part 2 of 4
        // posts 0.25. Nothing is posted when no device is connected.
        handler.post {
            currentTicDevice()?.let { eventListener?.onFileUploadProgress(it, fileSn.toString(), (partNumber - 1).toFloat() / totalChunks, "upload") }
        }
        TicDeviceApi.uploadChunk(ossConfig, fileUrl, uploadId, partNumber, chunk,
            UploadChunkCallback(fileSn, this, ossConfig, fileUrl, uploadId, file, localPath, totalChunks, chunkSize, partNumber, uploadedParts))
    }

    internal fun registerAudioOnServer(fileSn: Int, localPath: String, cdnUrl: String, fileSize: Int) {
        val device = currentTicDevice()
        val uuid = File(localPath).nameWithoutExtension
        // clientFlag is the local file name without its extension. totalTime is fileSize / 4000 in
        // integer division, so 400 000 bytes give 100. sn is the connected device's serial number,
        // or empty when none is connected.
        val params = mapOf<String, Any?>(
            "name" to "", "source" to 0, "url" to cdnUrl, "fileSize" to fileSize, "mimeType" to "audio/opus",
            "ext" to File(localPath).extension, "totalTime" to fileSize / 4000, "sn" to (device?.serialNumber ?: ""),
            "clientFlag" to uuid, "recordTime" to System.currentTimeMillis(), "dtoList" to emptyList<Any>(),
            "fileTypeStr" to "recording_file",
        )
        TicDeviceApi.uploadAudio(TicDeviceSDK.getAuthToken(), params, RegisterAudioCallback(fileSn, localPath, cdnUrl, fileSize, this, uuid))
    }

    // ==================== OTA ====================

    fun getLastOtaCheckResult(): OtaCheckResult? = lastOtaCheckResult

    /**
     * Runs a check only for a known MAC and turns its callback into events. A result is stored as
     * lastOtaCheckResult and posted; a null result becomes a NETWORK_ERROR with the error text or
     * "OTA check failed". The !! lookups in the callers' blocks run after this devices[mac] check.
     */
    private fun otaCheck(mac: String, run: ((OtaCheckResult?, String?) -> Unit) -> Unit) {
        val impl = devices[mac] ?: return
        run { result, error ->
            if (result != null) {
                lastOtaCheckResult = result
                handler.post { eventListener?.onOtaCheckResult(impl, result) }
            } else {
                handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.NETWORK_ERROR, error ?: "OTA check failed")) }
            }
        }
    }

    fun checkOtaUpdate(mac: String) = otaCheck(mac) { cb ->
        val d = devices[mac]!!
        // Sends the versions recorded from the "version" answers that onConnected requests for the
        // device and its child.
        TicOtaApi.checkOtaUpdate(TicDeviceSDK.getAuthToken(), d.firmwareVersion, d.childFirmwareVersion, d.moduleModel, d.has4GSupport, cb)
    }

    fun checkCaseOtaUpdate(mac: String) = otaCheck(mac) { cb -> TicOtaApi.checkCaseOnly(TicDeviceSDK.getAuthToken(), devices[mac]!!.firmwareVersion, cb) }

    fun checkPodsOtaUpdate(mac: String) = otaCheck(mac) { cb -> TicOtaApi.checkPodsOnly(TicDeviceSDK.getAuthToken(), devices[mac]!!.childFirmwareVersion ?: "", cb) }

    /**
     * The 4G module check sends no auth token, and an empty model when none is known.
     */
    fun check4GModuleOtaUpdate(mac: String) = otaCheck(mac) { cb -> TicOtaApi.check4GModuleOnly(devices[mac]!!.moduleModel ?: "", cb) }

    /** Sends a firmware file to the pods (isChild) or the case. */
    fun startOta(mac: String, firmwarePath: String, isChild: Boolean) {
        val impl = devices[mac] ?: return
        val file = File(firmwarePath)
        // A missing file is reported as a failed completion; the child completion carries no
        // message.
        if (!file.exists()) {
            handler.post { if (isChild) eventListener?.onChildOtaCompleted(impl, false) else eventListener?.onOtaCompleted(impl, false, "固件文件不存在") }
            return
        }
        // The whole image is read into memory and sent in one command with its size, CRC32 and
        // Base64 text, as "*APP#ota#<case or pods>#<size>#<crc>#<base64>#". Progress and result
        // come back as "ota" answers.
        val data = file.readBytes()
        val crc = java.util.zip.CRC32().apply { update(data) }.value
        send(mac, "ota", if (isChild) "pods" else "case", data.size, crc, java.util.Base64.getEncoder().encodeToString(data))
    }

    /**
     * Both use the download URL from the last stored check. No check, or no update for that part,
     * gives INVALID_PARAMETER.
     */
    fun startCaseOta(mac: String) = startOtaFromCheck(mac, lastOtaCheckResult?.caseUpdate?.downloadUrl, false)

    fun startPodsOta(mac: String) = startOtaFromCheck(mac, lastOtaCheckResult?.podsUpdate?.downloadUrl, true)

    private fun startOtaFromCheck(mac: String, url: String?, isChild: Boolean) {
        val impl = devices[mac] ?: return
        if (url.isNullOrEmpty()) {
            handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.INVALID_PARAMETER, "No OTA update pending")) }
            return
        }
        // The image is downloaded to cacheDir/pods_ota and then sent with startOta; download
        // failures go to OtaDownloadFailedCallback.
        TicOtaApi.downloadFirmware(url, File(application.cacheDir, "pods_ota"), onProgress = {},
            onComplete = { path -> startOta(mac, path, isChild) },
            onError = OtaDownloadFailedCallback(if (isChild) "pods" else "case", this, isChild, impl))
    }

    /**
     * The MAC and ordered (step, URL) list of a running unified update, or null when none is
     * running. It is cleared on finish, failure or cancel, which also stops a download that
     * completes afterwards from being installed.
     */
    @Volatile private var unifiedOta: Pair<String, List<Pair<OtaStep, String>>>? = null

    /** Case, then pods, then the 4G module: each part that has an update, in turn. */
    fun startUnifiedOta(mac: String, result: OtaCheckResult) {
        // Parts without an update are left out. When none has one, runUnifiedStep(0) reports
        // success at once.
        val steps = listOfNotNull(
            result.caseUpdate?.let { OtaStep.CASE to it.downloadUrl },
            result.podsUpdate?.let { OtaStep.PODS to it.downloadUrl },
            result.moduleUpdate?.let { OtaStep.MODULE_4G to it.downloadUrl },
        )
        unifiedOta = mac to steps
        runUnifiedStep(mac, 0)
    }

    /**
     * Starts step index: it posts the step change, downloads that step's image with progress
     * reported as a DOWNLOAD step, then installs it. The next step is started by the "ota" or
     * "ota4g" completion answer in onDeviceAnswer, using unifiedStepIndex + 1.
     */
    private fun runUnifiedStep(mac: String, index: Int) {
        val impl = devices[mac] ?: return
        val plan = unifiedOta ?: return
        if (index >= plan.second.size) {
            unifiedOta = null
            handler.post { eventListener?.onUnifiedOtaCompleted(impl, true) }
            return
        }
        val (step, url) = plan.second[index]
        handler.post { eventListener?.onUnifiedOtaStepChanged(impl, step, index, plan.second.size) }
        // For the 4G module the device is given the URL rather than the downloaded file.
        TicOtaApi.downloadFirmware(url, File(application.cacheDir, "pods_ota"),
            onProgress = { p -> handler.post { eventListener?.onUnifiedOtaProgress(impl, OtaStep.DOWNLOAD, p / 100f) } },
            onComplete = { path ->
                if (unifiedOta == null) return@downloadFirmware
                if (step == OtaStep.MODULE_4G) start4GModuleOta(mac, url) else startOta(mac, path, step == OtaStep.PODS)
            },
            onError = { _ ->
                unifiedOta = null
                handler.post { eventListener?.onUnifiedOtaCompleted(impl, false, step) }
            })
        // Recorded so that the completion answer and cancelUnifiedOta know the current step.
        unifiedStepIndex = index
    }

    @Volatile private var unifiedStepIndex = 0

    fun cancelUnifiedOta() {
        // Cancels on the device according to the current step's part, falling back to a case
        // cancel when the index has no step. It then drops the plan and cancels any download.
        unifiedOta?.let { (mac, steps) ->
            when (steps.getOrNull(unifiedStepIndex)?.first) {
                OtaStep.PODS -> cancelChildOta(mac)
                OtaStep.MODULE_4G -> stop4GModuleOta(mac)
                else -> cancelOta(mac)
            }
        }
        unifiedOta = null
        TicOtaApi.cancelDownload()
    }

    /**
     * The trailing flag picks the part: 0 cancels the case update and 1 the pods update.
     */
    fun cancelOta(mac: String) { send(mac, "otacancel", 0) }

    fun cancelChildOta(mac: String) { send(mac, "otacancel", 1) }

    /**
     * ota4g takes 1 and the URL to start, or 0 and an empty URL to stop.
     */
    fun start4GModuleOta(mac: String, url: String) { send(mac, "ota4g", 1, url) }

    fun stop4GModuleOta(mac: String) { send(mac, "ota4g", 0, "") }

    // ==================== 应答 ====================

    private val responseListener = object : PelbeDexBleBluetooth.ResponseListener {
        // Answers are moved to the main thread before parsing, and a MAC never seen by a scan is
        // ignored.
        override fun onResponse(device: PelbeDexBleDevice, name: String, values: Array<String>) {
            val impl = devices[device.mac] ?: return
            handler.post { onDeviceAnswer(impl, name, values) }
        }

        override fun onAudio(device: PelbeDexBleDevice, data: ByteArray, isChild: Boolean) {
            val impl = devices[device.mac] ?: return
            handler.post { eventListener?.onAudioDataReceived(impl, data, 80, data.size, isChild = isChild) }
        }
    }

    /**
     * Parses one answer by name. For query and set, v[0] is the key and v[1] the child flag; in a
     * set answer the next value is its status, with "0" meaning success. A set answer [volume, 0,
     * 0, 8] therefore reports volume 8 for the main device.
     */
    private fun onDeviceAnswer(impl: TicPodsDeviceImpl, name: String, v: Array<String>) {
        val l = eventListener
        // int(i) yields 0 for a missing or non-numeric field.
        fun int(i: Int) = v.getOrNull(i)?.toIntOrNull() ?: 0
        when (name) {
            "query", "set" -> {
                val key = v.getOrNull(0) ?: return
                val child = v.getOrNull(1) == "1"
                val values = v.drop(2)
                if (name == "set") onSetAnswer(impl, key, child, values.firstOrNull() == "0", values.drop(1)) else onQueryAnswer(impl, key, child, values)
            }
            "record" -> {
                val status = int(0)
                val child = v.getOrNull(1) == "1"
                // Status 1 means recording and 2 paused. Any other status is STOPPED, or IDLE when
                // the device was already idle. The device's own state is stored as IDLE where the
                // event says STOPPED.
                val state = when (status) { 1 -> RecordState.RECORDING; 2 -> RecordState.PAUSED; else -> if (impl.recordState == RecordState.IDLE) RecordState.IDLE else RecordState.STOPPED }
                impl.updateRecordState(if (state == RecordState.STOPPED) RecordState.IDLE else state)
                // A file sn of 0 and an empty file name are reported as null.
                val info = RecordInfo(state = state, status = status, mode = int(2), fileSn = int(3).takeIf { it != 0 },
                    fileName = v.getOrNull(4)?.takeIf { it.isNotEmpty() }, startTimestamp = v.getOrNull(5)?.toLongOrNull(), isChild = child,
                    sessionId = int(3))
                l?.onRecordStateChanged(impl, info)
            }
            "custom" -> {
                val cmd = v.getOrNull(0) ?: return
                val value = v.getOrNull(1)
                // mic_mute and findme get their own handling. Every custom answer is also passed
                // on, with v[2] as the child flag.
                if (cmd == "mic_mute") impl.handleMicMuteAck(value)
                if (cmd == "findme") l?.onFindMeResult(impl, value == "1")
                l?.onCustomCommandReceived(impl, cmd, value, v.getOrNull(2) == "1")
            }
            "bind" -> {
                // For bind, "1" means bound; for unbind below, "0" means success.
                impl.isBound = v.getOrNull(0) == "1"
                l?.onBindCompleted(impl, impl.isBound)
            }
            "unbind" -> {
                val ok = v.getOrNull(0) == "0"
                if (ok) impl.isBound = false
                onDeviceUnbound(impl, ok)
            }
            "wifi" -> l?.onWifiStatusChanged(impl, if (v.getOrNull(0) == "0") WifiTransferStatus.OFF else WifiTransferStatus.FAILED)
            "ota" -> {
                // v[0] names the part (pods, otherwise case), v[1] holds the percent and, at 100,
                // v[2] the result. [case, 45] gives progress 0.45. [pods, 100, 0] completes the
                // pods update and, in a unified run, starts the next step.
                val progress = int(1)
                val child = v.getOrNull(0) == "pods"
                if (progress < 100) {
                    if (child) l?.onChildOtaProgress(impl, progress / 100f) else l?.onOtaProgress(impl, progress / 100f)
                } else {
                    val ok = v.getOrNull(2) == "0"
                    if (child) l?.onChildOtaCompleted(impl, ok) else l?.onOtaCompleted(impl, ok, if (ok) null else "OTA failed")
                    unifiedOta?.let {
                        if (ok) runUnifiedStep(impl.macAddress, unifiedStepIndex + 1)
                        else { unifiedOta = null; l?.onUnifiedOtaCompleted(impl, false, if (child) OtaStep.PODS else OtaStep.CASE) }
                    }
                }
            }
            "ota4g" -> {
                // Follows the same pattern, with the percent in v[0] and, at 100, the result in
                // v[1].
                val progress = int(0)
                if (progress < 100) l?.on4GOtaProgress(impl, Module4GOtaProgress(progress))
                else {
                    val ok = v.getOrNull(1) == "0"
                    l?.on4GOtaCompleted(impl, ok)
                    unifiedOta?.let {
                        if (ok) runUnifiedStep(impl.macAddress, unifiedStepIndex + 1)
                        else { unifiedOta = null; l?.onUnifiedOtaCompleted(impl, false, OtaStep.MODULE_4G) }
                    }
                }
            }
            else -> TicLogger.d("$TAG unhandled answer $name ${v.joinToString()}")
        }
    }

    private fun onQueryAnswer(impl: TicPodsDeviceImpl, key: String, child: Boolean, v: List<String>) {
        // With no listener the answer is dropped, including the device fields set below.
        val l = eventListener ?: return
        fun int(i: Int) = v.getOrNull(i)?.toIntOrNull() ?: 0
        when {
            key == "battery" -> if (child) l.onChildBatteryReceived(impl, int(0), int(1), int(2)) else {
                impl.leftBatteryLevel = int(0); impl.rightBatteryLevel = int(1); impl.caseBatteryLevel = int(2)
                // The device's battery level is the lower of the two earbud levels: left 80, right
                // 65 and case 40 give 65.
                impl.batteryLevel = minOf(int(0), int(1))
                l.onBatteryUpdated(impl, BatteryInfo(int(0), int(1), int(2), v.getOrNull(3) == "1"))
            }
            key == "version" -> if (child) {
                impl.childFirmwareVersion = v.getOrNull(0); impl.childHardwareVersion = v.getOrNull(1)
                l.onChildVersionReceived(impl, v.getOrNull(0), v.getOrNull(1))
            } else {
                // Main versions fall back to empty strings, while child versions stay null.
                impl.firmwareVersion = v.getOrNull(0) ?: ""; impl.hardwareVersion = v.getOrNull(1) ?: ""
                l.onVersionReceived(impl)
            }
            key == "storage" -> {
                val total = v.getOrNull(0)?.toLongOrNull() ?: 0; val free = v.getOrNull(1)?.toLongOrNull() ?: 0
                // Used space is total minus free: 1000 total and 250 free give 750 used.
                val info = StorageInfo(total, total - free, free)
                if (child) l.onChildStorageReceived(impl, info) else l.onStorageInfoReceived(impl, info)
            }
            key == "authsn" -> if (child) l.onChildAuthSNReceived(impl, v.getOrNull(0), v.getOrNull(1), v.getOrNull(2), v.getOrNull(3)) else {
                impl.serialNumber = v.getOrNull(0)
                l.onAuthSNReceived(impl, v.getOrNull(0), v.getOrNull(1), v.getOrNull(2), v.getOrNull(3))
            }
            key == "name" -> if (child) l.onChildBluetoothNameReceived(impl, v.getOrNull(0)) else l.onBluetoothNameReceived(impl, v.getOrNull(0))
            key == "blename" -> if (child) l.onChildBleNameReceived(impl, v.getOrNull(0)) else l.onBleNameReceived(impl, v.getOrNull(0))
            key == "edr" -> {
                val s = EdrStatus(v.getOrNull(0) == "1", v.getOrNull(1))
                if (child) l.onChildEdrReceived(impl, s) else { impl.isEdrConnected = s.connected; impl.edrAddress = s.edrMac; l.onEdrStatusReceived(impl, s) }
            }
            key.startsWith("micgain") -> {
                // The mode comes from the key suffix: micgain3 gives 3, and a suffix that is not a
                // number gives 0.
                val info = MicGainInfo(key.removePrefix("micgain").toIntOrNull() ?: 0, int(0), int(1))
                if (child) l.onChildMicGainReceived(impl, info) else l.onMicGainReceived(impl, info)
            }
            // The offtime answer is always reported as successful.
            key == "offtime" -> if (child) l.onChildOffTimeReceived(impl, true, int(0)) else l.onOffTimeReceived(impl, true, int(0))
            key == "callstate" -> if (child) l.onChildCallStateChanged(impl, v.getOrNull(0) == "1", v.getOrNull(1)) else l.onCallStateChanged(impl, v.getOrNull(0) == "1", v.getOrNull(1))
            key == "pairinfo" -> l.onChildConnectionChanged(impl, v.getOrNull(0) == "1")
            key == "recordmode" -> l.onRecordModeReceived(impl, int(0))
            key == "networkstate" -> l.onNetworkStateReceived(impl, NetworkState(v.getOrNull(0) == "1", v.getOrNull(1)))
            key == "networkinfo" -> l.onNetworkInfoReceived(impl, NetworkInfo(v.getOrNull(0) == "1", v.getOrNull(1), int(2)))
            key == "networkserver" -> l.onNetworkServerInfoReceived(impl, NetworkServerInfo(int(0), int(1), v.getOrNull(2) ?: "", int(3)))
            // Pairs consecutive values as key and value and drops an odd last value: [a, 1, b, 2,
            // c] gives {a=1, b=2}.
            key == "detail" -> l.onDetailInfoReceived(impl, DeviceDetail(v.chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }))
            else -> TicLogger.d("$TAG unhandled query $key")
        }
    }

    /** [v]: the values the pods confirm (for "format", their storage: total, free). */
    private fun onSetAnswer(impl: TicPodsDeviceImpl, key: String, child: Boolean, ok: Boolean, v: List<String>) {
        val l = eventListener ?: return
        fun int(i: Int) = v.getOrNull(i)?.toIntOrNull() ?: 0
        // Branches tied to ok fall through when the set failed, so a failed anc, eq, volume,
        // playstate or main button set reaches the last branch and becomes a COMMAND_FAILED error.
        // Keys listed without ok report success and failure alike, and unlisted keys raise an
        // event only on failure.
        when {
            key == "anc" && ok -> l.onANCModeChanged(impl, int(0))
            key == "eq" && ok -> l.onEQModeChanged(impl, int(0))
            key == "volume" && ok -> l.onVolumeChanged(impl, int(0))
            key == "playstate" && ok -> l.onPlayStateChanged(impl, v.getOrNull(0) == "1")
            key == "button" && ok && !child -> l.onButtonFunctionChanged(impl, int(0), int(1))
            key == "serverurl" -> l.onNetworkServerUrlReceived(impl, ok, int(0), int(1), v.getOrNull(2))
            key == "serverinterval" -> l.onNetworkServerIntervalReceived(impl, ok, int(0))
            key == "time" -> l.onSyncTimeCompleted(impl, ok)
            key == "aimode" -> l.onAIModeChanged(impl, ok)
            key == "network" -> l.onNetworkSwitchCompleted(impl, ok)
            key == "networkserver" -> l.onNetworkServerSwitchCompleted(impl, ok)
            key == "factoryreset" -> if (child) l.onChildFactoryResetCompleted(impl, ok) else l.onFactoryResetCompleted(impl, ok)
            key == "pairsub" -> l.onSubDevicePaired(impl, ok)
            key == "unpairsub" -> l.onSubDeviceUnpaired(impl, ok)
            key == "pairedr" -> l.onPairCompleted(impl, ok)
            key == "format" -> {
                val total = v.getOrNull(0)?.toLongOrNull() ?: 0; val free = v.getOrNull(1)?.toLongOrNull() ?: 0
                // The listener gets free before total, the reverse of the answer's order.
                if (child) l.onChildFormatStorageCompleted(impl, ok, free, total) else l.onFormatStorageCompleted(impl, ok, free, total)
            }
            else -> if (!ok) l.onError(impl, TicDeviceError(ErrorCode.COMMAND_FAILED, "set $key failed"))
        }
    }

    // ==================== 文件回调 ====================

    private inner class FilesCallback(private val impl: TicPodsDeviceImpl) : PelbeDexBleFilesCallback {
        override fun onWifiStatus(status: PelbeDexBleFilesCallback.WifiStatus) {
            // OPENED and CONNECTING both map to CONNECTING, and CANCELLED counts as a failure.
            val s = when (status) {
                PelbeDexBleFilesCallback.WifiStatus.OPENED, PelbeDexBleFilesCallback.WifiStatus.CONNECTING -> WifiTransferStatus.CONNECTING
                PelbeDexBleFilesCallback.WifiStatus.CONNECTED -> WifiTransferStatus.CONNECTED
                PelbeDexBleFilesCallback.WifiStatus.CANCELLED -> WifiTransferStatus.FAILED
                PelbeDexBleFilesCallback.WifiStatus.STOPPED -> WifiTransferStatus.OFF
            }
            handler.post { eventListener?.onWifiStatusChanged(impl, s) }
        }

        override fun onFilesList(files: ArrayList<PelbeDexFile>?) {
            // A null list counts as empty. Each listed file's name is stored in fileNameMap by sn,
            // and names of files no longer listed remain.
            val list = (files ?: arrayListOf()).map { f ->
                fileNameMap[f.sn] = f.name
                // Duration is endTime minus startTime, never below 0: start 100 and end 160 give
                // 60.
                TicFile(fileId = f.sn.toString(), fileName = f.name, fileSize = f.size.toLong(),
                    duration = (f.endTime - f.startTime).toInt().coerceAtLeast(0), createTime = f.startTime,
                    index = f.sn, mode = f.scene, transferStatus = f.transferStatus)
            }
            handler.post { eventListener?.onFileListReceived(impl, list) }
        }

        override fun onFinished(files: ArrayList<PelbeDexFile>) {
            // Ignored unless a download is active. The file is closed before the events, which
            // post progress 1 and then completion with the saved path.
            val id = downloadFileId ?: return
            val path = downloadPath ?: return
            closeDownload()
            handler.post {
                eventListener?.onFileDownloadProgress(impl, id, 1f)
                eventListener?.onFileDownloadCompleted(impl, id, path)
            }
        }

        override fun onException(e: FilesReceiverException) {
            // Any receiver failure closes the download file and is posted as FILE_DOWNLOAD_FAILED.
            closeDownload()
            handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, e.message ?: "files error", e)) }
        }

        override fun onWifiOpened(ssid: String, port: Int, name: String, type: Int, password: String, token: String) {
            handler.post { eventListener?.onWifiConnectionInfoReceived(impl, WifiConnectionInfo(ssid, password, name, port)) }
            // The connection details are posted first, then handed unchanged to the receiver's
            // Wi-Fi client.
            links[impl.macAddress]?.filesReceiver?.wifiClient?.connect(ssid, port, name, type, password, token)
        }

        override fun onFileStream(isBle: Boolean, sn: Int, totalPacket: Int, currentPacket: Int, data: ByteArray) {
            val id = downloadFileId ?: return
            // Data is appended at the file pointer, which downloadFile set to the resume offset. A
            // write failure closes the file, stops the receiver and posts one error.
            try { downloadRaf?.write(data) } catch (e: Exception) {
                TicLogger.e("$TAG write failed", throwable = e)
                closeDownload()
                links[impl.macAddress]?.filesReceiver?.stopDownload()
                handler.post { eventListener?.onError(impl, TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, e.message ?: "write failed", e)) }
                return
            }
            downloadReceived += data.size
            // Progress is the bytes held over the expected size, including resumed bytes, so 150
            // 000 of 200 000 gives 0.75. With no known size it is the packet ratio instead. Either
            // way it is capped at 1.
            val progress = if (downloadSize > 0) downloadReceived.toFloat() / downloadSize else currentPacket.toFloat() / totalPacket
            handler.post {
                eventListener?.onFileStreamData(impl, id, data)
                eventListener?.onFileDownloadProgress(impl, id, progress.coerceAtMost(1f))
            }
        }

        override fun onDeleteFile(result: Boolean, sn: Int, message: String) {
            // The name is removed from fileNameMap whatever the result, and it may be null for an
            // unknown sn. The result is posted twice, once by sn and once by its string id.
            val name = fileNameMap.remove(sn)
            handler.post {
                eventListener?.onDeviceFileDeleted(impl, result, sn, name)
                eventListener?.onFileDeleteCompleted(impl, sn.toString(), result)
            }
        }
    }
}
