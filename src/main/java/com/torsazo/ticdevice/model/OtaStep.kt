package com.torsazo.ticdevice.model

/**
 * 统一 OTA 的步骤：先下载固件，再依次升级充电盒、耳机、4G 模块
 */
enum class OtaStep {
    DOWNLOAD,
    CASE,
    PODS,
    MODULE_4G
}
