/*
 * Reports an exception's message, or a fixed text when null, as the error.
 */
package com.torsazo.ticdevice.network

internal fun notifyException(callback: (List<Map<String, Any>>?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Network error")
}
