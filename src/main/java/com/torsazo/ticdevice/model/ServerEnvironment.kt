package com.torsazo.ticdevice.model

/**
 * 服务器环境枚举
 *
 * 定义 SDK 支持的服务环境常量
 */
enum class ServerEnvironment {
    /** 生产环境 */
    PRD,
    /** 预发布环境 */
    PRE,
    /** 测试环境 */
    SIT
}
