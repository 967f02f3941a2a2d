package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleProtocol
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter(private val context: Context) {

    // ========== 依赖 ========== //

    private val handler: Handler
    private val bleManager: CardBleManager
    private val connectedDevices: ConcurrentHashMap<String, TicCardDeviceImpl>

    private var eventListener: TicCardEventListener? = null

    // ========== 文件下载状态 ========== //

    /** 当前下载会话，0 表示无下载 */
    private var downloadSessionId: Int = 0
    /** 下载文件总大小 */
    private var downloadFileSize: Int = 0
    /** 已下载字节数 */
    private var downloadOffset: Int = 0
    /** 下载文件 RandomAccessFile 句柄 */
    private var downloadFile: RandomAccessFile? = null
    /** 下载文件本地路径 */
    private var downloadFilePath: String? = null
    /** 下载文件 ID（用于事件回调） */
    private var downloadFileId: String? = null

    /** 当前 chunk 缓冲区 */
    private var downloadChunkBuffer: ByteArray = ByteArray(0)
    /** 当前 chunk 在文件中的起始 offset */
    private var downloadChunkStart: Int = 0

    /** 下载超时 Runnable */
    private val downloadTimeoutRunnable: Runnable

    /** 暂停状态（持久化到 prefs）；pauseStartTime > 0 表示已暂停 */
    private var pausedDurations: MutableList<Long> = ArrayList()
    private var pauseStartTime: Long = 0L
    private var lastPausedFileSize: Int? = null
    private var lastKnownFileSizeTime: Long = 0L

    // ========== Card autoSync 状态 ========== //

    private var autoSyncSessionId: Int = 0
    private var autoSyncInstanceId: Long = 0L  // 实例唯一ID，防止旧回调污染新session
    private var autoSyncOffset: Int = 0   // 当前已下载 offset
    private var autoSyncTotalSize: Int? = null
    private var autoSyncChunkStart: Int = 0
    private var autoSyncChunkReceivedBytes: Int = 0
    private var autoSyncChunkBuffer: ByteArray = ByteArray(0)
    private var autoSyncFile: RandomAccessFile? = null
    private var autoSyncFilePath: String? = null
    /** 中断标记：stopAutoSync 时置 true */
    private var autoSyncInterrupted: Boolean = false
    /** 控制结束时行为 */
    private var autoSyncFinishAfterStop: Boolean = false
    /** 流式传输模式 */
    private var autoSyncStreamOnly: Boolean = false

    /** autoSync 超时 Runnable */
    private val autoSyncTimeoutRunnable: Runnable

    // ── 下载完成 / 取消 ─────────────────────────────────────────────────

    private fun finishDownload() {
        downloadFile?.close()
        val path = downloadFilePath ?: return
        val fileId = downloadFileId ?: return
        val device = connectedDevices.values.firstOrNull()
        val file = File(path)
        val actualSize = file.length()
        // On a size mismatch the file is deleted and only an error is posted. Neither completion
        // nor upload happens.
        if (actualSize.toInt() != downloadFileSize) {
            // Copied into a local because cleanupDownloadState resets downloadFileSize to 0 before
            // the posted error runs.
            val expectedSize = downloadFileSize
            TicLogger.e("❌ 文件大小不匹配: actual=$actualSize expected=$expectedSize")
            file.delete()
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "File size mismatch: $actualSize != $expectedSize")
                )
            }
        } else {
            TicLogger.d("✅ 文件下载完成: $path size=$actualSize")
            handler.post {
                eventListener?.onFileDownloadProgress(device, fileId, 1.0f)
                // Progress 1.0 is posted even with no device, but completion only when a device
                // exists.
                if (device != null) {
                    eventListener?.onFileDownloadCompleted(device, fileId, path)
                }
            }
            TicLogger.d("Card BLE下载完成 → 静默上传OSS: fileId=$fileId, localPath=$path")
            uploadLocalFileToOss(path, fileId)
        }
        // Runs on both branches, so download state is always reset after a finish attempt.
        cleanupDownloadState()
    }

    fun cancelDownload() {
        // Read before cleanupDownloadState, which sets downloadFileId to null.
        val fileId = downloadFileId
        // An error is posted only if a download was active. State is cleared either way.
        if (fileId != null) {
            TicLogger.d("🛑 取消下载 fileId=$fileId")
            cleanupDownloadState()
            val device = connectedDevices.values.firstOrNull()
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.FILE_TRANSFER_CANCELLED, "Download cancelled: fileId=$fileId")
                )
            }
            return
        }
        cleanupDownloadState()
    }

    // ── 录音与传输互斥 ──────────────────────────────

    /** 录音开始：中断正在进行的下载和 autoSync */
    private fun stopTransfersForRecording() {
        if (downloadFileId != null) {
            TicLogger.d("🔄 录音开始，取消正在进行的文件下载")
            cancelDownload()
        }
        // A session id of 0 means no autoSync is running.
        if (autoSyncSessionId != 0) {
            TicLogger.d("🔄 录音开始，停止正在进行的 autoSync")
            stopAutoSync()
        }
    }

    // ── 下载清理 ─────────────────────────────────────────────────────

    private fun cleanupDownloadState() {
        handler.removeCallbacks(downloadTimeoutRunnable)
        // Close failures are ignored so the fields below are always reset.
        try { downloadFile?.close() } catch (_: Exception) {}
        downloadSessionId = 0
        downloadFileSize = 0
        downloadOffset = 0
        downloadChunkBuffer = ByteArray(0)
        downloadChunkStart = 0
        downloadFile = null
        downloadFilePath = null
        downloadFileId = null
    }

    // ── 暂停 duration 持久化 ────────────────────────────────────────────

    private fun savePausedDurations() {
        // Stored as a comma-separated list; loadPausedDurations drops any entry that does not
        // parse as a Long.
        val json = pausedDurations.joinToString(",")
        getPrefs().edit().putString("paused_durations", json).apply()
    }

    private fun loadPausedDurations() {
        val str = getPrefs().getString("paused_durations", null)
        pausedDurations.clear()
        if (str.isNullOrEmpty()) {
            return
        }
        str.split(",").mapNotNull { it.toLongOrNull() }.forEach { pausedDurations.add(it) }
    }

    private fun clearPausedDurations() {
        pausedDurations.clear()
        getPrefs().edit().remove("paused_durations").remove("pause_start_time")
            .remove("last_paused_file_size").remove("last_known_file_size_time").apply()
        pauseStartTime = 0
        lastPausedFileSize = null
        lastKnownFileSizeTime = 0
    }

    // ── getEstimatedFileSize ───────────────────────────────────────────────

    /**
     * 估算设备端当前录音文件大小：
     *   · 已暂停时直接使用设备报告的大小
     *   · 有基准点时按基准点大小加经过时长折算
     *   · 否则按 sessionId（秒）到现在的时长折算
     */
    private fun getEstimatedFileSize(sessionId: Int): Int {
        // Fields are filled lazily from prefs. A stored last_paused_file_size of -1 or absent
        // leaves lastPausedFileSize null.
        if (pausedDurations.isEmpty()) loadPausedDurations()
        if (pauseStartTime == 0L) { pauseStartTime = getPrefs().getLong("pause_start_time", 0L) }
        if (lastPausedFileSize == null) {
            val s = getPrefs().getInt("last_paused_file_size", -1)
            if (s >= 0) {
                lastPausedFileSize = s
            }
        }
        if (lastKnownFileSizeTime == 0L) {
            lastKnownFileSizeTime = getPrefs().getLong("last_known_file_size_time", 0L)
        }

        // A paused recording takes priority: the size the device last reported is returned as-is,
        // with no time added.
        if (lastPausedFileSize != null && pauseStartTime > 0) {
          TicLogger.d("📊 getEstimatedFileSize: 录音已暂停，使用设备报告大小=${lastPausedFileSize}")
            return lastPausedFileSize!!
        }
        // ── 方案A：基准点估算 ──
        if (lastPausedFileSize != null && lastKnownFileSizeTime > 0) {
            val delta = System.currentTimeMillis() - lastKnownFileSizeTime
            // 安全余量：扣除 2 秒
            val safeDelta = (delta - 2000).coerceAtLeast(0)
            val bps = getCurrentBytesPerSecond()
            val estimated = lastPausedFileSize!! + (safeDelta / 1000.0 * bps).toInt()
           TicLogger.d("📊 getEstimatedFileSize: 基准点估算 base=${lastPausedFileSize} delta=${delta}ms safeDelta=${safeDelta}ms bps=${bps} estimated=${estimated}B")
            return estimated
        }
        // sessionId 为录音开始时间（秒），同样扣除 2 秒安全余量
        val duration = System.currentTimeMillis() - sessionId.toLong() * 1000L
        val safeDuration = (duration - 2000).coerceAtLeast(0)
        val bps = getCurrentBytesPerSecond()
        val result = (safeDuration / 1000.0 * bps).toInt().coerceAtLeast(0)
       TicLogger.d("📊 getEstimatedFileSize: 全量估算 sessionId=${sessionId} duration=${duration}ms safeDuration=${safeDuration}ms bps=${bps} estimated=${result}B")
        return result
    }

    // ========== Card autoSync ========== //

    /**
     * 开启 autoSync：按 chunk 从设备同步录音文件
     */
    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int = 0, finishAfterStop: Boolean = false, streamOnly: Boolean = false) {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(
                    device,
                    TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected")
                )
            }
            return
        }
        // 中断旧 session
        if (autoSyncSessionId != 0) {
            TicLogger.d("📦 autoSync: 中断旧 session=${autoSyncSessionId}，切换到 session=$sessionId")
            // Must run before the fields below are set, because stopAutoSync clears all autoSync
            // state.
            stopAutoSync()
        }

        // Prefers a non-empty serial, then the MAC address, so each device gets its own download
        // folder.
        val serial: String = device?.serialNumber?.takeIf { it.isNotEmpty() } ?: device?.macAddress ?: "unknown"
        val downloadDir = File(context.filesDir, "ticdevice_downloads/card/$serial")
        if (!downloadDir.exists()) downloadDir.mkdirs()
        val filePath = File(downloadDir, "$sessionId.${getCurrentFileExtension()}").absolutePath

        var resumeOffset = 0

        // streamOnly 模式：按估算大小计算 resumeOffset
        // normal 模式：断点续传，从本地临时文件长度开始
        if (streamOnly) {
            val estimated = getEstimatedFileSize(sessionId)
            // 对估算值再额外减去 1 秒余量
            if (estimated > 0) {
                val safeOffset = (estimated - getCurrentBytesPerSecond()).coerceAtLeast(0)
                // 向下取整到 1600 的倍数，确保 resumeOffset ≤ safeOffset
                resumeOffset = (safeOffset / 1600) * 1600
                TicLogger.d("📦 autoSync: streamOnly estimatedFileSize=${estimated} -1s=${getCurrentBytesPerSecond()}B -> safeOffset=${safeOffset} -> resumeOffset=${resumeOffset}")
            }
        }
        val tmpFile = File(filePath)
        if (tmpFile.exists()) {
            // Normal mode resumes from the local file length. In streamOnly mode the estimate is
            // kept, and existing bytes from that offset onward are overwritten.
            if (!streamOnly) {
                resumeOffset = tmpFile.length().toInt()
            }
        } else {
            tmpFile.createNewFile()
        }

        val file = RandomAccessFile(filePath, "rw")
        // Writes begin at resumeOffset. Earlier bytes in an existing file are left in place.
        file.seek(resumeOffset.toLong())

        // A new id each start; chunk requests carrying an older id stop, so callbacks from a
        // replaced session cannot drive this one.
        val instanceId = System.currentTimeMillis()
        autoSyncInstanceId = instanceId
        autoSyncSessionId = sessionId
        autoSyncTotalSize = null              // null = 未知
        autoSyncOffset = resumeOffset
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = resumeOffset
        autoSyncFile = file
        autoSyncFilePath = filePath
        autoSyncInterrupted = false
        // streamOnly 模式强制禁用 finishAfterStop
        autoSyncFinishAfterStop = if (streamOnly) false else finishAfterStop
        autoSyncStreamOnly = streamOnly

        TicLogger.d("📦 autoSync 开始: session=$sessionId instance=$instanceId resume=$resumeOffset finishAfterStop=$finishAfterStop streamOnly=$streamOnly effectiveFinishAfterStop=$autoSyncFinishAfterStop")

        requestNextAutoSyncChunk(instanceId)
    }

    fun stopAutoSync() {
        if (autoSyncSessionId == 0) return
        TicLogger.d("🛑 autoSync 停止: session=$autoSyncSessionId")
        // Set before cleanup so that any pending requestNextAutoSyncChunk call returns without
        // sending a command.
        autoSyncInterrupted = true
        val stopCmd = CardBleProtocol.buildSyncFileStop()
        bleManager.sendCommand(stopCmd)
        // 清理资源
        cleanupAutoSyncState()
    }

    private fun requestNextAutoSyncChunk(instanceId: Long) {
        if (autoSyncSessionId == 0 || autoSyncInterrupted) return
        if (autoSyncInstanceId != instanceId) {
            TicLogger.d("📦 autoSync: instance 已过期 current=${autoSyncInstanceId} expected=$instanceId, 停止")
            return
        }
        // autoSyncTotalSize 为 null 时表示总大小未知，不结束
        if (autoSyncTotalSize != null && autoSyncOffset >= autoSyncTotalSize!!) {
            finishAutoSync()
            return
        }
        // 当前chunk结束位置：优先用文件总大小截断，未知时按默认大小计算
        val chunkEnd = if (autoSyncTotalSize != null) minOf(autoSyncOffset + 1600, autoSyncTotalSize!!)
                            else autoSyncOffset + 1600
        autoSyncChunkStart = autoSyncOffset
        autoSyncChunkBuffer = ByteArray(chunkEnd - autoSyncChunkStart)
        autoSyncChunkReceivedBytes = 0
        // Re-armed for every chunk, so the 30 s timeout measures one chunk rather than the whole
        // transfer.
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        handler.postDelayed(autoSyncTimeoutRunnable, 30000L)
        val syncCmd = CardBleProtocol.buildSyncFile(autoSyncSessionId, autoSyncOffset, chunkEnd, 0)
        bleManager.sendCommand(syncCmd)
    }

}
