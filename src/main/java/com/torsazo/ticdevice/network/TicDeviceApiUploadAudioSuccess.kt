/*
 * Passes the response data to the callback and marks the upload as successful.
 */
package com.torsazo.ticdevice.network

private fun uploadAudioSuccess(
    callback: (Boolean, Map<String, Any>?, String?) -> Unit,
    respData: Map<String, Any>
) {
    callback(true, respData, null)
}
