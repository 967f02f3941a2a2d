/*
 * Holds a device storage snapshot and derives display values from it: a usage ratio of used over
 * total (0 when total is not positive), and readable total, free and used sizes through one shared
 * unit formatter. The left and right dual-storage fields are carried but feed none of the derived
 * values.
 */
package com.torsazo.ticdevice.model

/**
 * 设备存储信息数据类
 */
data class StorageInfo(
    val totalSize: Long,      // 总容量 (KB)
    val usedSize: Long,       // 已用容量 (KB)
    val freeSize: Long,       // 剩余容量 (KB)
    val isDualStorage: Boolean = false,  // 是否为双存储模式
    val leftFreeSize: Long = 0,          // 左侧可用空间
    val leftTotalSize: Long = 0,         // 左侧总空间
    val rightFreeSize: Long = 0,         // 右侧可用空间
    val rightTotalSize: Long = 0         // 右侧总空间
) {
    /**
     * 获取使用率（0.0 - 1.0）
     */
    val usageRatio: Float
        get() = if (totalSize > 0) usedSize.toFloat() / totalSize.toFloat() else 0f

    /**
     * 获取格式化的总容量（自动选择 KB/MB/GB）
     */
    val formattedTotal: String
        get() = formatSize(totalSize)

    /**
     * 获取格式化的可用容量
     */
    val formattedFree: String
        get() = formatSize(freeSize)

    /**
     * 获取格式化的已用容量
     */
    val formattedUsed: String
        get() = formatSize(usedSize)

    /**
     * 格式化容量大小，自动选择合适的单位
     */
    private fun formatSize(sizeKB: Long): String {
        // Thresholds are in the input's own unit, so 1023 prints as "1023KB" and 1536 as "1.50MB";
        // String.format uses the default locale, so the decimal separator can differ.
        return when {
            sizeKB < 1024 -> "${sizeKB}KB"
            sizeKB < 1024 * 1024 -> String.format("%.2fMB", sizeKB / 1024.0)
            else -> String.format("%.2fGB", sizeKB / (1024.0 * 1024.0))
        }
    }
}
