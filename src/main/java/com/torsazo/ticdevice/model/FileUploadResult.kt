package com.torsazo.ticdevice.model

/**
 * 文件上传结果
 *
 * @param success 上传是否成功
 * @param fileId 文件ID
 * @param localPath 本地文件路径
 * @param ossUrl OSS URL
 * @param errorMessage 错误信息
 * @param fileSize 文件大小
 * @param serverFileId 服务器端文件ID
 * @param serverRecordId 服务器端录音记录ID
 */
data class FileUploadResult(
    val success: Boolean,
    val fileId: String,
    val localPath: String?,
    val ossUrl: String?,
    val errorMessage: String?,
    val fileSize: Int,
    val serverFileId: String? = null,
    val serverRecordId: String? = null
)
