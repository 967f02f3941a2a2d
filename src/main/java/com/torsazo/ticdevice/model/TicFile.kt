/*
 * Describes one recording file and turns its raw fields into display strings: size with a B, KB or
 * MB unit, duration as minutes and seconds, an upper-cased extension, and labels for mode and
 * transfer status. Only isDownloaded and localPath are mutable.
 */
package com.torsazo.ticdevice.model

/**
 * 文件信息数据类
 */
data class TicFile(
    val fileId: String,          // 文件ID
    val fileName: String,        // 文件名
    val fileSize: Long,          // 文件大小（字节）
    val duration: Int,           // 录音时长（秒）
    val createTime: Long,        // 创建时间
    val index: Int = 0,          // 文件索引
    val mode: Int = 0,           // 录音模式：0=会议模式 其他=通话模式
    val transferStatus: Int = 0, // 4G传输状态：0-待传输 1-传输中 2-已完成 3-失败
    var isDownloaded: Boolean = false, // 是否已下载到本地
    var localPath: String? = null     // 本地文件路径
) {
    /**
     * 获取格式化的文件大小
     */
    val formattedSize: String
        get() = when {
            fileSize < 1024 -> "${fileSize}B"
            // Integer division truncates, so 1536 bytes shows as "1KB", while 1572864 shows as
            // "1.50MB".
            fileSize < 1024 * 1024 -> "${fileSize / 1024}KB"
            else -> String.format("%.2fMB", fileSize / (1024.0 * 1024.0))
        }

    /**
     * 获取格式化的时长（MM:SS）
     */
    val formattedDuration: String
        get() {
            // Minutes are not wrapped into hours: 3725 seconds gives "62:05".
            val minutes = duration / 60
            val seconds = duration % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

    /**
     * 获取文件扩展名
     */
    val fileExtension: String
        get() = fileName.substringAfterLast('.', "").uppercase()

    /**
     * 获取录音模式名称
     */
    val modeName: String
        get() = if (mode == 0) "会议" else "通话"

    /**
     * 获取4G传输状态名称
     */
    val transferStatusName: String
        get() = when (transferStatus) {
            // Codes outside 0 to 3 fall through to the unknown label.
            0 -> "4G:待传输"
            1 -> "4G:传输中"
            2 -> "4G:已完成"
            3 -> "4G:失败"
            else -> "4G:未知"
        }
}
