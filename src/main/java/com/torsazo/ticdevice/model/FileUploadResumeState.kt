package com.torsazo.ticdevice.model

/**
 * 文件分片上传的续传状态：已上传的分片 (partNumber, ETag) 与下一个分片号
 */
data class FileUploadResumeState(
    val fileUrl: String,
    val uploadId: String,
    val uploadedParts: List<Pair<Int, String>>,
    val nextPartNumber: Int
)
