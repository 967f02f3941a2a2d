/*
 * Reports the missing-token message, with both code fields null.
 */
package com.torsazo.ticdevice.network

internal fun notifyMissingToken(callback: (errCode: Int?, errType: String?, error: String?) -> Unit) {
    callback(null, null, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
}
