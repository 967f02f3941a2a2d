package com.torsazo.ticdevice.model

/**
 * WiFi 热点连接监听器
 */
interface ConnectWifiHotspotListener {
    /**
     * 热点连接成功回调
     *
     * @param credentials WiFi 热点连接信息
     */
    fun onSuccess(credentials: WifiHotspotCredentials)

    /**
     * 热点连接失败回调
     *
     * @param error SDK错误
     */
    fun onError(error: TicDeviceError)
}
