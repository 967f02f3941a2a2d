/*
 * Handles the OSS configuration lookup that starts a local file upload. With no config it posts a
 * NETWORK_ERROR to the listener, which is skipped when there is no current device. With a config
 * it asks TicDeviceApi to start a multipart upload and passes the same file data on to
 * InitiateUploadCallback.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger

internal class OssConfigCallback(
    private val fileSn: Int,
    private val adapter: TicPodsAdapter,
    private val fileUrl: String,
    private val localPath: String
) : (OssConfig?, String?) -> Unit {
    override fun invoke(config: OssConfig?, error: String?) {
        if (config == null) {
            TicLogger.e("uploadLocalFileToOss: 获取OSS配置失败 sn=$fileSn, error=${error ?: ""}")
            adapter.handler.post {
                val ticDevice = adapter.currentTicDevice() ?: return@post
                adapter.eventListener?.onError(ticDevice, TicDeviceError(ErrorCode.NETWORK_ERROR, "获取OSS配置失败: ${error ?: ""}"))
            }
        } else {
            TicDeviceApi.initiateMultipartUpload(ossConfig = config, fileUrl = fileUrl, callback = InitiateUploadCallback(fileSn, adapter, localPath, config, fileUrl))
        }
    }
}
