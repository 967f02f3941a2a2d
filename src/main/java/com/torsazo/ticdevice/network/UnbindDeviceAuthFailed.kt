/*
 * Reports unbind failure to the callback with a fixed token-setup message.
 */
package com.torsazo.ticdevice.network

internal fun unbindDeviceAuthFailed(callback: (Boolean, String?) -> Unit) {
    callback(false, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
}
