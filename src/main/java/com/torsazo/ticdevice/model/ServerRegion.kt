package com.torsazo.ticdevice.model

/**
 * 服务器区域
 */
enum class ServerRegion {
    /**
     * 中国区
     */
    CN,
    
    /**
     * 国际区
     */
    GLOBAL
}
