package com.torsazo.ticdevice.model

/**
 * 录音来源
 */
enum class RecordSource {
    DEVICE,   // 设备端录音
    APP,      // App 端录音
    /**
     * Default for RecordInfo.source when the origin is not set.
     */
    UNKNOWN   // 未知来源
}
