/*
 * Reports an unbind exception as failure, with a fallback when the message is null.
 */
package com.torsazo.ticdevice.network

internal fun unbindDeviceError(callback: (Boolean, String?) -> Unit, e: Exception) {
    callback(false, e.message ?: "Network error")
}
