/*
 * Handles the server's answer to registering an uploaded audio file. On success it posts a
 * FileUploadResult carrying the CDN URL and the server's ids. Then, when
 * TicDeviceSDK.autoDeleteDeviceFile is set, it deletes the file from the device or queues it for
 * later deletion. On failure it posts a result with the error text, and nothing is deleted.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.util.TicLogger

internal class RegisterAudioCallback(
    private val fileSn: Int,
    private val localPath: String,
    private val cdnUrl: String,
    private val fileSize: Int,
    private val adapter: TicPodsAdapter,
    private val uuid: String
) : (Boolean, Map<String, Any?>?, String?) -> Unit {
    override fun invoke(success: Boolean, response: Map<String, Any?>?, error: String?) {
        // 从响应中解析 fileId 和 recordId
        val serverFileId = response?.get("fileId")?.toString()
        val serverRecordId = response?.get("recordId")?.toString()

        if (success) {
            TicLogger.d("registerAudioOnServer OK: fileSn=$fileSn, uuid=$uuid, serverFileId=$serverFileId, serverRecordId=$serverRecordId")
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                val fileUploadResult = FileUploadResult(
                    success = true,
                    fileId = fileSn.toString(),
                    localPath = localPath,
                    ossUrl = cdnUrl,
                    errorMessage = null,
                    fileSize = fileSize,
                    serverFileId = serverFileId,
                    serverRecordId = serverRecordId
                )
                adapter.eventListener?.onFileUploadToOssCompleted(ticDevice, fileUploadResult)
            }
            // Deletion runs right here on the calling thread rather than being posted, so it still
            // happens even if the posted report is dropped for lack of a current device.
            if (TicDeviceSDK.autoDeleteDeviceFile) {
                // An sn with no entry in fileNameMap is passed on with an empty file name.
                val fileName = adapter.fileNameMap[fileSn] ?: ""
                val currentDevice = adapter.currentDevice
                // A null currentDevice is taken to mean the device is offline, so the file goes to
                // addPendingDeleteFile instead.
                if (currentDevice != null) {
                    TicLogger.d("registerAudioOnServer: 设备在线，直接删除设备文件 sn=$fileSn, name=$fileName")
                    adapter.pelbeDexManager.deleteRecordFile(currentDevice, fileSn, fileName)
                } else {
                    TicLogger.d("registerAudioOnServer: 设备离线，加入待删除队列 sn=$fileSn, name=$fileName")
                    adapter.addPendingDeleteFile(fileSn, fileName)
                }
            }
        } else {
            TicLogger.e("registerAudioOnServer failed: fileSn=$fileSn, error=${error ?: ""}")
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                val fileUploadResult = FileUploadResult(
                    success = false,
                    fileId = fileSn.toString(),
                    localPath = localPath,
                    ossUrl = cdnUrl,
                    errorMessage = "注册音频失败: ${error ?: ""}",
                    fileSize = fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(ticDevice, fileUploadResult)
            }
        }
    }
}
