/*
 * Fails the callback with a message asking callers to set a token.
 */
package com.torsazo.ticdevice.network

/** 未设置认证 Token 时回调失败。 */
internal fun submitDeviceUseInfoAuthMissing(callback: (Boolean, String?) -> Unit) {
    callback(false, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
}
