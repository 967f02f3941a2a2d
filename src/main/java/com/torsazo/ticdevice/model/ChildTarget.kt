package com.torsazo.ticdevice.model

/**
 * 子设备 OTA 的目标：子设备的耳机或充电盒（配对时分别给出两者的 MAC）
 */
enum class ChildTarget {
    EARPHONE,
    CASE
}
