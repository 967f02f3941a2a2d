/*
 * Reports a failed upload with no data when no auth token is available.
 */
package com.torsazo.ticdevice.network

private fun uploadAudioNoAuthToken(callback: (Boolean, Map<String, Any>?, String?) -> Unit) {
    callback(false, null, "No auth token")
}
