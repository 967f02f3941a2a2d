package com.torsazo.ticdevice.model

/**
 * 录音信息
 */
data class RecordInfo(
    val state: RecordState,
    val status: Int = 0,              // 录音状态
    val mode: Int = 0,                // 录音模式 0=会议, 1=通话
    val fileSn: Int? = null,          // 文件序列号
    val fileName: String? = null,     // 文件名
    val startTimestamp: Long? = null, // 开始时间戳
    val isChild: Boolean = false,     // 是否是子设备（false=主设备, true=子设备）
    val sessionId: Int = 0,           // 会话ID
    val fileSize: Long = 0,           // 文件大小
    val source: RecordSource = RecordSource.UNKNOWN  // 录音来源
) {
    /**
     * 获取录音模式名称
     */
    val modeName: String
        get() = when (mode) {
            // Only mode 0 gives the meeting name; 1 and every other value, including unexpected
            // ones, fall back to the call name through the else branch.
            0 -> "会议"
            1 -> "通话"
            else -> "通话"
        }
    
    /**
     * 获取 UUID（去掉扩展名，如 "123456.rec" -> "123456"）
     */
    val uuid: String?
        get() = fileName?.substringBefore('.')
    
    /**
     * 获取设备类型名称
     */
    val deviceTypeName: String
        get() = if (isChild) "子设备" else "主设备"
}
