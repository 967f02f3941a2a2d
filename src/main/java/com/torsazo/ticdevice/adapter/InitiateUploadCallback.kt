/*
 * Reacts to the start of a multipart OSS upload. A null uploadId means the start failed, and an
 * error is posted to the listener. Otherwise the local file is split into 1 MiB parts, and part 1
 * is handed to the adapter's uploadNextChunk with a new empty list of finished parts.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

internal class InitiateUploadCallback(
    private val fileSn: Int,
    private val adapter: TicPodsAdapter,
    private val localPath: String,
    private val ossConfig: OssConfig,
    private val fileUrl: String
) : (String?, String?) -> Unit {
    override fun invoke(uploadId: String?, error: String?) {
        if (uploadId == null) {
            TicLogger.e("uploadLocalFileToOss: 初始化分片上传失败 sn=$fileSn, error=${error ?: ""}")
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                adapter.eventListener?.onError(ticDevice, TicDeviceError(ErrorCode.NETWORK_ERROR, "初始化分片上传失败: ${error ?: ""}"))
            }
        } else {
            TicLogger.d("uploadLocalFileToOss: 开始分片上传 sn=$fileSn, uploadId=$uploadId")
            val file = File(localPath)
            val fileSize = file.length()
            // This is ceiling division by 1 MiB: 2,621,440 bytes gives (2,621,440 + 1,048,575) /
            // 1,048,576 = 3 parts, and an empty or missing file gives 0.
            val totalChunks = ((fileSize + 1024 * 1024 - 1) / (1024 * 1024)).toInt()
            adapter.uploadNextChunk(ossConfig, fileUrl, uploadId, file, fileSn, localPath, 1, totalChunks, 1024 * 1024, mutableListOf())
        }
    }
}
