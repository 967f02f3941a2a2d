/*
 * Reports a failed update with the server message, or a fallback that includes the code.
 */
package com.torsazo.ticdevice.network

internal fun updateDeviceInfoFailed(callback: (Boolean, String?) -> Unit, msg: String?, code: Int) = callback(false, msg ?: "更新失败 code=$code")
