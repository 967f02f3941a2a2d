package com.torsazo.ticdevice.model

/**
 * OTA 升级信息
 *
 * @property currentVersion 当前版本号
 * @property newVersion 新版本号
 * @property downloadUrl 下载地址
 * @property changelog 更新日志列表
 * @property uid 升级任务ID
 */
data class OtaUpdateInfo(
    val currentVersion: String,
    val newVersion: String,
    val downloadUrl: String,
    val changelog: List<String> = emptyList(),
    val uid: Int = 0
)
