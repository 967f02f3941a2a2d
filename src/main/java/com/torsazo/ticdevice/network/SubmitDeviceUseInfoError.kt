/*
 * Reports a submit exception as failure to the callback, with a fallback text when its message is
 * null.
 */
package com.torsazo.ticdevice.network

internal fun submitDeviceUseInfoError(callback: (Boolean, String?) -> Unit, e: Exception) {
    callback(false, e.message ?: "Unknown error")
}
