/*
 * Reacts to multipart-upload initialisation: without an upload id it posts a failed
 * FileUploadResult to the adapter's listener, and otherwise it splits the file into 1 MiB chunks
 * and hands chunk 1 to the adapter.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

// Receives the multipart upload id (or an error) and starts uploading the first chunk.
internal class UploadChunkInitHandler(
    private val adapter: TicCardAdapter,
    private val fileSize: Int,
    private val ossConfig: OssConfig,
    private val ossFileUrl: String,
    private val file: File,
    private val device: TicCardDeviceImpl,
    private val fileId: String,
    private val localPath: String
) : Function2<String?, String?, Unit> {
    override fun invoke(uploadId: String?, error: String?) {
        if (uploadId == null) {
            TicLogger.e("Card uploadLocalFileToOss: 初始化分片失败 error=$error")
            // The failure is delivered through the adapter's handler and is skipped when no
            // listener is set; a null error becomes an empty string.
            adapter.handler.post {
                val fail = FileUploadResult(
                    false,
                    fileId,
                    localPath,
                    null,
                    "初始化分片上传失败: ${error ?: ""}",
                    fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(device, fail)
            }
            return
        }

        // 1 MiB per chunk
        val chunkSize = 1024 * 1024
        // Ceiling division floored at 1, so a 2.5 MiB file gives 3 chunks and an empty file still
        // gets 1.
        val totalChunks = maxOf(1, Math.ceil(fileSize.toDouble() / chunkSize.toDouble()).toInt())

        // Chunk numbering starts at 1, and a fresh empty list goes with the first call.
        adapter.cardUploadNextChunk(
            ossConfig, ossFileUrl, uploadId, file, device, fileId, localPath,
            fileSize, 1, totalChunks, chunkSize,
            mutableListOf()
        )
    }
}
