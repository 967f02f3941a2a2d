/*
 * Reports unbind failure, using the server message or one built from the code.
 */
package com.torsazo.ticdevice.network

internal fun unbindDeviceFailed(callback: (Boolean, String?) -> Unit, msg: String?, code: Int) {
    callback(false, msg ?: "解绑失败 code=$code")
}
