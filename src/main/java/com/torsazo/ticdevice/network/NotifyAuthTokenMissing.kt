/*
 * Reports a missing auth token to a device-list callback, with no list.
 */
package com.torsazo.ticdevice.network

internal fun notifyAuthTokenMissing(callback: (List<Map<String, Any>>?, String?) -> Unit) {
    callback(null, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
}
