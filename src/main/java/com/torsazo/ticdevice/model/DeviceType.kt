/*
 * Maps an advertised device name to a device kind through case-insensitive checks, and returns
 * null for a name that fits no kind.
 */
package com.torsazo.ticdevice.model

enum class DeviceType {
    CARD,   // 背夹
    PODS,   // 蓝牙耳机
    WATCH;  // 手表

    companion object {
        fun fromDeviceName(name: String): DeviceType? {
            // Branches are tried in order and the first match wins, so "TicNoteTWS" gives CARD;
            // PODS also matches "TWS" anywhere in the name, so "MyTWS" gives PODS.
            return when {
                // 支持设备名称不区分大小写匹配
                name.startsWith("TicNote", ignoreCase = true) ||
                name.startsWith("\u80cc\u5939", ignoreCase = true) ||
                name.startsWith("Card", ignoreCase = true) -> CARD

                name.startsWith("TicPods", ignoreCase = true) ||
                name.startsWith("Pods", ignoreCase = true) ||
                name.contains("TWS", ignoreCase = true) -> PODS

                name.startsWith("TicWatch", ignoreCase = true) ||
                name.startsWith("Watch", ignoreCase = true) -> WATCH

                else -> null
            }
        }
    }
}
