/*
 * Reports success to the callback with true and no message.
 */
package com.torsazo.ticdevice.network

internal fun submitDeviceUseInfoSuccess(callback: (Boolean, String?) -> Unit) {
    callback(true, null)
}
