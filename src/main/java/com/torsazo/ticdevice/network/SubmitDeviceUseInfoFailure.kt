/*
 * Passes failure and the given error text, possibly null, to the callback.
 */
package com.torsazo.ticdevice.network

internal fun submitDeviceUseInfoFailure(callback: (Boolean, String?) -> Unit, error: String?) {
    callback(false, error)
}
