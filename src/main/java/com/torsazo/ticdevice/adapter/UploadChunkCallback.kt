/*
 * Handles the result of uploading one part of a multipart OSS upload. An ETag records the part and
 * moves on to the next part number. A null ETag stops the chain and posts a NETWORK_ERROR naming
 * the failed part, with no retry.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

internal class UploadChunkCallback(
    private val fileSn: Int,
    private val adapter: TicPodsAdapter,
    private val ossConfig: OssConfig,
    private val fileUrl: String,
    private val uploadId: String,
    private val file: File,
    private val localPath: String,
    private val totalChunks: Int,
    private val chunkSize: Int,
    private val partNumber: Int,
    private val uploadedParts: MutableList<Pair<Int, String>>
) : (String?, String?) -> Unit {
    override fun invoke(etag: String?, error: String?) {
        if (etag != null) {
            // uploadedParts is the same list passed along from part to part, so the pairs build up
            // in part order. totalChunks is not checked here, only passed on.
            uploadedParts.add(partNumber to etag)
            adapter.uploadNextChunk(ossConfig, fileUrl, uploadId, file, fileSn, localPath, partNumber + 1, totalChunks, chunkSize, uploadedParts)
        } else {
            TicLogger.e("uploadNextChunk failed: sn=$fileSn, part=$partNumber, error=$error")
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                adapter.eventListener?.onError(ticDevice, TicDeviceError(ErrorCode.NETWORK_ERROR, "分片上传失败: part=$partNumber, ${error ?: ""}"))
            }
        }
    }
}
