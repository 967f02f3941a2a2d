/*
 * Reports an exception as the error, using "Unknown error" when its message is null.
 */
package com.torsazo.ticdevice.network

internal fun reportException(callback: (Set<String>?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
