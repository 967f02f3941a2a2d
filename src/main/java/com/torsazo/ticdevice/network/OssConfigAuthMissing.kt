/*
 * Fails an OssConfig request at once, passing a null config and a token error message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun ossConfigAuthMissing(callback: (OssConfig?, String?) -> Unit) {
    callback(null, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
}
