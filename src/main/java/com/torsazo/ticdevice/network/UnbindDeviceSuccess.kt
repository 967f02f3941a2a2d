/*
 * Reports unbind success to the callback as true with no message.
 */
package com.torsazo.ticdevice.network

internal fun unbindDeviceSuccess(callback: (Boolean, String?) -> Unit) {
    callback(true, null)
}
