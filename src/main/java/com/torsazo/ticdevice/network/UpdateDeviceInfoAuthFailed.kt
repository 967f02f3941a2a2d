/*
 * Reports an authentication failure with a fixed message that names setAuthToken.
 */
package com.torsazo.ticdevice.network

internal fun updateDeviceInfoAuthFailed(callback: (Boolean, String?) -> Unit) = callback(false, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
