package com.torsazo.ticdevice.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.RecordCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.TimeClock
import com.yc.nadalsdk.ble.open.UteBleClient
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

@Suppress("UNUSED_PARAMETER")
@SuppressLint("MissingPermission")
class TicWatchAdapter(internal val context: Context, internal val handler: Handler) {

    private lateinit var uteBleClient: UteBleClient

    private var eventListener: TicWatchEventListener? = null
    private var isInitialized = false
    private var currentSessionId = 0
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()

    // 分块请求超时：重新请求当前块
    private val autoSyncTimeoutRunnable = Runnable {
        // The instance id is read when the timeout fires, not when it is posted, so it matches the
        // live transfer. The offset has not moved, so the same chunk is asked for again.
        requestNextAutoSyncChunk(autoSyncInstanceId)
    }

    private var autoSyncSessionId = 0
    private var autoSyncTotalSize: Int? = null
    private var autoSyncOffset = 0
    private var autoSyncChunkBuffer = ByteArray(0)
    private var autoSyncChunkStart = 0
    private var autoSyncChunkReceivedBytes = 0
    private var autoSyncInstanceId = 0L
    private var autoSyncRaf: RandomAccessFile? = null
    private var autoSyncFilePath: String? = null
    private var autoSyncInterrupted = false
    private var autoSyncFinishAfterStop = false
    private var autoSyncStreamOnly = false

    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int, finishAfterStop: Boolean = false, streamOnly: Boolean = false) {
        // All events are tied to the first connected device, which may be null.
        val targetDevice = connectedDevices.values.firstOrNull()

        if (!isInitialized) {
            handler.post {
                eventListener?.onError(targetDevice, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"))
            }
            return
        }

        // Only one sync runs at a time. A new request stops the old one, including the device-side
        // transfer.
        if (autoSyncSessionId != 0) {
            TicLogger.d("TicWatchAdapter 📦 autoSync: 中断旧 session=$autoSyncSessionId，切换到 session=$sessionId")
            stopAutoSync()
        }

        // The serial number is used if it is not empty, then the MAC address, then "unknown".
        val serialNumber = targetDevice?.serialNumber?.takeIf { it.isNotEmpty() } ?: targetDevice?.macAddress ?: "unknown"
        val cacheDirPath = context.cacheDir.toString() + "/ticdevice_autosync/"
        File(cacheDirPath).mkdirs()
        val filePath = "${cacheDirPath}${serialNumber}_${sessionId}.ogg"

        val raf: RandomAccessFile?
        val initOffset: Int

        if (!streamOnly) {
            try {
                val file = File(filePath)
                raf = RandomAccessFile(file, "rw")
                // Opening in "rw" mode creates the file, so only a non-zero length counts as a
                // resume. The seek sends every write to the end.
                initOffset = if (file.exists() && file.length() > 0) {
                    raf.seek(file.length())
                    file.length().toInt().also { TicLogger.d("TicWatchAdapter 📦 autoSync 断点续传: resume=$it") }
                } else {
                    0
                }
            } catch (e: Exception) {
                TicLogger.e("TicWatchAdapter autoSync 文件打开失败: ${e.message}")
                handler.post {
                    eventListener?.onError(targetDevice, TicDeviceError(
                        ErrorCode.FILE_DOWNLOAD_FAILED, "AutoSync file open error: ${e.message}", e))
                }
                return
            }
        } else {
            raf = null
            initOffset = 0
        }

        // Stale timeouts and requests compare against this value and stop if it has changed since
        // they were scheduled.
        val instanceId = System.currentTimeMillis()
        autoSyncInstanceId = instanceId
        autoSyncSessionId = sessionId
        autoSyncTotalSize = null
        autoSyncOffset = initOffset
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = initOffset
        autoSyncRaf = raf
        autoSyncFilePath = filePath
        autoSyncInterrupted = false
        // A stream-only sync never waits for the record-stop size. It ends only on stop or on an
        // error.
        autoSyncFinishAfterStop = if (streamOnly) false else finishAfterStop
        autoSyncStreamOnly = streamOnly

        TicLogger.d("TicWatchAdapter 📦 autoSync 开始: session=$sessionId instance=$instanceId resume=$initOffset finishAfterStop=$finishAfterStop streamOnly=$streamOnly")
        requestNextAutoSyncChunk(instanceId)
    }

    fun stopAutoSync() {
        if (autoSyncSessionId == 0) return
        TicLogger.d("TicWatchAdapter 🛑 autoSync 停止: session=$autoSyncSessionId")

        // This flag blocks any chunk request made before cleanup resets the session.
        autoSyncInterrupted = true
        // 打断设备端传输
        sendClipCommand(ClipProtocolHandler.buildSyncFileStop())
        cleanupAutoSyncState()
    }

    @Throws(IOException::class)
    private fun requestNextAutoSyncChunk(instanceId: Long) {
        if (autoSyncSessionId == 0 || autoSyncInterrupted) return
        // 防止旧轮次消息污染新轮次
        if (autoSyncInstanceId != instanceId) {
            TicLogger.d("TicWatchAdapter 📦 autoSync: instance 已过期 current=$autoSyncInstanceId expected=$instanceId, 停止")
            return
        }

        val totalSize = autoSyncTotalSize
        if (totalSize != null && autoSyncOffset >= totalSize) {
            finishAutoSync()
            return
        }

        val chunkEnd = if (totalSize != null) {
            // Chunks are 1600 bytes and clipped to the known total. For example, offset 3200 and
            // total 4000 give chunkEnd 4000 and an 800-byte buffer.
            min(autoSyncOffset + 1600, totalSize)
        } else {
            autoSyncOffset + 1600
        }

        autoSyncChunkStart = autoSyncOffset
        autoSyncChunkBuffer = ByteArray(chunkEnd - autoSyncChunkStart)
        autoSyncChunkReceivedBytes = 0
        // 发送请求前先启动超时
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        handler.postDelayed(autoSyncTimeoutRunnable, 30_000)
        sendClipCommand(
            ClipProtocolHandler.buildSyncFile(autoSyncSessionId, autoSyncOffset, chunkEnd, 0)
        )
    }

    @Throws(IOException::class)
    private fun onAutoSyncVoiceData(packet: ClipProtocolHandler.VoiceDataPacket) {
        if (packet.isEmpty) {
            // 空包：本块传输结束，取消超时
            handler.removeCallbacks(autoSyncTimeoutRunnable)

            // An empty chunk asks for the same range again with no delay. Until a total size is
            // known this repeats until the sync is stopped.
            if (autoSyncChunkReceivedBytes == 0) {
                // 收到 0 字节，立即重试
                TicLogger.d("TicWatchAdapter 📦 autoSync: 收到0字节，立即重试 offset=$autoSyncOffset")
                requestNextAutoSyncChunk(autoSyncInstanceId)
                return
            }

            // The buffer is trimmed to the bytes actually received.
            val receivedData = autoSyncChunkBuffer.copyOf(autoSyncChunkReceivedBytes)

            if (!autoSyncStreamOnly && receivedData.isNotEmpty()) {
                try {
                    autoSyncRaf?.write(receivedData)
                } catch (e: Exception) {
                    TicLogger.e("TicWatchAdapter ❌ autoSync 文件写入失败: ${e.message}")
                    val errDevice = connectedDevices.values.firstOrNull()
                    cleanupAutoSyncState()
                    handler.post {
                        eventListener?.onError(errDevice, TicDeviceError(
                            ErrorCode.FILE_DOWNLOAD_FAILED, "AutoSync file write error: ${e.message}", e))
                    }
                    return
                }
            }

            // The offset moves by the bytes actually counted, not by the chunk size. A short chunk
            // makes the next request start right where the data ended.
            autoSyncOffset = autoSyncChunkStart + autoSyncChunkReceivedBytes

            // Progress and stream events are sent only when a device is connected, but the offset
            // advances either way.
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                val sid = autoSyncSessionId
                val start = autoSyncChunkStart
                val off = autoSyncOffset
                val tot = autoSyncTotalSize

                if (autoSyncStreamOnly) {
                    handler.post {
                        eventListener?.onAutoSyncStreamData(device, sid, start, receivedData)
                    }
                } else {
                    val p = if (tot != null && tot > 0) off.toFloat() / tot else 0f
                    handler.post {
                        eventListener?.onAutoSyncProgress(device, sid, off, tot)
                    }
                }
            }

            requestNextAutoSyncChunk(autoSyncInstanceId)
            return
        }

        // Packets that fall outside the current chunk buffer are dropped without counting. This
        // keeps late or stray packets from overrunning the buffer.
        val localOffset = (packet.offset - autoSyncChunkStart).toInt()
        if (localOffset >= 0 && localOffset + packet.data.size <= autoSyncChunkBuffer.size) {
            packet.data.copyInto(autoSyncChunkBuffer, localOffset)
            autoSyncChunkReceivedBytes += packet.data.size
        }
    }

    @Throws(IOException::class)
    private fun finishAutoSync() {
        // The file is closed before the completion callback. Cleanup closes it again, with any
        // error ignored.
        autoSyncRaf?.close()
        val filePath = autoSyncFilePath ?: return
        val sessionId = autoSyncSessionId
        val device = connectedDevices.values.firstOrNull()

        TicLogger.d("TicWatchAdapter ✅ autoSync 完成: session=$sessionId path=$filePath")

        cleanupAutoSyncState()

        handler.post {
            if (device != null) {
                eventListener?.onAutoSyncCompleted(device, sessionId, filePath)
            }
        }
    }

    @Throws(IOException::class)
    private fun onAutoSyncRecordStopped(sessionId: Int, fileSize: Int) {
        // Stop notices for another session, or with no sync active, are ignored.
        if (autoSyncSessionId != sessionId || autoSyncSessionId == 0) return

        TicLogger.d("TicWatchAdapter 📦 autoSync 录音停止: session=$sessionId fileSize=$fileSize finishAfterStop=$autoSyncFinishAfterStop")

        // Without finishAfterStop, the transfer completes as soon as recording stops, even if
        // bytes remain unfetched.
        if (!autoSyncFinishAfterStop) {
            finishAutoSync()
            return
        }

        // The total is known only from here on. Later requests are clipped to it, and reaching it
        // completes the sync.
        autoSyncTotalSize = fileSize
        if (autoSyncOffset >= fileSize) {
            finishAutoSync()
        }
    }

    private fun cleanupAutoSyncState() {
        handler.removeCallbacks(autoSyncTimeoutRunnable)
        try { autoSyncRaf?.close() } catch (_: Exception) {}
        autoSyncSessionId = 0
        autoSyncTotalSize = null
        autoSyncOffset = 0
        autoSyncChunkBuffer = ByteArray(0)
        autoSyncChunkStart = 0
        autoSyncRaf = null
        autoSyncFilePath = null
        autoSyncInterrupted = false
        autoSyncFinishAfterStop = false
        autoSyncStreamOnly = false
    }

    fun syncTime() {
        if (!checkReady()) return
        val targetDevice = connectedDevices.values.firstOrNull() ?: return
        try {
            val tz = TimeZone.getDefault()
            val nowMs = System.currentTimeMillis()
            // getOffset includes daylight saving and is given in milliseconds. UTC+5:30 gives 330,
            // so timeZone is 5 and minuteOffset is 30. UTC-3:30 gives -210, so the values are -3
            // and -30.
            val totalOffsetMin = tz.getOffset(nowMs) / 60000

            val timeClock = TimeClock().apply {
                // Epoch seconds are truncated to Int.
                this.timeSeconds = (nowMs / 1000).toInt()
                this.timeZone = totalOffsetMin / 60
                this.minuteOffset = totalOffsetMin % 60
            }

            val response = uteBleClient.uteBleConnection.setTimeClock(timeClock)
            val ok = response?.isSuccess == true
            handler.post {
                eventListener?.onSyncTimeCompleted(targetDevice, ok)
            }
        } catch (e: Exception) {
            handler.post { eventListener?.onError(targetDevice, TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "syncTime error")) }
        }
    }

    fun reportError(device: TicWatchDevice?, error: TicDeviceError) {
        handler.post { eventListener?.onError(device, error) }
    }

    // ==================== 录音控制 ====================

    fun startRecord(type: Int = 1, scene: Int = 0, sessionId: Int = 0, callback: RecordCallback) {
        if (!checkReady(callback)) return
        // A sessionId of 0 means a new id is made from the current epoch seconds.
        val sid = if (sessionId == 0) (System.currentTimeMillis() / 1000).toInt() else sessionId
        if (!sendClipCommand(ClipProtocolHandler.buildRecordStart(type, scene, sid))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record start"))
        }
    }

    fun stopRecord(callback: RecordCallback) {
        if (!checkReady(callback)) return
        if (!sendClipCommand(ClipProtocolHandler.buildRecordStop())) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record stop"))
        }
    }

    fun pauseRecord(callback: RecordCallback) {
        if (!checkReady(callback)) return
        if (!sendClipCommand(ClipProtocolHandler.buildRecordPause(currentSessionId))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record pause"))
        }
    }

    fun resumeRecord(scene: Int = 0, callback: RecordCallback) {
        if (!checkReady(callback)) return
        if (!sendClipCommand(ClipProtocolHandler.buildRecordResume(currentSessionId, scene))) {
            callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "Failed to send record resume"))
        }
    }

    fun getRecordState_2() {
        if (!checkReady()) return
        sendClipCommand(ClipProtocolHandler.buildReadStatus())
    }

}
