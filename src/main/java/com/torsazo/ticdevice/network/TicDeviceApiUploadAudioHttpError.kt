/*
 * Reports a failed upload whose only detail is the HTTP status code.
 */
package com.torsazo.ticdevice.network

private fun uploadAudioHttpError(
    callback: (Boolean, Map<String, Any>?, String?) -> Unit,
    httpCode: Int
) {
    callback(false, null, "HTTP $httpCode")
}
