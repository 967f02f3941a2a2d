package com.torsazo.ticdevice.model

/**
 * 设备断开原因
 */
enum class DisconnectReason {
    /** 手机蓝牙关闭 */
    BLUETOOTH_DISABLED,
    /** 用户主动断开 */
    USER_REQUESTED,
    /** 其他原因（链路丢失等） */
    UNKNOWN
}
