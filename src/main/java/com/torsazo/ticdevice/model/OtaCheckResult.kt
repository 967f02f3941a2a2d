/*
 * Holds the optional update for each of three parts and derives hasUpdate from them.
 */
package com.torsazo.ticdevice.model

/**
 * 耳机 OTA 检查结果：充电盒、耳机、4G 模块各自的可用更新（无更新为 null）
 */
data class OtaCheckResult(
    val caseUpdateInfo: OtaUpdateInfo? = null,
    val podsUpdateInfo: OtaUpdateInfo? = null,
    val moduleUpdateInfo: OtaUpdateInfo? = null
) {
    /**
     * caseUpdate, podsUpdate and moduleUpdate are read-only aliases returning the matching
     * UpdateInfo property.
     */
    val caseUpdate: OtaUpdateInfo? get() = caseUpdateInfo
    val podsUpdate: OtaUpdateInfo? get() = podsUpdateInfo
    val moduleUpdate: OtaUpdateInfo? get() = moduleUpdateInfo

    /** 任一部分有更新 */
    val hasUpdate: Boolean
        get() = caseUpdateInfo != null || podsUpdateInfo != null || moduleUpdateInfo != null
}
