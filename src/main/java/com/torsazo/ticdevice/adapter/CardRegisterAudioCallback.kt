/*
 * Final step of the card upload chain: it reads the server's register-audio reply and reports
 * exactly one FileUploadResult through onFileUploadToOssCompleted, posted via the adapter's
 * handler. The ossUrl is included in both outcomes, because this step is only reached after the
 * OSS upload succeeded.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.util.TicLogger

internal class CardRegisterAudioCallback(
    private val fileId: String,
    private val adapter: TicCardAdapter,
    private val localPath: String,
    private val ossUrl: String,
    private val fileSize: Int,
    private val device: TicCardDeviceImpl
) : (Boolean, Map<String, Any?>?, String?) -> Unit {
    override fun invoke(success: Boolean, result: Map<String, Any?>?, errorMessage: String?) {
        // Both ids are read before the success check. A null result map or a missing key leaves
        // them null, and toString turns any non-null value, such as a number, into text.
        val serverFileId = result?.get("fileId")?.toString()
        val recordId = result?.get("recordId")?.toString()
        if (success) {
            TicLogger.d("Card registerAudioOnServer OK: fileId=$fileId, serverFileId=$serverFileId")
            adapter.handler.post {
                val fileResult = FileUploadResult(
                    true, fileId, localPath, ossUrl, null, fileSize,
                    serverFileId, recordId
                )
                adapter.eventListener?.onFileUploadToOssCompleted(device, fileResult)
            }
        } else {
            TicLogger.e("Card registerAudioOnServer failed: fileId=$fileId, error=${errorMessage ?: ""}")
            adapter.handler.post {
                val fileResult = FileUploadResult(
                    false, fileId, localPath, ossUrl,
                    "注册音频失败: ${errorMessage ?: ""}", fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(device, fileResult)
            }
        }
    }

}
