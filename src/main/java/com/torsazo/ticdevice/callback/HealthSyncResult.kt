/*
 * Bundles synced heart-rate and sleep records with error messages.
 */
package com.torsazo.ticdevice.callback

/**
 * 健康数据同步结果
 */
data class HealthSyncResult(
    val heartRateData: List<HeartRateData>,
    val sleepData: List<SleepData>,
    val errorMessages: List<String> = emptyList()
) {
    /**
     * True only when errorMessages is empty, as it is by default.
     */
    val success: Boolean get() = errorMessages.isEmpty()
    val totalRecords: Int get() = heartRateData.size + sleepData.size
}
