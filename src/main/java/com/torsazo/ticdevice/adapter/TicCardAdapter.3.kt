package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.cardBle.CardBleProtocol
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordSource
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter(private val context: Context) {

    internal val handler = Handler(Looper.getMainLooper())
    internal val bleManager = CardBleManager(context)
    /**
     * Every method uses the first entry, so only one card is handled at a time.
     */
    internal val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()
    private var eventListener: TicCardEventListener? = null
    private var pendingConnectCallback: CardConnectionCallback? = null

    private var isStartingRecord = false  // 标记是否正在启动录音
    private var pendingGeneralSettingForRecord = false  // 标记是否正在获取 generalSetting 以决定场景

    // 当前会话信息（用于恢复暂停）
    private var currentSessionId: Int = 0
    private var currentRecordScene: Int = 0

    // 文件列表缓存（用于 downloadFile 获取文件信息）
    private var lastFileList: List<TicFile> = emptyList()

    // 文件列表请求计数器和回调
    private var fileListSeq: Int = 0
    private var fileListForFormatCallback: ((List<TicFile>) -> Unit)? = null
    private var fileListForDeleteVerifyCallback: ((List<TicFile>) -> Unit)? = null

    // 是否因录音启动而中断了自动同步
    private var autoSyncInterrupted = false

    // ========== 主动查询状态 ==========
    private var pendingLightStatusQuery = false   // 正在查询灯光状态
    private var lastGeneralSetting: CardBleParser.GeneralSettingResponse? = null  // 最后一次 generalSetting 响应

    // ========== 麦克风增益 ==========
    private var pendingMicGainQuery = false  // 正在查询麦克风增益
    private var pendingMicGainSet: Int? = null  // 待设置的增益值（非null=正在设置流程）

    // 下载状态
    private var downloadSessionId: Int = 0
    private var downloadFileSize: Int = 0
    private var downloadOffset: Int = 0
    private var downloadChunkBuffer = ByteArray(0)
    private var downloadChunkStart = 0
    private var downloadFilePath: String? = null
    private var downloadFileId: String? = null  // 当前下载文件 ID
    private var downloadLastLoggedPercent: Int = 0

    // 文件写入
    private var downloadFile: RandomAccessFile? = null

    // 下载块超时
    private val downloadTimeoutRunnable = Runnable { cleanupDownloadState() }

    // getFileList防抖
    private var pendingFileListRunnable: Runnable? = null
    private var fileListCache: MutableList<CardBleParser.FileInfo> = mutableListOf()
    private var fileListTotal: Int = 0

    // 灯光状态查询重试
    private var lightStatusRetryCount = 0
    private var lightStatusRetryRunnable: Runnable? = null

    private var isRecordingByStatus = false  // 标记是否因状态查到正在录音
    /**
     * Cancels pending handler tasks as well as clearing flags, so no delayed retry or debounce
     * runs after the reset.
     */
    internal fun cleanupAllState() {
        // 清理残留的 pending 连接回调
        pendingConnectCallback = null
        // 清理录音状态
        cancelStartRecordTimeout()
        isStartingRecord = false
        isRecordingByStatus = false
        // 清理主动查询灯光状态残留
        pendingLightStatusQuery = false
        lightStatusRetryCount = 0
        lightStatusRetryRunnable?.let { handler.removeCallbacks(it) }
        lightStatusRetryRunnable = null
        // 清理 generalSetting 缓存和主动查询场景状态
        pendingGeneralSettingForRecord = false
        // 清理麦克风增益查询残留
        pendingMicGainQuery = false
        pendingMicGainSet = null
        lastGeneralSetting = null
        currentSessionId = 0
        currentRecordScene = 0
        // 清理文件列表防抖任务和缓存
        pendingFileListRunnable?.let { handler.removeCallbacks(it) }
        pendingFileListRunnable = null
        fileListCache.clear()
        fileListTotal = 0
        // 清理下载状态
        cleanupDownloadState()
        // 清理自动同步状态
        cleanupAutoSyncState()
    }

    // ========== 卡片相关方法 ==========

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean {
        if (!bleManager.isConnected()) {
            return false
        }

        return true
    }

    /**
     * 绑定设备（发送握手）
     */
    fun bindDevice() {
        // Does nothing when no device entry exists, even if the BLE link is up.
        if (isConnected()) {
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                TicLogger.d("📤 绑定设备: 发送握手...")
                bleManager.sendHandshake()
                return
            }
        }
    }


    /**
     * 开始录音
     */
    fun startRecord() {
        if (!isConnected()) {
            handler.post {
                // With no entry in connectedDevices the error is dropped, because the listener
                // needs a device.
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        // 防止重复调用
        if (isStartingRecord) {
            TicLogger.d("⚠️ startRecord: 正在启动录音中，忽略重复调用")
            return
        }
        // The flag and the timeout are set before the charging check, so a second call is rejected
        // even while this one is still validating.
        isStartingRecord = true
        scheduleStartRecordTimeout()

        // 检查设备是否在充电中，无法录音
        val device = connectedDevices.values.firstOrNull()
        if (device != null && device.isCharging) {
            isStartingRecord = false
            TicLogger.d("⚠️ startRecord: 设备充电中，无法录音")
            handler.post {
                // Charging is reported through onRecordStateChanged, not onError.
                eventListener?.onRecordStateChanged(
                    device,
                    RecordInfo(RecordState.RECORDING, 2, source = RecordSource.APP)
                )
            }
            return
        }

        // 先停蓝牙同步
        autoSyncInterrupted = true
        TicLogger.d("📤 startRecord: 先停蓝牙同步(cmd=29)")
        bleManager.stopSyncFile()

        // 延迟查询 generalSetting
        pendingGeneralSettingForRecord = true
        handler.postDelayed({
            TicLogger.d("📤 startRecord: 300ms后查 generalSetting(cmd=8)")
            bleManager.sendGeneralSetting(byteArrayOf(0x01))
        }, 300)
    }

    /**
     * 暂停录音
     */
    fun pauseRecord() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        // currentSessionId stays 0 until a session is recorded, and cleanupAllState resets it to
        // 0.
        TicLogger.d("📤 pauseRecord currentSessionId=$currentSessionId")
        bleManager.sendRecordPause(currentSessionId)
    }

    /**
     * 恢复录音（暂停后恢复）
     */
    fun resumeRecord() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        TicLogger.d("📤 resumeRecord currentSessionId=${currentSessionId} scene=${currentRecordScene}")
        bleManager.sendRecordResume(currentSessionId, currentRecordScene)
    }

    /**
     * 停止录音
     */
    fun stopRecord() {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }
        bleManager.sendRecordStop()
    }



    /**
     * 获取文件列表
     * @param fromFormatStorage 是否来自清空内存
     * @param fromDeleteVerify 是否来自删除验证（同步后删除文件）
     */
    fun getFileList(fromFormatStorage: Boolean = false, fromDeleteVerify: Boolean = false) {
        if (!isConnected()) {
            handler.post {
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
                }
            }
            return
        }

        // A plain list request drops a pending formatStorage callback, and any request other than
        // delete verification drops the verify callback, so a response only serves the newest
        // request.
        if (!fromFormatStorage && !fromDeleteVerify && fileListForFormatCallback != null) {
            TicLogger.d("⚠️ getFileList: formatStorage 正在进行中，先清除 formatCallback")
            fileListForFormatCallback = null
        }
        if (!fromDeleteVerify && fileListForDeleteVerifyCallback != null) {
            TicLogger.d("⚠️ getFileList: deleteVerify 正在进行中，先清除 deleteVerifyCallback")
            fileListForDeleteVerifyCallback = null
        }

        // 清空缓存
        pendingFileListRunnable?.let { handler.removeCallbacks(it) }
        pendingFileListRunnable = null
        fileListCache.clear()
        fileListTotal = 0
        fileListSeq++

        TicLogger.d("📤 getFileList(CMD=26) seq=$fileListSeq sessionId=0 (获取全部)")
        bleManager.sendGetFileList(fileListSeq, 0)
    }

    /**
     * 获取下载文件路径
     * 规则：{sanitizedSN}/{fileSN}.{ext}
     */
    fun getDownloadFilePath(fileId: String): String? {
        val fileSN = fileId.toIntOrNull() ?: return null
        val device = connectedDevices.values.firstOrNull()
        // Directory name falls back from serial number to MAC address to "unknown", so an empty
        // serial uses the MAC.
        val sanitizedSN = device?.serialNumber?.takeIf { it.isNotEmpty() }
            ?: device?.macAddress
            ?: "unknown"

        // 路径：ticdevice_downloads/card/{SN}/{fileSN}.{ext}
        val snDir = File(context.filesDir, "ticdevice_downloads/card/$sanitizedSN")

        return File(snDir, "$fileSN.${getCurrentFileExtension()}").absolutePath
    }


    /**
     * 下载文件
     * @param fileId 文件的sessionId
     * @param filePath 可选的输出路径
     */
    @Throws(IOException::class)
    fun downloadFile(fileId: String, filePath: String? = null) {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                // Unlike the other methods, this error is posted even when device is null.
                eventListener?.onError(device, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }

        val sessionId = fileId.toIntOrNull()
        if (sessionId == null) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid file ID"))
            }
            return
        }

        // 从缓存中查找文件信息
        val file = lastFileList.find { it.fileId == fileId }
        if (file == null) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(ErrorCode.FILE_NOT_FOUND, "File not found in cache"))
            }
            return
        }

        // 中断旧下载，切换到新文件
        if (downloadFileId != null) {
            TicLogger.d("📦 downloadFile: 中断旧下载 fileId=${downloadFileId}，切换到 fileId=${fileId}")
            cleanupDownloadState()
        }

        val fileSize = file.fileSize.toInt()
        // Cannot be null here, because getDownloadFilePath only returns null for a non-numeric
        // fileId, and that case already returned above.
        val path = filePath ?: getDownloadFilePath(fileId)!!
        File(path).parentFile?.let { if (!it.exists()) it.mkdirs() }

        // 断点续传：检查已下载大小
        val existingFile = File(path)
        // Resume point is the byte count already on disk: with 3200 of 8000 bytes present, writing
        // seeks to 3200 and the first request starts at 3200.
        val resumeOffset = if (existingFile.exists()) existingFile.length().toInt() else 0

        // 如果已经下载完整，直接返回成功，上传OSS
        if (existingFile.exists() && resumeOffset >= fileSize) {
            TicLogger.d("📦 文件已完整下载: $path")
            handler.post {
                // 通知下载完成
                if (device != null) {
                    eventListener?.onFileDownloadProgress(device, fileId, 1.0f)
                    eventListener?.onFileDownloadCompleted(device, fileId, path)
                }
            }
            // 上传OSS（使用真实文件路径）
            TicLogger.d("Card 文件已存在 → 静默上传OSS: fileId=$fileId, localPath=$path")
            uploadLocalFileToOss(path, fileId)
            return
        }


        // Mode "rw" keeps the bytes already written, and the seek places new chunk data right
        // after them.
        val randomAccessFile = RandomAccessFile(path, "rw")
        randomAccessFile.seek(resumeOffset.toLong())

        downloadSessionId = sessionId
        downloadFileSize = fileSize
        downloadOffset = resumeOffset
        downloadChunkStart = downloadOffset
        downloadFile = randomAccessFile
        downloadFilePath = path
        downloadFileId = fileId
        downloadChunkBuffer = ByteArray(0)
        // -1 rather than 0 so the first progress log line is written even when starting from 0%.
        downloadLastLoggedPercent = -1

        val resumeFrom = resumeOffset
        TicLogger.d("📦 开始下载文件 session=$sessionId size=$fileSize resume=$resumeFrom")

        handler.post {
            eventListener?.onFileDownloadProgress(device, fileId, resumeFrom.toFloat() / fileSize)
        }

        // 开始第一个块
        requestNextChunk()
    }

    private fun requestNextChunk() {
        // Requests stop once downloadFileId is null, which means no download is active.
        if (downloadFileId == null) { return }

        if (downloadOffset >= downloadFileSize) {
            finishDownload()
            return
        }

        // Files are fetched in 1600-byte chunks; end is clamped to the file size, so with size
        // 4000 and offset 3200 the last request covers 3200..4000 and the buffer is 800 bytes.
        val chunkSize = 1600 // 每块 1600 字节
        val start = downloadOffset
        val end = minOf(downloadOffset + chunkSize, downloadFileSize)
        downloadChunkStart = start
        downloadChunkBuffer = ByteArray(end - downloadChunkStart)

        val packet = CardBleProtocol.buildSyncFile(downloadSessionId, start, end, 0)
        // The 30 s timer is restarted for every chunk, so it measures silence since the last
        // request, not total download time; when it fires the whole download state is cleaned up.
        handler.removeCallbacks(downloadTimeoutRunnable)
        handler.postDelayed(downloadTimeoutRunnable, 30000)
        bleManager.sendCommand(packet)
    }
}
