package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.util.TicLogger
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

class TicCardAdapter(private val context: Context) {

    companion object {
        /**
         * 是否是新一代卡（Opus）
         * 判别：SN === "S02509YCY1RY0047" 或 (SN 以 "C" 开头且包含 "YCY")
         */
        fun isNewCard(sn: String?): Boolean {
            if (sn.isNullOrEmpty()) return false
            if (sn == "S02509YCY1RY0047") return true
            // The match is case-sensitive. A null or empty SN is never a new card.
            if (sn.startsWith("C") && sn.contains("YCY")) return true
            return false
        }
    }

    /**
     * Posting through this handler runs listener callbacks on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val connectedDevices: ConcurrentHashMap<String, TicCardDeviceImpl> = ConcurrentHashMap()
    private var eventListener: TicCardEventListener? = null

    // 文件列表缓存（分多包接收）
    private var fileListCache = mutableListOf<CardBleParser.FileInfo>()
    private var fileListTotal: Int = 0

    // 最近一次文件列表
    private var lastFileList: List<TicFile>? = null

    // 下载状态（仅保留当前下载块，块数据写入文件）
    private var downloadFileId: String? = null
    private var downloadSessionId: Int = 0
    private var downloadFileSize: Int = 0
    private var downloadOffset: Int = 0
    private var downloadFile: RandomAccessFile? = null
    // 用于进度日志去重
    private var downloadLastLoggedPercent: Int = -10 // 让首次 +X% 必然触发
    private var downloadChunkBuffer: ByteArray = ByteArray(0)
    private var downloadChunkStart: Int = 0

    // 文件列表发出回调：拉取完成后 finishFileList() 会调用并清空
    private var fileListForFormatCallback: ((List<TicFile>) -> Unit)? = null
    private var fileListForDeleteVerifyCallback: ((List<TicFile>) -> Unit)? = null

    private var autoSyncSessionId: Int = 0

    /**
     * 完成文件列表
     */
    private fun finishFileList() {
        // Files are ordered by highest session id first.
        if (fileListCache.size > 1) {
            fileListCache.sortByDescending { it.sessionId }
        }
        // 根据 isNewCard 判断后缀和 bytesPerSecond
        val isNew = isCurrentDeviceNewCard()
        val bps = getCurrentBytesPerSecond()
        val ext = if (isNew) "opus" else "avo"
        TicLogger.d("📋 finishFileList: isNewCard=$isNew bps=$bps ext=$ext")

        val sortedFiles = fileListCache
            .map { file ->
                val duration = file.fileSize / bps
                TicLogger.d("  📄 session=${file.sessionId} fileSize=${file.fileSize} duration=${duration}s")

                TicFile(
                    fileId = file.sessionId.toString(),
                    fileName = "recording_${file.sessionId}.$ext",
                    fileSize = file.fileSize,
                    duration = duration,
                    // The card's session id is its start time in seconds.
                    createTime = file.sessionId.toLong()
                )
            }

        TicLogger.d("✅ 文件列表完成 共${sortedFiles.size}个文件")
        lastFileList = sortedFiles

        // 有待处理的回调时走回调分支，不调 onFileListReceived
        val pendingFormat = fileListForFormatCallback
        // A format request wins over a delete check. The other callback stays pending for a later
        // list. Each callback is cleared before it is called, so it runs once.
        if (pendingFormat != null) {
            fileListForFormatCallback = null
            pendingFormat(sortedFiles)
        } else {
            val pendingDeleteVerify = fileListForDeleteVerifyCallback
            if (pendingDeleteVerify != null) {
                fileListForDeleteVerifyCallback = null
                pendingDeleteVerify(sortedFiles)
            } else {
                // Only the first connected device gets the event. With no device, the list is
                // stored but nothing is reported.
                connectedDevices.values.firstOrNull()?.let { device ->
                    eventListener?.onFileListReceived(device, sortedFiles)
                }
            }
        }

        // Clearing the cache here lets the next multi-packet list start from empty.
        fileListCache.clear()
        fileListTotal = 0
    }


    /**
     * 处理语音数据
     */
    private fun onVoiceData(packet: CardBleParser.VoiceDataPacket) {
        // 自动同步：sessionId 匹配正在同步的 session
        if (packet.sessionId == autoSyncSessionId && autoSyncSessionId != 0) {
            onAutoSyncVoiceData(packet)
            return
        }

        // 手动下载处理
        if (packet.sessionId != downloadSessionId || downloadFileId == null) return

        if (packet.isEmpty) {
            // 空包表示当前块结束：写入块数据，更新进度后请求下一块
            if (downloadChunkBuffer.isNotEmpty()) {
                try { downloadFile?.write(downloadChunkBuffer) } catch (e: Exception) {
                    TicLogger.e("❌ download 文件写入失败: ${e.message}")
                    // The device is read before the cleanup. No further chunk is requested after a
                    // write failure.
                    val device = connectedDevices.values.firstOrNull()
                    cleanupDownloadState()
                    handler.post {
                        eventListener?.onError(
                            device,
                            TicDeviceError(ErrorCode.FILE_DOWNLOAD_FAILED, "Download file write error: ${e.message}", e)
                        )
                    }
                    return
                }
            }
            // The offset counts the whole chunk buffer, not the bytes actually received. For
            // example, a chunk starting at 4096 with a 1024-byte buffer gives 5120.
            downloadOffset = downloadChunkStart + downloadChunkBuffer.size
            // maxOf keeps a file size of 0 from dividing by zero. Progress is a fraction from 0 to
            // 1.
            val progress = downloadOffset.toFloat() / maxOf(downloadFileSize, 1)
            val percent = (progress * 100).toInt()
            // This logs only when the tens bucket changes. The start value of -10 is in bucket -1,
            // so the first 0% still logs.
            if (percent / 10 != downloadLastLoggedPercent / 10) {
                downloadLastLoggedPercent = percent
                TicLogger.d("📦 下载进度 $percent% ($downloadOffset/$downloadFileSize)")
            }
            val fileId = downloadFileId
            if (fileId != null) {
                val device = connectedDevices.values.firstOrNull()
                if (device != null) {
                    handler.post {
                        TicLogger.d("📣 派发下载进度回调: fileId=$fileId progress=${((progress * 100)).toInt()}%")
                        eventListener?.onFileDownloadProgress(device, fileId, progress)
                    }
                }
            }
            requestNextChunk()
        } else {
            // 追加数据到 chunk 缓冲
            val offsetInChunk = packet.offset - downloadChunkStart
            // Packets that fall outside the current chunk buffer are silently ignored.
            if (offsetInChunk >= 0 && offsetInChunk + packet.data.size <= downloadChunkBuffer.size) {
                packet.data.copyInto(downloadChunkBuffer, offsetInChunk, 0, packet.data.size)
            }
        }
    }

    /**
     * 处理文件删除确认
     */
    private fun onFileDeleteConfirmed(response: CardBleParser.DeleteConfirmResponse) {
        val fileId = response.sessionId.toString()
        // Only positive statuses count as failure here. Status 0 and any negative status go on to
        // the list check.
        val hasFailureStatus = response.status >= 0 && response.status != 0

        if (hasFailureStatus) {
            TicLogger.d("❌ 文件删除确认(cmd=31) session=${response.sessionId} status=${response.status} reason=${deleteStatusReason(response.status)}")
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onFileDeleteCompleted(device, fileId, false)
                eventListener?.onError(
                    device,
                    TicDeviceError(
                        ErrorCode.DELETE_FAILED,
                        "Delete failed: status=${response.status}, ${deleteStatusReason(response.status)}",
                    ),
                )
            }
            return
        }

        // 其余状态：拉取 CMD=26 文件列表做二次确认，由回调判断文件是否仍存在
        TicLogger.d("🧪 删除校验: session=${response.sessionId}，拉取 CMD=26 二次确认")
        // This callback must be set before the refresh below, so that the next completed list
        // reaches it. If the lookup throws, the file is treated as still present and the delete is
        // reported as failed.
        fileListForDeleteVerifyCallback = { files ->
            val exists = try { files.any { it.fileId == fileId } } catch (_: Throwable) { true }
            val success = !exists
            TicLogger.d(
                "🧪 删除校验结果: fileId=$fileId exists=$exists -> success=$success files=${files.size}"
            )
            connectedDevices.values.firstOrNull()?.let { device ->
                eventListener?.onFileDeleteCompleted(device, fileId, success)
                if (!success) {
                    eventListener?.onError(
                        device,
                        TicDeviceError(ErrorCode.DELETE_FAILED, "Delete verify failed: fileId=$fileId still exists in CMD=26")
                    )
                }
            }
        }
        getFileList(forceRefresh = true)
    }

    /**
     * This response is only logged. The delete outcome comes from the confirmation handler.
     */
    private fun onDeleteRecordAck(response: CardBleParser.DeleteRecordResponse) {
        val ok = response.status == 0
        TicLogger.d(
            "📥 删除请求响应(cmd=30) session=${response.sessionId} status=${response.status} ${if (ok) "ok" else "reason=${deleteStatusReason(response.status)}"}"
        )
    }

    private fun deleteStatusReason(status: Int): String = when (status) {
        0 -> "success"
        1 -> "recording_in_progress"
        2 -> "file_favorited_or_protected"
        3 -> "file_playing"
        4 -> "usb_mode_enabled"
        else -> "unknown_status"
    }

    /**
     * 创建设备对象
     */
    private fun createDevice(
        bluetoothDevice: BluetoothDevice,
        sn: String? = null,
        version: ByteArray? = null,
        isBound: Boolean? = null
    ): TicCardDeviceImpl {
        val device = TicCardDeviceImpl(
            context = context,
            adapter = this,
            deviceId = bluetoothDevice.address,
            name = bluetoothDevice.name ?: "Unknown Card",
            address = bluetoothDevice.address
        )

        // 设置从广播获取的信息
        sn?.takeIf { it.isNotEmpty() }?.let {
            device.serialNumber = it
            TicLogger.d("📱 Card SN from adv: $it")
        }
        // Versions shorter than 4 bytes are skipped.
        if (version != null && version.size >= 4) {
            updateFirmwareVersion(device, version)
            TicLogger.d(
                "📡 [广播] Card固件版本(raw): ${version.toList()}, formatted: ${device.firmwareVersion}, sn: $sn"
            )
        }
        isBound?.let {
            device.isBound = it
            TicLogger.d("📱 Card isBound from adv: $it")
        }

        return device
    }

    /**
     * 更新固件版本号
     * 同时保存原始字节和格式化字符串
     */
    private fun updateFirmwareVersion(
        device: TicCardDeviceImpl,
        rawVersion: ByteArray
    ) {
        if (rawVersion.size < 4) return
        // 保存原始字节副本
        device.rawFirmwareVersion = rawVersion.copyOf()
        // 格式化字符串
        device.firmwareVersion = formatFirmwareVersion(rawVersion)
    }

    /**
     * 格式化固件版本号
     * 格式: {char}.{byte3}.{byte2}.{byte1}
     * e.g. ['V'=0x56, 1, 2, 3] -> "V.3.2.1"
     */
    private fun formatFirmwareVersion(rawVersion: ByteArray?): String {
        if (rawVersion == null || rawVersion.size < 4) return ""
        // The 0xFF mask reads each byte as unsigned, so -1 becomes 255.
        val byte0 = rawVersion[0].toInt() and 0xFF
        val byte1 = rawVersion[1].toInt() and 0xFF
        val byte2 = rawVersion[2].toInt() and 0xFF
        val byte3 = rawVersion[3].toInt() and 0xFF
        val versionChar = byte0.toChar()
        return "$versionChar.$byte3.$byte2.$byte1"
    }

    /**
     * TNT CRC 校验算法
     */
    private fun tntCrcCalc(crc: Int, data: Int): Int {
        var crc16 = crc
        // This swaps the two low bytes, so 0x1234 becomes 0x3412.
        var temp = ((crc16 shl 8) and 0xFF00) or ((crc16 ushr 8) and 0x00FF)
        temp = temp xor data
        temp = (temp xor ((temp and 0x00FF) ushr 4))
        crc16 = temp
        temp = crc16 xor (crc16 shl 12)
        crc16 = temp
        temp = crc16 xor ((crc16 and 0x00FF) shl 5)
        crc16 = temp

        // Higher bits that build up from the shifts are dropped here, keeping a 16-bit result.
        return crc16 and 0xFFFF
    }

    private data class AdvSnapshot(
        val sn: String? = null,
        val version: ByteArray? = null,
        val isBound: Boolean? = null
    )

    /**
     * 待 OSS 上传的本地文件
     */
    private data class PendingOssUpload(
        val fileId: String,
        val localPath: String,
        val fileSize: Int
    )
}
