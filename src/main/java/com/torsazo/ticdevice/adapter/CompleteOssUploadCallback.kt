/*
 * Handles the end of the OSS upload for one recording file. On success it moves on to registering
 * the file's CDN URL with the server through the adapter. On failure it ends the flow with a
 * FileUploadResult that has success false and no ossUrl.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.util.TicLogger

internal class CompleteOssUploadCallback(
    private val fileSn: Int,
    private val cdnUrl: String,
    private val adapter: TicPodsAdapter,
    private val localPath: String,
    private val fileSize: Int
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            TicLogger.d("uploadToOss completed: sn=$fileSn, ossUrl=$cdnUrl")
            adapter.registerAudioOnServer(fileSn, localPath, cdnUrl, fileSize)
        } else {
            TicLogger.e("uploadToOss failed: sn=$fileSn, error=${error ?: ""}")
            // The failure report is posted to the adapter's handler and is silently dropped if
            // there is no current device at that time.
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                val fileUploadResult = FileUploadResult(
                    success = false,
                    fileId = fileSn.toString(),
                    localPath = localPath,
                    ossUrl = null,
                    errorMessage = "OSS上传完成失败: ${error ?: ""}",
                    fileSize = fileSize
                )
                adapter.eventListener?.onFileUploadToOssCompleted(ticDevice, fileUploadResult)
            }
        }
    }
}
