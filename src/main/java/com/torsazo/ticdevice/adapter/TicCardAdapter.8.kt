package com.torsazo.ticdevice.adapter

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.RandomAccessFile
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Binds and unbinds a card with the server, queues and runs OSS file uploads in chunks,
// registers uploaded audio, and uploads queued Wi-Fi files when a network is available.
// Members used here and declared elsewhere in this class:
//   fun isConnected(): Boolean
//   private fun startNetworkMonitor()
//   private class PendingOssUpload(fileId: String, localPath: String, size: Int)
//     val fileId: String
//     val localPath: String
class TicCardAdapter(private val context: Context) {

    companion object {
        /**
         * 新旧卡判断。
         * @param sn 录音设备序列号；传入 "" 或 null 时视为旧卡，返回 false。
         */
        fun isNewCard(sn: String?): Boolean {
            // A null or empty serial is treated as an old card.
            if (sn.isNullOrEmpty()) return false
            // This exact serial counts as new. Otherwise a serial is new only if it starts with
            // "C" and contains "YCY".
            return sn == "S02509YCY1RY0047" || (sn.startsWith("C") && sn.contains("YCY"))
        }
    }

    /**
     * All listener callbacks are posted through this handler, so listeners run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bleManager: CardBleManager
    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()
    internal var eventListener: TicCardEventListener? = null

    private var pendingBindWithServerCallback: ((Boolean) -> Unit)? = null

    // ---- OSS 上传队列 ----
    private val pendingOssUploads = mutableListOf<PendingOssUpload>()
    private val waitingOssUploads = mutableListOf<PendingOssUpload>()

    // ---- 解绑 ----

    fun unbindDevice() {
        if (!isConnected()) return
        TicLogger.d("📤 unbindDevice")
        bleManager.sendUnbind()
        // The local bound flag is updated on the main thread after the BLE unbind is sent.
        handler.post {
            val device = connectedDevices.values.firstOrNull()
            if (device != null) {
                device.setBound(false)
                TicLogger.d("📥 unbindDevice 完成")
            }
        }
    }

    // ---- 服务端绑定/解绑 ----

    fun bindDeviceWithServer(sn: String, name: String, deviceMac: String) {
        if (!isConnected()) return
        // Only the first connected device is used, and nothing happens if none is connected.
        val device = connectedDevices.values.firstOrNull() ?: return
        // rawOffset is in milliseconds and excludes daylight saving. Integer division truncates
        // toward zero, so +5:30 gives 5 and -3:30 gives -3.
        val timezoneOffset = TimeZone.getDefault().rawOffset / 3600000

        TicLogger.d("bindDeviceWithServer: sn=$sn, name=$name, mac=$deviceMac")

        // Holds the continuation until the handshake answers or the timeout fires. It clears
        // itself first, so later calls do not run it twice.
        pendingBindWithServerCallback = { success ->
            pendingBindWithServerCallback = null
            if (!success) {
                TicLogger.e("bindDeviceWithServer: BLE握手失败")
                handler.post {
                    eventListener?.onBindWithServerCompleted(device,false,"BLE握手失败")
                }
            } else {
                val body = mapOf(
                    "sn" to sn,
                    "name" to name,
                    "timeIndex" to timezoneOffset,
                    "type" to "card"
                )

                TicDeviceApi.bindDevice(TicDeviceSDK.authToken, body) { success, _, error ->
                    if (!success) {
                        TicLogger.e("bindDeviceWithServer: 服务器注册失败 $error")
                        handler.post {
                            eventListener?.onBindWithServerCompleted(device,false,"服务器注册失败: ${error ?: ""}")
                        }
                        return@bindDevice
                    }

                    TicLogger.d("bindDeviceWithServer: 服务器注册成功")
                    handler.post {
                        eventListener?.onBindWithServerCompleted(device,true, null)
                    }
                }
            }
        }

        bleManager.sendHandshake()
        handler.postDelayed({
            // Fires only if the handshake has not already consumed the callback. Otherwise this
            // timeout does nothing.
            val callback = pendingBindWithServerCallback
            if (callback != null) {
                TicLogger.e("bindDeviceWithServer: BLE握手超时")
                pendingBindWithServerCallback = null
                callback(false)
            }
        }, 30_000)
    }

    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        val device = connectedDevices.values.firstOrNull() ?: return
        TicLogger.d("unbindDeviceWithServer: sn=$sn, clearHistory=$clearHistory")
        TicDeviceApi.unbindDevice(TicDeviceSDK.authToken, sn, clearHistory) { success, error ->
            if (!success) {
                TicLogger.e("unbindDeviceWithServer: 服务器解绑失败 $error")
                handler.post {
                    eventListener?.onUnbindWithServerCompleted(device,false,"服务器解绑失败: ${error ?: ""}")
                }
                return@unbindDevice
            }
            TicLogger.d("unbindDeviceWithServer: 服务器解绑成功, 发送BLE解绑")
            // The BLE unbind is sent only if the card is still connected. Server success is
            // reported either way. clearHistory maps to type 1, otherwise 0.
            if (isConnected()) {
                val unbindType = if (clearHistory) 1 else 0
                bleManager.sendUnbind(unbindType)
            }
            handler.post {
                eventListener?.onUnbindWithServerCompleted(device,true, null)
            }
        }
    }

    // ---- OSS 文件上传 ----

    fun uploadLocalFileToOss(localPath: String, fileId: String) {
        val device = connectedDevices.values.firstOrNull() ?: return
        val file = File(localPath)
        // A missing or empty file is reported as a failure with size 0 and no network calls.
        if (!file.exists() || file.length() <= 0) {
            TicLogger.e("Card uploadLocalFileToOss: 文件不存在或为空 $localPath")
            handler.post {
                eventListener?.onFileUploadToOssCompleted(device,
                    FileUploadResult(false, fileId, localPath, null, "文件不存在或为空", 0)
                )
            }
            return
        }

        val fileSize = file.length().toInt()
        val fileExt = file.extension
        // Every call gets a fresh random key, so uploading the same file again creates a new
        // object.
        val key = "voice_record/${UUID.randomUUID().toString().lowercase()}.$fileExt"
        val token = TicDeviceSDK.authToken

        TicLogger.d("Card uploadLocalFileToOss: fileId=$fileId, localPath=$localPath, size=$fileSize")

        TicDeviceApi.getOssConfig(token) { ossConfig, error ->
            if (ossConfig == null) {
                TicLogger.e("Card uploadLocalFileToOss: 获取OSS配置失败 error=$error")
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, null, "获取OSS配置失败: ${error ?: ""}", fileSize)
                    )
                }
                return@getOssConfig
            }

            TicDeviceApi.initiateMultipartUpload(ossConfig, key) { uploadId, error ->
                if (uploadId == null) {
                    TicLogger.e("Card uploadLocalFileToOss: 初始化分片上传失败 error=$error")
                    handler.post {
                        eventListener?.onFileUploadToOssCompleted(device,
                            FileUploadResult(false, fileId, localPath, key, "初始化分片上传失败: ${error ?: ""}", fileSize, null, null)
                        )
                    }
                    return@initiateMultipartUpload
                }

                val chunkSize = 500 * 1024
                // Ceiling division so a partial tail still gets its own part. With chunkSize
                // 512000 and fileSize 1,200,000 this gives 3 parts of 512000, 512000 and 176000
                // bytes.
                val totalChunks = (fileSize + chunkSize - 1) / chunkSize
                cardUploadNextChunk(ossConfig, key, uploadId, file, device, fileId, localPath, fileSize, 1, totalChunks, chunkSize, mutableListOf())
            }
        }
    }

    private fun cardUploadNextChunk(
        ossConfig: OssConfig, key: String, uploadId: String,
        file: File, device: TicCardDeviceImpl,
        fileId: String, localPath: String, fileSize: Int,
        partNumber: Int, totalChunks: Int, chunkSize: Int,
        uploadedParts: MutableList<Pair<Int, String>>
    ) {
        // The file is opened per chunk and closed before the network call, so no handle stays open
        // while an upload is in flight.
        val raf = RandomAccessFile(file, "r")
        // The offset is computed as Long so partNumber times chunkSize cannot overflow Int. Part
        // numbers start at 1, so part 1 reads from offset 0.
        raf.seek(((partNumber - 1).toLong() * chunkSize))
        val buffer = ByteArray(chunkSize)
        val bytesRead = raf.read(buffer)
        raf.close()

        // If nothing can be read (the file shrank after sizing), the upload is completed with only
        // the parts already sent.
        if (bytesRead <= 0) {
            cardCompleteOssUpload(ossConfig, key, uploadId, device, fileId, localPath, fileSize, uploadedParts.toList())
            return
        }

        // The last, shorter chunk is trimmed so the buffer's unused tail bytes are not sent. A
        // full chunk is sent without copying.
        val chunkData = if (bytesRead < chunkSize) buffer.copyOf(bytesRead) else buffer

        TicDeviceApi.uploadChunk(ossConfig, key, uploadId, partNumber, chunkData) { etag, error ->
            if (etag != null) {
                uploadedParts.add(Pair(partNumber, etag))
                // The next part starts only after the previous part returns an etag, so parts go
                // up one at a time and in order.
                if (partNumber < totalChunks) {
                    cardUploadNextChunk(ossConfig, key, uploadId, file, device, fileId, localPath, fileSize, partNumber + 1, totalChunks, chunkSize, uploadedParts)
                } else {
                    cardCompleteOssUpload(ossConfig, key, uploadId, device, fileId, localPath, fileSize, uploadedParts.toList())
                }
            } else {
                // A failed part ends the upload and reports it. No later parts are sent and the
                // multipart upload is not completed.
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, key, "分片$partNumber 上传失败: ${error ?: ""}", fileSize, null, null)
                    )
                }
            }
        }
    }

    private fun cardCompleteOssUpload(
        ossConfig: OssConfig, key: String, uploadId: String,
        device: TicCardDeviceImpl,
        fileId: String, localPath: String, fileSize: Int,
        uploadedParts: List<Pair<Int, String>>
    ) {
        // Built before completion so a failed merge can still report the intended URL.
        val cdnUrl = "${ossConfig.cdnBaseURL}/$key"

        TicDeviceApi.completeMultipartUpload(ossConfig, key, uploadId, uploadedParts) { success, error ->
            if (!success) {
                TicLogger.e("Card cardCompleteOssUpload: 分片合并失败 error=$error")
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, null, "分片合并失败: ${error ?: ""}", fileSize, cdnUrl, null)
                    )
                }
                return@completeMultipartUpload
            }

            TicLogger.d("Card cardCompleteOssUpload: 上传成功 url=$cdnUrl")
            cardRegisterAudioOnServer(device, fileId, localPath, cdnUrl, fileSize)
        }
    }

    private fun cardRegisterAudioOnServer(
        device: TicCardDeviceImpl,
        fileId: String, localPath: String, cdnUrl: String, fileSize: Int
    ) {
        val fileExt = File(localPath).extension
        val serialNumber = device.getSerialNumber() ?: ""
        val mimeType = if (fileExt == "opus") "audio/opus" else "audio/$fileExt"
        // An empty serial counts as an old card, so it uses 8000.
        val streamIntervalMs = if (isNewCard(serialNumber)) 4000 else 8000
        // Integer division, so the result truncates. For 80,000 bytes an old card gives 10 s and a
        // new card gives 20 s.
        val estimatedDurationSec = fileSize / streamIntervalMs

        val infoDict = mapOf<String, Any>(
            "name" to "",
            "source" to 0,
            "url" to cdnUrl,
            "fileSize" to fileSize,
            "mimeType" to mimeType,
            "ext" to fileExt,
            "totalTime" to estimatedDurationSec,
            "sn" to serialNumber,
            "clientFlag" to fileId,
            "recordTime" to System.currentTimeMillis(),
            "dtoList" to emptyList<Any>(),
            "fileTypeStr" to "recording_file"
        )

        val token = TicDeviceSDK.authToken
        TicDeviceApi.uploadAudio(token, infoDict) { success, audioId, error ->
            if (!success) {
                TicLogger.e("Card cardRegisterAudioOnServer: 录音注册失败 error=$error")
                handler.post {
                    eventListener?.onFileUploadToOssCompleted(device,
                        FileUploadResult(false, fileId, localPath, null, "录音注册失败: ${error ?: ""}", fileSize, cdnUrl, null)
                    )
                }
                return@uploadAudio
            }

            TicLogger.d("Card cardRegisterAudioOnServer: 录音注册成功 audioId=$audioId")
            handler.post {
                eventListener?.onFileUploadToOssCompleted(device,
                    FileUploadResult(true, fileId, localPath, null, null, fileSize, cdnUrl, audioId)
                )
            }
        }
    }

    // ---- OSS 上传队列管理 ----

    fun queueWifiUpload(localPath: String, fileId: String) {
        val file = File(localPath)
        // A missing file is still queued with size 0. It fails later in uploadLocalFileToOss.
        val fileSize = if (file.exists()) file.length().toInt() else 0
        TicLogger.d("Card queueWifiUpload: fileId=$fileId, localPath=$localPath, size=$fileSize")
        pendingOssUploads.add(PendingOssUpload(fileId, localPath, fileSize))
    }

    fun processPendingWifiUploads() {
        if (pendingOssUploads.isEmpty()) return
        // Snapshot and clear first, so entries queued while this runs wait for the next call.
        val uploads = pendingOssUploads.toList()
        pendingOssUploads.clear()

        if (!hasInternetConnectivity()) {
            TicLogger.d("Card processPendingWifiUploads: 网络不可用, 等待网络恢复后上传 ${uploads.size} 个文件")
            // These are held in the waiting list until the network monitor sees connectivity
            // again.
            waitingOssUploads.addAll(uploads)
            startNetworkMonitor()
            return
        }

        TicLogger.d("Card processPendingWifiUploads: 网络可用, 立即上传 ${uploads.size} 个文件")
        for (upload in uploads) {
            uploadLocalFileToOss(upload.localPath, upload.fileId)
        }
    }

    private fun hasInternetConnectivity(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // VALIDATED means the system has confirmed internet access, so a network that only claims
        // internet counts as unavailable.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

}
