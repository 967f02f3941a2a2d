/*
 * Drives a sequential multipart upload. Each invocation receives the result for one part, records
 * its ETag with the part number, and asks the adapter to upload the next part, so parts are sent
 * one at a time and in order. The uploadedParts list is shared by every callback of one upload and
 * builds up across them. A null ETag stops the chain and reports a failed result that names the
 * part.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

internal class CardUploadChunkCallback(
    private val uploadedParts: MutableList<Pair<Int, String>>,
    private val partNumber: Int,
    private val adapter: TicCardAdapter,
    private val ossConfig: OssConfig,
    private val fileUrl: String,
    private val uploadId: String,
    private val file: File,
    private val device: TicCardDeviceImpl,
    private val fileId: String,
    private val localPath: String,
    private val fileSize: Int,
    private val totalParts: Int,
    private val partSize: Int
) : (String?, String?) -> Unit {
    override fun invoke(eTag: String?, error: String?) {
        if (eTag != null) {
            uploadedParts.add(partNumber to eTag)
            // This callback never compares against totalParts; it always passes partNumber + 1,
            // for example 4 after part 3, and leaves it to cardUploadNextChunk to decide what
            // follows.
            adapter.cardUploadNextChunk(
                ossConfig, fileUrl, uploadId, file, device, fileId, localPath, fileSize,
                partNumber + 1, totalParts, partSize, uploadedParts
            )
        } else {
            TicLogger.e("Card uploadChunk failed: fileId=$fileId, part=$partNumber, error=$error")
            adapter.handler.post {
                val failResult = FileUploadResult(
                    false, fileId, localPath, null, "分片上传失败: part=$partNumber, ${error ?: ""}",
                    fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(device, failResult)
            }
        }
    }

}
