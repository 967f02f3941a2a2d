/*
 * Handles the end of the OSS upload for a card file. On success it passes the same file id, local
 * path, URL and size to cardRegisterAudioOnServer as the next step. On failure it ends the flow by
 * posting a failed FileUploadResult with no URL to the listener.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.util.TicLogger

internal class CardCompleteOssUploadCallback(
    private val fileId: String,
    private val ossUrl: String,
    private val adapter: TicCardAdapter,
    private val device: TicCardDeviceImpl,
    private val localPath: String,
    private val fileSize: Int
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            TicLogger.d("Card uploadToOss completed: fileId=$fileId, ossUrl=$ossUrl")
            // Success does not notify the listener here, because the register step reports the
            // final result.
            adapter.cardRegisterAudioOnServer(device, fileId, localPath, ossUrl, fileSize)
        } else {
            TicLogger.e("Card uploadToOss failed: fileId=$fileId, error=${error ?: ""}")
            adapter.handler.post {
                val result = FileUploadResult(
                    false, fileId, localPath, null, "OSS上传完成失败: ${error ?: ""}", fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(device, result)
            }
        }
    }

}
