package com.torsazo.ticdevice.model

import com.torsazo.ticdevice.TicDeviceSDK

/**
 * OSS 配置
 */
data class OssConfig(
    val expiredTime: Int,
    val expiration: String,
    val startTime: Int,
    val bucket: String,
    val cosRegion: String,
    val tmpSecretId: String,
    val tmpSecretKey: String,
    val sessionToken: String
) {
    /**
     * 上传基础 URL
     */
    val uploadBaseURL: String
        get() = "https://$bucket.cos.$cosRegion.myqcloud.com"

    /**
     * CDN 基础 URL（根据当前区域动态获取）
     */
    val cdnBaseURL: String
        get() = getCdnBaseUrl(TicDeviceSDK.serverRegion)
}
