@file:JvmName("ServerEnvironmentKt")

package com.torsazo.ticdevice.model

/**
 * 获取 CDN Base URL
 *
 * @param region 服务器区域
 * @return CDN Base URL
 */
fun getCdnBaseUrl(region: ServerRegion): String {
    // The CDN host depends on region alone, so every environment in a region gets the same CDN
    // URL.
    return when (region) {
        ServerRegion.CN -> "https://cdn.service-cn.example"
        ServerRegion.GLOBAL -> "https://cdn.service-global.example"
    }
}

/**
 * 获取服务器 Base URL
 *
 * @param environment 服务器环境
 * @param region 服务器区域
 * @return Base URL
 */
fun getServerBaseUrl(environment: ServerEnvironment, region: ServerRegion): String {
    // Both whens cover every enum value with no else, so adding a region or environment will not
    // compile until its URL is added here.
    return when (region) {
        ServerRegion.CN -> {
            when (environment) {
                ServerEnvironment.PRD -> "https://api.service-cn.example/api"
                ServerEnvironment.PRE -> "https://api-pre.service-cn.example/api"
                ServerEnvironment.SIT -> "https://api-sit.service-cn.example/api"
            }
        }
        ServerRegion.GLOBAL -> {
            when (environment) {
                ServerEnvironment.PRD -> "https://api.service-global.example/api"
                ServerEnvironment.PRE -> "https://api-pre.service-global.example/api"
                ServerEnvironment.SIT -> "https://api-sit.service-global.example/api"
            }
        }
    }
}
