/*
 * Reports a thrown exception as a failure, falling back to a fixed text when the exception has no
 * message.
 */
package com.torsazo.ticdevice.network

private fun uploadAudioError(callback: (Boolean, Map<String, Any>?, String?) -> Unit, e: Exception) {
    callback(false, null, e.message ?: "Unknown error")
}
