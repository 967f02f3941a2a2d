/*
 * Fails the callback with status text, e.g. 404 gives "HTTP 404".
 */
package com.torsazo.ticdevice.network

internal fun submitDeviceUseInfoHttpError(callback: (Boolean, String?) -> Unit, httpCode: Int) {
    callback(false, "HTTP $httpCode")
}
