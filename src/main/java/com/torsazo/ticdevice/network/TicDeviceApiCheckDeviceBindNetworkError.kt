/*
 * Reports the exception message, or fallback text, with null codes.
 */
package com.torsazo.ticdevice.network

internal fun reportNetworkError(
    callback: (errCode: Int?, errType: String?, error: String?) -> Unit,
    e: Exception,
) {
    callback(null, null, e.message ?: "Network error")
}
